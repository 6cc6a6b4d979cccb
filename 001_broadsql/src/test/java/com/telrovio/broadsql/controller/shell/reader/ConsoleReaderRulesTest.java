/*
 * Exercises the console line reader without a real terminal: TAB completion from
 * JLineConsoleLineReader.completeWithoutTerminal over a logged-in console's commands, and
 * PersistentHistory writing its file. Completion looks only at the statement under the cursor,
 * after the last semicolon, and offers words that continue a command's keywords or, after a PURGE
 * command, ids of inactive entities read from the CDF. The history test feeds lines through a dumb
 * terminal's reader and reads the file written by saveAndTrim.
 */
package com.telrovio.broadsql.controller.shell.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrovio.broadsql.controller.TestConsole;
import com.telrovio.broadsql.controller.shell.commands.CommandList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TAB completion of the keywords and of the PURGE commands' ids, and the history file: secrets left out, trimmed to its last lines. */
class ConsoleReaderRulesTest {

    @TempDir
    Path folder;

    /**
     * Places the cursor at the end of the text and sorts the candidate values, so the checks do
     * not depend on the order in which candidates are produced.
     */
    private static List<String> complete(CommandList commands, String text) {
        return JLineConsoleLineReader.completeWithoutTerminal(null, commands::keySet, commands, null, text, text.length())
                .stream().map(CompletionCandidate::getValue).sorted().toList();
    }

    @Test
    void completionOffersTheNextWordOfTheKeywordsOfTheStatementAtTheCursor() {
        CommandList commands = TestConsole.loggedIn(folder).interpreter().getCommands();
        assertEquals(List.of("VERS", "VERSION"), complete(commands, "ver"));
        // Only the statement after the semicolon counts, and the extra space between show and se
        // does not stop completion.
        assertEquals(List.of("SESSIONS"), complete(commands, "VERSION; show  se"));
        assertEquals(List.of(), complete(commands, "SELECT"));
        // For "LIST a" with the cursor at 6, the word being completed starts at index 5, just
        // after the space.
        assertEquals(5, JLineConsoleLineReader.completionWordStart("LIST a", 6));
    }

    @Test
    void afterAPurgeCommandCompletionOffersTheInactiveEntitiesOfItsKind() {
        TestConsole console = TestConsole.loggedIn(folder);
        console.defineInCdf("INSERT INTO CDF_GROUPS (GROUP_ID, ACTIVE) VALUES ('OLDG', FALSE), ('G', TRUE);"
                + "INSERT INTO CDF_ENVIRONMENTS (ENVIRONMENT_ID, ACTIVE) VALUES ('OLDENV', FALSE), ('DEV', TRUE);"
                + "INSERT INTO CDF_CONNECTIONS (CONNECTION_ID, DB_DRIVER, URL, STATUS) VALUES"
                + " ('olddb', 'org.h2.Driver', 'jdbc:h2:mem:x', 'INACTIVE'), ('other', 'org.h2.Driver', 'jdbc:h2:mem:x', 'INACTIVE'),"
                + " ('live', 'org.h2.Driver', 'jdbc:h2:mem:x', 'ACTIVE');");
        CommandList commands = console.interpreter().getCommands();
        // Only inactive ids are offered: the active G, DEV and live are left out, and the prefix
        // ol narrows CONNECTION to olddb, dropping the inactive other; the command words match in
        // any case.
        assertEquals(List.of("OLDG"), complete(commands, "PURGE GROUP "));
        assertEquals(List.of("OLDENV"), complete(commands, "purge environment "));
        assertEquals(List.of("olddb"), complete(commands, "PURGE CONNECTION ol"));
    }

    @Test
    void historyDropsSecretsAndKeepsItsLastLines() throws Exception {
        Path file = folder.resolve("history");
        // The file keeps at most 2 lines.
        PersistentHistory history = new PersistentHistory(file, 2);
        Terminal terminal = TerminalBuilder.builder().dumb(true)
                .streams(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()).build();
        history.attach(LineReaderBuilder.builder().terminal(terminal).variable(LineReader.HISTORY_FILE, file).build());
        // With secrets excluded, the SET PASSWORD line must not reach the file.
        history.setSecretsExcluded(true);
        for (String line : List.of("SELECT 1;", "SET PASSWORD x;", "SELECT 2;", "SELECT 3;")) {
            history.add(line);
        }
        history.saveAndTrim();
        List<String> kept = Files.readAllLines(file);
        assertEquals(2, kept.size());
        // Any text up to a first colon is cut off before comparing; SET PASSWORD is gone and
        // SELECT 1, the oldest, was trimmed away.
        assertEquals(List.of("SELECT 2;", "SELECT 3;"), kept.stream().map(l -> l.substring(l.indexOf(':') + 1)).toList());
    }
}
