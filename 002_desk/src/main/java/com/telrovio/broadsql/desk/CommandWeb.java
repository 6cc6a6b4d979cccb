/*
 * Handles the DESK console command and its WEB and GUI aliases: execute reads the text after the
 * keyword, upper-cases a copy for matching, and routes to opening the browser workspace, stopping
 * it, reporting its state, or showing or installing the licence. Every path that reports on the
 * licence goes through the shared licensing factory, so the status line and the install rules come
 * from the DeskLicensing result. Opening first reads DeskSettings, prints any setting notices, and
 * refuses to go on when the workspace is turned off. The remaining methods supply help text:
 * description, syntax, argument table, examples and quick start.
 */
package com.telrovio.broadsql.desk;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.desk.licence.DeskLicence;
import com.telrovio.broadsql.desk.licence.LicenceStatus;
import com.telrovio.broadsql.desk.licensing.DeskLicensing;
import com.telrovio.broadsql.desk.web.BrowserLauncher;
import com.telrovio.broadsql.desk.web.WebWorkspace;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * DESK, also called WEB and GUI: opens, checks and stops BroadSQL Desk, and
 * shows or installs its licence.
 */
public class CommandWeb extends Command {

	public CommandWeb() {
		// DESK, WEB and GUI are passed as the command's keywords, so all three lead to the same
		// execute.
		super(new String[] { "DESK", "WEB", "GUI" });
	}

	/** Gives the licence check for the console settings. */
	static Function<ConsoleSettings, DeskLicensing> licensing = DeskLicensing::of;

	@Override
	public void execute(String sqlCode) throws BroadSQLException {
		// The original-case option is kept for the install path, since a file name may be
		// case-sensitive; only the upper-cased copy is used for matching.
		String option = textAfterKeyword(sqlCode).trim();
		// Locale.ROOT keeps the upper-casing independent of the user's locale, so matches such as
		// STATUS do not change with language settings.
		String keyword = option.toUpperCase(Locale.ROOT);

		switch (keyword) {
		// An empty option, as in plain DESK, opens the workspace.
		case "":
			open();
			break;
		case "STOP":
			console.println(WebWorkspace.stop("DESK STOP") ? deskName() + " stopped." : deskName() + " is not running.");
			break;
		case "STATUS":
			status();
			break;
		case "LICENCE", "LICENSE":
			console.println(licensing.apply(consoleSettings).check().describe());
			break;
		default:
			// Requires LICENCE or LICENSE, whitespace, then INSTALL, optionally followed by
			// whitespace and a file; 'licence install "a.licence"' matches once upper-cased, while
			// LICENCEINSTALL does not.
			if (keyword.matches("LICEN[CS]E\\s+INSTALL(\\s.*)?")) {
			// The index found in the upper-cased copy is applied to the original text; everything
			// up to INSTALL is ASCII letters and whitespace, so both strings line up there. For
			// 'licence install x.licence' the cut gives ' x.licence', trimmed to 'x.licence'.
			install(option.substring(keyword.indexOf("INSTALL") + "INSTALL".length()).trim());
			} else {
			throw new BroadSQLException("Unknown DESK option '" + option
					+ "'. Use DESK, DESK STATUS, DESK STOP, DESK LICENCE or DESK LICENCE INSTALL \"< file>\""
					+ " (WEB and GUI are other names of DESK).");
			}
		}
	}

