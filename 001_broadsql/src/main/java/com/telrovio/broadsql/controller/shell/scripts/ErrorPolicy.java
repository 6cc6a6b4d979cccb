package com.telrovio.broadsql.controller.shell.scripts;

/**
 * How a batch of statements reacts to an error.
 */
public enum ErrorPolicy {

    /** Stop at the first failing statement. */
    STOP,

    /** Keep going past a failing statement. */
    CONTINUE
}
