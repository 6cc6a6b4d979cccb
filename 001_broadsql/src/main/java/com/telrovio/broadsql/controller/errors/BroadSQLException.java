package com.telrovio.broadsql.controller.errors;

/** A refusal or failure that a command reports to the user; its message is shown as it is. */
public class BroadSQLException extends Exception {

    public BroadSQLException(String message) {
        super(message);
    }

    public BroadSQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
