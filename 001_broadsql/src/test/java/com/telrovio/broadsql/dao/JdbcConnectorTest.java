/*
 * Checks openOrdinary, which opens a JDBC connection to a target definition, with the vault as
 * context. The returned connection exposes production information that follows the vault's current
 * content. It can also be revoked, after which further use fails. The definitions file itself is
 * refused as a target when reached by another path to the same file, by the reserved id, or
 * through a database that turns out to hold the definitions tables once opened.
 */
package com.telrovio.broadsql.dao;

import static com.telrovio.broadsql.dao.DatabaseDefinitionsVaultTest.MASTER;
import static com.telrovio.broadsql.dao.DatabaseDefinitionsVaultTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.production.ProductionGate;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdbcConnectorTest {

    @TempDir
    File dir;

    /**
     * The environment is set as PROD in upper case, while the row inserted in the first test is
     * Prod.
     */
    static DatabaseDefinition h2(String id, String url) {
        DatabaseDefinition target = new DatabaseDefinition(id);
        target.setDbType("H2");
        target.setDbDriver("org.h2.Driver");
        target.setUrl(url);
        target.setEnvironment("PROD");
        return target;
    }

    @Test
    void opensAnOrdinaryTargetThatCarriesItsProductionFlagUntilRevoked() throws Exception {
        String cdf = new File(dir, "test.cdf").getPath();
        DatabaseDefinitionsVault vault = DatabaseDefinitionsVault.open(cdf, MASTER);
        Connection c = JdbcConnector.openOrdinary(h2("Shop", "jdbc:h2:mem:shop"), vault, "CONNECT");
        // Not listed in the CDF: not Production; once listed, it is after the reload.
        assertEquals(new ProductionGate.Status("PROD", false), ProductionGate.infoOf(c).status());
        sql(cdf, "INSERT INTO CDF_ENVIRONMENTS VALUES ('Prod', TRUE, TRUE)");
        vault.load();
        // After the reload the status carries the stored spelling Prod, without reopening c, so
        // the flag is looked up live rather than copied at connect time.
        assertEquals(new ProductionGate.Status("Prod", true), ProductionGate.infoOf(c).status());
        assertEquals("Shop", ProductionGate.infoOf(c).connectionId());

        try (Statement s = c.createStatement()) {
            s.execute("SELECT 1");
        }
        // Revoking closes the connection: later calls throw an SQLException whose message ends
        // with the given reason. close on the revoked connection does not throw.
        RevocableJdbc.revoke(c, "the master password expired");
        SQLException revoked = assertThrows(SQLException.class, c::createStatement);
        assertTrue(revoked.getMessage().endsWith("the master password expired"), revoked.getMessage());
        assertTrue(c.isClosed());
        c.close();
    }

    @Test
    void refusesTheCdfAsAnOrdinaryTarget() throws Exception {
        String cdf = new File(dir, "test.cdf").getPath();
        DatabaseDefinitionsVault vault = DatabaseDefinitionsVault.open(cdf, MASTER);
        // x/.. leads back to test.cdf and a CIPHER setting is appended, so the refusal rests on
        // the resolved file and not on the URL text.
        String sameFile = "jdbc:h2:" + new File(dir, "x/../test.cdf").getPath() + ";CIPHER=AES";
        // The second target uses the reserved id in lower case with an unrelated in-memory URL.
        // Both refusals start with the operation name passed as the third argument.
        for (DatabaseDefinition target : new DatabaseDefinition[] {h2("Sneaky", sameFile), h2("$cdf", "jdbc:h2:mem:x")}) {
            BroadSQLException e = assertThrows(BroadSQLException.class,
                    () -> JdbcConnector.openOrdinary(target, vault, "CONNECT"));
            assertTrue(e.getMessage().startsWith("CONNECT refused"), e.getMessage());
        }
        // Reached another way (here a copy in memory), the CDF is known by its tables once opened.
        try (Connection keep = DriverManager.getConnection("jdbc:h2:mem:copy;DB_CLOSE_DELAY=-1");
                Statement s = keep.createStatement()) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and keep
            // holds it open while openOrdinary connects to it.
            s.execute("CREATE TABLE CDF_CONNECTIONS (CONNECTION_ID VARCHAR(10))");
            // The refusal also comes with a null vault and the operation name TEST CONNECTION,
            // once the CDF_CONNECTIONS table is seen.
            assertThrows(BroadSQLException.class,
                    () -> JdbcConnector.openOrdinary(h2("Copy", "jdbc:h2:mem:copy"), null, "TEST CONNECTION"));
            // The in-memory database outlives this block because of the close delay, so its
            // objects are dropped before the connections close.
            s.execute("DROP ALL OBJECTS");
        }
    }
}
