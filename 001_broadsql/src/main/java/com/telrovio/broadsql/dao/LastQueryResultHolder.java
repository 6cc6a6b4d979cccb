/*
 * Stores the last query result for the current execution context. set() overwrites that context's
 * State field, and get() returns it.
 */
package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

public final class LastQueryResultHolder {

    private LastQueryResultHolder() {
    }

    /**
     * The last query result, kept per execution context; see
     * {@link ExecutionContexts#current()}.
     */
    private static final class State {
        /**
         * volatile, so a value written by one thread is visible to another thread reading the same
         * context's State.
         */
        volatile LastQueryResult current;
    }

    private static State state() {
        return ExecutionContexts.current().state(State.class, State::new);
    }

    public static void set(LastQueryResult result) {
        state().current = result;
    }

    public static LastQueryResult get() {
        return state().current;
    }
}
