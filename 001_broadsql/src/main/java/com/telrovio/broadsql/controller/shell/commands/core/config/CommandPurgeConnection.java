/*
 * Supplies the connection-specific steps of the shared purge flow in PurgeCommand.execute. find
 * resolves the typed id, and isActive must be false for the purge to go on. usedBy is then
 * consulted, the prompt must be confirmed, and only then does purge run. Unlike Environments and
 * Database Groups, nothing can block a connection's purge here, because usedBy only reports how
 * many login script lines go with it.
 */
package com.telrovio.broadsql.controller.shell.commands.core.config;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.completion.CompletionEntityType;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;

import java.util.List;

public class CommandPurgeConnection extends PurgeCommand {

    public CommandPurgeConnection() {
        // Both keywords map to this command, so PURGE CO is a short form of PURGE CONNECTION.
        super("PURGE CONNECTION", "PURGE CO");
    }

    @Override
    String kind() {
        return "connection";
    }

    @Override
    String deactivateCommand() {
        return "DEL CONNECTION";
    }

    @Override
    String listCommand() {
        return "SHOW ALL CONNECTIONS";
    }

    @Override
    String find(final DatabaseDefinitionsVault vault, final String typedId) throws BroadSQLException {
        // The id returned here, not the typed one, is what execute checks, prompts with and
        // deletes; null makes execute report the connection as missing.
        return vault.findConnectionIdIgnoreCase(typedId);
    }

    @Override
    boolean isActive(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        // Any id the vault reports as contained counts as active, so execute refuses the purge and
        // points to DEL CONNECTION.
        return vault.contains(id);
    }

    @Override
    String usedBy(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        // Nothing blocks it; its own login script goes with it.
        final int lines = vault.getUserLoginScript(vault.getFileName(), vault.getPassword(), id).size();

        if (lines > 0) {
            console.println("Its login script (" + lines + " line(s)) is deleted with it.");
        }

        // Null tells execute that nothing blocks the purge, so it goes straight on to the
        // confirmation prompt.
        return null;
    }

    @Override
    void purge(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        vault.deleteDatabaseDefinition(id);
    }

    @Override
    public String getDescription() {
        return "Permanently deletes an inactive connection and its login script; "
                        + "DEL CONNECTION makes it inactive first";
    }

    @Override
    public String getSyntax() {
        return "PURGE CONNECTION <id>";
    }

    @Override
    public List<Command.ArgumentRow> getArgumentTable() {
        return List.of(new Command.ArgumentRow("`<id>`", "Yes", "The ID of an inactive connection (case ignored)",
                        "None"));
    }

    @Override
    public List<String> getRelated() {
        return List.of("[DEL CONNECTION](del-connection.md), to make it inactive first",
                        "[SHOW INACTIVE CONNECTIONS](show-inactive-connections.md)",
                        "[REACTIVATE CONNECTION](reactivate-connection.md)");
    }

    @Override
    public List<CompletionEntityType> getCompletionArguments() {
        return List.of(CompletionEntityType.INACTIVE_CONNECTION);
    }

    @Override
    public String getExamples() {
        return "DEL CONNECTION OLDDB;\nPURGE CONNECTION OLDDB;";
    }
}
