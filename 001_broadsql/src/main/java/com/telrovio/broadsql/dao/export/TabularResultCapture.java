package com.telrovio.broadsql.dao.export;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Registry of the result spools capturing result tables in the current execution
 * context.
 *
 * <p>A {@link TabularResultSpool} registers with {@link #begin} and deregisters
 * with {@link #end}. Nesting is supported: the most recently begun capture wins.
 *
 * <p>When no capture is active, {@link #current} returns {@code null}.
 */
public final class TabularResultCapture {

    private static final class State {
        /**
         * The head is the most recent begin, because push adds there and peek reads there.
         */
        final Deque<TabularResultSpool> active = new ArrayDeque<>();
    }

    private TabularResultCapture() {
    }

    private static State state() {
        return ExecutionContexts.current().state(State.class, State::new);
    }

    /**
     * Registers {@code spool} as the current capture target.
     */
    public static void begin(TabularResultSpool spool) {
        State state = state();
        synchronized (state) {
            // ArrayDeque does not accept null, so begin(null) throws.
            state.active.push(spool);
        }
    }

    /**
     * Deregisters {@code spool}.
     */
    public static void end(TabularResultSpool spool) {
        State state = state();
        synchronized (state) {
            // remove rather than pop, so a spool ended out of order is removed wherever it sits.
            // Ending a spool that is not registered does nothing.
            state.active.remove(spool);
        }
    }

    /**
     * The spool currently capturing, or {@code null} when none is active.
     */
    public static TabularResultSpool current() {
        State state = state();
        synchronized (state) {
            return state.active.peek();
        }
    }

}
