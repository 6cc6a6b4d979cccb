/*
 * Checks the gate that runs before statements are sent to a connection. On a production target, a
 * statement that may change the database is passed to the bound channel for confirmation, and
 * without a channel it is refused. The channel and the run's refused flag are static state, so
 * unbind clears both after each test to keep the tests independent.
 */
package com.telrovio.broadsql.dao.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProductionGateTest {

    /**
     * Builds an Info whose status comes from a lambda returning a fixed Status, with the
     * production flag chosen by the caller.
     */
    static ProductionGate.Info info(boolean production) {
        return new ProductionGate.Info("Shop", "H2", () -> new ProductionGate.Status("PROD", production));
    }

    @AfterEach
    void unbind() {
        ProductionGate.bindChannel(null);
        ProductionGate.resetRun();
    }

    @Test
    void asksBeforeAChangeOnProductionOnly() throws Exception {
        List<ConfirmationChannel.Request> asked = new ArrayList<>();
        ProductionGate.bindChannel(new ConfirmationChannel() {
            @Override
            public boolean canAsk() {
                return true;
            }

            @Override
            public boolean confirm(Request request) {
                asked.add(request);
                return true;
            }
        });
        // A read-only list on production, and a DELETE on a target that is not production, both
        // pass without asking.
        ProductionGate.check(info(true), List.of("SELECT * FROM t", "SELECT 1"), true);
        ProductionGate.check(info(false), List.of("DELETE FROM t"), true);
        assertTrue(asked.isEmpty());

        // Only the changing statement is sent for confirmation, with its line break turned into a
        // space and the classifier's reason attached.
        ProductionGate.check(info(true), List.of("SELECT 1", "delete\nfrom t"), false);
        assertEquals(List.of(new ConfirmationChannel.Request("Shop", "PROD", "delete from t",
                "DELETE may change the database", null)), asked);
    }

    @Test
    void refusesAChangeWhenNobodyCanBeAsked() {
        ProductionRefusedException e = assertThrows(ProductionRefusedException.class,
                () -> ProductionGate.check(info(true), List.of("UPDATE t SET a = 1"), true));
        // The refusal carries SQL state BSQPR and marks the whole run as refused until resetRun.
        assertEquals("BSQPR", e.getSQLState());
        assertTrue(ProductionGate.isRunRefused());
        ProductionGate.resetRun();
        assertFalse(ProductionGate.isRunRefused());
    }
}
