package com.telrovio.broadsql.controller.shell.output;

/** The layout of result tables for the terminal width: the {@code displaymode} setting. */
public enum DisplayMode {
    AUTO, COMPACT, NORMAL, WIDE
}
