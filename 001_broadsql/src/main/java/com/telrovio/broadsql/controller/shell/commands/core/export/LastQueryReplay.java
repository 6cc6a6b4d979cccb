package com.telrovio.broadsql.controller.shell.commands.core.export;

import com.telrovio.broadsql.controller.shell.repeat.RepeatSafety;
import com.telrovio.broadsql.dao.LastQueryResult;

import java.util.List;

/**
 * Decision logic for the export statements' replay of the previous SELECT.
 *
 * <p>When the displayed result is incomplete (truncated at MaxRowsOnScreen) or came from
 * another connection than the current one, the stored statement is run again instead of
 * exporting the displayed buffer, provided it is a read-only query.</p>
 */
final class LastQueryReplay {

	/** Why a planned SELECT export replays the statement instead of the display. */
	enum Reason {
		/** The displayed result cannot be the whole result set. */
		INCOMPLETE_DISPLAY,

		/** The displayed result came from another connection. */
		ANOTHER_CONNECTION
	}

	private LastQueryReplay() {
		// Container of static members only.

	}

	/**
	 * Whether the previous SELECT should be exported by replaying its statement instead of
	 * the displayed buffer, and why.
	 *
	 * @param last                the previous SELECT, or null when there is none yet.
	 * @param currentConnectionId the current connection, or null when there is none.
	 *
	 * @return the replay reason, or null to export the displayed buffer.
	 */
	static Reason reason(LastQueryResult last, String currentConnectionId) {
		// Without columns and typed rows there is nothing to judge, so the displayed buffer path
		// is kept.
		if (last == null || last.columns() == null || last.typedRows() == null) {
			return null;
		}

		// The connection check runs first, so a truncated result from another connection reports
		// ANOTHER_CONNECTION.
		if (cameFromAnotherConnection(last, currentConnectionId)) {
			return Reason.ANOTHER_CONNECTION;
		}

		return last.isTruncated() ? Reason.INCOMPLETE_DISPLAY : null;
	}

	private static boolean cameFromAnotherConnection(LastQueryResult last,
			String currentConnectionId) {
		String from = last.connectionId();
		// An unknown id on either side never counts as another connection. Ids compare ignoring
		// case, so "Prod" and "PROD" are the same connection.
		return from != null && currentConnectionId != null && !from.equalsIgnoreCase(currentConnectionId);
	}

	/**
	 * The reason replay is impossible, or null when the statement can be run again.
	 *
	 * @param last                the replay candidate.
	 * @param currentConnectionId the current connection, or null when there is none.
	 * @param commandName         the statement word for the message.
	 * @param reason              why the replay is planned at all.
	 */
	static String problem(LastQueryResult last, String currentConnectionId, String commandName,
			Reason reason) {
		// Both branches end with "and ", so each return below completes the sentence.
		String why = reason == Reason.ANOTHER_CONNECTION
				? "The previous result came from connection " + last.connectionId() + ", and "
						+ (currentConnectionId == null ? "there is no current connection"
								: "the current connection is now " + currentConnectionId)
						+ ": " + commandName
						+ " / exports the current connection's data by running the query again, and "
				: "The previous result is incomplete: its display stopped at the MaxRowsOnScreen "
						+ "limit (" + last.totalRowCount() + " rows), and ";
		String alternative = " Export it with " + commandName
				+ " (<query>) TO ..., which runs the query and exports every row.";
		String query = last.query();

		if (query == null || query.isBlank()) {
			return why + "the statement that produced it is not known, so it cannot be run again."
					+ alternative;
		}

		String unsafe = readOnlyProblem(query);
		if (unsafe != null) {
			return why + "its statement is not run again automatically because " + unsafe
					+ alternative;
		}

		// This check comes last, so a missing or non-read-only statement is reported even when
		// there is also no connection.
		if (currentConnectionId == null) {
			return why + "there is no connection to run it on. CONNECT first, then " + commandName
					+ " / again.";
		}

		return null;
	}

	/**
	 * Why a statement cannot be re-executed automatically, or null: not a single read-only
	 * query, or advancing a sequence, which a second run would repeat.
	 */
	static String readOnlyProblem(String sql) {
		String problem = RepeatSafety.queryProblem(sql);
		if (problem != null) {
			return problem;
		}

		List<String> words = RepeatSafety.words(sql, true);
		if (words.contains("NEXTVAL")) {
			return "it advances a sequence (NEXTVAL).";
		}

		// The bound keeps the three-word window inside the list. With 3 words, only i = 0 is
		// checked; with fewer, the loop does not run.
		for (int i = 0; i + 2 < words.size(); i++) {
			if (words.get(i).equals("NEXT") && words.get(i + 1).equals("VALUE")
					&& words.get(i + 2).equals("FOR")) {
				return "it advances a sequence (NEXT VALUE FOR).";
			}
		}

		return null;
	}
}