	/**
	 * Opens BroadSQL Desk, starting it if it is not running, then shows its
	 * address and the licence status.
	 */
	private void open() throws BroadSQLException {
		DeskSettings desk = DeskSettings.of(consoleSettings);
		for (String notice : desk.getWebSettingNotices()) {
			console.info(notice, false);
		}
		// Notices are printed before this check, so a mistyped WebWorkspace value is reported even
		// though its fallback keeps the workspace on.
		if (!desk.isWebWorkspaceEnabled()) {
			throw new BroadSQLException("BroadSQL Desk is turned off (WebWorkspace=OFF in the INI file).");
		}

		DeskLicensing licence = licensing.apply(consoleSettings);
		// Only the message depends on this check; launch is called either way and reports through
		// started() whether it had to start anything.
		if (!WebWorkspace.isRunning()) {
			console.println("Starting " + deskName() + "...");
		}
		WebWorkspace.Launch launch = WebWorkspace.launch(getConsoleCommandInterpreter(), getApiDefinitionsVault(), desk,
				licence);
		console.println(launch.started() ? deskName() + " started." : deskName() + " is already running.");

		// Without a browser opened on it, the console shows the link instead of the address
		String url = launch.address();
		// The browser is only tried when WebOpenBrowser is ON, because of the short-circuit; with
		// no link the address is always shown.
		if (launch.link() != null && (!desk.isWebOpenBrowser() || !BrowserLauncher.open(launch.link()))) {
			url = launch.link();
		}
		// publicAccess only changes the label in front of the shown address.
		console.println((launch.publicAccess() ? "Access: " : "BroadSQL Desk: ") + url);

		console.println(licenceLine(licence.check()));
	}

	/** What DESK is called, version built in. */
	static String deskName() {
		// getPackage can return null, and the implementation version normally comes from the JAR
		// manifest; when it is missing or blank the name ends in development.
		String version = CommandWeb.class.getPackage() == null ? null
				: CommandWeb.class.getPackage().getImplementationVersion();
		return "BroadSQL Desk " + (version != null && !version.isBlank() ? version.trim() : "development");
	}

	/** Shows whether BroadSQL Desk is running, its address or the ShaWeR problem, and the licence status. */
	private void status() {
		// address() is only asked for when isRunning is true; a null address is treated as not
		// running, so the ShaWeR problem is shown instead.
		String address = WebWorkspace.isRunning() ? WebWorkspace.address() : null;
		if (address != null) {
			console.println(deskName() + " is up and running.");
			console.println("Access: " + address);
		} else {
			console.println(deskName() + " is not running.");
			String problem = WebWorkspace.shawerProblem();
			if (problem != null) {
				console.println(problem);
			}
		}
		// The licence line is printed whether or not the workspace runs.
		console.println(licenceLine(licensing.apply(consoleSettings).check()));
	}

	// --- licence status ----------------------------------------------------------

	/**
	 * The licence status in one line; a near expiry is mentioned.
	 */
	static String licenceLine(DeskLicensing.Result result) {
		DeskLicence licence = result.licence();
		// Without a licence object there is no id or date to show, so only MISSING or a generic
		// invalid message is possible.
		if (licence == null) {
			return result.status() == LicenceStatus.MISSING ? "Licence: not installed."
					: "Licence: invalid, " + result.status().meaning()
							+ ". DESK LICENCE shows the details.";
		}
		switch (result.status()) {
		case VALID:
			// Days are counted from the result's own today, so the line agrees with the check that
			// produced the status; 1 gives 'it expires in 1 day', 3 gives '3 days', 0 gives 'today
			// is its last day'.
			long days = result.check().daysLeft(result.today());
			String notice = result.check().isExpiringSoon(result.today())
					? (days == 0 ? "; today is its last day" : "; it expires in " + days + " day" + (days == 1 ? "" : "s"))
					: "";
			return "Licence " + licence.licenceId() + ": valid until " + licence.validUntil()
					+ " (inclusive)" + notice + ".";
		case EXPIRED:
			return "Licence " + licence.licenceId() + ": expired on " + licence.validUntil() + ".";
		case NOT_YET_VALID:
			return "Licence " + licence.licenceId() + ": not valid before " + licence.validFrom() + ".";
		case MISSING:
			return "Licence: not installed.";
		// Every other status gets the generic invalid message with its meaning.
		default:
			return "Licence: invalid, " + result.status().meaning() + ". DESK LICENCE shows the details.";
		}
	}

	// --- INSTALL -----------------------------------------------------------------

