package com.telrovio.broadsql.controller.shell.commands;

/** Small helpers shared by the commands. */
public final class CommandUtils {

    private CommandUtils() {
    }

    /** Whether the parsed arguments hold at least one word. */
    public static boolean isValidArgs(String[] args) {
        return args != null && args.length > 0;
    }
}
