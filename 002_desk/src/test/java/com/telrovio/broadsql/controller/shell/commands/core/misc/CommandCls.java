package com.telrovio.broadsql.controller.shell.commands.core.misc;

import com.telrovio.broadsql.controller.shell.commands.Command;

/** A test stand-in for the console's CLS, which this build does not have: the policy finds it by name. */
public class CommandCls extends Command {

    public CommandCls() {
        super("CLS");
    }

    @Override
    public void execute(String query) {
    }

    /** A built-in command that no list of the policy names. */
    public static class Unnamed extends CommandCls {
    }
}
