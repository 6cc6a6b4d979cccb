package com.telrovio.broadsql.controller.shell.reader;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.commands.CommandList;
import com.telrovio.broadsql.controller.shell.completion.CompletionEntityType;
import com.telrovio.broadsql.dao.DatabaseConnection;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.model.DatabaseGroupDefinition;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.jline.reader.Candidate;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;

/**
 * The interactive console reader: line editing, TAB completion of the command keywords and their
 * arguments, and the command history kept in a file ({@link PersistentHistory}), secrets left out.
 */
public final class JLineConsoleLineReader implements ConsoleLineReader {

    /** The number of commands the history keeps. */
    static final int HISTORY_LINES = 1000;

    private final Terminal terminal;
    private final LineReader reader;
    private final FilteredHistory history;
    private volatile CommandInterpreter interpreter;
    private volatile Runnable interruptHandler;
    private boolean inputCancelled;

    /** A reader on the system terminal; a null history file keeps the history for the session only. */
    public JLineConsoleLineReader(Path historyFile) throws IOException {
        terminal = BroadSqlJniTerminalProvider.buildSystemTerminal();
        history = historyFile == null ? new FilteredHistory() : new PersistentHistory(historyFile, HISTORY_LINES);
        LineReaderBuilder builder = LineReaderBuilder.builder().terminal(terminal).history(history)
                .variable(LineReader.HISTORY_SIZE, HISTORY_LINES)
                .completer((lineReader, line, candidates) -> {
                    CommandInterpreter owner = interpreter;
                    if (owner != null) {
                        for (CompletionCandidate found : completeWithoutTerminal(null, () -> owner.getCommands().keySet(),
                                owner.getCommands(), owner.getSqlDatabase(), line.line(), line.cursor())) {
                            candidates.add(new Candidate(found.getValue(), found.getDisplay(), null,
                                    found.getDescription(), null, null, false));
                        }
                    }
                });
        if (historyFile != null) {
            builder.variable(LineReader.HISTORY_FILE, historyFile);
        }
        reader = builder.build();
        terminal.handle(Terminal.Signal.INT, signal -> {
            Runnable handler = interruptHandler;
            if (handler != null) {
                handler.run();
            }
        });
    }

    /** The interpreter whose keywords TAB completes. */
    public void setInterpreter(CommandInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    @Override
    public String readLine(String prompt) {
        inputCancelled = false;
        try {
            return reader.readLine(prompt);
        } catch (UserInterruptException e) {
            // Ctrl+C at the prompt drops the line, not the program.
            inputCancelled = true;
            return "";
        } catch (EndOfFileException e) {
            return null;
        }
    }

    @Override
    public char[] readPassword(String prompt) {
        Object historyDisabled = reader.getVariable(LineReader.DISABLE_HISTORY);
        reader.setVariable(LineReader.DISABLE_HISTORY, true);
        try {
            // A mask of 0 echoes nothing.
            String typed = reader.readLine(prompt, (char) 0);
            return typed == null ? null : typed.toCharArray();
        } catch (UserInterruptException | EndOfFileException e) {
            return null;
        } finally {
            reader.setVariable(LineReader.DISABLE_HISTORY, historyDisabled == null ? false : historyDisabled);
        }
    }

    @Override
    public boolean consumeInputCancellation() {
        boolean cancelled = inputCancelled;
        inputCancelled = false;
        return cancelled;
    }

    @Override
    public void setInterruptHandler(Runnable handler) {
        this.interruptHandler = handler;
    }

    @Override
    public void setSecretsExcludedFromHistory(boolean excluded) {
        history.setSecretsExcluded(excluded);
    }

    @Override
    public void close() {
        try {
            history.save();
            terminal.close();
        } catch (IOException e) {
            // Nothing is left to do with a terminal that cannot be closed.
        }
    }

    /** Where the word at the cursor starts: after the last space before it. */
    public static int completionWordStart(String text, int cursor) {
        int start = Math.min(Math.max(cursor, 0), text.length());
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        return start;
    }

    /**
     * The completions of the word at the cursor: the next word of each command keyword that the
     * statement typed so far starts, or, after a command's keywords, the entities it declares.
     */
    public static List<CompletionCandidate> completeWithoutTerminal(ApiCatalogService apisOrNull,
            Supplier<? extends Collection<String>> keywords, CommandList commands, DatabaseConnection db,
            String text, int cursor) {
        int end = Math.min(Math.max(cursor, 0), text.length());
        String statement = text.substring(text.lastIndexOf(';', end - 1) + 1, end).stripLeading()
                .replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        int wordIndex = statement.isEmpty() ? 0 : statement.split(" ", -1).length - 1;
        Map<String, CompletionCandidate> found = new LinkedHashMap<>();
        for (String keyword : keywords.get()) {
            String[] words = keyword.split(" ");
            if (keyword.toUpperCase(Locale.ROOT).startsWith(statement) && wordIndex < words.length) {
                Command command = commands.get(keyword);
                found.putIfAbsent(words[wordIndex], new CompletionCandidate(words[wordIndex], words[wordIndex],
                        command == null ? null : command.getDescription()));
            }
        }
        // Once a command's keywords are typed, its argument offers the entities the command declares.
        int lastSpace = statement.lastIndexOf(' ');
        Command command = lastSpace < 0 ? null : commands.get(statement.substring(0, lastSpace));
        DatabaseDefinitionsVault vault = commands.getDatabaseConnectionsVault();
        if (command != null && vault != null) {
            for (CompletionEntityType type : command.getCompletionArguments()) {
                for (String id : entities(type, vault)) {
                    if (id.toUpperCase(Locale.ROOT).startsWith(statement.substring(lastSpace + 1))) {
                        found.putIfAbsent(id, new CompletionCandidate(id, id, "inactive, can be purged"));
                    }
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    /** The ids the vault holds of an entity type; none for a type that no command in the build declares. */
    private static List<String> entities(CompletionEntityType type, DatabaseDefinitionsVault vault) {
        try {
            return switch (type) {
                case INACTIVE_DATABASE_GROUP -> vault.getGroupDetails().stream().filter(group -> !group.isActive())
                        .map(DatabaseGroupDefinition::getId).toList();
                case INACTIVE_ENVIRONMENT -> vault.getEnvironmentDetails().stream()
                        .filter(environment -> !environment.isActive()).map(EnvironmentDefinition::getId).toList();
                case INACTIVE_CONNECTION -> vault.getInactiveConnectionIds();
                default -> List.of();
            };
        } catch (BroadSQLException e) {
            return List.of();
        }
    }
}
