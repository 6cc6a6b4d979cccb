package com.telrovio.broadsql.dao.password;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Provides the database-specific password change statement and session-user query
 * for {@code SET PASSWORD}.
 */
public abstract class PasswordChangeProvider {

    /** Identifies the database engine. */
    public abstract String engine();

    /**
     * Whether the product name reported by the connection metadata belongs to this
     * engine.
     */
    public abstract boolean matchesProduct(String productName);

    /** The account the session is logged in as. */
    public abstract String sessionUser(Connection connection) throws SQLException;

    /**
     * Changes the password of {@code account} to {@code newPassword}.
     */
    public abstract void change(Connection connection, String account, String newPassword) throws SQLException;

    /**
     * Returns the first column of the first row, or null when the query returns no row.
     */
    static String scalar(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b". The quoted name is matched as
        // written, case included.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The database types {@code SET PASSWORD} supports. */
    public static final List<String> SUPPORTED_TYPES = List.of("H2", "HSQL");

    /**
     * The provider for a saved database type, or {@code null} when the type is not
     * supported.
     */
    public static PasswordChangeProvider forType(String dbType) {
        // Type matching ignores case, and each call returns a new provider.
        if (dbType == null) {
            return null;
        }
        if (dbType.equalsIgnoreCase("H2")) {
            return new H2();
        }
        if (dbType.equalsIgnoreCase("HSQL")) {
            return new Hsqldb();
        }
        return null;
    }

    static final class H2 extends PasswordChangeProvider {

        @Override
        public String engine() {
            return "H2";
        }

        @Override
        public boolean matchesProduct(String productName) {
            return "H2".equalsIgnoreCase(productName);
        }

        @Override
        public String sessionUser(Connection connection) throws SQLException {
            return scalar(connection, "SELECT CURRENT_USER");
        }

        @Override
        public void change(Connection connection, String account, String newPassword) throws SQLException {
            try (PreparedStatement alter =
                         connection.prepareStatement("ALTER USER " + quoteIdentifier(account) + " SET PASSWORD ?")) {
                alter.setString(1, newPassword);
                alter.executeUpdate();
            }
        }
    }

    static final class Hsqldb extends PasswordChangeProvider {

        @Override
        public String engine() {
            // The engine name HSQLDB differs from the saved type HSQL that selects this provider.
            return "HSQLDB";
        }

        @Override
        public boolean matchesProduct(String productName) {
            // Only this exact product name matches, case ignored. Preflight refuses a connection
            // that reports any other name.
            return "HSQL Database Engine".equalsIgnoreCase(productName);
        }

        @Override
        public String sessionUser(Connection connection) throws SQLException {
            return scalar(connection, "VALUES CURRENT_USER");
        }

        @Override
        public void change(Connection connection, String account, String newPassword) throws SQLException {
            // SET PASSWORD changes the password of the session user, so the account
            // argument is not used. The password is written as a string literal with
            // its single quotes doubled.
            try (Statement statement = connection.createStatement()) {
                statement.execute("SET PASSWORD '" + newPassword.replace("'", "''") + "'");
            }
        }
    }

}
