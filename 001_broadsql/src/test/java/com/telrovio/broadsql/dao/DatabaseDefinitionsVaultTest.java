/*
 * Checks the vault that opens an encrypted H2 definitions file with a master password and answers
 * lookups over its connections, environments, groups and login scripts. Each test starts from the
 * same content. fill creates a new file, writes rows straight into its tables through a
 * maintenance connection, then calls load, so the vault sees rows written outside it only after a
 * reload. The rows mix upper-case and lower-case ids with active and inactive entries, which lets
 * the assertions show which lookups ignore case and which skip inactive connections.
 */
package com.telrovio.broadsql.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.api.ApiDefinitionsVault;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseDefinitionsVaultTest {

    /**
     * The one password used for every open and every maintenance connection here.
     * JdbcConnectorTest imports it too.
     */
    static final String MASTER = "master secret";

    @TempDir
    File dir;
    String cdf;
    DatabaseDefinitionsVault vault;

    /** A new CDF, filled through a maintenance connection as CONNECT $CDF would, then read again. */
    @BeforeEach
    void fill() throws Exception {
        // The conf folder does not exist yet inside the temporary directory, and open still
        // succeeds.
        cdf = new File(dir, "conf/test.cdf").getPath();
        vault = DatabaseDefinitionsVault.open(cdf, MASTER);
        // H2 stores the database as the given base plus .mv.db, so this checks that open created
        // the file.
        assertTrue(new File(cdf + ".mv.db").isFile());
        assertTrue(vault.getPlatforms().isEmpty());
        sql(cdf, "INSERT INTO CDF_GROUPS VALUES ('SALES', 'Sales', TRUE), ('OLD', NULL, FALSE)",
                "INSERT INTO CDF_ENVIRONMENTS VALUES ('PROD', TRUE, TRUE), ('UAT', FALSE, FALSE)",
                "INSERT INTO CDF_CONNECTIONS (CONNECTION_ID, DB_TYPE, DB_DRIVER, URL, ENVIRONMENT_ID, GROUP_ID, STATUS)"
                        + " VALUES ('SalesProd', 'H2', 'org.h2.Driver', 'jdbc:h2:mem:salesprod', 'prod', 'SALES', 'ACTIVE'),"
                        + " ('SalesOld', 'H2', 'org.h2.Driver', 'jdbc:h2:mem:old', 'UAT', 'sales', 'INACTIVE'),"
                        + " ('Loose', 'H2', 'org.h2.Driver', 'jdbc:h2:mem:loose', NULL, NULL, 'ACTIVE')",
                "INSERT INTO CDF_LOGIN_SCRIPT_LINES VALUES ('SalesOld', 2, 'SET SCHEMA S'), ('SalesOld', 1, 'CREATE SCHEMA S')");
        vault.load();
    }

    /**
     * Runs each statement on the file through a maintenance connection opened with the master
     * password, and closes the statement and the connection after the last one. JdbcConnectorTest
     * reuses this helper.
     */
    static void sql(String cdf, String... statements) throws Exception {
        try (Connection c = JdbcConnector.openMaintenance(cdf, MASTER); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    @Test
    void reopensWithTheMasterPasswordOnlyAndReadsTheConnections() throws Exception {
        // A wrong password fails at open, before any load, with a message starting with Wrong
        // master password.
        BroadSQLException wrong = assertThrows(BroadSQLException.class,
                () -> DatabaseDefinitionsVault.open(cdf, "master other"));
        assertTrue(wrong.getMessage().startsWith("Wrong master password"), wrong.getMessage());

        DatabaseDefinitionsVault again = DatabaseDefinitionsVault.open(cdf, MASTER);
        // getPlatforms holds only the active connections, ordered by id rather than by insertion,
        // so the INACTIVE SalesOld is absent.
        assertEquals(List.of("Loose", "SalesProd"), List.copyOf(again.getPlatforms().keySet()));
        // The id is found when given in lower case, and the environment comes back as stored,
        // prod, not as the PROD row spells it.
        DatabaseDefinition prod = again.getDatabaseConnection("salesprod");
        assertEquals("jdbc:h2:mem:salesprod", prod.getConnectorDatabase());
        assertEquals("prod", prod.getEnvironment());
        assertEquals(MASTER, again.getPassword());
    }

    @Test
    void answersThePurgeAndDeskLookups() throws Exception {
        // findConnectionIdIgnoreCase returns the stored spelling. contains looks only at active
        // connections, so SalesOld is not contained although it is found.
        assertEquals("SalesOld", vault.findConnectionIdIgnoreCase("SALESOLD"));
        assertNull(vault.findConnectionIdIgnoreCase("nothing"));
        assertFalse(vault.contains("SalesOld"));
        assertTrue(vault.contains("SalesProd"));

        // Environment lookups ignore case on both sides: PROD finds SalesProd stored as prod, and
        // uat finds SalesOld stored as UAT.
        assertEquals(List.of("SalesProd"), vault.getConnectionIdsForEnvironment("PROD"));
        assertEquals(List.of("SalesOld"), vault.getConnectionIdsForEnvironment("uat"));
        assertEquals(List.of(), vault.getActiveConnectionIdsForEnvironment("UAT"));
        // Group lookups also match SalesOld's lower-case group. The Active variants and
        // getConnectionsForGroup drop it as INACTIVE, which leaves one connection.
        assertEquals(List.of("SalesOld", "SalesProd"), vault.getConnectionIdsForGroup("SALES"));
        assertEquals(List.of("SalesProd"), vault.getActiveConnectionIdsForGroup("SALES"));
        assertEquals(1, vault.getConnectionsForGroup("SALES").size());
        assertEquals(2, vault.getAllConnectionsForGroup("SALES").size());
        // Loose has neither an environment nor a group.
        assertEquals("Loose", vault.getAllConnectionsWithoutGroup().get(0).getId());

        Map<String, Boolean> production = vault.getEnvironmentDetails().stream()
                .collect(Collectors.toMap(EnvironmentDefinition::getId, EnvironmentDefinition::isProduction));
        assertEquals(Map.of("PROD", true, "UAT", false), production);
        // OLD comes before SALES in the details, so index 1 is SALES with its description and
        // index 0 is the inactive OLD.
        assertEquals("Sales", vault.getGroupDetails().get(1).getDescr());
        assertFalse(vault.getGroupDetails().get(0).isActive());

        // Lines come back ordered by their number, not in the order they were inserted.
        assertEquals(List.of("CREATE SCHEMA S", "SET SCHEMA S"),
                vault.getUserLoginScript(vault.getFileName(), vault.getPassword(), "SalesOld"));

        // $CDF is refused as a connection name whatever its case and surrounding blanks. The same
        // name passes with the kind Environment and the last argument true.
        assertThrows(BroadSQLException.class,
                () -> DatabaseDefinitionsVault.assertNotProtected("connection", " $cdf ", false));
        DatabaseDefinitionsVault.assertNotProtected("Environment", "$CDF", true);
    }

    @Test
    void hardDeletesRemoveTheRowsAndTheLoginScript() throws Exception {
        // SalesOld is deleted first, so no remaining connection refers to UAT when that
        // environment is removed.
        vault.deleteDatabaseDefinition("SalesOld");
        vault.hardDeleteEnvironment("UAT");
        vault.hardDeleteGroup("OLD");

        // A fresh open reads the file again, so these checks see what was written to it and not
        // state held in vault.
        DatabaseDefinitionsVault again = DatabaseDefinitionsVault.open(cdf, MASTER);
        assertNull(again.findConnectionIdIgnoreCase("SalesOld"));
        assertEquals(List.of(), again.getUserLoginScript(cdf, MASTER, "SalesOld"));
        assertEquals(List.of("PROD"), again.getEnvironmentDetails().stream().map(EnvironmentDefinition::getId).toList());
        assertEquals(1, again.getGroupDetails().size());
        assertEquals(List.of("SalesProd"), again.getConnectionIdsForGroup("SALES"));
    }

    @Test
    void apiVaultIsEmptyUntilTheCdfHoldsApis() throws Exception {
        // The API vault is built on the connection vault and reads endpoints on load, so rows
        // added later appear only after the second load.
        ApiDefinitionsVault apis = new ApiDefinitionsVault(vault);
        apis.load();
        assertTrue(apis.getEndpoints().isEmpty());

        sql(cdf, "INSERT INTO CDF_API_ENDPOINTS VALUES ('crm', 'list', 'GET', 'https://crm/x'),"
                + " ('crm', 'add', 'POST', 'https://crm/x'), ('hr', 'me', 'GET', 'https://hr/me')");
        apis.load();
        // Endpoints are grouped by the first column, and the names within a group are sorted, add
        // before list.
        assertEquals(Map.of("crm", List.of("add", "list"), "hr", List.of("me")), apis.getEndpoints());
    }
}
