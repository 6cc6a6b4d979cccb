package com.telrovio.broadsql.controller.shell.scripts;

/**
 * How an executed SQL statement's result is presented.
 */
public enum OutputMode {

    /** The result shown in full. */
    NORMAL,

    /** The result's rows are not shown. */
    QUIET
}
