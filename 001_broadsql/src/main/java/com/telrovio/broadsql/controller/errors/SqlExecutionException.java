package com.telrovio.broadsql.controller.errors;

import java.sql.SQLException;

/** A statement the database refused; the cause is the driver's SQLException. */
public class SqlExecutionException extends BroadSQLException {

    public SqlExecutionException(String message, SQLException cause) {
        super(message, cause);
    }
}
