/*
 * Closes the open connection, then clears the platform and prompt. It then either reloads the
 * configuration when CDF maintenance is left, or records the disconnection in the activity log.
 * When the session returns a previous connection, it reconnects by running the registered CONNECT
 * command.
 */
package com.telrovio.broadsql.controller.shell.commands.core.io;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ShellPromptBuilder;
import com.telrovio.broadsql.controller.shell.commands.Command;

import java.io.IOException;

/**
 * Closes the open connection; leaving CDF maintenance reloads the configuration. With
 * RememberLastConnection it returns to the session's previous connection.
 */
public class CommandDisconnect extends Command {

    public CommandDisconnect() {
        super("DISCONNECT");
    }

    @Override
    public void execute(String query) throws BroadSQLException {
        String platform = getPlatform();
        // Both checks are needed: a set platform without a live connection is refused too.
        if (platform == null || !sqlDatabase.hasConnection()) {
            throw new BroadSQLException("No connection is open.");
        }
        // Read before the session is told the connection was left.
        boolean maintenance = connectionSession().isMaintenance();
        sqlDatabase.disconnect(true);
        // Null when there is no connection to return to.
        String back = connectionSession().left();
        console.setPrintToLogFile(true);
        setPlatform(null);
        console.setPrompt(ShellPromptBuilder.build(null));
        // Leaving maintenance writes no DISCONNECTED line, since maintenance was never logged.
        if (maintenance) {
            CdfMaintenance.reloadConfiguration(this);
            console.println("CDF maintenance mode left; the configuration was reloaded.");
        } else if (consoleLogger != null) {
            try {
                consoleLogger.disconnected(platform);
            } catch (IOException e) {
                console.error("The activity log cannot be written: " + e.getMessage());
            }
        }
        // With RememberLastConnection, DISCONNECT returns to the session's previous connection.
        if (back != null) {
            // Going through CONNECT repeats its lookup, login script and logging; if it fails, the
            // disconnect has already happened.
            getConsoleCommandInterpreter().getCommands().get("CONNECT").execute("CONNECT " + back);
        }
    }

    @Override
    public String getDescription() {
        return "Closes the open connection; in CDF maintenance mode, leaves it and reloads the configuration";
    }
}
