package com.telrovio.broadsql.controller.shell.commands.core.catalog;

import com.telrovio.broadsql.controller.shell.scripts.ParamDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The metadata of a Scripts Library entry, read from the header of its script: the comment
 * ({@code --}) and blank lines the script starts with. A header comment that starts with
 * {@code @} is a directive line, {@code @key value}, the key separated by blanks or a colon:
 * <pre>
 * -- @description Orders of one customer
 * -- @tags orders, customers
 * -- @param customer INTEGER "the customer's id"
 * </pre>
 * The {@code @description} lines make the description, the {@code @tags} lines the tags
 * (separated by commas or blanks), and each {@code @param} line declares a parameter
 * ({@link ParamDefinition}). Other directives are ignored.
 */
public final class EntryMetadata {

    /** A directive line: its key without the {@code @}, its value, and whether a separator follows the key. */
    public record DirectiveLine(String key, String value, boolean hasSeparator) {
    }

    private static final Pattern DIRECTIVE = Pattern.compile("\\s*--\\s*@(\\w+)(\\s*:|\\s)?(.*)");

    private final String description;
    private final List<String> tags;
    private final List<ParamDefinition> parameters;
    private final List<ParamDefinition.Problem> parameterProblems;

    private EntryMetadata(String description, List<String> tags, List<ParamDefinition> parameters,
            List<ParamDefinition.Problem> parameterProblems) {
        this.description = description;
        this.tags = List.copyOf(tags);
        this.parameters = List.copyOf(parameters);
        this.parameterProblems = List.copyOf(parameterProblems);
    }

    /** The metadata of the script's header. */
    public static EntryMetadata parse(String content) {
        String description = "";
        List<String> tags = new ArrayList<>();
        List<ParamDefinition> parameters = new ArrayList<>();
        List<ParamDefinition.Problem> problems = new ArrayList<>();
        String[] lines = content.split("\\R");
        // The header ends at the first line that is neither blank nor a comment.
        for (int i = 0; i < lines.length && (lines[i].isBlank() || lines[i].strip().startsWith("--")); i++) {
            DirectiveLine directive = analyzeDirectiveLine(lines[i]);
            if (directive == null) {
                continue;
            }
            String value = directive.value();
            switch (directive.key().toLowerCase(Locale.ROOT)) {
                case "description" -> description = description.isEmpty() ? value : description + " " + value;
                case "tags" -> {
                    for (String tag : value.split("[,\\s]+")) {
                        if (!tag.isEmpty()) {
                            tags.add(tag);
                        }
                    }
                }
                case "param" -> {
                    Object parsed = ParamDefinition.parse(value, i + 1);
                    if (parsed instanceof ParamDefinition parameter) {
                        parameters.add(parameter);
                    } else {
                        problems.add((ParamDefinition.Problem) parsed);
                    }
                }
                default -> {
                }
            }
        }
        return new EntryMetadata(description, tags, parameters, problems);
    }

    /** The directive of a header line, or {@code null} when the line is no directive. */
    public static DirectiveLine analyzeDirectiveLine(String line) {
        Matcher m = DIRECTIVE.matcher(line);
        return m.matches() ? new DirectiveLine(m.group(1), m.group(3).strip(), m.group(2) != null) : null;
    }

    /** The description; empty when the header has none. */
    public String getDescription() {
        return description;
    }

    /** The tags, in the order written. */
    public List<String> getTags() {
        return tags;
    }

    /** The declared parameters, in the order declared. */
    public List<ParamDefinition> getParameters() {
        return parameters;
    }

    /** The {@code @param} lines that declare nothing, each with what is wrong. */
    public List<ParamDefinition.Problem> getParameterProblems() {
        return parameterProblems;
    }
}
