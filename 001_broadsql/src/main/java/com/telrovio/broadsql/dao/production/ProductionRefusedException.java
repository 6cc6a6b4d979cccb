package com.telrovio.broadsql.dao.production;

import java.sql.SQLException;

/**
 * A change to a Production connection that was not confirmed. Raised before anything is executed.
 *
 * <p>It is an SQLException so that it follows the same error paths as other database errors.
 */
public class ProductionRefusedException extends SQLException {

    private static final long serialVersionUID = 1L;

    public ProductionRefusedException(String message) {

        // The SQLState "BSQPR" lets error handlers tell a refusal apart from a driver error
        // through getSQLState().
        super(message, "BSQPR");
    }

}
