package com.telrovio.broadsql.controller.shell.commands;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.scripts.ScriptVariables;
import com.telrovio.broadsql.controller.shell.scripts.VariableSubstitution;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs a connection's Login Script on a connection.
 *
 * <p>Variables are substituted per line against the Script Variables,
 * {@code SET SCHEMA} is applied to the live connection, and every other SQL
 * line is executed in order. BroadSQL's own command syntax inside login
 * scripts is out of scope: such lines are skipped and reported.</p>
 */
public final class LoginScriptRunner {
    /**
     * Result of a run: how many statements executed, the lines that are BroadSQL
     * commands (not supported in login scripts), and the lines that failed.
     */
    public record Outcome(int executed, List<String> skipped, List<String> failures) {
        /**
         * Whether any line failed (skipped lines are informational, not failures).
         */
        public boolean hasFailures() {
            return !failures.isEmpty();
        }
    }

    /**
     * {@code SET SCHEMA <schema>} — the schema switch, which IS applied.
     */
    private static final Pattern SET_SCHEMA =
            Pattern.compile("(?i)^(?:SET\\s+SCHEMA|SE\\s+SC|SESC)\\s+(\\S+)$");

    private final Predicate<String> isBroadSqlCommand;
    private final ScriptVariables variables;

    /**
     * {@code isBroadSqlCommand} identifies lines that are BroadSQL commands and
     * cannot run inside a script; {@code variables} are the Script Variables
     * substituted into each line.
     */
    public LoginScriptRunner(Predicate<String> isBroadSqlCommand,
                             ScriptVariables variables) {
        // Neither argument is checked for null. A null predicate fails inside run, and is then
        // recorded as a failure on each plain SQL line.
        this.isBroadSqlCommand = isBroadSqlCommand;
        this.variables = variables;
    }

    /**
     * Reads the Login Script stored for {@code connectionId} — empty when there
     * is no vault file or no connection id.
     */
    public static List<String> loginScript(DatabaseDefinitionsVault vault,
                                           String connectionId) throws BroadSQLException {
        // A missing vault, a blank file name or a blank connection id gives an immutable empty
        // list.
        if (vault == null || StringUtils.isBlank(vault.getFileName())
                || StringUtils.isBlank(connectionId)) {
            return List.of();
        }
        return vault.getUserLoginScript(vault.getFileName(),
                vault.getPassword(), connectionId);
    }

    /**
     * Runs {@code lines} onto {@code connection} in order, collecting failures
     * instead of stopping at the first one.
     */
    public Outcome run(Connection connection, List<String> lines) {
        // Only applied schema switches and executed SQL count; skipped and failed lines do not.
        int executed = 0;
        List<String> skipped = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (String rawLine : lines) {
            // Each element is one statement. Lines that are blank, or that hold only semicolons,
            // are dropped before substitution and are never reported.
            String sql = withoutTrailingSemicolons(rawLine);
            if (sql.isEmpty()) {
                continue;
            }
            try {
                // A substitution error is recorded against the raw line, and the run moves on to
                // the next line.
                sql = VariableSubstitution.apply(sql, variables, false).text();
            } catch (VariableSubstitution.SubstitutionException e) {
                failures.add(rawLine + ": " + e.getMessage());
                continue;
            }
            // The whole substituted line must match, with a single schema token. For example "se
            // sc app", "SESC app" and "SET SCHEMA \"Sales\"" all match, and the last yields
            // "Sales" once quotes are stripped.
            Matcher setSchema = SET_SCHEMA.matcher(sql);
            try {
                // The schema switch is tested before the command predicate, so it is applied even
                // if the predicate would also recognise it.
                if (setSchema.matches()) {
                    // Resolve through the connection's metadata so identifier
                    // case matches what the database actually stores.
                    String schema = existingSchema(connection,
                            StringUtils.strip(setSchema.group(1), "\"'"));
                    if (schema == null) {
                        // The message quotes group(1) as written, including any quotes.
                        failures.add(rawLine + ": schema '" + setSchema.group(1)
                                + "' does not exist");
                        continue;
                    }
                    connection.setSchema(schema);
                    executed++;
                } else if (isBroadSqlCommand.test(sql)) {
                    skipped.add(rawLine);
                } else {
                    // Each statement gets its own Statement, closed right after execution. Any
                    // result or update count is ignored.
                    try (Statement statement = connection.createStatement()) {
                        statement.execute(sql);
                    }
                    executed++;
                }
            } catch (SQLException | RuntimeException e) {
                failures.add(rawLine + ": " + e.getLocalizedMessage());
            }
        }
        // Both lists are returned as immutable copies.
        return new Outcome(executed, List.copyOf(skipped), List.copyOf(failures));
    }

    /**
     * Returns the actual spelling of {@code name} in the database's schema
     * list, or {@code null} when no such schema exists.
     */
    private static String existingSchema(Connection connection, String name)
            throws SQLException {
        try (ResultSet schemas = connection.getMetaData().getSchemas()) {
            while (schemas.next()) {
                String schema = schemas.getString("TABLE_SCHEM");
                // The comparison ignores case, and the first match in metadata order wins. If
                // schemas differ only in case, that first one is used.
                if (schema != null && schema.equalsIgnoreCase(name)) {
                    return schema;
                }
            }
            return null;
        }
    }

    /**
     * Drops trailing {@code ;} terminators so the line executes as a plain
     * statement.
     */
    static String withoutTrailingSemicolons(String line) {
        String stripped = StringUtils.trimToEmpty(line);
        // Repeats until no terminator remains, e.g. " select 1 ; ; " becomes "select 1". A null
        // line becomes "", and inner semicolons are left alone.
        while (stripped.endsWith(";")) {
            stripped = stripped.substring(0, stripped.length() - 1).trim();
        }
        return stripped;
    }
}
