package com.telrovio.broadsql.controller.shell.repeat;

import com.telrovio.broadsql.controller.shell.sql.StatementClassifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Whether a statement may be run again without the user asking: only a
 * single read-only query may.
 */
public final class RepeatSafety {

    private RepeatSafety() {
    }

    /**
     * Why the statement is not a single read-only query, as the end of a
     * sentence ("it ..."), or null when it is one.
     */
    public static String queryProblem(String sql) {
        List<List<String>> statements = StatementClassifier.statements(sql);
        if (statements.isEmpty()) {
            return "it is empty.";
        }
        if (statements.size() > 1) {
            return "it holds " + statements.size() + " statements, not a single query.";
        }
        StatementClassifier.Result result = StatementClassifier.classify(statements.get(0));
        return result.mayModify() ? "it is not a read-only query (" + result.reason() + ")." : null;
    }

    /**
     * The words of the statement, outside comments, string literals and
     * quoted names, upper-cased when asked.
     */
    public static List<String> words(String sql, boolean upperCase) {
        List<String> words = new ArrayList<>();
        for (List<String> statement : StatementClassifier.statements(sql)) {
            for (String word : statement) {
                words.add(upperCase ? word.toUpperCase(Locale.ROOT) : word);
            }
        }
        return words;
    }
}
