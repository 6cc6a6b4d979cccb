package com.telrovio.broadsql.controller.shell.scripts;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * How script values are written for people: the plain text of a value, the form a listing shows, and the
 * line confirming an assignment.
 */
public final class ScriptValueText {

    /** The longest text a message quotes whole. */
    private static final int MAX_SHOWN = 80;

    /** A timestamp the way ParamConverter reads it back; the fraction only when there is one. */
    private static final DateTimeFormatter TIMESTAMP = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
            .toFormatter();

    private ScriptValueText() {
    }

    /**
     * The plain text of a value: a text as it is, a number as typed, {@code TRUE}/{@code FALSE},
     * {@code yyyy-MM-dd}, {@code yyyy-MM-dd HH:mm:ss}, {@code NULL}, or a list as its {@link #listing}.
     */
    public static String render(ScriptValue value) {
        Object v = value == null ? null : value.getValue();
        if (v == null) {
            return "NULL";
        }
        if (value.isList()) {
            return listing(value);
        }
        if (v instanceof BigDecimal d) {
            return d.toPlainString();
        }
        if (v instanceof Boolean) {
            return v.toString().toUpperCase(Locale.ROOT);
        }
        if (v instanceof LocalDateTime t) {
            return TIMESTAMP.format(t);
        }
        return v.toString();
    }

    /**
     * The value as a script writes it: a text quoted, a number bare, {@code TRUE}, {@code NULL}; a list as
     * {@code ('FRA', 'DEU')}.
     */
    public static String listing(ScriptValue value) {
        if (value != null && value.isList()) {
            StringJoiner text = new StringJoiner(", ", "(", ")");
            for (Object item : (List<?>) value.getValue()) {
                text.add(ListSqlDialect.STANDARD.element((ScriptValue) item));
            }
            return text.toString();
        }
        return ListSqlDialect.STANDARD.element(value);
    }

    /** The text, cut to {@value #MAX_SHOWN} characters with {@code ...} when longer. */
    public static String truncate(String text) {
        return text.length() <= MAX_SHOWN ? text : text.substring(0, MAX_SHOWN) + "...";
    }

    /**
     * The line printed after an assignment, e.g. {@code codes = ('FRA', 'DEU') (LIST OF TEXT, 2 values)}.
     */
    public static String confirmation(String name, ScriptValue value) {
        String type = value.getTypeName();
        if (value.isList()) {
            int n = ((List<?>) value.getValue()).size();
            type += ", " + n + (n == 1 ? " value" : " values");
        }
        return name + " = " + truncate(listing(value)) + " (" + type + ")";
    }
}
