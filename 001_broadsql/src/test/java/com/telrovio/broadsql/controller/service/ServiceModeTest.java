/*
 * Starts the service mode the way main does and checks its exit codes. Each test first logs in
 * once, so the folder holds a CDF opened with TestConsole.PASSWORD. The settings helper writes the
 * password to an owner-only credential file and names it and the startup commands in the settings.
 * One test runs the service as a child JVM, waits for its ready line and then sends a normal
 * termination. The other calls ServiceMode.start directly and closes any lock it gets, so that the
 * following starts can take the lock again.
 */
package com.telrovio.broadsql.controller.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.TestConsole;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The service mode as main starts it: its start, its stop by signal, and its refusals. */
class ServiceModeTest {

    @TempDir
    Path folder;

    @AfterEach
    void reset() {
        // ServiceMode keeps state between calls, and it is cleared after each test.
        ServiceMode.resetForTests();
    }

    /** A service installation with a CDF. */
    @BeforeEach
    void createCdf() {
        TestConsole.loggedIn(folder);
    }

    /** The service settings; the credential file holds the given password. */
    private String[] settings(String password, String startup) throws Exception {
        Path credential = Files.writeString(folder.resolve("credential"), password);
        // Owner read and write only; the last assertion shows that wider permissions are refused.
        // This call needs a POSIX file system.
        Files.setPosixFilePermissions(credential, PosixFilePermissions.fromString("rw-------"));
        return new String[] {"ServiceMasterPasswordFile=" + credential, "ServiceStartupCommands=" + startup};
    }

    private int start(TestConsole console) {
        ServiceMode.Startup startup = ServiceMode.start(console.console(), console.settings, console.session(),
                console.interpreter());
        // A successful start holds the service lock, and it is released here so the next start in
        // the same test is not refused as unavailable.
        if (startup.lock() != null) {
            startup.lock().close();
        }
        return startup.exitCode();
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theServiceRunsItsStartupCommandsAndStopsOnSigterm() throws Exception {
        TestConsole console = TestConsole.create(folder, settings(TestConsole.PASSWORD, "VERSION; LIST x = 1;"));
        // The child uses the same Java and class path and is pointed at the test's settings file
        // by a system property.
        Process service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbsql.settings=" + console.ini, "-cp", System.getProperty("java.class.path"),
                "com.telrovio.broadsql.controller.BroadSQL", "-service").redirectErrorStream(true).start();
        StringBuilder printed = new StringBuilder();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null; ) {
                printed.append(line).append('\n');
                if (line.startsWith("BroadSQL service is ready")) {
                    // ProcessHandle.destroy asks for normal termination, which on Unix-like
                    // systems is SIGTERM, and the loop keeps reading until the child's output
                    // ends.
                    service.toHandle().destroy();
                }
            }
        } finally {
            // If reading fails, the child is killed so the test does not leave it running.
            service.toHandle().destroyForcibly();
        }
        assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        String text = printed.toString();
        assertTrue(text.contains("Connections Definition File unlocked.") && text.contains("BroadSQL 5.6.0")
                && text.contains("x = (1)") && text.contains("BroadSQL service stopped."), text);
        // Taking the lock after the child exits shows that the stopped service released it.
        ServiceLock.take(folder).close();
    }

    @Test
    void theServiceRefusesWithItsExitCodes() throws Exception {
        // The empty folder has no CDF, so the service refuses its configuration.
        assertEquals(ServiceMode.EXIT_CONFIGURATION, start(TestConsole.create(folder.resolve("empty"))));
        String[] settings = settings(TestConsole.PASSWORD, "VERSION;");
        try (ServiceLock held = ServiceLock.take(folder)) {
            // Another holder has the lock, so the start is refused as unavailable.
            assertEquals(ServiceMode.EXIT_UNAVAILABLE, start(TestConsole.create(folder, settings)));
        }
        // A failing startup command also makes the service unavailable.
        assertEquals(ServiceMode.EXIT_UNAVAILABLE, start(TestConsole.create(folder, settings(TestConsole.PASSWORD, "NO SUCH;"))));
        assertEquals(ServiceMode.EXIT_NO_PERMISSION, start(TestConsole.create(folder, settings("wrong", "VERSION;"))));
        // The credential file becomes readable by group and others.
        Files.setPosixFilePermissions(folder.resolve("credential"), PosixFilePermissions.fromString("rw-r--r--"));
        assertEquals(ServiceMode.EXIT_NO_PERMISSION, start(TestConsole.create(folder, settings[1])));
    }
}
