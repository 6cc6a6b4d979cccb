package com.telrovio.broadsql.controller.shell.commands;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.completion.CompletionEntityType;
import com.telrovio.broadsql.controller.shell.output.ConsoleLogger;
import com.telrovio.broadsql.controller.shell.output.ConsolePrinter;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.session.ConnectionSessionManager;
import com.telrovio.broadsql.dao.DatabaseConnection;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.api.ApiDefinitionsVault;

import java.util.List;

/**
 * A console command, registered under its keywords: the first is the primary one, the others
 * are aliases. The interpreter hands {@link #execute} the statement with its keyword and without
 * its terminating {@code ;}.
 */
public abstract class Command {

    /** One row of the Markdown argument table of the command's help. */
    public record ArgumentRow(String argument, String required, String description, String defaultValue) {}

    /** One step of the command's quick start: the commands to type and what they do. */
    public record QuickStartStep(String commands, String explanation) {}

    private final String[] keywords;

    private CommandInterpreter interpreter;

    protected ShellConsole console;
    protected ConsoleSettings consoleSettings;
    protected ConsolePrinter shellConsolePrinter;
    protected ConsoleLogger consoleLogger;
    protected DatabaseConnection sqlDatabase;

    protected Command(String... keywords) {
        this.keywords = keywords;
    }

    public abstract void execute(String query) throws BroadSQLException;

    /** Takes the interpreter's console, printer, settings, logger and connection. */
    void attach(CommandInterpreter owner) {
        this.interpreter = owner;
        this.console = owner.console;
        this.consoleSettings = owner.shellConsoleSettings;
        this.shellConsolePrinter = owner.shellConsolePrinter;
        this.consoleLogger = owner.shellConsoleLogger;
        this.sqlDatabase = owner.sqlDatabase;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getDescription() {
        return "";
    }

    public String getSyntax() {
        return keywords.length == 0 ? "" : keywords[0];
    }

    public List<String> getRelated() {
        return List.of();
    }

    public String getExamples() {
        return "";
    }

    public List<ArgumentRow> getArgumentTable() {
        return List.of();
    }

    public List<CompletionEntityType> getCompletionArguments() {
        return List.of();
    }

    public List<QuickStartStep> getQuickStart() {
        return List.of();
    }

    /** Whether the statement writes to the database. */
    public boolean isDatabaseWrite(String statement) {
        return false;
    }

    /** Whether the statement needs an open connection; by default as the command is classified. */
    public boolean requiresDatabase(String statement) {
        return CommandConnectionRequirements.requiresDatabase(this);
    }

    /** Hidden commands stay out of the catalogs. */
    public boolean isHidden() {
        return keywords.length == 0;
    }

    /** The keyword or alias the statement starts with, the longest one first, or null. */
    String matchedKeyword(String statement) {
        String found = null;
        for (String keyword : keywords) {
            if (keywordLength(statement, keyword) >= 0 && (found == null || keyword.length() > found.length())) {
                found = keyword;
            }
        }
        return found;
    }

    /**
     * The length of the statement's text that the keyword covers, or -1 when the statement does
     * not start with it. Words compare ignoring case and the spaces between them.
     */
    static int keywordLength(String statement, String keyword) {
        int at = 0;
        int length = statement.length();
        for (String word : keyword.split(" ")) {
            while (at < length && Character.isWhitespace(statement.charAt(at))) {
                at++;
            }
            if (!statement.regionMatches(true, at, word, 0, word.length())) {
                return -1;
            }
            at += word.length();
        }
        // A keyword ending in a letter or digit must end the word: LIST is not LISTS.
        boolean wordKeyword = Character.isLetterOrDigit(keyword.charAt(keyword.length() - 1));
        if (wordKeyword && at < length && (Character.isLetterOrDigit(statement.charAt(at)) || statement.charAt(at) == '_')) {
            return -1;
        }
        return at;
    }

    /** The text after the keyword or alias the statement starts with, leading spaces removed; never null. */
    protected String textAfterKeyword(String query) {
        if (query == null) {
            return "";
        }
        String keyword = matchedKeyword(query);
        return (keyword == null ? query : query.substring(keywordLength(query, keyword))).stripLeading();
    }

    /** The words after the keyword; empty when there are none. */
    protected String[] parseArgs(String query) {
        String rest = textAfterKeyword(query).strip();
        return rest.isEmpty() ? new String[0] : rest.split("\\s+");
    }

    public ShellConsole getConsole() {
        return console;
    }

    public void setConsole(ShellConsole console) {
        this.console = console;
    }

    public ConsolePrinter getShellConsolePrinter() {
        return shellConsolePrinter;
    }

    public void setShellConsolePrinter(ConsolePrinter shellConsolePrinter) {
        this.shellConsolePrinter = shellConsolePrinter;
    }

    public CommandInterpreter getConsoleCommandInterpreter() {
        return interpreter;
    }

    public DatabaseDefinitionsVault getDatabaseConnectionsVault() {
        return interpreter == null ? null : interpreter.databaseConnectionsVault;
    }

    public ApiDefinitionsVault getApiDefinitionsVault() {
        return interpreter == null ? null : interpreter.getApiDefinitionsVault();
    }

    public DatabaseConnection getSqlDatabase() {
        return sqlDatabase;
    }

    /** The id of the current connection, or null. */
    public String getPlatform() {
        return interpreter == null ? null : interpreter.getPlatform();
    }

    public void setPlatform(String platform) {
        interpreter.setPlatform(platform);
    }

    public ConnectionSessionManager connectionSession() {
        return interpreter.getConnectionSession();
    }
}
