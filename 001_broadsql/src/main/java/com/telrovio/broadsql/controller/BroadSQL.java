/*
 * Starts BroadSQL as either an interactive prompt or a service. main finds the settings file from
 * a system property and exports the log folder before the settings load. It then reads -service
 * and -to= from the arguments. The constructor builds the shared objects in a fixed order: the
 * Instance ID goes into the settings, log retention runs, the logger is linked into the console,
 * and the session, interpreter, prompt and production gate follow. runInteractive asks for the
 * master password first, gathers lines until a statement is complete, and asks again whenever the
 * session loses its authentication.
 */
package com.telrovio.broadsql.controller;

import com.telrovio.broadsql.controller.config.IniFileSelection;
import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;
import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.maintenance.LogRetention;
import com.telrovio.broadsql.controller.service.ServiceMode;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.Session;
import com.telrovio.broadsql.controller.shell.ShellPromptBuilder;
import com.telrovio.broadsql.controller.shell.commands.CommandCancellation;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.commands.ConsoleCommandLoader;
import com.telrovio.broadsql.controller.shell.output.ConsoleConfirmationChannel;
import com.telrovio.broadsql.controller.shell.output.ConsoleLogger;
import com.telrovio.broadsql.controller.shell.output.ConsoleUtils;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.reader.ConsoleLineReader;
import com.telrovio.broadsql.controller.shell.reader.JLineConsoleLineReader;
import com.telrovio.broadsql.controller.shell.reader.PlainConsoleLineReader;
import com.telrovio.broadsql.controller.shell.session.SessionEndListeners;
import com.telrovio.broadsql.controller.shell.settings.InstanceIdentity;
import com.telrovio.broadsql.controller.shell.settings.SettingPaths;
import com.telrovio.broadsql.dao.production.ProductionGate;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.LoggerFactory;


/**
 * The console's start: the settings file, the Instance ID, log retention, the activity log, the
 * master password, the extensions and their commands, then the prompt; or, with {@code -service},
 * the service mode.
 */
public final class BroadSQL {

    /** The system property naming the folder of the application log, read by logback.xml. */
    static final String LOG_FOLDER_PROPERTY = "bsql.log.folder";

    private final ConsoleSettings settings;
    private final ConsoleLineReader reader;
    /**
     * These four fields are package-private so that main can hand them to ServiceMode.run.
     */
    final ShellConsole console;
    final ConsoleLogger logger;
    final Session session;
    final CommandInterpreter interpreter;
    /**
     * May be null when no Instance ID resolves; each login passes it to logger.startSession.
     */
    private final String instanceId;

    /** Builds the console over the settings file, in the order the start needs. */
    BroadSQL(ConsoleSettings settings, Path iniFile, ConsoleLineReader reader, PrintStream out) {
        this.settings = settings;
        this.reader = reader;
        // The reader is null in service mode; the title and every later notice go through this
        // console.
        console = new ShellConsole(reader, out);
        console.println(ConsoleUtils.getTitleAndVersion());
        InstanceIdentity.Result identity = InstanceIdentity.resolve(iniFile);
        if (identity.notice() != null) {
            console.println(identity.notice());
        }
        instanceId = identity.instanceId();
        // A null id leaves whatever InstanceId the file held untouched.
        if (instanceId != null) {
            settings.forceSetting("InstanceId", instanceId);
        }
        Path logFolder = ConsoleLogger.activityLogFolder(settings);
        // Retention runs before the ConsoleLogger exists, so its notices are printed straight to
        // the console rather than logged.
        LogRetention.Result retention = LogRetention.run(settings.getLogRetentionDays(), logFolder,
                settings.getLogFileName(), logFolder, SettingPaths.installationFolder(), Clock.systemDefaultZone());
        retention.notices().forEach(console::println);
        if (retention.consoleLine() != null) {
            console.println(retention.consoleLine());
        }
        logger = new ConsoleLogger();
        logger.consoleSettings = settings;
        console.consoleLogger = logger;
        session = new Session(settings);
        String extensions = settings.getCustomExtensionsFolder();
        // A missing or blank CustomExtensionsFolder, such as "  ", passes null, so no extension
        // folder is loaded.
        interpreter = new CommandInterpreter(settings, console, logger, session, new ConsoleCommandLoader()
                .load(extensions == null || extensions.isBlank() ? null : Path.of(extensions), console));
        console.setPrompt(ShellPromptBuilder.build(null));
        if (settings.isRememberLastConnection()) {
            // The remembered connection lives beside the settings file: conf/broadsql.ini gives
            // the absolute conf/last_connection.txt.
            interpreter.getConnectionSession().setStore(iniFile.toAbsolutePath().resolveSibling("last_connection.txt"));
        }
        // A method reference rather than a value, because isProductionConfirmEveryChange rereads
        // the properties on each call; a later setProductionConfirmEveryChange applies without
        // registering again.
        ProductionGate.setEveryChangeSupplier(settings::isProductionConfirmEveryChange);
    }

