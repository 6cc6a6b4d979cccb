/*
 * Holds the latest API execution result for each execution context. Every method fetches the
 * current context's State, passing State::new as its factory, then reads or writes its one field.
 */
package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

public final class LastApiExecutionResultHolder {

    private LastApiExecutionResultHolder() {
    }

    /**
     * The last API execution result, kept per execution context.
     */
    private static final class State {
        volatile LastApiExecutionResult current;
    }

    private static State state() {
        return ExecutionContexts.current().state(State.class, State::new);
    }

    public static void set(LastApiExecutionResult result) {
        state().current = result;
    }

    public static LastApiExecutionResult get() {
        return state().current;
    }

    /**
     * After this, get() returns null for this context until set() runs again.
     */
    public static void clear() {
        state().current = null;
    }
}
