/*
 * Drives the console end to end through TestConsole in a temporary folder, typing the answers to
 * its prompts and checking the printed text, the session log and the vault's contents. The first
 * test covers creating the CDF and the master password prompts. withDefinitions gives the other
 * tests a known set of groups, environments, connections and login script lines. The remaining
 * tests check CONNECT $CDF maintenance, the refusals and deletions of PURGE, and that LOGOUT asks
 * for the password again.
 */
package com.telrovio.broadsql.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The master password, CDF maintenance, plain SQL, PURGE and LOGOUT, as main builds them. */
class CdfConsoleTest {

    /**
     * JUnit gives each test a fresh folder, so every test starts with no CDF.
     */
    @TempDir
    Path folder;

    @Test
    void theFirstStartCreatesTheCdfAndLaterStartsRefuseAWrongPassword() {
        TestConsole.loggedIn(folder);
        assertTrue(Files.exists(folder.resolve("data/broadsql.cdf.mv.db")));
        // A second start on the same folder: the wrong password is refused with an error, then the
        // right one, typed next, lets login succeed.
        TestConsole next = TestConsole.create(folder).type("wrong", TestConsole.PASSWORD);
        assertTrue(next.shell.login());
        assertTrue(next.output().contains("ERROR: Wrong master password"), next.output());
        // A first start in a new folder asks for the password twice; the two differ, so login
        // fails and no CDF file is left behind.
        TestConsole mistyped = TestConsole.create(folder.resolve("other")).type("one", "two");
        assertFalse(mistyped.shell.login());
        assertTrue(mistyped.output().contains("The two passwords differ"));
        assertFalse(Files.exists(folder.resolve("other/data/broadsql.cdf.mv.db")));
    }

    /** Defines, in CONNECT $CDF, the groups, environments and connections the tests use. */
    static TestConsole withDefinitions(Path folder) {
        TestConsole console = TestConsole.loggedIn(folder);
        // OLD and ATTIC are inactive and unused, so PURGE can delete them. LIVE and DEV are each
        // used by both connections. gone is the inactive connection and owns two login script
        // lines.
        String printed = console.defineInCdf("INSERT INTO CDF_GROUPS (GROUP_ID, DESCR, ACTIVE) VALUES ('OLD', 'unused', FALSE), ('LIVE', 'used', TRUE);"
                + "INSERT INTO CDF_ENVIRONMENTS (ENVIRONMENT_ID, ACTIVE) VALUES ('ATTIC', FALSE), ('DEV', FALSE);"
                + "INSERT INTO CDF_CONNECTIONS (CONNECTION_ID, DB_DRIVER, URL, ENVIRONMENT_ID, GROUP_ID, STATUS)"
                + " VALUES ('gone', 'org.h2.Driver', 'jdbc:h2:mem:gone', 'DEV', 'LIVE', 'INACTIVE'),"
                + " ('here', 'org.h2.Driver', 'jdbc:h2:mem:here', 'DEV', 'LIVE', 'ACTIVE');"
                + "INSERT INTO CDF_LOGIN_SCRIPT_LINES VALUES ('gone', 1, 'SELECT 1'), ('gone', 2, 'SELECT 2');");
        assertTrue(printed.contains("CDF MAINTENANCE MODE") && printed.contains("configuration was reloaded"), printed);
        return console;
    }

    @Test
    void maintenanceRunsSqlOnTheVaultAndRefusesAWrongPasswordOrAnArgument() throws Exception {
        TestConsole console = withDefinitions(folder);
        assertTrue(console.run("CONNECT $CDF now;").contains("CONNECT $CDF takes no argument"));
        console.type("wrong");
        assertTrue(console.run("CONNECT $CDF;").contains("invalid master password"));
        console.type(TestConsole.PASSWORD);
        console.run("CONNECT $CDF;");
        // Both statements run on the CDF itself: the update changes the LIVE row, and the select
        // shows the change and counts both groups.
        String rows = console.run("UPDATE CDF_GROUPS SET DESCR = 'kept' WHERE GROUP_ID = 'LIVE'; SELECT GROUP_ID, DESCR FROM CDF_GROUPS ORDER BY 1;");
        assertTrue(rows.contains("1 row(s) affected.") && rows.contains("|LIVE    |kept  |") && rows.contains("2 row(s)."), rows);
        assertTrue(console.run("SELECT * FROM NOWHERE; SELECT 1;").contains("ERROR: Table \"NOWHERE\" not found"));
        console.run("DISCONNECT;");
        assertTrue(console.run("CONNECT here;").contains("Connected to here"));
        // The session log is read after a normal CONNECT. It holds that line but not the
        // maintenance update, so SQL run in maintenance mode is not written to it.
        String log = Files.readString(console.shell.logger.getSessionFile());
        assertTrue(log.contains("Connected to here") && !log.contains("kept"), "maintenance alone is not logged");
    }

    @Test
    void purgeDeletesOnlyConfirmedInactiveUnusedRows() {
        TestConsole console = withDefinitions(folder);
        assertTrue(console.run("PURGE GROUP;").contains("Name the Database Group to purge"));
        assertTrue(console.run("PURGE GROUP $CDF;").contains("ERROR"));
        assertTrue(console.run("PURGE GROUP NONE;").contains("does not exist"));
        assertTrue(console.run("PURGE GROUP LIVE;").contains("is active"));
        // DEV is refused even though it is inactive, because both connections still point at it.
        assertTrue(console.run("PURGE ENV DEV;").contains("cannot be purged: 2 connection(s) use it (1 active, 1 inactive)"));
        assertTrue(console.run("PURGE CONNECTION here;").contains("is active"));
        // Each answer is typed before the PURGE that asks for it: n cancels, while y and yes both
        // confirm.
        console.type("n");
        assertTrue(console.run("PURGE GROUP OLD;").contains("Purge cancelled: nothing was changed."));
        console.type("y");
        assertTrue(console.run("PURGE GROUP OLD;").contains("The Database Group 'OLD' was permanently deleted."));
        console.type("yes");
        // The abbreviated keyword CO and the upper-case GONE still find the connection gone.
        String purged = console.run("PURGE CO GONE;");
        assertTrue(purged.contains("Its login script (2 line(s)) is deleted with it.")
                && purged.contains("The connection 'gone' was permanently deleted."), purged);
        console.type("y");
        assertTrue(console.run("PURGE ENVIRONMENT attic;").contains("permanently deleted"));
        // After OLD was purged, only LIVE is left of the two groups.
        assertEquals(1, console.interpreter().getCommands().getDatabaseConnectionsVault().getGroupDetails().size());
    }

    @Test
    void logoutAsksForTheMasterPasswordAgain() {
        TestConsole console = TestConsole.create(folder);
        // The two passwords create the CDF on this first start. After LOGOUT, the wrong and then
        // the right password are asked for, and VERSION runs only once the console is logged in
        // again.
        console.type(TestConsole.PASSWORD, TestConsole.PASSWORD, "LOGOUT;", "wrong", TestConsole.PASSWORD, "VERSION;");
        assertEquals(0, console.shell.runInteractive(null));
        String printed = console.output();
        // The order of the three messages shows that the logout came first and that the next
        // command waited for a correct password.
        assertTrue(printed.indexOf("Logged out.") < printed.indexOf("Wrong master password")
                && printed.indexOf("Wrong master password") < printed.indexOf("Settings file:"), printed);
    }
}
