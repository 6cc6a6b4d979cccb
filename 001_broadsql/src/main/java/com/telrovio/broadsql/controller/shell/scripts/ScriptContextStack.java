package com.telrovio.broadsql.controller.shell.scripts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The scripts an interpreter is running, one {@link StatementState} per level: the bottom one
 * stands for the statements typed at the prompt, and each running {@code @<script>} adds one for
 * its own statements while it runs.
 */
public final class ScriptContextStack {

    /** What the statements of one level did: the script runs they called, oldest first. */
    public static final class StatementState {

        private final List<ScriptRunResult> calledRuns = new ArrayList<>();

        public List<ScriptRunResult> getCalledRuns() {
            return calledRuns;
        }
    }

    private final Deque<StatementState> levels = new ArrayDeque<>(List.of(new StatementState()));

    /** The level whose statement is running now; the prompt's when no script runs. */
    public StatementState currentStatement() {
        return levels.peek();
    }

    /** Starts the level of a script that begins to run. */
    public void enter() {
        levels.push(new StatementState());
    }

    /** Ends the level of the script that stopped running. */
    public void leave() {
        levels.pop();
    }
}
