package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;
import com.telrovio.broadsql.dao.production.ProductionGate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens JDBC connections over a {@link DatabaseDefinition} target or a CDF
 * file. Both open methods return a connection wrapped in
 * {@link RevocableJdbc}.
 */
public final class JdbcConnector {

    private JdbcConnector() {
    }

    public record DatabaseInfo(String driver, String productName, String productVersion) {}

    /**
     * Opens a connection to an ordinary database target configured by the
     * user. The target is checked by {@link CdfGuard#checkOrdinaryTarget}
     * before opening and the opened connection by {@link CdfGuard#probeOpened};
     * a refused connection is closed. The returned connection is wrapped and
     * given the production information of its target.
     */
    public static Connection openOrdinary(DatabaseDefinition target,
                                          DatabaseDefinitionsVault vault,
                                          String command)
            throws BroadSQLException, SQLException, ReflectiveOperationException {
        // The target is refused before any driver is loaded or network connection opened.
        CdfGuard.checkOrdinaryTarget(vault, target, command);
        Connection raw = rawOpen(target);
        try {
            CdfGuard.probeOpened(raw, target, command);
        } catch (BroadSQLException refused) {
            // A refused connection is closed here, because the caller never receives it.
            closeQuietly(raw);
            throw refused;
        }
        Connection wrapped = RevocableJdbc.wrap(raw, target.getId());
        // The production information is attached to the wrapper, not to the raw connection.
        RevocableJdbc.attachProduction(wrapped, productionInfo(target, vault));
        return wrapped;
    }

    /**
     * Builds the production gate's environment view. The status is computed
     * on each evaluation: the environment saved in the vault for the target's
     * id replaces the one the target was opened with, and the environment is
     * production when the vault declares it so. Without a readable vault the
     * environment is not production.
     */
    static ProductionGate.Info productionInfo(DatabaseDefinition target,
                                              DatabaseDefinitionsVault vault) {
        String id = target.getId();
        // Captured now as the fallback. The supplier below runs on every status evaluation and may
        // see newer vault contents.
        String openedEnvironment = target.getEnvironment();
        return new ProductionGate.Info(id,
                target.getDbType(),
                () -> {
                    String environment = openedEnvironment;
                    if (vault != null && id != null) {
                        DatabaseDefinition saved = vault.getDatabaseConnection(id);
                        if (saved != null && StringUtils.isNotBlank(saved.getEnvironment())) {
                            environment = saved.getEnvironment();
                        }
                    }
                    // Without a vault file name or password the environment list cannot be read,
                    // so the environment counts as not production.
                    if (StringUtils.isBlank(environment)
                            || vault == null
                            || StringUtils.isBlank(vault.getFileName())
                            || vault.getPassword() == null) {
                        return new ProductionGate.Status(environment, false);
                    }
                    try {
                        for (EnvironmentDefinition candidate :
                                vault.getEnvironmentDetails()) {
                            // Matching ignores case, and the status reports the vault's own
                            // spelling of the environment id.
                            if (environment.equalsIgnoreCase(candidate.getId())) {
                                return new ProductionGate.Status(candidate.getId(),
                                        candidate.isProduction());
                            }
                        }
                    } catch (BroadSQLException e) {
                        // Wrapped unchecked because the supplier cannot throw BroadSQLException.
                        // An unreadable CDF fails the evaluation instead of reporting not
                        // production.
                        throw new IllegalStateException("the CDF could not be read",
                                e);
                    }
                    // An environment name absent from the vault is treated as not production.
                    return new ProductionGate.Status(environment, false);
                });
    }

    /**
     * Production status of a database target, computed the same way as for
     * {@link #openOrdinary}, without opening a connection.
     */
    public static ProductionGate.Status productionStatus(DatabaseDefinition target,
                                                         DatabaseDefinitionsVault vault) {
        return productionInfo(target, vault).status();
    }

    /**
     * Opens a throwaway connection through {@link #openOrdinary} and reports
     * its metadata: the JDBC driver name and version and the database product
     * and version.
     */
    public static DatabaseInfo testOrdinary(DatabaseDefinition target,
                                            DatabaseDefinitionsVault vault,
                                            String command)
            throws BroadSQLException, SQLException, ReflectiveOperationException {
        // The connection is closed even when reading its metadata fails.
        try (Connection connection = openOrdinary(target, vault, command)) {
            DatabaseMetaData meta = connection.getMetaData();
            return new DatabaseInfo(
                    meta.getDriverName() + ", " + meta.getDriverVersion(),
                    meta.getDatabaseProductName(),
                    meta.getDatabaseProductVersion());
        }
    }

    /**
     * Opens a connection to an existing encrypted CDF file using the H2
     * embedded scheme
     * ({@code jdbc:h2:<cdfFileName>;CIPHER=AES;IFEXISTS=TRUE}).
     */
    public static Connection openMaintenance(String cdfFileName, String password)
            throws SQLException, ReflectiveOperationException {
        Class.forName("org.h2.Driver");
        String url = "jdbc:h2:" + cdfFileName + ";CIPHER=AES;IFEXISTS=TRUE";
        // With CIPHER, H2 expects the file password and the user password separated by a space.
        // Here both are the same value.
        Connection raw = DriverManager.getConnection(url, "ADMIN", password + " " + password);
        return RevocableJdbc.wrap(raw, DatabaseDefinitionsVault.CDF_ID);
    }

    private static Connection rawOpen(DatabaseDefinition target)
            throws SQLException, ReflectiveOperationException {
        String dbType = StringUtils.defaultString(target.getDbType());
        if (dbType.equalsIgnoreCase("H2")) {
            // The driver instance is created explicitly so that it registers with DriverManager.
            Class.forName(target.getDbDriver())
                    .getDeclaredConstructor().newInstance();
            return DriverManager.getConnection(target.getConnectorDatabase(),
                    h2Credentials(target));
        }
        Class.forName(target.getDbDriver()).getDeclaredConstructor().newInstance();
        // Non-H2 targets send credentials only together with a user name.
        return DriverManager.getConnection(target.getConnectorDatabase(),
                credentials(target));
    }

    /**
     * Credentials for an H2 target as JDBC properties: the user and the
     * password are each set only when not blank.
     */
    static Properties h2Credentials(DatabaseDefinition target) {
        // Unlike credentials(), a blank password is left out entirely, even when a user is set.
        Properties props = new Properties();
        if (StringUtils.isNotBlank(target.getUserName())) {
            props.put("user", target.getUserName());
        }
        if (StringUtils.isNotBlank(target.getUserPassword())) {
            props.put("password", target.getUserPassword());
        }
        return props;
    }

    private static Properties credentials(DatabaseDefinition target) {
        Properties props = new Properties();
        if (StringUtils.isNotBlank(target.getUserName())) {
            props.put("user", target.getUserName());
            // When a user is set, a null password is sent as an empty string.
            props.put("password", StringUtils.defaultString(target.getUserPassword()));
        }
        return props;
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // the connection is being refused anyway
        }
    }
}
