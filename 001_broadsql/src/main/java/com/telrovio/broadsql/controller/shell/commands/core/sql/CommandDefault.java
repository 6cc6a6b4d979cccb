package com.telrovio.broadsql.controller.shell.commands.core.sql;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;

/**
 * Plain SQL: a statement that starts with no command keyword runs on the open connection.
 */
public class CommandDefault extends Command {

    public CommandDefault() {
        super();
    }

    @Override
    public void execute(String query) throws BroadSQLException {
        sqlDatabase.execute(query);
    }

    @Override
    public String getDescription() {
        return "Runs a SQL statement on the open connection and shows its rows or its update count";
    }

    @Override
    public String getSyntax() {
        return "<SQL statement>;";
    }
}
