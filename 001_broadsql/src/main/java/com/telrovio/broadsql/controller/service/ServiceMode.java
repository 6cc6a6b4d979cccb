package com.telrovio.broadsql.controller.service;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.Session;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.session.SessionEndListeners;
import com.telrovio.broadsql.dao.CdfProtection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service mode: the shell, without a console, stopped with
 * {@code systemctl stop broadsql}.
 */
public final class ServiceMode {

    private static final Logger log = LoggerFactory.getLogger(ServiceMode.class);

    /** The option that starts this mode. */
    public static final String OPTION = "service";

    /**
     * The setting that holds the commands run once the service has started,
     * separated by {@code ;}. The default is {@code SHAWER START;}.
     */
    public static final String STARTUP_COMMANDS_SETTING = "ServiceStartupCommands";

    public static final String DEFAULT_STARTUP_COMMANDS = "SHAWER START;";

    /**
     * Set when the service starts, and read by the places in the shell that
     * behave differently.
     */
    private static volatile boolean active;

    /**
     * Settings a running service cannot honour, forced after the INI file has
     * been read.
     * 
     * <p>
     * A service has no console, and a one-time link printed to the journal would
     * be a credential in a log. People sign in through the browser.
     */
    static final Map<String, String> FORCED_SETTINGS = new LinkedHashMap<>();

    static {
        FORCED_SETTINGS.put("ShawerLaunchLinks", "OFF");
        FORCED_SETTINGS.put("WebOpenBrowser", "OFF");
    }

    /** Exit codes, as in sysexits.h. */
    public static final int EXIT_OK = 0;

    public static final int EXIT_CONFIGURATION = 78; // EX_CONFIG

    public static final int EXIT_NO_PERMISSION = 77; // EX_NOPERM

    public static final int EXIT_UNAVAILABLE = 69; // EX_UNAVAILABLE

    private ServiceMode() {
    }

    /**
     * Whether the service has been started in this process.
     */
    public static boolean isActive() {
        return active;
    }

    public static void resetForTests() {
        active = false;
        environment = System::getenv;
    }

    /**
     * Package-visible so tests can replace System::getenv; resetForTests puts it back.
     */
    static Function<String, String> environment = System::getenv;

    /**
     * What {@link #start} produced: an exit code, or the running instance to hold.
     */
    record Startup(int exitCode, ServiceLock lock) {

        /**
         * Ready only with exit code 0 and a held lock; refuse always returns a null lock.
         */
        boolean ready() {
            return exitCode == EXIT_OK && lock != null;
        }
    }

