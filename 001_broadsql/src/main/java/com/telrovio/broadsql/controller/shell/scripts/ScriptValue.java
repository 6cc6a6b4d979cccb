package com.telrovio.broadsql.controller.shell.scripts;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A typed script value: a text, a number, a boolean, a date, a timestamp, a NULL, or a list of such values.
 * <p>
 * The JDBC type is a {@link Types} tag, the one a {@link ParamType} names; the origin tells where the value
 * came from - {@code "literal"} for a value typed in a script, {@code "LIST"} for a list made by LIST.
 */
public final class ScriptValue {

    /** The origin of a value typed in a script. */
    static final String LITERAL = "literal";

    /** An untyped NULL, as a script writes it. */
    static final ScriptValue NULL = new ScriptValue(null, Types.NULL, "NULL", LITERAL);

    private final Object value;
    private final int jdbcType;
    private final String typeName;
    private final String origin;

    private ScriptValue(Object value, int jdbcType, String typeName, String origin) {
        this.value = value;
        this.jdbcType = jdbcType;
        this.typeName = typeName;
        this.origin = origin;
    }

    /** A text value. */
    public static ScriptValue ofText(String text) {
        return of(text, ParamType.TEXT);
    }

    /** An integer value. */
    public static ScriptValue ofLong(long value) {
        return of(value, ParamType.INTEGER);
    }

    /** An exact decimal value. */
    public static ScriptValue ofDecimal(BigDecimal value) {
        return of(value, ParamType.DECIMAL);
    }

    /** A boolean value. */
    public static ScriptValue ofBoolean(boolean value) {
        return of(value, ParamType.BOOLEAN);
    }

    /** A date value. */
    public static ScriptValue ofDate(LocalDate value) {
        return of(value, ParamType.DATE);
    }

    /** A timestamp value. */
    public static ScriptValue ofTimestamp(LocalDateTime value) {
        return of(value, ParamType.TIMESTAMP);
    }

    /** A NULL of the given type. */
    public static ScriptValue typedNull(ParamType type) {
        return of(null, type);
    }

    /**
     * A list of values.
     *
     * @param items    the elements, in order
     * @param typeName the list type, such as {@code LIST OF TEXT}
     * @param origin   where the list came from, such as {@code "LIST"}
     */
    public static ScriptValue ofList(List<ScriptValue> items, String typeName, String origin) {
        return new ScriptValue(List.copyOf(items), Types.ARRAY, typeName, origin);
    }

    private static ScriptValue of(Object value, ParamType type) {
        return new ScriptValue(value, type.jdbcType(), type.valueTypeName(), null);
    }

    /** This value, marked as coming from {@code origin}. */
    ScriptValue withOrigin(String origin) {
        return new ScriptValue(value, jdbcType, typeName, origin);
    }

    /**
     * The value: a {@code String}, {@code Long}, {@code BigDecimal}, {@code Boolean}, {@code LocalDate},
     * {@code LocalDateTime}, a {@code List<ScriptValue>} for a list, or {@code null} for NULL.
     */
    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isList() {
        return jdbcType == Types.ARRAY;
    }

    /** The {@link Types} tag of the value. */
    public int getJdbcType() {
        return jdbcType;
    }

    /** The type as shown: {@code VARCHAR}, {@code BIGINT}, ..., {@code NULL}, or the list type. */
    public String getTypeName() {
        return typeName;
    }

    /** Where the value came from, or {@code null} when not known. */
    public String getOrigin() {
        return origin;
    }
}
