package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.model.DatabaseGroupDefinition;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;
import com.telrovio.broadsql.dao.production.ProductionGate;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * The connections, Environments and Database Groups of the CDF, the
 * encrypted H2 file opened with the master password. {@link #open} unlocks
 * it (creating it on the first start) and reads it into memory; the getters
 * answer from there, and {@link #load} reads it again.
 *
 * <p>The tables, as CONNECT $CDF shows them:
 * {@code CDF_GROUPS(GROUP_ID, DESCR, ACTIVE)},
 * {@code CDF_ENVIRONMENTS(ENVIRONMENT_ID, PRODUCTION, ACTIVE)},
 * {@code CDF_CONNECTIONS(CONNECTION_ID, DB_TYPE, DB_DRIVER, URL, USER_NAME, USER_PASSWORD, ENVIRONMENT_ID,
 * GROUP_ID, STATUS)}, {@code CDF_LOGIN_SCRIPT_LINES(CONNECTION_ID, LINE_NO, SQL_TEXT)} and
 * {@code CDF_API_ENDPOINTS(API_ID, ENDPOINT_ID, HTTP_METHOD, URL)}.</p>
 */
public class DatabaseDefinitionsVault {

    /** The reserved id of the CDF itself, as CONNECT $CDF names it. */
    public static final String CDF_ID = "$CDF";

    /** The table of the saved connections; its presence marks a database as a CDF. */
    static final String CONNECTIONS_TABLE = "CDF_CONNECTIONS";

    /** The schema of a new CDF. */
    private static final List<String> SCHEMA = List.of(
            "CREATE TABLE IF NOT EXISTS CDF_GROUPS (GROUP_ID VARCHAR(128) PRIMARY KEY, DESCR VARCHAR(1000),"
                    + " ACTIVE BOOLEAN DEFAULT TRUE NOT NULL)",
            "CREATE TABLE IF NOT EXISTS CDF_ENVIRONMENTS (ENVIRONMENT_ID VARCHAR(128) PRIMARY KEY,"
                    + " PRODUCTION BOOLEAN DEFAULT FALSE NOT NULL, ACTIVE BOOLEAN DEFAULT TRUE NOT NULL)",
            "CREATE TABLE IF NOT EXISTS " + CONNECTIONS_TABLE + " (CONNECTION_ID VARCHAR(128) PRIMARY KEY,"
                    + " DB_TYPE VARCHAR(64), DB_DRIVER VARCHAR(256) NOT NULL, URL VARCHAR(2000) NOT NULL,"
                    + " USER_NAME VARCHAR(256), USER_PASSWORD VARCHAR(1000), ENVIRONMENT_ID VARCHAR(128),"
                    + " GROUP_ID VARCHAR(128), STATUS VARCHAR(16) DEFAULT 'ACTIVE' NOT NULL)",
            "CREATE TABLE IF NOT EXISTS CDF_LOGIN_SCRIPT_LINES (CONNECTION_ID VARCHAR(128) NOT NULL,"
                    + " LINE_NO INT NOT NULL, SQL_TEXT VARCHAR(4000) NOT NULL, PRIMARY KEY (CONNECTION_ID, LINE_NO))",
            "CREATE TABLE IF NOT EXISTS CDF_API_ENDPOINTS (API_ID VARCHAR(128) NOT NULL,"
                    + " ENDPOINT_ID VARCHAR(128) NOT NULL, HTTP_METHOD VARCHAR(16), URL VARCHAR(2000),"
                    + " PRIMARY KEY (API_ID, ENDPOINT_ID))");

    /** H2 "Wrong user name or password", and the error of an encrypted file opened with a wrong password. */
    private static final int H2_WRONG_USER_OR_PASSWORD = 28000;
    private static final int H2_WRONG_FILE_PASSWORD = 90049;

    /** H2 "Database is already in use". */
    private static final int H2_DATABASE_ALREADY_OPEN = 90020;

    /** What was read by the last load, replaced as a whole. */
    private record Contents(List<DatabaseDefinition> connections,
                            Map<String, DatabaseDefinition> active,
                            List<EnvironmentDefinition> environments,
                            List<DatabaseGroupDefinition> groups) {
    }

    private final String fileName;
    private final String password;
    private volatile Contents contents = new Contents(List.of(), Map.of(), List.of(), List.of());

    private DatabaseDefinitionsVault(String fileName, String password) {
        this.fileName = fileName;
        this.password = password;
    }

    /**
     * Unlocks the CDF with the master password and reads it. When the file
     * does not exist yet it is created, encrypted with this password, with
     * empty tables.
     *
     * @param cdfFile        the CDF location as H2 takes it after {@code jdbc:h2:},
     *                       e.g. {@code ./conf/ConnectionsDefinitionFile.cdf}
     * @param masterPassword the master password
     * @throws BroadSQLException when the password is wrong or the CDF cannot be read
     */
    public static DatabaseDefinitionsVault open(String cdfFile, String masterPassword) throws BroadSQLException {
        if (StringUtils.isBlank(cdfFile)) {
            throw new BroadSQLException("No Connections Definition File is configured (ServersFileName).");
        }
        if (StringUtils.isBlank(masterPassword)) {
            throw new BroadSQLException("The master password must not be blank.");
        }
        DatabaseDefinitionsVault vault = new DatabaseDefinitionsVault(cdfFile, masterPassword);
        File base = CdfProtection.h2DatabaseBase(cdfFile);
        if (base != null && !Files.exists(CdfProtection.h2DataFile(base))) {
            try (Connection cdf = connect(cdfFile, masterPassword, true);
                    Statement statement = cdf.createStatement()) {
                for (String ddl : SCHEMA) {
                    statement.execute(ddl);
                }
            } catch (SQLException e) {
                throw failure(cdfFile, e);
            }
        }
        vault.load();
        return vault;
    }

    /**
     * Throws when the id is reserved: $CDF is the CDF's own connection and
     * Database Group; an Environment has no reserved id.
     *
     * @param kind        what the id names, for the message
     * @param environment whether the id names an Environment
     */
    public static void assertNotProtected(String kind, String id, boolean environment) throws BroadSQLException {
        if (!environment && id != null && CDF_ID.equalsIgnoreCase(id.trim())) {
            throw new BroadSQLException("'" + CDF_ID + "' is reserved for the BroadSQL configuration database;"
                    + " it is no " + kind + " that can be changed.");
        }
    }

    /** The CDF location, as H2 takes it after {@code jdbc:h2:}. */
    public String getFileName() {
        return fileName;
    }

    /** The master password the CDF was unlocked with. */
    public String getPassword() {
        return password;
    }

    /** Reads the connections, Environments and Database Groups of the CDF again. */
    public void load() throws BroadSQLException {
        List<DatabaseDefinition> connections = new ArrayList<>();
        Map<String, DatabaseDefinition> active = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<EnvironmentDefinition> environments = new ArrayList<>();
        List<DatabaseGroupDefinition> groups = new ArrayList<>();
        try (Connection cdf = connect(fileName, password, false); Statement statement = cdf.createStatement()) {
            try (ResultSet rows = statement.executeQuery("SELECT CONNECTION_ID, DB_TYPE, DB_DRIVER, URL, USER_NAME,"
                    + " USER_PASSWORD, ENVIRONMENT_ID, GROUP_ID, STATUS FROM " + CONNECTIONS_TABLE
                    + " ORDER BY CONNECTION_ID")) {
                while (rows.next()) {
                    DatabaseDefinition definition = new DatabaseDefinition(rows.getString(1));
                    definition.setDbType(rows.getString(2));
                    definition.setDbDriver(rows.getString(3));
                    definition.setUrl(rows.getString(4));
                    definition.setUserName(rows.getString(5));
                    definition.setUserPassword(rows.getString(6));
                    definition.setEnvironment(rows.getString(7));
                    definition.setDatabaseGroup(rows.getString(8));
                    definition.setStatus(rows.getString(9));
                    connections.add(definition);
                    if (isActive(definition)) {
                        active.put(definition.getId(), definition);
                    }
                }
            }
            try (ResultSet rows = statement.executeQuery(
                    "SELECT ENVIRONMENT_ID, PRODUCTION, ACTIVE FROM CDF_ENVIRONMENTS ORDER BY ENVIRONMENT_ID")) {
                while (rows.next()) {
                    environments.add(new EnvironmentDefinition(rows.getString(1), rows.getBoolean(2),
                            rows.getBoolean(3)));
                }
            }
            try (ResultSet rows = statement.executeQuery(
                    "SELECT GROUP_ID, DESCR, ACTIVE FROM CDF_GROUPS ORDER BY GROUP_ID")) {
                while (rows.next()) {
                    groups.add(new DatabaseGroupDefinition(rows.getString(1), rows.getString(2), rows.getBoolean(3)));
                }
            }
        } catch (SQLException e) {
            throw failure(fileName, e);
        }
        contents = new Contents(List.copyOf(connections), Collections.unmodifiableMap(active),
                List.copyOf(environments), List.copyOf(groups));
        // The open connections read their Production flag again.
        ProductionGate.environmentsChanged();
    }

    /** The active saved connection with this id (case ignored), or null. */
    public DatabaseDefinition getDatabaseConnection(String id) {
        return id == null ? null : contents.active().get(id);
    }

    /** The active saved connections, by id (case ignored). */
    public Map<String, DatabaseDefinition> getPlatforms() {
        return contents.active();
    }

    /** Whether an active connection has this id. */
    public boolean contains(String id) {
        return getDatabaseConnection(id) != null;
    }

    /** The stored spelling of a connection id, active or inactive, matched ignoring case; null when none. */
    public String findConnectionIdIgnoreCase(String typedId) {
        for (DatabaseDefinition definition : contents.connections()) {
            if (definition.getId().equalsIgnoreCase(typedId)) {
                return definition.getId();
            }
        }
        return null;
    }

    /** Every Environment, active or inactive. */
    public List<EnvironmentDefinition> getEnvironmentDetails() throws BroadSQLException {
        return contents.environments();
    }

    /** Every Database Group, active or inactive. */
    public List<DatabaseGroupDefinition> getGroupDetails() {
        return contents.groups();
    }

    /** The ids of the connections, active or inactive, of an Environment (case ignored). */
    public List<String> getConnectionIdsForEnvironment(String environmentId) {
        return ids(definition -> environmentId.equalsIgnoreCase(definition.getEnvironment()));
    }

    /** The ids of the active connections of an Environment (case ignored). */
    public List<String> getActiveConnectionIdsForEnvironment(String environmentId) {
        return ids(definition -> isActive(definition) && environmentId.equalsIgnoreCase(definition.getEnvironment()));
    }

    /** The ids of the inactive connections. */
    public List<String> getInactiveConnectionIds() {
        return ids(definition -> !isActive(definition));
    }

    /** The ids of the connections, active or inactive, of a Database Group (case ignored). */
    public List<String> getConnectionIdsForGroup(String groupId) {
        return ids(definition -> groupId.equalsIgnoreCase(definition.getDatabaseGroup()));
    }

    /** The ids of the active connections of a Database Group (case ignored). */
    public List<String> getActiveConnectionIdsForGroup(String groupId) {
        return ids(definition -> isActive(definition) && groupId.equalsIgnoreCase(definition.getDatabaseGroup()));
    }

    /** The active connections of a Database Group (case ignored). */
    public List<DatabaseDefinition> getConnectionsForGroup(String groupId) {
        return connections(definition -> isActive(definition)
                && groupId.equalsIgnoreCase(definition.getDatabaseGroup()));
    }

    /** The connections, active or inactive, of a Database Group (case ignored). */
    public List<DatabaseDefinition> getAllConnectionsForGroup(String groupId) {
        return connections(definition -> groupId.equalsIgnoreCase(definition.getDatabaseGroup()));
    }

    /** The connections, active or inactive, that belong to no Database Group. */
    public List<DatabaseDefinition> getAllConnectionsWithoutGroup() {
        return connections(definition -> StringUtils.isBlank(definition.getDatabaseGroup()));
    }

    /** The lines of a connection's login script, in order, read from the CDF at this location. */
    public List<String> getUserLoginScript(String fileName, String password, String connectionId)
            throws BroadSQLException {
        List<String> lines = new ArrayList<>();
        try (Connection cdf = connect(fileName, password, false);
                PreparedStatement select = cdf.prepareStatement(
                        "SELECT SQL_TEXT FROM CDF_LOGIN_SCRIPT_LINES WHERE CONNECTION_ID = ? ORDER BY LINE_NO")) {
            select.setString(1, connectionId);
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    lines.add(rows.getString(1));
                }
            }
        } catch (SQLException e) {
            throw failure(fileName, e);
        }
        return lines;
    }

    /** Deletes a connection and its login script for good. */
    public void deleteDatabaseDefinition(String id) throws BroadSQLException {
        delete(id, "DELETE FROM CDF_LOGIN_SCRIPT_LINES WHERE CONNECTION_ID = ?",
                "DELETE FROM " + CONNECTIONS_TABLE + " WHERE CONNECTION_ID = ?");
    }

    /** Deletes an Environment for good. */
    public void hardDeleteEnvironment(String id) throws BroadSQLException {
        delete(id, "DELETE FROM CDF_ENVIRONMENTS WHERE ENVIRONMENT_ID = ?");
    }

    /** Deletes a Database Group for good. */
    public void hardDeleteGroup(String id) throws BroadSQLException {
        delete(id, "DELETE FROM CDF_GROUPS WHERE GROUP_ID = ?");
    }

    /** Runs the statements with the id in one transaction, then reads the CDF again. */
    private void delete(String id, String... statements) throws BroadSQLException {
        try (Connection cdf = connect(fileName, password, false)) {
            cdf.setAutoCommit(false);
            for (String sql : statements) {
                try (PreparedStatement delete = cdf.prepareStatement(sql)) {
                    delete.setString(1, id);
                    delete.executeUpdate();
                }
            }
            cdf.commit();
        } catch (SQLException e) {
            throw failure(fileName, e);
        }
        load();
    }

    private static boolean isActive(DatabaseDefinition definition) {
        return DatabaseDefinition.ACTIVE.equalsIgnoreCase(definition.getStatus());
    }

    private List<DatabaseDefinition> connections(Predicate<DatabaseDefinition> filter) {
        List<DatabaseDefinition> found = new ArrayList<>();
        for (DatabaseDefinition definition : contents.connections()) {
            if (filter.test(definition)) {
                found.add(definition);
            }
        }
        return found;
    }

    private List<String> ids(Predicate<DatabaseDefinition> filter) {
        List<String> ids = new ArrayList<>();
        for (DatabaseDefinition definition : connections(filter)) {
            ids.add(definition.getId());
        }
        return ids;
    }

    /**
     * Opens the CDF as CONNECT $CDF does ({@link JdbcConnector#openMaintenance}); with
     * {@code create}, a missing file becomes a new database encrypted with the password.
     */
    private static Connection connect(String fileName, String password, boolean create) throws SQLException {
        if (create) {
            return DriverManager.getConnection("jdbc:h2:" + fileName + ";CIPHER=AES", "ADMIN", password + " " + password);
        }
        try {
            return JdbcConnector.openMaintenance(fileName, password);
        } catch (ReflectiveOperationException e) {
            throw new SQLException("The H2 driver is not available.", e);
        }
    }

    private static BroadSQLException failure(String fileName, SQLException e) {
        int code = e.getErrorCode();
        if (code == H2_WRONG_USER_OR_PASSWORD || code == H2_WRONG_FILE_PASSWORD) {
            return new BroadSQLException("Wrong master password for the Connections Definition File "
                    + fileName + ".", e);
        }
        if (code == H2_DATABASE_ALREADY_OPEN) {
            return new BroadSQLException("The Connections Definition File " + fileName
                    + " is in use by another process.", e);
        }
        return new BroadSQLException("The Connections Definition File " + fileName + " could not be read: "
                + e.getLocalizedMessage(), e);
    }
}
