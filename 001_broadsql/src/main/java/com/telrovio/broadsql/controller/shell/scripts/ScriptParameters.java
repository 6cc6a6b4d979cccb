package com.telrovio.broadsql.controller.shell.scripts;

import com.telrovio.broadsql.controller.errors.BroadSQLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The arguments of a script run, {@code name=value} each, a value written as a script writes it:
 * {@code 'text'}, {@code 42}, {@code 1.5}, {@code TRUE}, {@code NULL}, a date or timestamp as
 * {@code 'yyyy-MM-dd'} or {@code 'yyyy-MM-dd HH:mm:ss'}, and for a {@code LIST OF} parameter
 * {@code (1, 2)} (in a form field the parentheses may be left out).
 */
public final class ScriptParameters {

    private ScriptParameters() {
    }

    /**
     * The {@code name=value} arguments of the text, names ignoring case.
     *
     * @throws BroadSQLException an argument is not written {@code name=value}
     */
    public static Map<String, String> arguments(String text) throws BroadSQLException {
        Map<String, String> arguments = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        int p = ParamDefinition.skipBlanks(text, 0);
        while (p < text.length()) {
            int equals = text.indexOf('=', p);
            String name = equals < 0 ? "" : text.substring(p, equals).strip();
            if (name.isEmpty() || name.chars().anyMatch(Character::isWhitespace)) {
                throw new BroadSQLException("Arguments are written name=value: "
                        + ScriptValueText.truncate(text.substring(p)));
            }
            int start = ParamDefinition.skipBlanks(text, equals + 1);
            int end = valueEnd(text, start);
            if (end < 0) {
                throw new BroadSQLException("The value of argument " + name + " is not terminated");
            }
            if (end == start) {
                throw new BroadSQLException("The value of argument " + name + " is missing after =");
            }
            arguments.put(name, text.substring(start, end));
            p = ParamDefinition.skipBlanks(text, end);
        }
        return arguments;
    }

    /**
     * The value the text gives the parameter, in its declared type.
     *
     * @throws BroadSQLException the text is no value, or a value the parameter's type refuses
     */
    public static ScriptValue value(ParamDefinition parameter, String text) throws BroadSQLException {
        String t = text.strip();
        List<ScriptValue> items = ScriptLiterals.tryParseList(parameter.list() && t.startsWith("(") ? t : "(" + t + ")");
        if (parameter.list()) {
            if (items == null) {
                throw new BroadSQLException("argument " + parameter.name() + " is declared " + parameter.typeDisplay()
                        + ": " + ScriptValueText.truncate(t) + " is not a list of values such as ('FRA', 'DEU') or (1, 2)");
            }
            List<ScriptValue> converted = new ArrayList<>();
            for (ScriptValue item : items) {
                converted.add(ParamConverter.convert(parameter.name(), parameter.type(), item));
            }
            return ScriptValue.ofList(converted, parameter.typeDisplay(), ScriptValue.LITERAL);
        }
        if (items == null || items.size() != 1) {
            throw new BroadSQLException("argument " + parameter.name() + " is declared " + parameter.typeDisplay()
                    + ": " + ScriptValueText.truncate(t) + " is not one value: write 'text', a number, TRUE, FALSE or NULL");
        }
        return ParamConverter.convert(parameter.name(), parameter.type(), items.get(0));
    }

    /** Where the value starting at {@code start} ends: a quoted text, a parenthesised list, or one word; -1 when unterminated. */
    private static int valueEnd(String text, int start) {
        if (start < text.length() && text.charAt(start) == '\'') {
            return ScriptLiterals.stringLiteralEnd(text, start);
        }
        int p = start;
        boolean list = p < text.length() && text.charAt(p) == '(';
        while (p < text.length() && (list || !Character.isWhitespace(text.charAt(p)))) {
            char c = text.charAt(p);
            if (c == '\'') {
                p = ScriptLiterals.stringLiteralEnd(text, p);
                if (p < 0) {
                    return -1;
                }
                continue;
            }
            p++;
            if (list && c == ')') {
                return p;
            }
        }
        return list ? -1 : p;
    }
}
