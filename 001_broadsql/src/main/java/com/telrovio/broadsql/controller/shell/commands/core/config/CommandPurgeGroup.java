/*
 * Fills in the Database Group steps of the shared purge flow in PurgeCommand.execute. find
 * resolves the typed id, and an active group is refused with a pointer to DEL GROUP. Any
 * connection using the group blocks the purge, and only a y or yes answer leads to
 * hardDeleteGroup. Both lookups scan vault.getGroupDetails afresh on each call.
 */
package com.telrovio.broadsql.controller.shell.commands.core.config;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.completion.CompletionEntityType;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.model.DatabaseGroupDefinition;

import java.util.List;

public class CommandPurgeGroup extends PurgeCommand {

    public CommandPurgeGroup() {
        // Only one keyword is registered, so unlike the connection and Environment commands there
        // is no short form.
        super("PURGE GROUP");
    }

    @Override
    String kind() {
        return "Database Group";
    }

    @Override
    String deactivateCommand() {
        return "DEL GROUP";
    }

    @Override
    String listCommand() {
        return "SHOW ALL GROUPS";
    }

    @Override
    String find(final DatabaseDefinitionsVault vault, final String typedId) throws BroadSQLException {
        for (final DatabaseGroupDefinition group : vault.getGroupDetails()) {
            // This match is case-sensitive, unlike the Environment lookup: typing demo for a
            // stored DEMO returns null, and execute reports the group as not existing.
            if (group.getId().equals(typedId)) {
                return group.getId();
            }
        }

        return null;
    }

    @Override
    boolean isActive(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        for (final DatabaseGroupDefinition group : vault.getGroupDetails()) {
            if (group.getId().equals(id)) {
                // A group id missing from the list yields false, but execute only asks after find
                // has already matched it.
                return group.isActive();
            }
        }

        return false;
    }

    @Override
    String usedBy(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        // Both lists are taken for the same id, and their size difference is the inactive count: 4
        // connections with 3 active are reported as 3 active, 1 inactive.
        return usedByConnections(kind(), vault.getConnectionIdsForGroup(id),
                        vault.getActiveConnectionIdsForGroup(id));
    }

    @Override
    void purge(final DatabaseDefinitionsVault vault, final String id) throws BroadSQLException {
        // Reached only after the group passed the protected, inactive and unused checks and the
        // prompt was confirmed.
        vault.hardDeleteGroup(id);
    }

    @Override
    public String getDescription() {
        return "Permanently deletes an inactive Database Group that no connection uses; "
                        + "DEL GROUP makes it inactive first";
    }

    @Override
    public String getSyntax() {
        return "PURGE GROUP <id>";
    }

    @Override
    public List<Command.ArgumentRow> getArgumentTable() {
        return List.of(new Command.ArgumentRow("`<id>`", "Yes",
                        "The ID of an inactive Database Group that no connection, active or inactive, uses",
                        "None"));
    }

    @Override
    public List<String> getRelated() {
        return List.of("[DEL GROUP](del-group.md), to make it inactive first",
                        "[SHOW ALL GROUPS](show-all-groups.md)",
                        "[PURGE CONNECTION](purge-connection.md)");
    }

    @Override
    public List<CompletionEntityType> getCompletionArguments() {
        // Completion offers inactive groups, since execute refuses to purge an active one.
        return List.of(CompletionEntityType.INACTIVE_DATABASE_GROUP);
    }

    @Override
    public String getExamples() {
        return "DEL GROUP DEMO;\nPURGE GROUP DEMO;";
    }
}
