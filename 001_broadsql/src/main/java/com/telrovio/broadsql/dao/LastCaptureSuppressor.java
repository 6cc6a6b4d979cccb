/*
 * Per-execution-context capture suppression flag. Each call works on the State of whichever
 * context is current when it runs.
 */
package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

public final class LastCaptureSuppressor {

    private LastCaptureSuppressor() {
    }

    /**
     * Capture suppression flag, kept per execution context.
     */
    private static final class State {
        /**
         * Starts false as a Java default, so a context that never called suppress() reports not
         * suppressed.
         */
        volatile boolean suppressed;
    }

    private static State state() {
        return ExecutionContexts.current().state(State.class, State::new);
    }

    public static void suppress() {
        state().suppressed = true;
    }

    public static void allow() {
        state().suppressed = false;
    }

    public static boolean isSuppressed() {
        return state().suppressed;
    }
}