    /**
     * Starts the service and stays there, until the process is stopped.
     */
    public static int run(ShellConsole console, ConsoleSettings consoleSettings, Session session,
            CommandInterpreter interpreter) {

        Startup startup = start(console, consoleSettings, session, interpreter);
        if (!startup.ready()) {
            // start closes its own lock on every refusal. This covers a Startup that carries a
            // lock but is not ready.
            if (startup.lock() != null) {
                // It never serves; another process may.
                startup.lock().close();
            }
            return startup.exitCode();
        }

        try {
            // No code here counts it down, so await returns only when the thread is interrupted;
            // otherwise the process ends while waiting.
            CountDownLatch stopped = new CountDownLatch(1);
            // The hook is registered only after a successful start, so a refused start never runs
            // shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown(console), "BroadSQL-service-stop"));

            console.println("");
            console.println("BroadSQL service is ready. Stop it with: systemctl stop broadsql");
            log.info("BroadSQL service ready");

            try {
                stopped.await();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

            return EXIT_OK;

        } finally {
            // Releases the lock when the wait ends, whatever the outcome.
            startup.lock().close();
        }
    }

    /**
     * Everything from "process started" to "the server is up and ready", returned
     * rather than awaited: an exit code, or the running instance with its lock.
     */
    static Startup start(ShellConsole console, ConsoleSettings consoleSettings, Session session,
            CommandInterpreter interpreter) {

        // Set first, so the rest of the shell sees service behaviour during startup too.
        active = true;
        console.writeln("BroadSQL service mode: no console is attached. Starting.");

        Path folder = consoleSettings.getConfigurationFolder();
        console.println("Settings: " + consoleSettings.getIniFileName()
                + (consoleSettings.getInstanceId() == null ? "" : ", Instance ID " + consoleSettings.getInstanceId()));

        // Forced before any command runs, so startup commands already see these values.
        FORCED_SETTINGS.forEach((name, forced) -> consoleSettings.forceSetting(name, forced));
        console.println("Links from the console are off (" + String.join(", ", FORCED_SETTINGS.keySet())
                + " are forced OFF): a service has no console, and a one-time link in the journal would be a credential in a log."
                + " People sign in through the browser.");

        // The CDF is checked before the lock is taken, so a misconfigured installation exits 78
        // without touching the lock file.
        String cdfProblem = cdfProblem(consoleSettings);
        if (cdfProblem != null) {
            return refuse(console, cdfProblem, EXIT_CONFIGURATION);
        }

        ServiceLock lock;
        try {
            // Taken before the credential is read and the CDF unlocked, so two services never open
            // the CDF at once.
            lock = ServiceLock.take(folder);
        } catch (ServiceLock.LockedException e) {
            return refuse(console, e.getMessage(), EXIT_UNAVAILABLE);
        }

        // Any return or exception before ready is set closes the lock in finally.
        boolean ready = false;
        try {

            ServiceCredential.Credential credential;
            try {
                credential = ServiceCredential.read(consoleSettings::getIniValue, environment);
            } catch (ServiceCredential.MissingCredentialException e) {
                return refuse(console, "the CDF cannot be unlocked: " + e.getMessage(), EXIT_NO_PERMISSION);
            }
            console.println("Master password: read from " + credential.file() + ".");

            try {
                session.authenticate(credential.password());
            } catch (BroadSQLException e) {
                return refuse(console, "the CDF cannot be unlocked: " + e.getLocalizedMessage(),
                        EXIT_NO_PERMISSION);
            }
            if (!session.isAuthenticationCurrent()) {
                // authenticate can return without the credential having been accepted.
                return refuse(console,
                        "the credential is not the master password of "
                                + consoleSettings.getProtectedPlatformsFileName()
                                + ". Nothing was changed, and no database was created. Correct the credential, then start the service again.",
                        EXIT_NO_PERMISSION);
            }
            console.println("Connections Definition File unlocked.");

            try {
                interpreter.prepareForExecution(false);
            } catch (BroadSQLException e) {
                return refuse(console, "BroadSQL could not finish starting: " + e.getLocalizedMessage(),
                        EXIT_UNAVAILABLE);
            }

            List<String> commands = startupCommands(consoleSettings);
            for (String command : commands) {
                console.println("");
                console.println("Service startup command: " + command);
                // Cleared before each command, so an error printed by an earlier one is not blamed
                // on this one.
                console.resetErrorReported();
                try {
                    interpreter.executeTypedText(command);
                } catch (BroadSQLException e) {
                    return refuse(console, "the startup command '" + command + "' failed: "
                            + e.getLocalizedMessage(), EXIT_UNAVAILABLE);
                }
                // This catches errors a command reports on the console without throwing.
                if (console.wasErrorReported()) {
                    return refuse(console,
                            "the startup command '" + command
                                    + "' reported an error (above). The service does not start half way.",
                            EXIT_UNAVAILABLE);
                }
            }

            log.info("BroadSQL service started ({} startup command(s))", commands.size());
            ready = true;

            return new Startup(EXIT_OK, lock);

        } finally {
            if (!ready) {
                lock.close();
            }
        }
    }

    /**
     * Run by the shutdown hook when the process is stopped.
     */
    static void shutdown(ShellConsole console) {
        console.println("");
        console.println("Stopping BroadSQL service.");
        log.info("BroadSQL service stopping");

        // A misbehaving extension is logged, and the stop goes on.
        try {
            SessionEndListeners.fireExit();
        } catch (RuntimeException e) {
            log.warn("An extension did not stop cleanly ({})", e.toString());
        }

        console.println("BroadSQL service stopped.");
        log.info("BroadSQL service stopped");
    }

    /**
     * Why the CDF cannot be opened, as systemd will show it, or null.
     * 
     * <p>
     * The H2 file must exist and be writable: a service never creates one.
     */
    static String cdfProblem(ConsoleSettings consoleSettings) {

        String location = consoleSettings.getProtectedPlatformsFileName();
        if (location == null || location.isBlank()) {
            return "no Connections Definition File is configured. Set ServersFileName in "
                    + consoleSettings.getIniFileName() + ".";
        }

        // A null base means the location is not a local H2 file database.
        File base = CdfProtection.h2DatabaseBase(location);
        if (base == null) {
            return "ServersFileName in " + consoleSettings.getIniFileName()
                    + " does not name a local Connections Definition File. A service needs the H2 file database of this installation,"
                    + " as in ServersFileName=./conf/ConnectionsDefinitionFile.cdf.";
        }

        // H2 stores the database at base + ".mv.db", e.g. base conf/Cdf gives conf/Cdf.mv.db.
        Path file = Path.of(base.getPath() + ".mv.db");
        if (!Files.isRegularFile(file)) {
            return "the Connections Definition File " + file
                    + " does not exist. A service never creates one: copy the installation's conf folder,"
                    + " or correct ServersFileName in " + consoleSettings.getIniFileName() + ", then start the service again.";
        }
        if (!Files.isWritable(file)) {
            return "the Connections Definition File " + file
                    + " is not writable by the service account. Give that account ownership of the conf folder.";
        }
        return null;
    }

    /**
     * The service startup commands, split on {@code ;}.
     */
    static List<String> startupCommands(ConsoleSettings consoleSettings) {
        String raw = consoleSettings.getIniValue(STARTUP_COMMANDS_SETTING);
        // Blank or unset falls back to "SHAWER START;".
        String text = raw == null || raw.isBlank() ? DEFAULT_STARTUP_COMMANDS : raw.trim();

        List<String> commands = new ArrayList<>();
        // Each part is trimmed, empty parts are dropped and ';' is put back: "A; ;B" gives ["A;",
        // "B;"].
        for (String part : text.split(";")) {
            String command = part.trim();
            if (!command.isEmpty()) {
                commands.add(command + ";");
            }
        }
        // Text made only of ';' and spaces yields no command, so the default runs instead.
        return commands.isEmpty() ? List.of(DEFAULT_STARTUP_COMMANDS) : commands;
    }

    private static Startup refuse(ShellConsole console, String reason, int exitCode) {
        console.error("BroadSQL service did not start: " + reason);
        log.error("BroadSQL service did not start: {}", reason);
        // A null lock marks a refusal; run then returns the exit code.
        return new Startup(exitCode, null);
    }
}
