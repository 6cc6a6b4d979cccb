package com.telrovio.broadsql.controller.shell.commands.core.script;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.errors.SqlExecutionException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.scripts.PreparedSql;
import com.telrovio.broadsql.controller.shell.scripts.ScriptLiterals;
import com.telrovio.broadsql.controller.shell.scripts.ScriptValue;
import com.telrovio.broadsql.controller.shell.scripts.ScriptValueText;
import com.telrovio.broadsql.controller.shell.scripts.ScriptVariables;
import com.telrovio.broadsql.controller.shell.scripts.SqlReferences;
import com.telrovio.broadsql.controller.shell.scripts.VariableNames;
import com.telrovio.broadsql.dao.DatabaseConnection;

import java.util.List;

/**
 * {@code LIST <name> = values...} defines a script <b>variable that holds a list</b>.
 *
 * <p>The values come either from a comma-separated list literal – {@code LIST countries = 'FRA', 'DEU', 'ITA';}
 * or {@code LIST ids = 2974, 3068;} – or from a {@code SELECT} query returning a single column, capped at
 * 1000 items. {@code LIST copy = ${orders};} copies another list. A name is a single value (LET) or a list,
 * never both. The type is inferred from the values ({@code LIST}, {@code LIST OF TEXT}, {@code LIST OF NUMBER}
 * or {@code LIST OF BOOLEAN}). Redefining replaces.</p>
 */
public class CommandListVariable extends Command {

	private static final String SYNTAX = "LIST <name> = <value>, <value>, ... | LIST <name> = SELECT ...";

	public CommandListVariable() {
		super("LIST");
	}

	@Override
	public void execute(String query) throws BroadSQLException {
		String text = textAfterKeyword(query);

		// the name runs up to whitespace or '='
		int i = 0, len = text.length();
		while (i < len && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '=') i++;
		String name = text.substring(0, i);
		if (name.isEmpty()) {
			throw new BroadSQLException("Missing variable name: " + SYNTAX);
		}
		// The name is checked before the '=' and the values, so a bad name is reported first.
		String why = VariableNames.problem(name, "variable name");
		if (why != null) {
			throw new BroadSQLException(why);
		}

		// Whitespace is allowed between the name and '='.
		int j = i;
		while (j < len && Character.isWhitespace(text.charAt(j))) j++;
		if (j >= len || text.charAt(j) != '=') {
			throw new BroadSQLException("Missing = after LIST " + name + ": " + SYNTAX);
		}
		// Everything after the first '=' is the value text, so any further '=' stays part of the
		// values.
		String rhs = text.substring(j + 1).strip();
		if (rhs.isEmpty()) {
			throw new BroadSQLException("Missing values: " + SYNTAX);
		}

		// a name is a single value (LET) or a list, never both. Checked before any database work.
		ScriptVariables store = ScriptStatements.variables(this);
		ScriptValue existing = store.get(name);
		if (existing != null && !existing.isList()) {
			throw new BroadSQLException(name + " holds a single value (LET): a name holds either a single value or a list."
					+ " Choose another name for the list");
		}

		List<ScriptValue> items;
		if (ScriptLiterals.startsQuery(rhs)) {
			items = query(rhs);
			if (items == null) return; // the query failed, it already reported its SQL error
		} else {
			items = parseValues(name, rhs);
		}

		// A query that returns no rows also ends here, because an empty list is refused whatever
		// its source.
		if (items.isEmpty()) {
			throw new BroadSQLException("LIST " + name + " is empty: a list has at least one value");
		}
		// The 1000-item limit is the same one passed to queryColumn for query lists.
		if (items.size() > 1000) {
			throw new BroadSQLException("LIST " + name + " has " + items.size() + " values; a list has at most "
					+ 1000 + ": use a <@file> list source for a longer list");
		}

		// Assignment comes only after every check and the type inference, so a failed redefinition
		// leaves the old value of the name unchanged.
		ScriptValue list = ScriptValue.ofList(items, typeName(name, items), "LIST");
		store.assign(name, list);
		console.routineln(ScriptValueText.confirmation(name, list));
	}

	/**
	 * Parses a comma-separated value list, bare or parenthesised: {@code 'FRA', 'DEU'} or {@code (2974, 3068)}.
	 *
	 * <p>The bare form is tried first; if it does not parse, the text is parsed again wrapped in parentheses.</p>
	 */
	private static List<ScriptValue> parseValues(String name, String rhs) throws BroadSQLException {
		List<ScriptValue> items = ScriptLiterals.tryParseList(rhs);
		if (items == null) {
			// The retry wraps the text in parentheses so that the bare form 'FRA', 'DEU' and the
			// parenthesised form (2974, 3068) are both accepted.
			items = ScriptLiterals.tryParseList("(" + rhs + ")");
		}
		if (items == null) {
			// This point is reached only when startsQuery rejected the text, so a parenthesised
			// SELECT ends up here. The hint tells the user to drop the parentheses. The SELECT
			// test ignores case.
			String hint = (rhs.startsWith("(") && rhs.toUpperCase().contains("SELECT"))
					? " A query is written without parentheses: LIST " + name + " = SELECT ...;"
					: " To copy a list, write LIST " + name + " = ${other};";
			throw new BroadSQLException("Invalid list for LIST " + name + ": '" + ScriptValueText.truncate(rhs)
					+ "'. A list is values separated by commas, each a number, a single-quoted string, TRUE, FALSE or NULL"
					+ " ('FRA', 'DEU' or 12, 57), or a query returning one column." + hint);
		}
		return items;
	}

