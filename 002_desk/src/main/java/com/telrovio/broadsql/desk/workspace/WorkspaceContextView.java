/*
 * A fixed snapshot of where the Web interpreter is: its connection, that connection's Database
 * Group and environment, whether the environment is Production, and the connection's auto-commit
 * and uncommitted changes.
 * of() reads it from the interpreter, ofConnection() describes any saved connection, and
 * describe()/fromDescription() turn it into the map the browser and the saved blocks carry and
 * back.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the shared Web interpreter is, as the page shows it.
 */
public final class WorkspaceContextView {

    /** No connection open. */
    public static final WorkspaceContextView DISCONNECTED = new WorkspaceContextView(null, null, null, false, null, null);

    private final String connectionId;
    private final String group;
    private final String environment;
    private final boolean production;
    private final Boolean autoCommit;
    private final Boolean uncommittedChanges;

    private WorkspaceContextView(String connectionId, String group, String environment, boolean production,
                                 Boolean autoCommit, Boolean uncommittedChanges) {
        this.connectionId = connectionId;
        this.group = group;
        this.environment = environment;
        this.production = production;
        this.autoCommit = autoCommit;
        this.uncommittedChanges = uncommittedChanges;
    }

    /** Where the interpreter is now. */
    public static WorkspaceContextView of(CommandInterpreter interpreter, DatabaseDefinitionsVault vault) {
        String id = interpreter.getPlatform();
        if (id == null) {
            return DISCONNECTED;
        }
        WorkspaceContextView view = ofConnection(id, vault, null);
        Boolean autoCommit = null;
        Connection connection = interpreter.getSqlDatabase() == null ? null
                : interpreter.getSqlDatabase().getDirectConnection();
        try {
            autoCommit = connection == null ? null : connection.getAutoCommit();
        } catch (SQLException e) {
            // Unknown: the connection cannot tell.
        }
        return new WorkspaceContextView(view.connectionId, view.group, view.environment, view.production,
                autoCommit, connection == null ? null : interpreter.getSqlDatabase().pendingWorkState());
    }

    /**
     * A saved connection described from the vault. Its auto-commit state is known only when
     * {@code relativeTo} is on the same connection.
     */
    public static WorkspaceContextView ofConnection(String connectionId, DatabaseDefinitionsVault vault,
                                                    WorkspaceContextView relativeTo) {
        DatabaseDefinition definition = vault == null ? null : vault.getDatabaseConnection(connectionId);
        String environment = definition == null ? null : definition.getEnvironment();
        // A blank group is no group, as the vault reads it.
        String group = definition == null || definition.getDatabaseGroup() == null
                || definition.getDatabaseGroup().isBlank() ? null : definition.getDatabaseGroup();
        boolean same = relativeTo != null && connectionId != null
                && connectionId.equalsIgnoreCase(relativeTo.connectionId);
        return new WorkspaceContextView(definition == null ? connectionId : definition.getId(),
                group, environment,
                isProduction(environment, vault),
                same ? relativeTo.autoCommit : null, same ? relativeTo.uncommittedChanges : null);
    }

    /**
     * A null environment is not Production, and an environment the vault does not list is not
     * either. If the environment details cannot be read, the answer is true.
     */
    static boolean isProduction(String environment, DatabaseDefinitionsVault vault) {
        if (environment == null || vault == null) {
            return false;
        }
        try {
            for (EnvironmentDefinition definition : vault.getEnvironmentDetails()) {
                if (environment.equalsIgnoreCase(definition.getId())) {
                    return definition.isProduction();
                }
            }
        } catch (BroadSQLException e) {
            return true; // unknown: treat as Production
        }
        return false;
    }

    /** The view of a map made by {@link #describe()}; null for null. */
    public static WorkspaceContextView fromDescription(Map<String, Object> description) {
        if (description == null) {
            return null;
        }
        return new WorkspaceContextView(text(description.get("connection")), text(description.get("group")),
                text(description.get("environment")), Boolean.TRUE.equals(description.get("production")),
                description.get("autoCommit") instanceof Boolean b ? b : null,
                description.get("uncommittedChanges") instanceof Boolean b ? b : null);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** This view as a JSON-friendly map. */
    public Map<String, Object> describe() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("connection", connectionId);
        d.put("group", group);
        d.put("environment", environment);
        d.put("production", production);
        d.put("autoCommit", autoCommit);
        d.put("uncommittedChanges", uncommittedChanges);
        return d;
    }

    public String connectionId() {
        return connectionId;
    }

    public String group() {
        return group;
    }

    public String environment() {
        return environment;
    }

    public boolean production() {
        return production;
    }

    /** The connection's auto-commit, or null when unknown. */
    public Boolean autoCommit() {
        return autoCommit;
    }

    /** Whether changes wait for a commit, or null when unknown. */
    public Boolean uncommittedChanges() {
        return uncommittedChanges;
    }
}
