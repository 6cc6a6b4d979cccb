package com.telrovio.broadsql.controller.shell.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tells the statements that only read from those that may change a database.
 * A statement is read-only when it starts with a reading keyword (SELECT,
 * WITH, VALUES, SHOW, EXPLAIN, DESCRIBE, DESC) and holds no writing keyword
 * (INSERT, UPDATE, DELETE, MERGE, UPSERT, INTO) outside comments, string
 * literals and quoted names; {@code FOR UPDATE} only locks. Everything else
 * may change it.
 */
public final class StatementClassifier {

    /** The verdict on a statement, and why it may change the database (null when it does not). */
    public record Result(boolean mayModify, String reason) {
    }

    private static final Set<String> READING = Set.of("SELECT", "WITH", "VALUES", "SHOW", "EXPLAIN", "DESCRIBE",
            "DESC");

    private static final Set<String> WRITING = Set.of("INSERT", "UPDATE", "DELETE", "MERGE", "UPSERT", "INTO");

    private StatementClassifier() {
    }

    /** Classifies a text of one or more statements; the first one that may change the database decides. */
    public static Result classify(String sql) {
        for (List<String> statement : statements(sql)) {
            Result result = classify(statement);
            if (result.mayModify()) {
                return result;
            }
        }
        return new Result(false, null);
    }

    /** Classifies one statement, given as its words ({@link #statements}). */
    public static Result classify(List<String> statement) {
        String first = statement.get(0).toUpperCase(Locale.ROOT);
        if (!READING.contains(first)) {
            return new Result(true, first + " may change the database");
        }
        for (int i = 1; i < statement.size(); i++) {
            String word = statement.get(i).toUpperCase(Locale.ROOT);
            boolean forUpdate = word.equals("UPDATE") && statement.get(i - 1).equalsIgnoreCase("FOR");
            if (WRITING.contains(word) && !forUpdate) {
                return new Result(true, first + " with " + word + " may change the database");
            }
        }
        return new Result(false, null);
    }

    /**
     * The statements of a text, separated by semicolons, each as its words in
     * their own case. Comments, string literals and quoted names are left
     * out; empty statements are dropped.
     */
    public static List<List<String>> statements(String sql) {
        List<List<String>> statements = new ArrayList<>();
        List<String> current = new ArrayList<>();
        String text = sql == null ? "" : sql;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '-' && text.startsWith("--", i)) {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end + 1;
            } else if (c == '/' && text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
            } else if (c == '\'' || c == '"' || c == '`') {
                // A doubled quote inside stays in the literal.
                int end = i + 1;
                while (end < text.length()) {
                    if (text.charAt(end) == c) {
                        if (end + 1 < text.length() && text.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                i = end + 1;
            } else if (c == ';') {
                if (!current.isEmpty()) {
                    statements.add(current);
                    current = new ArrayList<>();
                }
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                int end = i;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                        || text.charAt(end) == '_' || text.charAt(end) == '$')) {
                    end++;
                }
                current.add(text.substring(i, end));
                i = end;
            } else {
                i++;
            }
        }
        if (!current.isEmpty()) {
            statements.add(current);
        }
        return statements;
    }
}
