package com.telrovio.broadsql.controller.shell.scripts;

import com.telrovio.broadsql.controller.errors.BroadSQLException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Replaces the {@code ${name}} references of a text with the values of the script variables.
 * <p>
 * Inlined, a value becomes a SQL literal and a list a literal list, {@code ('FRA', 'DEU')}, so that
 * {@code IN ${codes}} works and {@code LIST copy = ${codes}} reads the list back. Bound, each value becomes
 * a {@code ?} placeholder instead, its value in {@link Result#binds()}. A <code>${</code> inside a
 * {@code 'string literal'} is text and stays as written.
 */
public final class VariableSubstitution {

    /**
     * The text with its references replaced, and the values for its {@code ?} placeholders in order (none
     * when inlined).
     */
    public record Result(String text, List<ScriptValue> binds) {
    }

    /** A reference that cannot be replaced: an unknown variable, a bad name, a missing <code>}</code>. */
    public static final class SubstitutionException extends BroadSQLException {

        SubstitutionException(String message) {
            super(message);
        }
    }

    private VariableSubstitution() {
    }

    /**
     * Substitute with lists written for any database ({@link ListSqlDialect#STANDARD}).
     *
     * @see #apply(String, ScriptVariables, boolean, ListSqlDialect)
     */
    public static Result apply(String text, ScriptVariables vars, boolean bind) throws SubstitutionException {
        return apply(text, vars, bind, ListSqlDialect.STANDARD);
    }

    /**
     * Replace every {@code ${name}} reference of {@code text}.
     *
     * @param text    the statement
     * @param vars    the script variables
     * @param bind    {@code true} to write {@code ?} placeholders and collect the values, {@code false} to
     *                inline the values as SQL literals
     * @param dialect how inlined values are written, from the active connection's database type
     * @return the substituted text and its binds
     * @throws SubstitutionException a reference names no variable or is malformed
     */
    public static Result apply(String text, ScriptVariables vars, boolean bind, ListSqlDialect dialect)
            throws SubstitutionException {
        StringBuilder out = new StringBuilder();
        List<ScriptValue> binds = new ArrayList<>();
        int p = 0;
        while (p < text.length()) {
            char c = text.charAt(p);
            if (c == '\'') {
                // An unterminated literal runs to the end of the text.
                int end = ScriptLiterals.stringLiteralEnd(text, p);
                int stop = end < 0 ? text.length() : end;
                out.append(text, p, stop);
                p = stop;
            } else if (c == '$' && text.startsWith("{", p + 1)) {
                int close = text.indexOf('}', p + 2);
                if (close < 0) {
                    throw new SubstitutionException("Missing } in the variable reference "
                            + ScriptValueText.truncate(text.substring(p)));
                }
                String name = text.substring(p + 2, close);
                String why = VariableNames.problem(name, "variable name");
                if (why != null) {
                    throw new SubstitutionException(why + " (in ${" + name + "})");
                }
                ScriptValue value = vars == null ? null : vars.get(name);
                if (value == null) {
                    throw new SubstitutionException("Unknown script variable " + name + " in ${" + name + "}");
                }
                if (value.isList()) {
                    StringJoiner list = new StringJoiner(", ", "(", ")");
                    for (Object item : (List<?>) value.getValue()) {
                        list.add(written((ScriptValue) item, bind, dialect, binds));
                    }
                    out.append(list);
                } else {
                    out.append(written(value, bind, dialect, binds));
                }
                p = close + 1;
            } else {
                out.append(c);
                p++;
            }
        }
        return new Result(out.toString(), List.copyOf(binds));
    }

    /** One value as a placeholder (its value added to {@code binds}) or as a literal. */
    private static String written(ScriptValue value, boolean bind, ListSqlDialect dialect,
            List<ScriptValue> binds) {
        if (bind) {
            binds.add(value);
            return "?";
        }
        return dialect.element(value);
    }
}
