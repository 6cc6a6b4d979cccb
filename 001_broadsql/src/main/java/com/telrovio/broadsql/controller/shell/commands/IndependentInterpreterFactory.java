package com.telrovio.broadsql.controller.shell.commands;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ShellPromptBuilder;
import com.telrovio.broadsql.controller.shell.context.ExecutionContext;
import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;
import com.telrovio.broadsql.controller.shell.output.ConsolePrinter;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.dao.DatabaseConnection;

/**
 * Builds the independent {@link CommandInterpreter} a managed SQL console
 * parses its commands against, and closes it again.
 *
 * <p>The independent interpreter shares the CLI's session, settings, logger
 * and connection vault, but has its own console, printer, base connection and
 * command registry. It never prints on the CLI's console.</p>
 */
public final class IndependentInterpreterFactory {

    private IndependentInterpreterFactory() {
    }

    /**
     * Creates and configures an independent interpreter for a managed SQL
     * console at {@code context}.
     *
     * @param cliInterpreter the CLI's own interpreter (its session, vault,
     *                       settings and logger are shared)
     * @param console        the console the managed SQL console owns; must not
     *                       be the CLI's own
     * @param context        the console's own execution context
     * @param displayRows    the row limit applied to the console's connection
     * @param activityMarker marker passed on to the interpreter's setup
     * @throws BroadSQLException when the interpreter cannot be set up
     */
    public static CommandInterpreter create(CommandInterpreter cliInterpreter,
                                            ShellConsole console,
                                            ExecutionContext context,
                                            int displayRows,
                                            String activityMarker)
            throws BroadSQLException {
        // Missing arguments are reported as IllegalArgumentException rather than
        // BroadSQLException.
        if (cliInterpreter == null || console == null || context == null) {
            throw new IllegalArgumentException(
                    "an independent interpreter needs the CLI's interpreter, a console and a context");
        }
        // This is a reference comparison: a different console object is accepted even if it writes
        // to the same place.
        if (console == cliInterpreter.getConsole()) {
            throw new IllegalArgumentException(
                    "an independent interpreter never prints on the CLI's console");
        }

        // Its own printer writes to the console's buffers, never the
        // CLI's own console.
        ConsolePrinter consolePrinter = new ConsolePrinter();
        // The printer's console is assigned as a field, with no setter involved.
        consolePrinter.shellConsole = console;

        // Its own base connection, with the given row limit and the
        // separator of the CLI's settings.
        DatabaseConnection sqlDatabase =
                new DatabaseConnection(cliInterpreter.shellConsoleSettings,
                        cliInterpreter.databaseConnectionsVault);
        sqlDatabase.setCmdLineConsole(console);
        // The override and the current limit are both set to displayRows, so the connection starts
        // at that limit.
        sqlDatabase.setMaxRowsOnScreenOverride(displayRows);
        sqlDatabase.setMaxRowsOnScreen(displayRows);
        // The separator is read once and given both to the connection and to makeIndependent, so
        // the two agree.
        char separator = cliInterpreter.shellConsoleSettings.getDefaultSeparator();
        sqlDatabase.setSep(separator);

        CommandInterpreter independent = new CommandInterpreter();
        // Settings, logger, session and vault are the CLI's own objects, not copies. Changes made
        // through this interpreter are visible to the CLI.
        independent.shellConsoleSettings = cliInterpreter.shellConsoleSettings;
        independent.console = console;
        independent.shellConsolePrinter = consolePrinter;
        independent.shellConsoleLogger = cliInterpreter.shellConsoleLogger;
        independent.sqlDatabase = sqlDatabase;
        // The session object is shared with the CLI by reference.
        independent.session = cliInterpreter.session;
        independent.databaseConnectionsVault = cliInterpreter.databaseConnectionsVault;
        // The copied registry is bound to this console and printer, so commands run through it
        // print only here.
        independent.commands = cliInterpreter.getCommands().newIndependentCopy(console, consolePrinter);
        // This runs after every field above is assigned, and receives the same context, separator
        // and row limit.
        independent.makeIndependent(context, separator, displayRows, activityMarker);
        // The connection session's store is cleared, so the independent interpreter starts without
        // one.
        independent.getConnectionSession().setStore(null);
        // The prompt is built from null because no connection has been opened yet.
        console.setPrompt(ShellPromptBuilder.build(null));
        return independent;
    }

    /**
     * Closes {@code independent}'s base connection, if it has an open one.
     * Interpreters bound to the default execution context are left alone.
     */
    public static void close(CommandInterpreter independent) {
        // The default context's connection is never closed here. A null interpreter is ignored as
        // well.
        if (independent == null
                || independent.getExecutionContext() == ExecutionContexts.DEFAULT) {
            return;
        }
        DatabaseConnection database = independent.getSqlDatabase();
        if (database == null) {
            return;
        }
        // The close runs with the interpreter's own context bound. Try-with-resources releases the
        // binding even when close throws.
        try (ExecutionContexts.Binding ignored =
                     ExecutionContexts.bind(independent.getExecutionContext())) {
            if (database.hasConnection()) {
                database.close(false);
            }
        } catch (BroadSQLException | RuntimeException ignored) {
            // best effort — failures while closing are ignored.
        }
    }
}
