package com.telrovio.broadsql.controller.shell.commands;

/** The headings under which the built-in commands are listed. */
public enum CommandCategory {
    CONNECTIONS("Connections"),
    SQL("SQL and results"),
    SCRIPTING("Scripts and variables"),
    CONFIGURATION("Configuration"),
    INFORMATION("Information");

    private final String displayName;

    CommandCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
