package com.telrovio.broadsql.controller.shell.scripts;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The script variables of a session: each name holds one {@link ScriptValue}, a single value or a list.
 * Names are case-insensitive.
 */
public class ScriptVariables {

    /** Synchronized, since the Desk reads a session's variables from another thread than the one running. */
    private final Map<String, ScriptValue> values =
            Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    /** The value of {@code name}, or {@code null} when no variable has that name. */
    public ScriptValue get(String name) {
        return name == null ? null : values.get(name);
    }

    /** Sets {@code name} to {@code value}, replacing any value it held. */
    public void assign(String name, ScriptValue value) {
        values.put(name, value);
    }
}