	/**
	 * The inferred type: {@code LIST} (no usable values: all NULL), {@code LIST OF TEXT}, {@code LIST
	 * OF NUMBER} or {@code LIST OF BOOLEAN}, read off the values. NULL items take no part.
	 *
	 * @throws BroadSQLException if the values mix kinds (a list is all texts, all numbers or all booleans)
	 */
	static String typeName(String name, List<ScriptValue> items) throws BroadSQLException {
		String kind = null;
		for (int i = 0; i < items.size(); i++) {
			String k = kind(items.get(i));
			// NULL items take no part, so NULL, 3, NULL gives LIST OF NUMBER, and a list of only
			// NULLs gives plain LIST.
			if (k == null) continue; // NULL
			if (kind == null) {
				kind = k;
			} else if (!kind.equals(k)) {
				// The reported position counts from 1: in 'FRA', 2 the message names value 2.
				throw new BroadSQLException("LIST " + name + " mixes " + kind.toLowerCase() + " and "
						+ k.toLowerCase() + " values (value " + (i + 1) + "): the values of a list are all texts,"
						+ " all numbers or all booleans");
			}
		}
		return kind == null ? "LIST" : "LIST OF " + kind;
	}

	/** The kind of a value ({@code TEXT}, {@code NUMBER} or {@code BOOLEAN}), or {@code null} for NULL. */
	private static String kind(ScriptValue value) {
		Object v = value.getValue();
		if (v == null) return null;
		if (v instanceof Boolean) return "BOOLEAN";
		if (v instanceof Number) return "NUMBER";
		return "TEXT";
	}

	/**
	 * Runs the query on the active connection and returns its single column as list items, capped
	 * at 1000 items; a failed query reports its SQL error and returns {@code null}.
	 */
	private List<ScriptValue> query(String sql) throws BroadSQLException {
		DatabaseConnection db = sqlDatabase;
		// The connection is checked only on the query path, so literal lists still work without a
		// database.
		if (db == null || db.getDirectConnection() == null) {
			throw new BroadSQLException("No active SQL connection: a list query runs on the current connection");
		}
		PreparedSql prepared = SqlReferences.prepareAlways(sql, db::isPgJdbc);
		try {
			return db.queryColumn(prepared, 1000);
		} catch (SqlExecutionException e) {
			ScriptStatements.reportSqlError(db, console, e);
			return null;
		}
	}

	@Override
	public boolean requiresDatabase(String statement) {
		// A null statement counts as empty and needs no database. The first '=' is the assignment,
		// since a name stops at '='.
		String text = textAfterKeyword((statement == null) ? "" : statement);
		int i = text.indexOf('=');
		// Only a query on the right needs a connection. A literal list or a ${other} copy never
		// does.
		return i >= 0 && ScriptLiterals.startsQuery(text.substring(i + 1).strip());
	}

	@Override
	public String getDescription() {
		return "Assigns a SQL scripting variable that holds a list of values, typed or read from a query,"
				+ " or copies a list";
	}

	@Override
	public String getSyntax() {
		return SYNTAX;
	}

	@Override
	public List<QuickStartStep> getQuickStart() {
		return List.of(
				new Command.QuickStartStep(
						"LIST codes = 'FRA', 'DEU';\n"
								+ "SELECT CODE, NAME FROM COUNTRY WHERE CODE IN ${codes};",
						"Sets the list `codes`, then uses it in an `IN` condition: the query runs as"
								+ " `IN ('FRA', 'DEU')`."));
	}

	@Override
	public List<Command.ArgumentRow> getArgumentTable() {
		return List.of(
				new Command.ArgumentRow("`<name>`", "Yes",
						"Letters, digits and `_`, in any case; not `ENV`, `NULL`, `TRUE` or `FALSE`", "None"),
				new Command.ArgumentRow("`<value>, ...`", "Yes or a query",
						"1 to 1000 numbers, single-quoted strings, `TRUE`, `FALSE` or `NULL`, separated by commas;"
								+ " `${other}` copies the list `other`",
						"None"),
				new Command.ArgumentRow("`SELECT ...`", "Or values",
						"A `SELECT`, `WITH` or `VALUES` query returning one column of texts, numbers or booleans,"
								+ " 1 to 1000 rows",
						"None"));
	}

	@Override
	public List<String> getRelated() {
		return List.of("[LET](let.md), single values",
				"[SHOW SCRIPT VARIABLES](show-script-variables.md)",
				"[List parameters](../scripting_arguments.md#list-parameters)",
				"[Script variables](../scripting_variables.md)");
	}

	@Override
	public String getExamples() {
		return """
				LIST countries = 'FRA', 'DEU', 'ITA';
				LIST ids = 2974, 3068;
				SELECT CODE, NAME FROM COUNTRY WHERE CODE IN ${countries};
				LIST european = SELECT CODE FROM COUNTRY WHERE CONTINENT = 'Europe';
				LIST saved_codes = ${countries};
				@countries/by-codes.sql codes=${saved_codes};""";
	}
}
