/*
 * Keeps, for each execution context, the last copyable result, either an SQL query text or an API
 * result. recordSql and recordApi both overwrite the same field, so only the most recent of either
 * kind remains.
 */
package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

public final class LastCopyableResultHolder {

    private LastCopyableResultHolder() {
    }

    /**
     * The last copyable result (SQL query or API result), kept per execution
     * context.
     */
    private static final class State {
        volatile LastCopyableResult current;
    }

    private static State state() {
        return ExecutionContexts.current().state(State.class, State::new);
    }

    public static void recordSql(String sqlQuery) {
        state().current = LastCopyableResult.ofSql(sqlQuery);
    }

    public static void recordApi(LastApiExecutionResult apiResult) {
        state().current = LastCopyableResult.ofApi(apiResult);
    }

    public static LastCopyableResult get() {
        return state().current;
    }

    /**
     * After clearing, get() returns null for this context until the next record call.
     */
    public static void clear() {
        state().current = null;
    }
}
