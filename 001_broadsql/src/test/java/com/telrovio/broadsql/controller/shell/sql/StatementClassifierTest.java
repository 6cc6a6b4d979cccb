/*
 * Checks that classify returns Result(false, null) only when every statement in the script reads,
 * and otherwise Result(true, reason) naming the kind of statement that may write. The inputs show
 * that text in quotes, quoted identifiers and comments are not searched for keywords, and that
 * statements are split on semicolons. They also show that a changing statement inside WITH, or a
 * SELECT INTO, is caught.
 */
package com.telrovio.broadsql.controller.shell.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatementClassifierTest {

    @Test
    void isReadOnlyWhenEveryStatementOnlyReads() {
        // FOR UPDATE and a column named update_date stay read-only, so matching works on statement
        // keywords and not on any occurrence of the word. An empty input and a comment-only input
        // also count as read-only.
        for (String sql : new String[] {"select * from t", "  WITH x AS (SELECT 1) SELECT * FROM x",
                "SELECT 'delete from t' AS \"UPDATE\" FROM t -- drop table t", "/* insert */ VALUES 1; show tables;",
                "SELECT * FROM t FOR UPDATE", "explain select update_date from t", "", "-- nothing"}) {
            assertEquals(new StatementClassifier.Result(false, null), StatementClassifier.classify(sql), sql);
        }
    }

    @Test
    void anythingElseMayChangeTheDatabase() {
        String[][] cases = {
                {"update t set a = 1", "UPDATE may change the database"},
                {"DROP TABLE t", "DROP may change the database"},
                {"call refresh()", "CALL may change the database"},
                {"SELECT 1; DELETE FROM t", "DELETE may change the database"},
                {"WITH d AS (DELETE FROM t RETURNING *) SELECT * FROM d", "WITH with DELETE may change the database"},
                {"SELECT * INTO copy FROM t", "SELECT with INTO may change the database"},
                {"SELECT 'it''s' FROM t; merge into t using u on 1=1", "MERGE may change the database"}};
        for (String[] c : cases) {
            // The reason text is compared exactly, so changing its wording breaks these cases.
            assertEquals(new StatementClassifier.Result(true, c[1]), StatementClassifier.classify(c[0]), c[0]);
        }
    }
}