    public static void main(String[] args) throws IOException {
        IniFileSelection.Selection selection = IniFileSelection.select(System.getProperty(IniFileSelection.PROPERTY));
        // Null means the property named no usable file, so there is nothing to load.
        if (selection == null) {
            System.err.println("BroadSQL cannot start: name its settings file with -D" + IniFileSelection.PROPERTY
                    + "=conf/broadsql.ini.");
            System.exit(ServiceMode.EXIT_CONFIGURATION);
        }
        if (selection.notice() != null) {
            (selection.warning() ? System.err : System.out).println(selection.notice());
        }
        if (selection.missing()) {
            // A missing file still prints its notice above, then stops with the configuration exit
            // code.
            System.exit(ServiceMode.EXIT_CONFIGURATION);
        }
        Path iniFile = Path.of(selection.file());
        // The application log goes to the log folder; logback reads it when it starts, which
        // loading the settings already does.
        String logFolder = SettingPaths.readIni(iniFile).getProperty("LogFolderName", "").trim();
        if (!logFolder.isEmpty()) {
            System.setProperty(LOG_FOLDER_PROPERTY, logFolder);
        }
        ConsoleSettings settings = SpringPropertiesConfig.loadSettings(iniFile);
        String to = null;
        boolean service = false;
        // -service may appear anywhere, and the last -to= wins: "-to=a -to=b" connects to b.
        for (String arg : args) {
            service |= arg.equals("-" + ServiceMode.OPTION);
            if (arg.startsWith("-to=")) {
                to = arg.substring("-to=".length());
            }
        }
        if (service) {
            // Service mode has no line reader; System.exit does not return, so the interactive
            // path below never runs.
            BroadSQL shell = new BroadSQL(settings, iniFile, null, System.out);
            System.exit(ServiceMode.run(shell.console, settings, shell.session, shell.interpreter));
        }
        // JLine is used only when it is switched on and a console is attached; a declared-empty
        // history file gives a null path.
        ConsoleLineReader reader = settings.isJLineActivated() && System.console() != null
                ? new JLineConsoleLineReader(settings.isJLineHistoryFileDeclaredEmpty() ? null : settings.resolveJLineHistoryFilePath())
                : new PlainConsoleLineReader(System.out);
        BroadSQL shell = new BroadSQL(settings, iniFile, reader, System.out);
        // The reader needs the interpreter, which exists only once the constructor has finished.
        if (reader instanceof JLineConsoleLineReader jline) {
            jline.setInterpreter(shell.interpreter);
        }
        System.exit(shell.runInteractive(to));
    }

