/*
 * A stand-in for ShaWeR's console command, in the stand-in for ShaWeR (a separate product that is
 * not rebuilt here): SHAWER START, STOP and STATUS control the loopback server that carries
 * BroadSQL Desk.
 */
package com.telrovio.shawer.command;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.shawer.Shawer;

import java.io.IOException;
import java.util.Locale;

/**
 * Controls ShaWeR, the web server that shows BroadSQL Desk: {@code SHAWER START}, {@code SHAWER STOP}
 * and {@code SHAWER STATUS} (also plain {@code SHAWER}).
 */
public class CommandShawer extends Command {

    public CommandShawer() {
        super("SHAWER");
    }

    @Override
    public void execute(String query) throws BroadSQLException {
        String option = textAfterKeyword(query).trim().toUpperCase(Locale.ROOT);
        switch (option) {
            case "START" -> {
                try {
                    console.println(Shawer.start(consoleSettings) ? "ShaWeR started: " + Shawer.address()
                            : "ShaWeR is already running: " + Shawer.address());
                } catch (IOException | IllegalArgumentException e) {
                    throw new BroadSQLException("ShaWeR could not start: " + e.getMessage(), e);
                }
            }
            case "STOP" -> console.println(Shawer.stop() ? "ShaWeR stopped." : "ShaWeR is not running.");
            case "", "STATUS" -> console.println(Shawer.isRunning()
                    ? "ShaWeR is running: " + Shawer.address() + " (loopback only, " + Shawer.sessionCount()
                            + " browser session(s), serving " + (Shawer.prefixes().isEmpty() ? "nothing yet" : Shawer.prefixes()) + ")."
                    : "ShaWeR is not running. SHAWER START starts it.");
            default -> throw new BroadSQLException("Unknown SHAWER option '" + option
                    + "'. Use SHAWER START, SHAWER STOP or SHAWER STATUS.");
        }
    }

    @Override
    public boolean requiresDatabase(String statement) {
        return false;
    }

    @Override
    public String getDescription() {
        return "Controls ShaWeR, the web server that shows BroadSQL Desk (a stand-in here).";
    }

    @Override
    public String getSyntax() {
        return "SHAWER START | SHAWER STOP | SHAWER STATUS";
    }
}
