package com.telrovio.broadsql.controller.shell.scripts;

import java.sql.Types;
import java.util.Locale;

/**
 * The types a {@code @param} declaration can name, each tied to a JDBC type and a value type name.
 */
public enum ParamType {

    /** A string - {@code VARCHAR}. */
    TEXT(Types.VARCHAR, "VARCHAR"),

    /** An integer - {@code BIGINT}. */
    INTEGER(Types.BIGINT, "BIGINT"),

    /** An exact decimal - {@code DECIMAL}. */
    DECIMAL(Types.DECIMAL, "DECIMAL"),

    /** A boolean. */
    BOOLEAN(Types.BOOLEAN, "BOOLEAN"),

    /** A calendar date - {@code yyyy-MM-dd}, no time, no zone. */
    DATE(Types.DATE, "DATE"),

    /** A date and time - {@code yyyy-MM-dd HH:mm:ss}, fraction of a second optional, no time zone. */
    TIMESTAMP(Types.TIMESTAMP, "TIMESTAMP");

    /** The valid names, for messages. */
    public static final String NAMES = "TEXT, INTEGER, DECIMAL, BOOLEAN, DATE, TIMESTAMP, LIST OF <type>";

    /**
     * ParamConverter reads this to decide whether a null value already has the declared type.
     */
    private final int jdbcType;
    private final String valueTypeName;

    ParamType(int jdbcType, String valueTypeName) {
        this.jdbcType = jdbcType;
        this.valueTypeName = valueTypeName;
    }

    /** The JDBC {@code java.sql.Types} tag of this type. */
    public int jdbcType() {
        return jdbcType;
    }

    /** The value type name of this type. */
    public String valueTypeName() {
        return valueTypeName;
    }

    /**
     * Look up a type by its name, case-insensitively.
     *
     * @param word the type word as typed
     * @return the type, or <code>null</code> when the word is not one of the type names
     */
    public static ParamType of(String word) {
        if (word == null) {
            return null;
        }
        for (ParamType t : values()) {
            // The root locale keeps the match independent of the default locale. An empty or
            // unknown word yields null.
            if (t.name().equals(word.toUpperCase(Locale.ROOT))) {
                return t;
            }
        }
        return null;
    }
}
