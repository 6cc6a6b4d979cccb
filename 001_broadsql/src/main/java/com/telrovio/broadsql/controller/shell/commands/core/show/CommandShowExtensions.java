/*
 * Lists the installed extensions as a table, reading them from the command loader reached through
 * the interpreter, sorting them and turning each into one row whose cells follow HEADERS. When at
 * least one extension is not in the LOADED state, a hint pointing to SHOW EXTENSION ERRORS follows
 * the table.
 */
package com.telrovio.broadsql.controller.shell.commands.core.show;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.extension.InstalledExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * {@code SHOW EXTENSIONS;} lists every JAR file in the {@code extensions} folder, whether it was loaded or not, with
 * its version, its load status and its licence.
 */
public class CommandShowExtensions extends Command {
    public CommandShowExtensions() {
        // Passes the full command name and its shorter form to the base class.
        super("SHOW EXTENSIONS", "SHOW EXT");
    }

    /**
     * Column order must match the order of the cells built for each row in execute.
     */
    static final List<String> HEADERS = List.of("EXTENSION", "VERSION", "STATUS", "LICENCE", "FILE");

    @Override
    public void execute(final String query) throws BroadSQLException {
        // Copied into a new list so the sort below reorders only this copy, not the loader's list.
        final var installed = new ArrayList<>(
                getConsoleCommandInterpreter().getCommands().getConsoleCommandLoader().getInstalledExtensions());
        if (installed.isEmpty()) {
            console.println("No extension is installed (the extensions folder holds no JAR file).", "INFO");
            return;
        }
        installed.sort(Comparator.comparing(InstalledExtension::sortKey));
        final var rows = new ArrayList<List<String>>();
        var notLoaded = false;
        for (final var extension : installed) {
            // A null version is shown as "-" so the cell is never empty.
            rows.add(Arrays.asList(extension.name(),
                    extension.version() == null ? "-" : extension.version(),
                    extension.state().label(),
                    extension.licence(consoleSettings),
                    extension.file()));
            // Once any extension is not LOADED, the compound OR keeps the flag true for the rest
            // of the loop.
            notLoaded |= extension.state() != InstalledExtension.State.LOADED;
        }
        shellConsolePrinter.printTable(HEADERS, rows, false);
        if (notLoaded) {
            console.println("SHOW EXTENSION ERRORS; says why an extension is not fully loaded.", "INFO");
        }
    }

    @Override
    public String getDescription() {
        return "Lists the installed extensions, loaded or not, with their version, load status and licence status";
    }

    @Override
    public String getSyntax() {
        return "SHOW EXTENSIONS";
    }

    @Override
    public List<String> getRelated() {
        return List.of(
                "[SHOW EXTENSION ERRORS](show-extension-errors.md), why one is not loaded",
                "[Extensions](../extensions/index.md)");
    }

    @Override
    public String getExamples() {
        return "SHOW EXTENSIONS;";
    }
}
