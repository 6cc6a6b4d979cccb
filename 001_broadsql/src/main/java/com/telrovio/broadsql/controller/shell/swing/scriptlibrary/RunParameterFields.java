package com.telrovio.broadsql.controller.shell.swing.scriptlibrary;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.core.catalog.EntryMetadata;
import com.telrovio.broadsql.controller.shell.scripts.ParamDefinition;
import com.telrovio.broadsql.controller.shell.scripts.ScriptParameters;
import com.telrovio.broadsql.controller.shell.scripts.ScriptValue;
import com.telrovio.broadsql.controller.shell.scripts.ScriptValueText;
import com.telrovio.broadsql.controller.shell.scripts.ScriptVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

/**
 * The run-parameter form of a Library script: one field per {@code @param} declaration, its text
 * written as a script writes the value ({@link ScriptParameters}), and the argument part of the
 * {@code @<script> name=value ...} command the form runs. A blank field passes no argument, so the
 * script's default applies.
 */
public final class RunParameterFields {

    /** One form field, as its parameter is declared. */
    public record Field(String name, String label, String type, boolean required, String defaultText,
            String description, boolean isList) {
    }

    /** A field value the parameter refuses. */
    public record Problem(String name, String message) {
    }

    private final List<ParamDefinition> parameters;
    private final List<String> declarationProblems;
    private final List<String> sessionTexts;

    private RunParameterFields(List<ParamDefinition> parameters, List<String> declarationProblems,
            List<String> sessionTexts) {
        this.parameters = parameters;
        this.declarationProblems = declarationProblems;
        this.sessionTexts = sessionTexts;
    }

    /** The form of the script's declarations. */
    public static RunParameterFields of(String rawContent) {
        EntryMetadata metadata = EntryMetadata.parse(rawContent);
        List<String> problems = new ArrayList<>();
        for (ParamDefinition.Problem problem : metadata.getParameterProblems()) {
            problems.add("line " + problem.line() + ": " + problem.message());
        }
        List<ParamDefinition> parameters = metadata.getParameters();
        return new RunParameterFields(parameters, List.copyOf(problems),
                Collections.nCopies(parameters.size(), null));
    }

    /** The same form, each field holding the value of the session's script variable of its name, if any. */
    public RunParameterFields withSession(ScriptVariables variables) {
        List<String> texts = new ArrayList<>();
        for (ParamDefinition parameter : parameters) {
            ScriptValue value = variables == null ? null : variables.get(parameter.name());
            texts.add(value == null ? null : ScriptValueText.listing(value));
        }
        return new RunParameterFields(parameters, declarationProblems, texts);
    }

    public List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (ParamDefinition p : parameters) {
            fields.add(new Field(p.name(), p.name(), p.type().name(), p.isRequired(), p.defaultText(),
                    p.description(), p.list()));
        }
        return fields;
    }

    /** The text each field starts with: the session's value, else the default, else empty. */
    public List<String> initialTexts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < parameters.size(); i++) {
            String session = sessionTexts.get(i);
            String declared = parameters.get(i).defaultText();
            texts.add(session != null ? session : declared != null ? declared : "");
        }
        return texts;
    }

    /** The {@code @param} lines that declare nothing, each as {@code line <n>: <what is wrong>}. */
    public List<String> declarationProblems() {
        return declarationProblems;
    }

    /** The problems of the field texts, in field order: a required field left blank, a value its type refuses. */
    public List<Problem> validate(List<String> texts) {
        List<Problem> problems = new ArrayList<>();
        for (int i = 0; i < parameters.size(); i++) {
            ParamDefinition parameter = parameters.get(i);
            String text = text(texts, i);
            if (text.isBlank()) {
                if (parameter.isRequired()) {
                    problems.add(new Problem(parameter.name(), "argument " + parameter.name() + " ("
                            + parameter.typeDisplay() + ") is required"));
                }
                continue;
            }
            try {
                ScriptParameters.value(parameter, text);
            } catch (BroadSQLException e) {
                problems.add(new Problem(parameter.name(), e.getMessage()));
            }
        }
        return problems;
    }

    /** The problems in one message, one per line. */
    public static String errorMessage(List<Problem> problems) {
        StringJoiner message = new StringJoiner("\n");
        problems.forEach(problem -> message.add(problem.message()));
        return message.toString();
    }

    /** The {@code name=value} arguments of the non-blank field texts, a list value in parentheses; empty when none. */
    public String argumentText(List<String> texts) {
        StringJoiner arguments = new StringJoiner(" ");
        for (int i = 0; i < parameters.size(); i++) {
            ParamDefinition parameter = parameters.get(i);
            String text = text(texts, i).strip();
            if (!text.isEmpty()) {
                boolean wrap = parameter.list() && !text.startsWith("(");
                arguments.add(parameter.name() + "=" + (wrap ? "(" + text + ")" : text));
            }
        }
        return arguments.toString();
    }

    private static String text(List<String> texts, int i) {
        return i < texts.size() && texts.get(i) != null ? texts.get(i) : "";
    }
}
