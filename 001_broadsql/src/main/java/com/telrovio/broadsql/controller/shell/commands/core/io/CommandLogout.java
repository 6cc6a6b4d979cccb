/*
 * Ends the session in a fixed order. Any open connection closes, the connection record and shell
 * state reset, and session-end listeners are told. The interpreter's session then logs out, and
 * the activity log records the end.
 */
package com.telrovio.broadsql.controller.shell.commands.core.io;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ShellPromptBuilder;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.session.SessionEndListeners;

import java.io.IOException;

/** Ends the session: the connection closes, and the master password is asked again. */
public class CommandLogout extends Command {

    public CommandLogout() {
        super("LOGOUT");
    }

    @Override
    public void execute(String query) throws BroadSQLException {
        // Unlike DISCONNECT, no open connection is not an error here.
        if (sqlDatabase.hasConnection()) {
            sqlDatabase.disconnect(true);
        }
        connectionSession().disconnected();
        console.setPrintToLogFile(true);
        setPlatform(null);
        console.setPrompt(ShellPromptBuilder.build(null));
        // Listeners are told before the interpreter's session logs out.
        SessionEndListeners.fireLogout();
        getConsoleCommandInterpreter().getSession().logout();
        // A failed log write is printed, and logout still completes.
        if (consoleLogger != null) {
            try {
                consoleLogger.sessionEnded("LOGOUT");
            } catch (IOException e) {
                console.error("The activity log cannot be written: " + e.getMessage());
            }
        }
        console.println("Logged out. Enter the master password to start a new session.");
    }

    @Override
    public String getDescription() {
        return "Ends the session: closes the connection and asks for the master password again";
    }
}
