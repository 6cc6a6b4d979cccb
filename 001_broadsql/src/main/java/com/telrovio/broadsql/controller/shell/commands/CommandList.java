package com.telrovio.broadsql.controller.shell.commands;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.output.ConsolePrinter;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The command registry of one interpreter: every keyword and alias of a command maps to the same
 * command instance. The command that runs a line matching no keyword, plain SQL, is kept aside.
 */
public class CommandList extends LinkedHashMap<String, Command> {

    private final ConsoleCommandLoader loader;
    private Command defaultCommand;
    private CommandInterpreter owner;

    CommandList(ConsoleCommandLoader loader) {
        this.loader = loader;
    }

    /** Registers the command under each of its keywords; a line matching none goes to the default. */
    void register(Command command) {
        if (command.getKeywords().length == 0) {
            defaultCommand = command;
        }
        for (String keyword : command.getKeywords()) {
            put(keyword, command);
        }
    }

    Command getDefaultCommand() {
        return defaultCommand;
    }

    /** Binds every command of the list to its interpreter. */
    void attach(CommandInterpreter interpreter) {
        this.owner = interpreter;
        for (Command command : values()) {
            command.attach(interpreter);
        }
        if (defaultCommand != null) {
            defaultCommand.attach(interpreter);
        }
    }

    /** The loader that filled the list, with the extensions it found. */
    public ConsoleCommandLoader getConsoleCommandLoader() {
        return loader;
    }

    /**
     * A list of new instances of the same commands, printing on the given console and printer.
     * Aliases keep sharing one instance, and this list is left as it is.
     */
    public CommandList newIndependentCopy(ShellConsole console, ConsolePrinter printer) {
        CommandList copy = new CommandList(loader);
        Map<Command, Command> copies = new IdentityHashMap<>();
        for (Map.Entry<String, Command> entry : entrySet()) {
            copy.put(entry.getKey(), copies.computeIfAbsent(entry.getValue(), ConsoleCommandLoader::newInstance));
        }
        if (defaultCommand != null) {
            copy.defaultCommand = copies.computeIfAbsent(defaultCommand, ConsoleCommandLoader::newInstance);
        }
        for (Command command : copies.values()) {
            command.setConsole(console);
            command.setShellConsolePrinter(printer);
        }
        return copy;
    }

    public ConsoleSettings getShellConsoleSettings() {
        return owner == null ? null : owner.shellConsoleSettings;
    }

    public DatabaseDefinitionsVault getDatabaseConnectionsVault() {
        return owner == null ? null : owner.databaseConnectionsVault;
    }
}
