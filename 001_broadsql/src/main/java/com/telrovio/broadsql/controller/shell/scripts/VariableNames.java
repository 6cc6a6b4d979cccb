package com.telrovio.broadsql.controller.shell.scripts;

import java.util.Locale;
import java.util.Set;

/**
 * The rule for the names of script variables and parameters: letters, digits and {@code _}, in any case;
 * not {@code ENV}, {@code NULL}, {@code TRUE} or {@code FALSE}.
 */
public final class VariableNames {

    private static final Set<String> RESERVED = Set.of("ENV", "NULL", "TRUE", "FALSE");

    private VariableNames() {
    }

    /**
     * What is wrong with a name.
     *
     * @param name the name as written
     * @param what what the name names, for the message: {@code "variable name"}, {@code "parameter name"}
     * @return the problem as a sentence, or {@code null} when the name is valid
     */
    public static String problem(String name, String what) {
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            return "Invalid " + what + " '" + name + "': use letters, digits and _";
        }
        if (RESERVED.contains(name.toUpperCase(Locale.ROOT))) {
            return name + " is reserved and cannot be a " + what;
        }
        return null;
    }
}
