package com.telrovio.broadsql.dao.model;

/**
 * A saved connection of the CDF: the JDBC driver and URL of a database, the
 * account it is opened with, and the Environment and Database Group it belongs
 * to.
 */
public class DatabaseDefinition {

    /** The status of a connection that can be used; any other status is inactive. */
    public static final String ACTIVE = "ACTIVE";

    private final String id;
    private String dbType;
    private String dbDriver;
    private String url;
    private String userName;
    private String userPassword;
    private String dbName;
    private String environment;
    private String databaseGroup;
    private String status;

    public DatabaseDefinition(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The database type name, such as {@code H2} or {@code PostgreSQL}. */
    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    /** The class name of the JDBC driver. */
    public String getDbDriver() {
        return dbDriver;
    }

    public void setDbDriver(String dbDriver) {
        this.dbDriver = dbDriver;
    }

    /** The JDBC URL the driver is given: the one set with {@link #setUrl}. */
    public String getConnectorDatabase() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The saved password; for an encrypted H2 target it is
     * {@code "<file password> <user password>"}.
     */
    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /** A description of the database, for display. */
    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /** The id of the connection's Environment, or null. */
    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /** The id of the connection's Database Group, or null. */
    public String getDatabaseGroup() {
        return databaseGroup;
    }

    public void setDatabaseGroup(String databaseGroup) {
        this.databaseGroup = databaseGroup;
    }

    /** {@link #ACTIVE} for a usable connection; anything else, or null, is inactive. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
