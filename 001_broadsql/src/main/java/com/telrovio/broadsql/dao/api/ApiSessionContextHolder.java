/*
 * Stores one ApiSessionContext per execution context; set, get and clear all read or write the
 * State that ExecutionContexts creates on first use.
 */
package com.telrovio.broadsql.dao.api;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

/**
 * Holds the API session context of the current execution context.
 */
public final class ApiSessionContextHolder {

    private static final class State {
        /**
         * Volatile, so a write by one thread is visible to later reads on other threads.
         */
        volatile ApiSessionContext current;
    }

    private ApiSessionContextHolder() {
    }

    private static State state() {
        return ExecutionContexts.current().state(State.class, State::new);
    }

    public static void set(ApiSessionContext context) {
        state().current = context;
    }

    public static ApiSessionContext get() {
        return state().current;
    }

    public static void clear() {
        state().current = null;
    }

}