    /**
     * The prompt loop: the master password, then lines until EXIT, QUIT or the end of the input.
     * A statement runs once its {@code ;} is typed; LOGOUT asks for the master password again.
     */
    int runInteractive(String connectTo) {
        // Production confirmations are bound to the console only in interactive mode.
        ProductionGate.bindChannel(new ConsoleConfirmationChannel(console));
        reader.setInterruptHandler(interpreter::cancelCurrent);
        reader.setSecretsExcludedFromHistory(true);
        try {
            // The input ending at the first password prompt gives exit code 1; ending at a later
            // re-login gives 0.
            if (!login()) {
                return 1;
            }
            // -to= wins over the connection remembered from the last run.
            String first = connectTo != null ? connectTo : interpreter.getConnectionSession().rememberedConnection();
            if (first != null) {
                execute("CONNECT " + first + ";");
            }
            StringBuilder pending = new StringBuilder();
            while (!interpreter.isExitRequested()) {
                // After LOGOUT the session is no longer authenticated, so the password is asked
                // for before the next line.
                if (!session.isAuthenticationCurrent() && !login()) {
                    return 0;
                }
                // While a statement is incomplete the prompt becomes "  > " and the reader is told
                // that text is pending.
                String line = reader.readCommandLine(pending.isEmpty() ? console.getPrompt() : "  > ", !pending.isEmpty());
                // A cancelled input drops the partial statement, so the next line starts a new
                // one.
                if (reader.consumeInputCancellation()) {
                    pending.setLength(0);
                    continue;
                }
                if (line == null) {
                    // At the end of the input the pending text runs even when it is incomplete;
                    // exit listeners fire only if that text did not itself request an exit.
                    execute(pending.toString());
                    if (!interpreter.isExitRequested()) {
                        SessionEndListeners.fireExit();
                    }
                    break;
                }
                pending.append(line).append('\n');
                // Lines accumulate until isPending is false: "SELECT 1" then "FROM t;" runs as
                // "SELECT 1\nFROM t;".
                if (!CommandInterpreter.isPending(pending.toString())) {
                    String text = pending.toString().strip();
                    pending.setLength(0);
                    // The activity log gets the statement on one line, with its newlines turned
                    // into spaces.
                    console.logOnlyln(console.getPrompt() + text.replace('\n', ' '));
                    execute(text);
                }
            }
            logSessionEvent("EXIT");
            if (interpreter.getSqlDatabase() != null) {
                interpreter.getSqlDatabase().disconnect(false);
            }
            return 0;
        } finally {
            // The reader is closed on every return path, including a failed first login.
            reader.close();
        }
    }

    private void execute(String text) {
        try {
            // A Ctrl+C that stopped the previous statement does not stop this one.
            CommandCancellation.resetRun();
            interpreter.executeTypedText(text);
        } catch (BroadSQLException e) {
            console.error(e.getMessage());
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(BroadSQL.class).error("Command failed: {}", text, e);
            console.error("Unexpected error: " + e);
        }
    }

    /**
     * Asks for the master password until it unlocks the CDF; at the first start, with no CDF yet,
     * asks it twice and creates the CDF. False when the input ends first.
     */
    boolean login() {
        // Whether to create the CDF is decided once for each call, before the first password
        // prompt.
        boolean create = !session.isCdfPresent();
        if (create) {
            console.println("No Connections Definition File yet (" + settings.getProtectedPlatformsFileName()
                    + "): choose the master password that protects it.");
        }
        while (true) {
            String password = console.readPassword();
            if (password == null) {
                return false;
            }
            // The password is confirmed only when creating; a mismatch starts over from the first
            // prompt.
            if (create && !Objects.equals(password, console.readPassword("Master password again: "))) {
                console.error("The two passwords differ. Nothing was created.");
                continue;
            }
            try {
                session.authenticate(password);
                interpreter.prepareForExecution(true);
                // A fresh UUID for each login makes each re-login a separate logged session.
                logger.startSession(instanceId, UUID.randomUUID().toString());
                return true;
            } catch (BroadSQLException e) {
                console.error(e.getMessage());
            } catch (IOException e) {
                console.error("The activity log cannot be written: " + e.getMessage());
                // The password was already accepted, so a failing activity log does not stop the
                // session.
                return true;
            }
        }
    }

    private void logSessionEvent(String reason) {
        try {
            logger.sessionEnded(reason);
        } catch (IOException e) {
            // The error is shown but not rethrown, so the disconnect after the EXIT event still
            // runs.
            console.error("The activity log cannot be written: " + e.getMessage());
        }
    }
}
