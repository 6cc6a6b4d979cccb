package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps ordinary connections away from the CDF: it is opened only through
 * CONNECT $CDF (maintenance mode), never as a saved connection.
 */
final class CdfGuard {

    private CdfGuard() {
    }

    /**
     * Refuses a target that is the CDF: the reserved id $CDF, or an H2 URL
     * naming the vault's CDF file. Without a vault only the id is checked.
     */
    static void checkOrdinaryTarget(DatabaseDefinitionsVault vault,
                                    DatabaseDefinition target,
                                    String command) throws BroadSQLException {
        if (target.getId() != null && DatabaseDefinitionsVault.CDF_ID.equalsIgnoreCase(target.getId().trim())) {
            throw refusal(target, command);
        }
        String url = target.getConnectorDatabase();
        if (vault == null || url == null || !url.regionMatches(true, 0, "jdbc:h2:", 0, 8)) {
            return;
        }
        File cdf = CdfProtection.h2DatabaseBase(vault.getFileName());
        File wanted = CdfProtection.h2DatabaseBase(url);
        if (cdf != null && wanted != null && sameFile(cdf, wanted)) {
            throw refusal(target, command);
        }
    }

    /**
     * Refuses an opened H2 database that holds the CDF's connections table,
     * whatever URL reached it (a TCP server, another path to the same file).
     */
    static void probeOpened(Connection raw, DatabaseDefinition target, String command)
            throws BroadSQLException {
        boolean cdf;
        try {
            DatabaseMetaData meta = raw.getMetaData();
            if (!"H2".equals(meta.getDatabaseProductName())) {
                return;
            }
            try (ResultSet tables = meta.getTables(null, null, DatabaseDefinitionsVault.CONNECTIONS_TABLE, null)) {
                cdf = tables.next();
            }
        } catch (SQLException e) {
            // Metadata that cannot be read tells nothing about the CDF.
            return;
        }
        if (cdf) {
            throw refusal(target, command);
        }
    }

    private static boolean sameFile(File a, File b) {
        try {
            // Equal paths are the same file even before it exists; other paths must both exist.
            return Files.isSameFile(CdfProtection.h2DataFile(a).toAbsolutePath().normalize(),
                    CdfProtection.h2DataFile(b).toAbsolutePath().normalize());
        } catch (IOException e) {
            return false;
        }
    }

    private static BroadSQLException refusal(DatabaseDefinition target, String command) {
        return new BroadSQLException(command + " refused: connection '" + target.getId()
                + "' is the BroadSQL configuration database (CDF). Use CONNECT $CDF to maintain it.");
    }
}
