package com.telrovio.broadsql.controller.shell.commands.core.script;

import com.telrovio.broadsql.controller.errors.SqlExecutionException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.scripts.ScriptVariables;
import com.telrovio.broadsql.dao.DatabaseConnection;

/** What the scripting commands share: their variables, and how a failed statement is reported. */
public final class ScriptStatements {

    private ScriptStatements() {
    }

    /** The script variables of the command's interpreter. */
    public static ScriptVariables variables(Command command) {
        return command.getConsoleCommandInterpreter().getScriptVariables();
    }

    /** Prints the database's refusal of a statement, naming the connection. */
    public static void reportSqlError(DatabaseConnection db, ShellConsole console, SqlExecutionException e) {
        String connection = db.getPlatform() == null ? "" : " on " + db.getPlatform().getId();
        console.error("SQL error" + connection + ": " + e.getMessage());
    }
}
