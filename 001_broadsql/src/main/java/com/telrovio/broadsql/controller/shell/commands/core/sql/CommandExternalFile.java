/*
 * Splits the text after @ into a script key and name=value arguments, loads that script from the
 * Scripts Library, and checks the arguments against the parameters its metadata declares. Only
 * when every check passes are the values assigned as script variables. Each statement then runs
 * through the interpreter inside a new script context level, and the outcome is added to the
 * calling statement's runs.
 */
package com.telrovio.broadsql.controller.shell.commands.core.sql;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandCancellation;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.commands.core.catalog.EntryMetadata;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.scripts.ParamDefinition;
import com.telrovio.broadsql.controller.shell.scripts.ScriptContextStack;
import com.telrovio.broadsql.controller.shell.scripts.ScriptParameters;
import com.telrovio.broadsql.controller.shell.scripts.ScriptRunResult;
import com.telrovio.broadsql.controller.shell.scripts.ScriptValue;
import com.telrovio.broadsql.controller.shell.scripts.ScriptsLibrary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code @<script> name=value ...} runs a Scripts Library script: its arguments become script
 * variables of the session, so that {@code ${name}} in the script is their value, then its
 * statements run one after the other, as typed, until one fails.
 */
public class CommandExternalFile extends Command {

    /**
     * Shared by the missing-script error and getSyntax.
     */
    private static final String SYNTAX = "@<script> [<name>=<value> ...]";

    public CommandExternalFile() {
        super("@");
    }

    @Override
    public void execute(String query) throws BroadSQLException {
        String text = textAfterKeyword(query);
        int cut = 0;
        // The key ends at the first whitespace: for text "daily day=3", cut stops at 5, giving key
        // "daily" and " day=3" for the arguments.
        while (cut < text.length() && !Character.isWhitespace(text.charAt(cut))) {
            cut++;
        }
        String key = text.substring(0, cut);
        // Empty when there is no text, or when it starts with whitespace.
        if (key.isEmpty()) {
            throw new BroadSQLException("Missing script: " + SYNTAX);
        }
        ScriptsLibrary library = new ScriptsLibrary(consoleSettings.getScriptsLibraryPath());
        String content = library.getRawContent(key);
        EntryMetadata metadata = EntryMetadata.parse(content);
        if (!metadata.getParameterProblems().isEmpty()) {
            // Only the first parameter problem is reported, with its line in the script.
            ParamDefinition.Problem problem = metadata.getParameterProblems().get(0);
            throw new BroadSQLException(key + " line " + problem.line() + ": " + problem.message());
        }
        // Every argument is checked before anything runs or any variable changes.
        Map<String, String> arguments = ScriptParameters.arguments(text.substring(cut));
        Map<String, ScriptValue> values = new LinkedHashMap<>();
        for (ParamDefinition parameter : metadata.getParameters()) {
            // Removing each matched argument leaves only unknown names behind.
            String given = arguments.remove(parameter.name());
            if (given == null && parameter.isRequired()) {
                throw new BroadSQLException("Missing argument " + parameter.name() + " (" + parameter.typeDisplay()
                        + "): @" + key + " " + parameter.name() + "=<value>");
            }
            // A given value wins over the default: day=3 uses "3", and leaving day out uses its
            // defaultText, both converted for the parameter.
            values.put(parameter.name(), ScriptParameters.value(parameter, given != null ? given : parameter.defaultText()));
        }
        if (!arguments.isEmpty()) {
            // Only the first unknown name is reported.
            throw new BroadSQLException(key + " has no parameter " + arguments.keySet().iterator().next());
        }
        CommandInterpreter interpreter = getConsoleCommandInterpreter();
        // Values are assigned in the parameters' declared order, since the map is linked.
        values.forEach(interpreter.getScriptVariables()::assign);
        run(interpreter, key, CommandInterpreter.splitStatements(content));
    }

    /** Runs the statements up to the first that fails, and records the run on the caller's level. */
    private void run(CommandInterpreter interpreter, String key, List<String> statements) throws BroadSQLException {
        // The caller's state is taken before enter, so the result lands on the calling level.
        ScriptContextStack context = interpreter.getScriptContext();
        ScriptContextStack.StatementState caller = context.currentStatement();
        // It starts as FAILED, so any exception thrown below is recorded as a failure.
        ScriptRunResult.Status status = ScriptRunResult.Status.FAILED;
        context.enter();
        try {
            for (int i = 0; i < statements.size(); i++) {
                // Checked before each statement, so cancellation takes effect between statements;
                // the return still passes through finally and records CANCELLED.
                if (interpreter.isExitRequested() || CommandCancellation.isRequested()) {
                    status = ScriptRunResult.Status.CANCELLED;
                    return;
                }
                // A statement may report its failure on the console instead of throwing it.
                long errors = ShellConsole.errorSerial();
                try {
                    interpreter.runScriptStatement(statements.get(i));
                } catch (BroadSQLException e) {
                    // Statements are numbered from 1, and the cause is kept.
                    throw new BroadSQLException(key + " stopped at statement " + (i + 1) + ": " + e.getMessage(), e);
                }
                // If the count was 4 before and is 5 after, the statement printed an error and the
                // script stops there.
                if (ShellConsole.errorSerial() != errors) {
                    throw new BroadSQLException(key + " stopped at statement " + (i + 1) + ".");
                }
            }
            status = ScriptRunResult.Status.COMPLETED;
        } finally {
            // Leave pairs with enter on every exit path, so the context level is restored even
            // when a statement throws.
            context.leave();
            caller.getCalledRuns().add(new ScriptRunResult(status));
        }
    }

    @Override
    public String getDescription() {
        return "Runs a script of the Scripts Library, its arguments as script variables";
    }

    @Override
    public String getSyntax() {
        return SYNTAX;
    }
}
