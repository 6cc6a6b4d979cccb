package com.telrovio.broadsql.controller.shell.scripts;

import com.telrovio.broadsql.controller.errors.BroadSQLException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * Enforces a declared {@link ParamType} on a value - what each type accepts and what it produces.
 * <ul>
 *   <li>{@link #convert} checks the value and, on success, returns it <b>in the declared shape</b>:
 *       a {@code BigDecimal} for {@code DECIMAL}, a {@code LocalDate} parsed from {@code yyyy-MM-dd}
 *       text for {@code DATE}, and so on.</li>
 *   <li>{@link #problem} is the diagnosis: on failure it returns a sentence describing what is wrong,
 *       so the error can read "write it as a quoted string".</li>
 * </ul>
 * {@code DECIMAL} accepts any number.
 */
public final class ParamConverter {

    /**
     * The uuuu year is needed with STRICT, which rejects a yyyy pattern that has no era. STRICT
     * also rejects an impossible day such as the 31st of April.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd")
            .withResolverStyle(ResolverStyle.STRICT);

    /** Date and time separated by a space, fraction of a second optional. */
    private static final DateTimeFormatter TIMESTAMP = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .toFormatter().withResolverStyle(ResolverStyle.STRICT);

    private ParamConverter() {
    }

    /**
     * Check the received value and hand it back in the declared shape. NULL passes every type. Returns the
     * value itself when it is already in shape.
     *
     * @param name  the argument's name, for the message
     * @param type  the declared type
     * @param value the received value
     * @return the value in the declared shape, or this same value when no conversion applies
     * @throws BroadSQLException the argument does not match the declared type
     */
    public static ScriptValue convert(String name, ParamType type, ScriptValue value) throws BroadSQLException {
        // Diagnosis runs first, so converted only ever sees accepted values, and its casts rely on
        // that.
        String problem = problem(type, value);
        if (problem != null) {
            throw new BroadSQLException("argument " + name + " is declared " + type.name() + ": " + problem);
        }
        return converted(type, value);
    }

    /**
     * Diagnose the value against the declared type.
     *
     * @param type  the declared type
     * @param value the value to check
     * @return the problem as a sentence, or <code>null</code> when the value matches the type
     */
    public static String problem(ParamType type, ScriptValue value) {
        // A null, typed or untyped, passes every type; converted then retypes it.
        if (value == null || value.isNull()) {
            return null;
        }
        Object v = value.getValue();
        // Booleans are shown as TRUE/FALSE, the way a script writes them.
        String shown = v instanceof Boolean
                ? v.toString().toUpperCase(Locale.ROOT)
                : ScriptValueText.truncate(ScriptValueText.listing(value));
        switch (type) {
            case TEXT -> {
                if (v instanceof String) {
                    return null;
                }
                if (v instanceof Number) {
                    return shown + " is a number: write it as a quoted string ('" + shown + "')";
                }
                return shown + " is " + kind(v) + ", not a text";
            }
            case INTEGER -> {
                if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
                    return null;
                }
                if (v instanceof BigInteger) {
                    // Fewer than 64 bits fits a long, -2^63 to 2^63-1. 2^63 has 64 bits and is
                    // rejected; -2^63 has 63 and passes.
                    return ((BigInteger) v).bitLength() < 64
                            ? null
                            : shown + " is out of the INTEGER range";
                }
                // An integral BigDecimal literal is an integer too large for the INTEGER range
                if (v instanceof BigDecimal && ((BigDecimal) v).scale() == 0
                        && ScriptValue.LITERAL.equals(value.getOrigin())) {
                    return shown + " is out of the INTEGER range";
                }
                // Anything else, such as a fraction, is named by kind: 1.5 gives "1.5 is a decimal
                // number".
                return shown + " is " + kind(v);
            }
            case DECIMAL -> {
                return v instanceof Number ? null : shown + " is " + kind(v);
            }
            case BOOLEAN -> {
                return v instanceof Boolean
                        ? null
                        : shown + " is " + kind(v) + ", not TRUE or FALSE";
            }
            case DATE -> {
                if (v instanceof LocalDate) {
                    return null;
                }
                if (v instanceof String) {
                    return parseDate((String) v) != null
                            ? null
                            : shown + " is not a date (expected 'yyyy-MM-dd')";
                }
                return shown + " is " + kind(v) + ", not a date";
            }
            // default covers TIMESTAMP, the one constant not named above. A constant added to
            // ParamType would also land here.
            default -> {
                if (v instanceof LocalDateTime) {
                    return null;
                }
                if (v instanceof String) {
                    return parseTimestamp((String) v) != null
                            ? null
                            : shown
                            + " is not a timestamp (expected 'yyyy-MM-dd HH:mm:ss', without a time zone)";
                }
                return shown + " is " + kind(v) + ", not a timestamp";
            }
        }
    }

    /** Shape a value that {@link #problem} accepted. */
    private static ScriptValue converted(ParamType type, ScriptValue value) {
        if (value.isNull()) {
            // A null keeps itself when its JDBC type already matches. Otherwise it becomes a null
            // of the declared type.
            return value.getJdbcType() == type.jdbcType() ? value : ScriptValue.typedNull(type);
        }
        Object v = value.getValue();
        switch (type) {
            case TEXT:
                return value;
            case INTEGER:
                // Narrower integers and in-range BigIntegers widen to long without loss.
                return v instanceof Long ? value : ScriptValue.ofLong(((Number) v).longValue());
            case DECIMAL:
                if (v instanceof BigDecimal) {
                    return value;
                }
                if (v instanceof BigInteger) {
                    return ScriptValue.ofDecimal(new BigDecimal((BigInteger) v));
                }
                if (v instanceof Double || v instanceof Float) {
                    // Going through toString keeps the decimal as written. A double 0.1 becomes
                    // 0.1, not the binary expansion that new BigDecimal(double) would give.
                    return ScriptValue.ofDecimal(new BigDecimal(v.toString()));
                }
                return ScriptValue.ofDecimal(BigDecimal.valueOf(((Number) v).longValue())); // INTEGER family: exact
            case BOOLEAN:
                return value;
            case DATE:
                return v instanceof LocalDate ? value : ScriptValue.ofDate(parseDate((String) v));
            default:
                return v instanceof LocalDateTime
                        ? value
                        : ScriptValue.ofTimestamp(parseTimestamp((String) v));
        }
    }

    private static String kind(Object v) {
        if (v instanceof String) {
            return "a text value";
        }
        if (v instanceof Boolean) {
            return "a boolean value";
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return "a decimal number";
        }
        if (v instanceof Number) {
            return "a number";
        }
        if (v instanceof LocalDate) {
            return "a DATE value";
        }
        if (v instanceof LocalDateTime) {
            return "a TIMESTAMP value";
        }
        return "a " + v.getClass().getSimpleName() + " value";
    }

    static LocalDate parseDate(String text) {
        try {
            // Surrounding blanks are tolerated, while STRICT still rejects an impossible day.
            return LocalDate.parse(text.strip(), DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Accepts a space or 'T' between date and time. */
    static LocalDateTime parseTimestamp(String text) {
        String t = text.strip();
        // Index 10 is the separator after a date with a four-digit year, and 19 is the length of
        // yyyy-MM-dd HH:mm:ss. A 'T' is replaced by a space so one pattern parses both forms. A
        // longer or signed year returns null.
        if (t.length() >= 19 && (t.charAt(10) == ' ' || t.charAt(10) == 'T')) {
            try {
                return LocalDateTime.parse(t.substring(0, 10) + ' ' + t.substring(11), TIMESTAMP);
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return null;
    }
}
