package com.telrovio.broadsql.controller.shell.commands.core.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One row of the lint pane: the member the finding is about (several members
 * for duplicate groups), the finding category, and the finding itself.
 */
public record LintFinding(String file, String type, String message) {

    /**
     * Erroneous {@code @access} permission strings.
     */
    public static final String PERMISSIONS = "Erroneous Permissions";
    /**
     * {@code @params} declaration defects.
     */
    public static final String PARAMETER_DECLARATION = "Parameter declaration";
    /**
     * Declaration-versus-body reconciliation defects.
     */
    public static final String PARAMETER_USE = "Parameter use";
    /**
     * Text parameters written without quotes.
     */
    public static final String UNQUOTED_TEXT = "Unquoted text parameter";
    /**
     * Legacy positional parameters.
     */
    public static final String LEGACY_PARAMETER = "Legacy parameter";
    /**
     * Bad or misplaced {@code @dialect} header.
     */
    public static final String DIALECT = "Dialect";
    /**
     * Bad {@code @instance} / {@code @environment} names.
     */
    public static final String GROUP_OR_ENVIRONMENT = "Group or Environment";
    /**
     * Identical SQL.
     */
    public static final String IDENTICAL_SQL = "Identical SQL";
    /**
     * SQL that is the same apart from layout, comments and letter case.
     */
    public static final String SIMILAR_SQL = "Similar SQL";
    /**
     * Anything the classifier does not recognise.
     */
    public static final String OTHER = "Other";

    /**
     * Marks findings about legacy positional parameters.
     */
    private static final Pattern LEGACY =
            Pattern.compile("possible legacy positional parameter");

    /**
     * Parses one finding of the form {@code file: message}; without a file
     * part the whole text becomes the message of an {@link #OTHER} finding.
     */
    public static LintFinding of(String finding) {
        String line = finding == null ? "" : finding;
        // The split is at the first ": ", so the message may contain further ": ". A null finding
        // becomes an empty OTHER message.
        int cut = line.indexOf(": ");
        // Also taken when the text starts with ": ", because an empty file part is not accepted.
        if (cut <= 0) {
            return new LintFinding("", OTHER, line);
        }
        String message = line.substring(cut + 2);
        return new LintFinding(line.substring(0, cut), classify(message),
                message);
    }

    /**
     * Projects a {@linkplain DuplicateDetector.Group duplicate group} into
     * the uniform row shape: all member keys (one per line of the cell) and a
     * message that keeps whatever follows the member list in the group's
     * finding.
     */
    public static LintFinding of(DuplicateDetector.Group group) {
        // Level 1 means identical; every other level is treated as similar.
        String prefix = group.level() == 1
                ? "identical SQL: "
                : "same SQL apart from layout, comments and letter case: ";
        String finding = group.finding();
        String details = finding.startsWith(prefix)
                ? finding.substring(prefix.length())
                : finding;
        String keys = String.join(", ", group.keys());
        // The tail is kept only when the details begin with exactly the keys joined by ", ". For
        // example, keys [a, b] with "identical SQL: a, b (3 lines)" give "identical SQL (3
        // lines)".
        String tail = details.startsWith(keys)
                ? details.substring(keys.length()).strip()
                : "";
        String base = group.level() == 1
                ? "identical SQL"
                : "same SQL apart from layout, comments and letter case";
        // The file cell holds the keys one per line.
        return new LintFinding(String.join("\n", group.keys()),
                group.level() == 1 ? IDENTICAL_SQL : SIMILAR_SQL,
                tail.isEmpty() ? base : base + " " + tail);
    }

    /**
     * Uniform rows for the lint pane.
     */
    public static List<List<String>> rows(List<LintFinding> findings) {
        List<List<String>> rows = new ArrayList<>(findings.size());
        for (LintFinding finding : findings) {
            // List.of rejects nulls, so a finding with a null component throws here.
            rows.add(List.of(finding.file(), finding.type(), finding.message()));
        }
        return rows;
    }

    /**
     * Classifies a finding's message, in specific-before-generic order.
     */
    static String classify(String message) {
        // The first match wins. For example, a message naming both @access and @params is
        // PERMISSIONS. Keep specific tests above generic ones.
        if (message.contains("@access")) {
            return PERMISSIONS;
        }
        if (message.contains("@dialect")) {
            return DIALECT;
        }
        if (message.startsWith("@instance")
                || message.startsWith("@environment")) {
            return GROUP_OR_ENVIRONMENT;
        }
        if (LEGACY.matcher(message).find()) {
            return LEGACY_PARAMETER;
        }
        if (message.contains("is a text parameter written without quotes")) {
            return UNQUOTED_TEXT;
        }
        // This must stay above the @params test, because use messages may also mention @params.
        if (message.contains("is declared but")
                || message.contains("is used but no @param")) {
            return PARAMETER_USE;
        }
        if (message.contains("@params")
                || message.contains("every call of this Script fails")) {
            return PARAMETER_DECLARATION;
        }
        return OTHER;
    }
}
