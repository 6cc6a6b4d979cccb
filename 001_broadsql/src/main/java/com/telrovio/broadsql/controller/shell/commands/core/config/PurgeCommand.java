package com.telrovio.broadsql.controller.shell.commands.core.config;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandUtils;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;

import java.util.List;

/**
 * Shared flow for the PURGE commands. The order is protection check, lookup, protection check
 * again, active check, usage check, confirmation, then delete. Each check throws and stops before
 * anything changes.
 */
abstract class PurgeCommand extends Command {

    PurgeCommand(final String... keywords) {
        super(keywords);
    }

    /** The thing's kind, as the console names it: connection / Environment / Database Group. */
    abstract String kind();

    /** The command that makes it inactive, for the messages pointing the way there. */
    abstract String deactivateCommand();

    /** The command that lists it, for "is it already gone?" pointers. */
    abstract String listCommand();

    /** The stored id matching the typed id, or null when it is already gone. */
    abstract String find(DatabaseDefinitionsVault vault, String typedId) throws BroadSQLException;

    /** Whether an id is active. */
    abstract boolean isActive(DatabaseDefinitionsVault vault, String id) throws BroadSQLException;

    /** Any reason this id may not be purged, or null when nothing is blocked. */
    abstract String usedBy(DatabaseDefinitionsVault vault, String id) throws BroadSQLException;

    /** Deletes the row for good. */
    abstract void purge(DatabaseDefinitionsVault vault, String id) throws BroadSQLException;

    /**
     * Subclasses for Environments override this so the protection check uses Environment rules.
     */
    boolean isEnvironment() {
        return false;
    }

    @Override
    public void execute(final String query) throws BroadSQLException {
        final String[] args = parseArgs(query);

        // A missing or blank id is refused before any vault access.
        if (!CommandUtils.isValidArgs(args) || args[0].isBlank()) {
            throw new BroadSQLException("Name the " + kind() + " to purge: " + getSyntax() + ";");
        }

        final String typed = args[0].trim();
        final DatabaseDefinitionsVault vault = getDatabaseConnectionsVault();

        // Protected rows are checked first, before the lookup.
        DatabaseDefinitionsVault.assertNotProtected(kind(), typed, isEnvironment());

        final String id = find(vault, typed);

        if (id == null) {
            throw new BroadSQLException("The " + kind() + " '" + typed + "' does not exist (it may have been"
                            + " purged already). " + listCommand() + " lists them.");
        }

        // Checked again because the lookup may return a different spelling than the one typed, and
        // the stored id must not be protected either.
        DatabaseDefinitionsVault.assertNotProtected(kind(), id, isEnvironment());

        // An active row is refused before usage is checked, so the user is first sent to
        // deactivate it.
        if (isActive(vault, id)) {
            throw new BroadSQLException("The " + kind() + " '" + id + "' is active: only an inactive " + kind()
                            + " can be purged. Deactivate it first with " + deactivateCommand() + " " + id + ";");
        }

        final String used = usedBy(vault, id);

        if (used != null) {
            throw new BroadSQLException("The " + kind() + " '" + id + "' cannot be purged: " + used);
        }

        // Only "y" or "yes" confirms the deletion.
        final String answer = console.inputField(new DatabaseDefinition(id),
                        "Permanently delete the " + kind() + " '" + id + "'? This cannot be undone [y/n]?", "",
                        false, false, true, null);

        // A null answer cancels. The answer is trimmed and case is ignored, so " YES " confirms.
        if (answer == null || !(answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes"))) {
            console.println("Purge cancelled: nothing was changed.");
            return;
        }

        // Reached only after every check has passed and the user has confirmed.
        purge(vault, id);

        console.success("The " + kind() + " '" + id + "' was permanently deleted.");
    }

    /**
     * Names the connections, active or inactive, that use it. Null when none.
     */
    static String usedByConnections(final String kind, final List<String> all, final List<String> active) {
        // Both lists must be non-null. An empty "all" list means nothing blocks.
        if (all.isEmpty()) {
            return null;
        }

        // Assumes "active" is a subset of "all". For example, 3 users with 1 active give "3
        // connection(s) use it (1 active, 2 inactive)".
        final int inactive = all.size() - active.size();

        return all.size() + " connection(s) use it (" + active.size() + " active, " + inactive + " inactive): "
                        + String.join(", ", all) + ". Give them another " + kind
                        + " (EDIT CONNECTION), or purge them first (PURGE CONNECTION).";
    }

    @Override
    public boolean isDatabaseWrite(final String statement) {
        // Every statement counts as a write, whatever its text.
        return true;
    }
}
