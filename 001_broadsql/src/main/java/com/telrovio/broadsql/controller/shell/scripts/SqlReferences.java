package com.telrovio.broadsql.controller.shell.scripts;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Turns a statement into the {@link PreparedSql} that a JDBC {@code PreparedStatement} runs.
 * <p>
 * The interpreter replaces the <code>${name}</code> references of a typed statement before the command
 * runs ({@link VariableSubstitution}), so the statement arrives with its values written in; what is left
 * is the JDBC text. A {@code PreparedStatement} takes every {@code ?} as a placeholder, and the PostgreSQL
 * driver reads {@code ??} as one {@code ?}: on PostgreSQL a {@code ?} operator outside quotes and comments
 * ({@code data ? 'key'}) is therefore doubled.
 */
public final class SqlReferences {

    private SqlReferences() {
    }

    /**
     * The statement as a {@link PreparedSql}, even when it has nothing to bind.
     *
     * @param sql        the statement, its references already substituted
     * @param isPostgres whether the connection is PostgreSQL; asked only when the statement has a {@code ?}
     */
    public static PreparedSql prepareAlways(String sql, BooleanSupplier isPostgres) {
        if (sql.indexOf('?') < 0 || !isPostgres.getAsBoolean()) {
            return PreparedSql.unbound(sql);
        }
        return new PreparedSql(sql, doubledQuestionMarks(sql), List.of(), new LinkedHashMap<>());
    }

    /** Doubles each {@code ?} outside {@code 'literals'}, {@code "identifiers"} and comments. */
    private static String doubledQuestionMarks(String sql) {
        StringBuilder out = new StringBuilder();
        int p = 0;
        while (p < sql.length()) {
            char c = sql.charAt(p);
            int end = p;
            if (c == '\'') {
                end = ScriptLiterals.stringLiteralEnd(sql, p);
            } else if (c == '"') {
                end = after(sql.indexOf('"', p + 1), 1);
            } else if (sql.startsWith("--", p)) {
                end = after(sql.indexOf('\n', p), 1);
            } else if (sql.startsWith("/*", p)) {
                end = after(sql.indexOf("*/", p + 2), 2);
            }
            if (end != p) {
                // An unterminated literal or comment runs to the end of the statement.
                int stop = end < 0 ? sql.length() : end;
                out.append(sql, p, stop);
                p = stop;
            } else {
                out.append(c == '?' ? "??" : String.valueOf(c));
                p++;
            }
        }
        return out.toString();
    }

    /** The index past a closing mark found at {@code index}, or -1 when none was found. */
    private static int after(int index, int markLength) {
        return index < 0 ? -1 : index + markLength;
    }
}
