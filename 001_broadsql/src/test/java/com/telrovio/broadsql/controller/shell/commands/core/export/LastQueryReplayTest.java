/*
 * Checks LastQueryReplay.readOnlyProblem, which returns null when a text may run again and
 * otherwise a reason worded to finish a sentence.
 */
package com.telrovio.broadsql.controller.shell.commands.core.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The replay of EXPORT / rests on RepeatSafety: only a single read-only query runs again. */
class LastQueryReplayTest {

    @Test
    void replaysOnlyASingleReadOnlyQueryThatAdvancesNoSequence() {
        // Sequence words inside a string literal and a quoted identifier do not count, and a
        // trailing semicolon still leaves a single statement.
        assertNull(LastQueryReplay.readOnlyProblem("SELECT 'nextval' AS \"NEXT VALUE FOR\" FROM t;"));
        assertEquals("it is empty.", LastQueryReplay.readOnlyProblem(" -- only a comment"));
        assertEquals("it holds 2 statements, not a single query.",
                LastQueryReplay.readOnlyProblem("SELECT 1; SELECT 2"));
        assertEquals("it is not a read-only query (DELETE may change the database).",
                LastQueryReplay.readOnlyProblem("delete from t"));
        // The sequence check matches in any case and names the form it found in the reason.
        assertEquals("it advances a sequence (NEXTVAL).", LastQueryReplay.readOnlyProblem("select nextval('s')"));
        assertEquals("it advances a sequence (NEXT VALUE FOR).",
                LastQueryReplay.readOnlyProblem("SELECT next value for s"));
    }
}
