/*
 * Shows a Production change request on the shell console and turns the typed answer into a yes or
 * no for the confirmation channel.
 */
package com.telrovio.broadsql.controller.shell.output;

import com.telrovio.broadsql.dao.production.ConfirmationChannel;

/** Asks on the console, y/n, whether a change to a Production connection may run. */
public final class ConsoleConfirmationChannel implements ConfirmationChannel {

    private final ShellConsole console;

    public ConsoleConfirmationChannel(ShellConsole console) {
        this.console = console;
    }

    @Override
    public boolean canAsk() {
        // A console can always put the question, even though the answer may turn out to be null.
        return true;
    }

    @Override
    public boolean confirm(Request request) {
        console.warn("This operation can modify a Production database.", true);
        console.println("  Connection: " + request.connectionId() + " (Environment " + request.environment()
                + ", Production)");
        console.println("  Statement:  " + request.statement());
        console.println("  Reason:     " + request.reason());
        if (request.note() != null) {
            console.println("  " + request.note());
        }
        String answer = console.inputField(null, "Execute it [y/n]?", "", false, false, true, null);
        // A missing answer is null, and a blank one becomes the empty initial value, so only "y"
        // or "yes" in any case approves; everything else refuses.
        return answer != null && (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes"));
    }
}
