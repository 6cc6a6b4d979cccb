/*
 * Resolves a connection name against the vault, ignoring case, and opens it through sqlDatabase.
 * It then brings the session record, log copying, platform, prompt and activity log in line with
 * the new connection, and runs that connection's login script last. The argument $CDF is handed to
 * CdfMaintenance instead. Connecting elsewhere while in maintenance reloads the configuration once
 * the new connection is open.
 */
package com.telrovio.broadsql.controller.shell.commands.core.io;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ShellPromptBuilder;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.commands.LoginScriptRunner;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;

import java.io.IOException;
import java.util.List;

/**
 * Opens a saved connection and runs its login script; {@code CONNECT $CDF} opens the
 * configuration database itself for maintenance.
 */
public class CommandConnect extends Command {

    public CommandConnect() {
        // CONNECT, OPEN, CONN and CON all reach this command.
        super("CONNECT", "OPEN", "CONN", "CON");
    }

    @Override
    public void execute(String query) throws BroadSQLException {
        String[] args = parseArgs(query);
        // The CDF id is matched before the argument count is checked, so enter learns whether any
        // argument follows $CDF.
        if (args.length > 0 && args[0].equalsIgnoreCase(DatabaseDefinitionsVault.CDF_ID)) {
            try {
                new CdfMaintenance(this).enter(args.length > 1);
            } finally {
                // Maintenance is not logged; a cancelled or refused one logs again at once.
                console.setPrintToLogFile(!connectionSession().isMaintenance());
            }
            return;
        }
        // No name, or more than one argument, is refused here.
        if (args.length != 1) {
            throw new BroadSQLException("Name the connection to open: " + getSyntax());
        }
        DatabaseDefinitionsVault vault = getDatabaseConnectionsVault();
        // From here on the stored id is used, not the text as typed, so the prompt, log and
        // message show the vault's spelling.
        String id = vault.findConnectionIdIgnoreCase(args[0]);
        if (id == null) {
            throw new BroadSQLException("The connection '" + args[0] + "' does not exist. SHOW ALL CONNECTIONS; lists them.");
        }
        DatabaseDefinition target = vault.getDatabaseConnection(id);
        // A known id with no definition is treated as an inactive connection.
        if (target == null) {
            throw new BroadSQLException("The connection '" + id + "' is inactive: REACTIVATE CONNECTION " + id
                    + "; makes it usable.");
        }
        // Both values are read before anything below changes them; previous names the connection
        // being left, for the session and the activity log.
        boolean leavingMaintenance = connectionSession().isMaintenance();
        String previous = getPlatform();
        // If this throws, nothing after it runs, so the platform, prompt and session still
        // describe the old connection.
        sqlDatabase.connect(target, "CONNECT");
        if (leavingMaintenance) {
            // The reload comes after the new connection is open, so a failed connect leaves the
            // configuration as it was.
            CdfMaintenance.reloadConfiguration(this);
        }
        connectionSession().connected(previous, id);
        // Copying to the log resumes here, since maintenance had switched it off.
        console.setPrintToLogFile(true);
        setPlatform(id);
        console.setPrompt(ShellPromptBuilder.build(id));
        logConnected(previous, id, target.getEnvironment());
        console.println("Connected to " + id + (target.getEnvironment() == null ? "." : " (Environment "
                + target.getEnvironment() + ")."));
        // The login script runs after the prompt and message, so a failure thrown from it leaves
        // the connection open.
        runLoginScript(vault, id);
    }

    /**
     * Hands the stored lines to LoginScriptRunner on the direct connection, with the interpreter's
     * command test and script variables. Shell commands are skipped and warned about, and failed
     * lines become errors; neither stops the connect.
     */
    private void runLoginScript(DatabaseDefinitionsVault vault, String id) throws BroadSQLException {
        List<String> lines = LoginScriptRunner.loginScript(vault, id);
        // With no login script, no summary line is printed.
        if (lines.isEmpty()) {
            return;
        }
        CommandInterpreter interpreter = getConsoleCommandInterpreter();
        LoginScriptRunner.Outcome outcome = new LoginScriptRunner(interpreter::isCommand, interpreter.getScriptVariables())
                .run(sqlDatabase.getDirectConnection(), lines);
        console.println("Login script: " + outcome.executed() + " of " + lines.size() + " line(s) executed.");
        for (String skipped : outcome.skipped()) {
            console.warn("A login script runs SQL only; this BroadSQL command was skipped: " + skipped, true);
        }
        for (String failure : outcome.failures()) {
            console.error("Login script line failed: " + failure);
        }
    }

    /**
     * Writes DISCONNECTED for the previous connection, then CONNECTED. A write failure is printed,
     * not thrown, so the connect still counts as done; without a logger nothing is written.
     */
    private void logConnected(String previous, String id, String environment) {
        if (consoleLogger != null) {
            try {
                if (previous != null) {
                    consoleLogger.disconnected(previous);
                }
                consoleLogger.connected(id, environment);
            } catch (IOException e) {
                console.error("The activity log cannot be written: " + e.getMessage());
            }
        }
    }

    @Override
    public String getDescription() {
        return "Opens a saved connection and runs its login script; CONNECT $CDF opens the configuration database";
    }

    @Override
    public String getSyntax() {
        return "CONNECT <connection>;";
    }
}
