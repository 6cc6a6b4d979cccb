package com.telrovio.broadsql.controller.shell.scripts;

import java.util.Locale;

/**
 * How a Value List's elements are written as SQL literals - chosen from the active connection's
 * database type.
 * <p>
 * Oracle, SQL Server and Sybase write booleans as {@code 1}/{@code 0}; MySQL/MariaDB treat {@code \} as
 * an escape character inside a string literal, so a {@code \} -> {@code \\} doubling is added on top of
 * the standard quote doubling. Any other database, or no database type at all, is {@link #STANDARD}.
 */
public enum ListSqlDialect {

    /** TRUE/FALSE booleans, no backslash escaping - every database not listed below. */
    STANDARD(false, false),

    /** 1/0 booleans; Oracle, SQL Server, Sybase. */
    NUMERIC_BOOLEANS(true, false),

    /** TRUE/FALSE booleans, but a string's {@code \} is escaped too; MySQL, MariaDB. */
    BACKSLASH_ESCAPES(false, true);

    private final boolean numericBooleans;
    private final boolean backslashEscapes;

    ListSqlDialect(boolean numericBooleans, boolean backslashEscapes) {
        this.numericBooleans = numericBooleans;
        this.backslashEscapes = backslashEscapes;
    }

    /**
     * Pick the dialect for the active connection's database type.
     *
     * @param databaseType the database type of the active connection, or {@code null}
     * @return {@link #NUMERIC_BOOLEANS} for Oracle/SQL Server/Sybase, {@link #BACKSLASH_ESCAPES} for
     * MySQL/MariaDB, {@link #STANDARD} for any other database or when {@code databaseType} is
     * {@code null}
     */
    public static ListSqlDialect forDatabaseType(String databaseType) {
        if (databaseType == null) {
            return STANDARD;
        }
        // Blanks are trimmed and case is folded in the root locale, so " mysql " matches. Any
        // other wording, such as a version suffix, falls to STANDARD.
        String type = databaseType.trim().toLowerCase(Locale.ROOT);
        if (type.equals("oracle")
                || type.equals("sql server")
                || type.equals("sybase")) {
            return NUMERIC_BOOLEANS;
        }
        if (type.equals("mysql")
                || type.equals("mariadb")) {
            return BACKSLASH_ESCAPES;
        }
        return STANDARD;
    }

    /**
     * Render one list element as a SQL literal, with this dialect ruling the boolean and backslash cases.
     *
     * @param element the element to render
     * @return {@code NULL}, a numeric literal as typed, a TRUE/FALSE or 1/0 literal, or a quoted
     * string - the {@code '} and (dialect permitting) {@code \} doubled
     */
    public String element(ScriptValue element) {
        // A null element and a null value both render as the bare keyword NULL, never quoted.
        Object v = element == null ? null : element.getValue();
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Boolean b) {
            return numericBooleans ? (b ? "1" : "0") : (b ? "TRUE" : "FALSE");
        }
        // Numbers go out unquoted, in the text the renderer gives.
        if (v instanceof Number) {
            return ScriptValueText.render(element);
        }
        // The two doublings are independent, so their order does not matter. O'Re\ly becomes
        // 'O''Re\\ly' under BACKSLASH_ESCAPES and 'O''Re\ly' otherwise.
        String text = ScriptValueText.render(element).replace("'", "''");
        if (backslashEscapes) {
            text = text.replace("\\", "\\\\");
        }
        return "'" + text + "'";
    }
}
