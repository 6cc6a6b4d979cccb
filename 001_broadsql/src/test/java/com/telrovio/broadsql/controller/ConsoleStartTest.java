/*
 * Checks, through TestConsole in a temporary folder, what the console does at start and the
 * commands that run without an open database: log retention, VERSION, SHOW SESSIONS, SHOW
 * EXTENSIONS and LIST. The last test feeds a whole interactive session with an exit listener
 * registered. It checks that an error does not end the session, that Ctrl+C drops an unfinished
 * statement, that nothing after QUIT runs, and that the activity log records the start and the
 * exit.
 */
package com.telrovio.broadsql.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.shell.session.SessionEndListeners;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console's start and the commands that need no database, as main builds them. */
class ConsoleStartTest {

    @TempDir
    Path folder;

    @Test
    void theStartDeletesOldLogsAndVersionNamesTheReleaseAndTheSettingsFile() throws IOException {
        // A main log whose modification time is set to the epoch, so the start's retention cleanup
        // treats it as old and deletes it.
        Path old = Files.createDirectories(folder.resolve("logs")).resolve("broadsql_main_20000101.log");
        Files.setLastModifiedTime(Files.writeString(old, "old"), FileTime.fromMillis(0));
        TestConsole console = TestConsole.loggedIn(folder);
        assertFalse(Files.exists(old), "LogRetentionDays");
        assertTrue(console.output().contains("1 old log file deleted."), console.output());
        // VERS is an abbreviation of VERSION; the output names the release and the settings file
        // the console was started with.
        String printed = console.run("VERS;");
        assertTrue(printed.contains("BroadSQL 5.6.0"), printed);
        assertTrue(printed.contains("Settings file: " + console.ini), printed);
    }

    @Test
    void showSessionsListsThisSessionByDateAndByIdAndRefusesBadDates() {
        TestConsole console = TestConsole.loggedIn(folder);
        String today = LocalDate.now().toString();
        // The current session is found with no argument, with today's date, and with a period that
        // includes today.
        assertTrue(console.run("SHOW SESSIONS;").contains("running (this session)"));
        assertTrue(console.run("SH SESS " + today + ";").contains("running (this session)"));
        assertTrue(console.run("SHOW SESSIONS 2000-01-01 " + today + ";").contains("running (this session)"));
        // The log id is the fourth part of the session file name split at underscores and dots. It
        // is given in lower case, so the lookup must ignore case.
        String logId = console.shell.logger.getSessionFile().getFileName().toString().split("[_.]")[3];
        assertTrue(console.run("SHOW SESSIONS " + logId.toLowerCase() + ";").contains(logId));
        // A period whose end comes before its start is refused, and so are three arguments.
        assertTrue(console.run("SHOW SESSIONS 2026-01-02 2026-01-01;").contains("The period ends before it starts."));
        assertTrue(console.run("SHOW SESSIONS a b c;").contains("Syntax: "));
    }

    @Test
    void showExtensionsReportsEachJarOfTheExtensionsFolder() throws IOException {
        // A folder with no extensions folder reports that none is installed.
        assertTrue(TestConsole.loggedIn(folder.resolve("none")).run("SHOW EXTENSIONS;")
                .contains("No extension is installed"));
        Path extensions = folder.resolve("extensions");
        Files.createDirectories(extensions);
        String versionClass = "com/telrovio/broadsql/controller/shell/commands/core/help/CommandVersion.class";
        // loaded.jar names a class from BroadSQL's own help commands package, and missing.jar one
        // from a package that does not exist. newer.jar passes "2" where the others pass null, and
        // damaged.jar is not a zip at all.
        TestConsole.extensionJar(extensions.resolve("loaded.jar"), "com.telrovio.broadsql.controller.shell.commands.core.help", null,
                versionClass);
        TestConsole.extensionJar(extensions.resolve("missing.jar"), "com.example.absent", null, "com/example/absent/Command.class");
        TestConsole.extensionJar(extensions.resolve("newer.jar"), "com.example", "2", "com/example/X.class");
        Files.writeString(extensions.resolve("damaged.jar"), "not a jar");
        String printed = TestConsole.loggedIn(folder).run("SHOW EXTENSIONS;");
        // The assertions only check that every status appears somewhere in the table, not which
        // jar shows it.
        assertTrue(printed.matches("(?s).*loaded\\.jar.*") && printed.contains("| Loaded "), printed);
        assertTrue(printed.contains("Not on classpath") && printed.contains("Incompatible")
                && printed.contains("Damaged"), printed);
        assertTrue(printed.contains("SHOW EXTENSION ERRORS"), printed);
    }

