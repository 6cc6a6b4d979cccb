/*
 * Stores named string variables per execution context, looked up without regard to case. Each call
 * fetches the context's State and locks it, so that its two maps change together. set records the
 * spelling it was given, and snapshot rebuilds a map keyed by those spellings.
 */
package com.telrovio.broadsql.dao.api;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the API session variables of the current execution context.
 *
 * <p>
 * Variable names are case-insensitive; each name is remembered as it was last
 * set, for {@link #snapshot()}.
 */
public final class ApiSessionVariablesHolder {

    private static final class State {
        final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /**
         * Maps each name, compared without case, to the spelling last passed to set; it holds the
         * same keys as values, since set, remove and clearAll change both maps.
         */
        final Map<String, String> displayNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private ApiSessionVariablesHolder() {
    }

    private static State state() {
        return ExecutionContexts.current().state(State.class, State::new);
    }

    public static void set(String name, String value) {
        State state = state();
        synchronized (state) {
            state.values.put(name, value);
            // Overwrites the stored spelling: after set("abc", x) then set("ABC", y), get("abc")
            // returns y and snapshot keys it as ABC.
            state.displayNames.put(name, name);
        }
    }

    public static String get(String name) {
        if (name == null) return null;
        State state = state();
        synchronized (state) {
            return state.values.get(name);
        }
    }

    public static boolean isSet(String name) {
        if (name == null) return false;
        State state = state();
        synchronized (state) {
            return state.values.containsKey(name);
        }
    }

    public static void remove(String name) {
        if (name == null) return;
        State state = state();
        synchronized (state) {
            state.values.remove(name);
            state.displayNames.remove(name);
        }
    }

    public static void clearAll() {
        State state = state();
        synchronized (state) {
            state.values.clear();
            state.displayNames.clear();
        }
    }

    /**
     * Returns a copy of the current variables, keyed by their names as last set.
     */
    public static Map<String, String> snapshot() {
        // Natural-order TreeMap, so the copy is case-sensitive and sorted by spelling, unlike the
        // state maps.
        Map<String, String> result = new TreeMap<>();
        State state = state();
        synchronized (state) {
            for (var e : state.values.entrySet()) {
                result.put(state.displayNames.get(e.getKey()), e.getValue());
            }
        }
        return result;
    }

}
