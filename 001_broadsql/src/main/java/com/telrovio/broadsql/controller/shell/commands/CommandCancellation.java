package com.telrovio.broadsql.controller.shell.commands;

import com.telrovio.broadsql.controller.shell.context.ExecutionContext;
import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

/**
 * Cancellation of the running command, kept per execution context so that a cancel in one
 * workspace never stops the console's command.
 */
public final class CommandCancellation {

    private static final class State {
        volatile boolean requested;
        volatile boolean runCancelled;
    }

    private CommandCancellation() {
    }

    private static State state(ExecutionContext context) {
        return context.state(State.class, State::new);
    }

    /** Starts a new run of the current context with no cancel pending. */
    public static void resetRun() {
        State state = state(ExecutionContexts.current());
        state.requested = false;
        state.runCancelled = false;
    }

    /** Asks the command running in the given context to stop; safe from any thread. */
    public static void request(ExecutionContext context) {
        state(context).requested = true;
    }

    /** Whether a cancel is pending in the current context. */
    public static boolean isRequested() {
        return state(ExecutionContexts.current()).requested;
    }

    /** Records that the current run was cut short by a cancel. */
    public static void markRunCancelled() {
        state(ExecutionContexts.current()).runCancelled = true;
    }

    /** Whether the current run was cut short. */
    public static boolean isRunCancelled() {
        return state(ExecutionContexts.current()).runCancelled;
    }
}