    @Test
    void listAssignsCopiesAndSubstitutesListsAndRefusesMistakes() {
        TestConsole console = TestConsole.loggedIn(folder);
        // Quoted values make a LIST OF TEXT and bare numbers a LIST OF NUMBER. The parentheses are
        // optional, and ${codes} copies an existing list.
        assertTrue(console.run("LIST codes = 'FRA', 'DEU';").contains("codes = ('FRA', 'DEU') (LIST OF TEXT, 2 values)"));
        assertTrue(console.run("LIST ids = (1, 2, 3);").contains("(LIST OF NUMBER, 3 values)"));
        assertTrue(console.run("LIST copy = ${codes};").contains("copy = ('FRA', 'DEU')"));
        assertTrue(console.run("LIST broken 'A';").contains("Missing = after LIST broken"));
        // An empty list and a list that mixes numbers and text are both errors.
        assertTrue(console.run("LIST empty = ();").contains("ERROR"));
        assertTrue(console.run("LIST mixed = 1, 'A';").contains("ERROR"));
    }

    @Test
    void exitEndsTheSessionAfterAnErrorAndCtrlCLeftThePromptUsable() throws IOException {
        TestConsole console = TestConsole.create(folder);
        AtomicBoolean exited = new AtomicBoolean();
        Runnable listener = () -> exited.set(true);
        // The listener is registered before the session and removed in finally, so it cannot
        // outlive this test whatever the session does.
        SessionEndListeners.onExit(listener);
        try {
            // A Ctrl+C that stopped an earlier command does not stop the next ones.
            console.interpreter().cancelCurrent();
            // After the two passwords come an unknown command that fails, an unfinished LIST cut
            // off by Ctrl+C, a VERSION split over two lines, QUIT, and a VERSION that must not
            // run.
            console.type(TestConsole.PASSWORD, TestConsole.PASSWORD, "no such command;", "LIST a = 1,",
                    TestConsole.CTRL_C, "VERSION", ";", "QUIT;", "VERSION;");
            assertEquals(0, console.shell.runInteractive(null));
        } finally {
            SessionEndListeners.removeExitListener(listener);
        }
        assertTrue(exited.get());
        String printed = console.output();
        // The error comes before the VERSION output, so the session went on after it.
        assertTrue(printed.indexOf("ERROR: No connection is open") < printed.indexOf("Settings file:"), printed);
        assertEquals(printed.indexOf("Settings file:"), printed.lastIndexOf("Settings file:"), "nothing runs after QUIT");
        assertFalse(printed.contains("a = "), "Ctrl+C dropped the pending statement");
        try (Stream<Path> logs = Files.list(folder.resolve("logs"))) {
            // The activity log is taken as the first file in logs whose name does not start with
            // broadsql_main.
            Path log = logs.filter(p -> !p.getFileName().toString().startsWith("broadsql_main")).findFirst().orElseThrow();
            String activity = Files.readString(log);
            // Its last line shows the session ended through EXIT, which QUIT produced here.
            assertTrue(activity.contains("SESSION STARTED") && activity.trim().endsWith("SESSION ENDED (EXIT)"), activity);
        }
    }
}
