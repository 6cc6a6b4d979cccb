package com.telrovio.broadsql.controller.shell;

/** The console prompt, naming the open connection. */
public final class ShellPromptBuilder {

    private ShellPromptBuilder() {
    }

    /** The prompt for the connection id, or for no connection when it is null. */
    public static String build(String platformOrNull) {
        return platformOrNull == null ? "BroadSQL> " : "BroadSQL [" + platformOrNull + "]> ";
    }
}
