/*
 * Implements the VERSION command: it prints the title and version line, then the effective
 * settings file when one is known, and ends with an empty line. The other overrides supply its
 * help description, syntax, related links and example.
 */
package com.telrovio.broadsql.controller.shell.commands.core.help;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.output.ConsoleUtils;

import java.util.List;

public class CommandVersion extends Command {

	/**************************************************************************/

	public CommandVersion() {
		super("VERSION", "VERS");
	}

	/**************************************************************************/

	@Override
	public void execute(String query) throws BroadSQLException {
		console.writeln(ConsoleUtils.getTitleAndVersion());
		// Skips the settings line when no settings object is set or it reports no effective file,
		// so "null" is never printed.
		if (consoleSettings != null && consoleSettings.getEffectiveIniFile() != null)
			console.writeln("Settings file: " + consoleSettings.getEffectiveIniFile());
		// Ends the output with an empty line.
		console.println("");
	}

	/**************************************************************************/

	@Override
	public String getDescription() {
		return "Displays the current version of BroadSQL";
	}

	/**************************************************************************/

	@Override
	public String getSyntax() {
		return "VERSION";
	}

	/**************************************************************************/

	@Override
	public List<String> getRelated() {
		// Entries are Markdown links with relative targets.
		return List.of(
				"[What's new ?](../whats_new.md)",
				"[Release notes](../release_notes.md)"
		);
	}

	/**************************************************************************/

	@Override
	public String getExamples() {
		return "VERSION;";
	}
}
