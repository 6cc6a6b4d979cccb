/*
 * Stands in the Web command list for a command the Workspace refuses. It keeps the refused
 * command's keywords, so the typed line still finds it, and running it ends in an error that says
 * why the command is not offered in BroadSQL Desk and where to type it instead.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;

/**
 * A command that is not available in BroadSQL Desk, with the reason.
 */
final class WorkspaceUnavailableCommand extends Command {

    private final Class<? extends Command> replaced;
    private final String reason;

    WorkspaceUnavailableCommand(Class<? extends Command> replaced, String[] keywords, String reason) {
        super(keywords);
        this.replaced = replaced;
        this.reason = reason;
    }

    /** The command class this refusal stands in for. */
    Class<? extends Command> getReplaced() {
        return replaced;
    }

    /** Why the command is not available, a continuation such as "it opens the BroadSQL Editor...". */
    String getReason() {
        return reason;
    }

    @Override
    public void execute(String query) throws BroadSQLException {
        throw new BroadSQLException(getKeywords()[0] + " is not available in BroadSQL Desk: " + reason);
    }

    /** The explanation needs no connection. */
    @Override
    public boolean requiresDatabase(String statement) {
        return false;
    }
}
