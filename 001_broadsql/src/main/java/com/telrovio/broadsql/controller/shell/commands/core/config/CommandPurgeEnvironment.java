/*
 * Fills in the Environment steps of the shared purge flow that PurgeCommand.execute drives. find
 * maps the typed id to the stored one, isActive must be false, and usedBy must find no connection;
 * only a confirmed prompt then leads to purge. Both lookups scan vault.getEnvironmentDetails on
 * each call. isEnvironment returning true is passed to the protected-row checks in execute.
 */
package com.telrovio.broadsql.controller.shell.commands.core.config;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.completion.CompletionEntityType;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;

import java.util.List;

public class CommandPurgeEnvironment extends PurgeCommand {

    public CommandPurgeEnvironment() {
        // PURGE ENV is accepted as a short form of PURGE ENVIRONMENT.
        super("PURGE ENVIRONMENT", "PURGE ENV");
    }

    @Override
    String kind() {
        return "Environment";
    }

    @Override
    boolean isEnvironment() {
        // Passed as the last argument of both assertNotProtected calls in execute, marking the id
        // as an Environment.
        return true;
    }

    @Override
    String deactivateCommand() {
        return "DEL ENVIRONMENT";
    }

    @Override
    String listCommand() {
        return "SHOW ALL ENVIRONMENTS";
    }

    @Override
    String find(final DatabaseDefinitionsVault vault, final String typedId) throws BroadSQLException {
        for (final EnvironmentDefinition environment : vault.getEnvironmentDetails()) {
            // Matching ignores case but returns the stored id, so typing uat for a stored UAT
            // yields UAT, which the later exact checks then use.
            if (environment.getId().equalsIgnoreCase(typedId)) {
                return environment.getId();
            }
        }

        return null;
    }

    @Override
    boolean isActive(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        for (final EnvironmentDefinition environment : vault.getEnvironmentDetails()) {
            // An exact match is enough because id comes from find; the false after the loop is
            // reached only for an id no longer listed.
            if (environment.getId().equals(id)) {
                return environment.isActive();
            }
        }

        return false;
    }

    @Override
    String usedBy(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        // Any connection blocks the purge, inactive ones included: with A and B using it and only
        // A active, the message reads 2 connection(s) use it (1 active, 1 inactive): A, B.
        return usedByConnections(kind(), vault.getConnectionIdsForEnvironment(id),
                        vault.getActiveConnectionIdsForEnvironment(id));
    }

    @Override
    void purge(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        // Runs only after the y or yes confirmation in execute.
        vault.hardDeleteEnvironment(id);
    }

    @Override
    public String getDescription() {
        return "Permanently deletes an inactive Environment that no connection uses; "
                        + "DEL ENVIRONMENT makes it inactive first";
    }

    @Override
    public String getSyntax() {
        return "PURGE ENVIRONMENT <id>";
    }

    @Override
    public List<Command.ArgumentRow> getArgumentTable() {
        return List.of(new Command.ArgumentRow("`<id>`", "Yes",
                        "The ID of an inactive Environment that no connection, active or inactive, uses (case ignored)",
                        "None"));
    }

    @Override
    public List<String> getRelated() {
        return List.of("[DEL ENVIRONMENT](del-environment.md), to make it inactive first",
                        "[SHOW ALL ENVIRONMENTS](show-all-environments.md)",
                        "[PURGE CONNECTION](purge-connection.md)");
    }

    @Override
    public List<CompletionEntityType> getCompletionArguments() {
        return List.of(CompletionEntityType.INACTIVE_ENVIRONMENT);
    }

    @Override
    public String getExamples() {
        return "DEL ENVIRONMENT UAT;\nPURGE ENVIRONMENT UAT;";
    }
}
