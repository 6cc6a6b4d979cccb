/*
 * Runs scripts from a Scripts Library kept in a temporary folder through a logged-in TestConsole,
 * then checks what the console printed and how the recorded run ended. Each test writes its script
 * under the folder's scripts subfolder and sends @key with name=value arguments. A -- @param line
 * makes an argument required and typed. The last entry among the current statement's called runs
 * gives the status of the latest call, and a run stops at its first failing statement.
 */
package com.telrovio.broadsql.controller.shell.commands.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.TestConsole;
import com.telrovio.broadsql.controller.shell.scripts.ScriptRunResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code @<script> args} in the console as main builds it, on a Scripts Library the test writes. */
class CommandExternalFileTest {

    @TempDir
    Path folder;

    /**
     * The console is built before the script file exists, so it must find scripts written after it
     * was created; a key may hold subfolders, which are created here.
     */
    private TestConsole console(String key, String script) throws IOException {
        TestConsole console = TestConsole.loggedIn(folder);
        Path file = folder.resolve("scripts").resolve(key);
        Files.createDirectories(file.getParent());
        Files.writeString(file, script);
        return console;
    }

    /**
     * Takes the last recorded run, so it throws when no run was recorded; use it only after a call
     * that got past the argument and key checks.
     */
    private static ScriptRunResult.Status lastRun(TestConsole console) {
        List<ScriptRunResult> runs = console.interpreter().getScriptContext().currentStatement().getCalledRuns();
        return runs.get(runs.size() - 1).getStatus();
    }

    @Test
    void runsTheStatementsWithTheArgumentAsVariable() throws IOException {
        // ${n} takes the argument 5, and the second statement reads the list that the first one
        // defined.
        TestConsole console = console("lists/two.sql", "-- @param n INTEGER\nLIST ids = ${n}, 2;\nLIST copy = ${ids};\n");
        String printed = console.run("@lists/two.sql n=5;");
        assertTrue(printed.contains("ids = (5, 2)") && printed.contains("copy = (5, 2)"), printed);
        assertEquals(ScriptRunResult.Status.COMPLETED, lastRun(console));
    }

    @Test
    void refusesAMissingOrInvalidArgumentAndAnUnknownScript() throws IOException {
        TestConsole console = console("two.sql", "-- @param n INTEGER\nLIST ids = ${n};\n");
        assertTrue(console.run("@two.sql;").contains("Missing argument n (INTEGER): @two.sql n=<value>"));
        assertTrue(console.run("@two.sql n='x';").contains("argument n is declared INTEGER: 'x' is a text value"));
        assertTrue(console.run("@nope.sql n=1;").contains("The Scripts Library does not contain 'nope.sql'"));
        // None of the three refused calls records a run: the argument and key checks come before a
        // run starts.
        assertTrue(console.interpreter().getScriptContext().currentStatement().getCalledRuns().isEmpty());
    }

    @Test
    void stopsAtTheFirstStatementThatFails() throws IOException {
        TestConsole console = console("fails.sql", "LIST a = 1;\nLIST b = ${missing};\nLIST c = 3;\n");
        String printed = console.run("@fails.sql;");
        // The stop message numbers statements from 1 and ends with the error of the failing
        // statement.
        assertTrue(printed.contains("a = (1)") && printed.contains("fails.sql stopped at statement 2: Unknown script"
                + " variable missing"), printed);
        assertFalse(printed.contains("c = (3)"), printed);
        assertEquals(ScriptRunResult.Status.FAILED, lastRun(console));
    }

    @Test
    void aStatementThatOnlyPrintsItsErrorStopsTheScriptToo() throws IOException {
        // Statement 2 queries a table the in-memory H2 database lacks; that error is only printed,
        // yet the script still stops, and the stop message ends right after the statement number.
        TestConsole console = console("query.sql", "LIST a = SELECT 1;\nLIST b = SELECT X FROM NOWHERE;\nLIST c = SELECT 3;\n");
        console.defineInCdf("INSERT INTO CDF_CONNECTIONS (CONNECTION_ID, DB_TYPE, DB_DRIVER, URL, STATUS)"
                + " VALUES ('Shop', 'H2', 'org.h2.Driver', 'jdbc:h2:mem:shop', 'ACTIVE');");
        console.run("CONNECT Shop;");
        String printed = console.run("@query.sql;");
        assertTrue(printed.contains("a = (1)") && printed.contains("query.sql stopped at statement 2."), printed);
        assertFalse(printed.contains("c = (3)"), printed);
    }
}