	/** Installs the licence file named, without a trailing semicolon or surrounding quotes. */
	private void install(String argument) throws BroadSQLException {
		String file = argument;
		// The semicolon is dropped first so that 'INSTALL "a.licence";' still ends in a quote for
		// the next check.
		if (file.endsWith(";")) {
			file = file.substring(0, file.length() - 1).trim();
		}
		// Length of at least 2 stops a lone quote counting as both opening and closing; only a
		// matching pair is removed, so '"a.licence' keeps its quote.
		if (file.length() >= 2 && ((file.startsWith("\"") && file.endsWith("\""))
				|| (file.startsWith("'") && file.endsWith("'")))) {
			file = file.substring(1, file.length() - 1).trim();
		}
		if (file.isEmpty()) {
			throw new BroadSQLException("Name the licence file to install: DESK LICENCE INSTALL \"< file>\".");
		}

		Path source;
		try {
			// Paths.get throws InvalidPathException for names the file system cannot represent,
			// turned here into a console error.
			source = Paths.get(file);
		} catch (InvalidPathException e) {
			throw new BroadSQLException("'" + file + "' is not a valid file name.");
		}

		DeskLicensing licence = licensing.apply(consoleSettings);
		// Without a licence file location the install stops before reading the source, reporting
		// why the check failed.
		if (licence.licenceFile() == null) {
			throw new BroadSQLException(
					"The licence was not installed: " + licence.check().reason() + ".");
		}

		DeskLicensing.Result result;
		try {
			result = licence.install(source);
		} catch (IOException e) {
			throw new BroadSQLException("The licence could not be installed in " + licence.licenceFile() + ": "
					+ e.getMessage(), e);
		}
		if (!result.isValid()) {
			throw new BroadSQLException("The licence was not installed: " + result.status().meaning()
					+ (result.reason() == null || result.status() == LicenceStatus.MISSING ? ""
							: " (" + result.reason() + ")")
					+ ". File: " + result.file() + ". The licence already installed, if any, is unchanged.");
		}
		console.println("Licence installed. " + result.describe());
	}

	@Override
	public boolean requiresDatabase(String sqlCode) {
		// DESK never needs a database connection, whatever the option.
		return false;
	}

	@Override
	public String getDescription() {
		return "Opens BroadSQL Desk, the optional browser interface, shown by ShaWeR; DESK STATUS and DESK STOP check and stop it, DESK LICENCE shows and installs its licence";
	}

	@Override
	public String getSyntax() {
		return "DESK\nDESK STATUS\nDESK STOP\nDESK LICENCE\nDESK LICENCE INSTALL \"< file>\"";
	}

	@Override
	public List<ArgumentRow> getArgumentTable() {
		return List.of(
				new ArgumentRow("STATUS", "No", "STATUS", "none: opens BroadSQL Desk"),
				new ArgumentRow("STOP", "No", "STOP", "none: opens BroadSQL Desk"),
				new ArgumentRow("LICENCE", "No", "LICENCE", "none: opens BroadSQL Desk"),
				new ArgumentRow("LICENCE INSTALL < file>", "No",
						"the path of the .licence file you received, in double quotes", "none"));
	}

	@Override
	public List<String> getRelated() {
		return List.of("[BroadSQL Desk](../BROADSQL_DESK.md)",
				"[BroadSQL Desk settings](../BROADSQL_DESK.md#settings)",
				"[BroadSQL Desk licence](../BROADSQL_DESK.md#licence)");
	}

	@Override
	public String getExamples() {
		return """
				DESK;
				DESK STATUS;
				DESK STOP;
				DESK LICENCE;
				DESK LICENCE INSTALL "C:\\Users\\me\\Downloads\\BroadSQL-Desk-DL-2026-7K3M9Q.licence";
				WEB STATUS;
				GUI;""";
	}

	@Override
	public List<QuickStartStep> getQuickStart() {
		return List.of(new QuickStartStep(
				"""
				CONNECT WORLD;
				DESK;""",
				"Opens BroadSQL Desk in your browser, connected to `WORLD`, while the console stays on `WORLD` too."));
	}

}
