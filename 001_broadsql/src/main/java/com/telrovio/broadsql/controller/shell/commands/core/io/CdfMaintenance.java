package com.telrovio.broadsql.controller.shell.commands.core.io;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ShellPromptBuilder;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.session.AuthenticationEpoch;
import com.telrovio.broadsql.controller.shell.session.ConnectionSessionManager;
import com.telrovio.broadsql.dao.DatabaseConnection;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.JdbcConnector;
import com.telrovio.broadsql.dao.RevocableJdbc;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * CDF maintenance mode: CONNECT $CDF opens the BroadSQL configuration database directly,
 * so it can be browsed and corrected with SQL while the configuration is broken.
 */
final class CdfMaintenance {

	/** Shown whenever maintenance mode is entered. */
	static final String WARNING = "CDF MAINTENANCE MODE\nYou are connected directly to the BroadSQL configuration database. Direct changes can make\nyour configuration unusable. Use CONFIG and the connection commands for normal changes.\nBack up the CDF before changing it. DISCONNECT leaves maintenance mode.";

	/** H2 "Wrong user name or password". */
	private static final int H2_WRONG_USER_OR_PASSWORD = 28000;

	/** H2 error on an encrypted file opened with a wrong password. */
	private static final int H2_WRONG_FILE_PASSWORD = 90049;

	/** H2 "Database is already in use". */
	private static final int H2_DATABASE_ALREADY_OPEN = 90020;

	private final Command command;

	CdfMaintenance(Command command) {
		this.command = command;
	}

	/**
	 * Connects the shell directly to the CDF. Every refusal is thrown before the current
	 * connection is touched, and a blank password leaves the session unchanged.
	 */
	void enter(boolean hasArguments) throws BroadSQLException {
		ShellConsole console = command.getConsole();

		if (hasArguments) {
			throw new BroadSQLException("CONNECT $CDF takes no argument. The master password is asked for interactively.");
		}

		// Scripts, stored-command bodies and the repeat watcher must never open an
		// interactive password prompt.
		CommandInterpreter interpreter = command.getConsoleCommandInterpreter();
		if (interpreter == null || interpreter.isRunningInsideScript() || interpreter.getRepeatGuard() != null || AuthenticationEpoch.isBound()) {
			throw new BroadSQLException("CONNECT $CDF can only be typed at the BroadSQL prompt.");
		}

		ConnectionSessionManager sessionState = command.connectionSession();
		if (sessionState.isMaintenance()) {
			throw new BroadSQLException("Already in CDF maintenance mode. Use DISCONNECT to leave it.");
		}

		// The CDF location comes from the connections vault.
		String fileName = command.getDatabaseConnectionsVault() == null ? null : command.getDatabaseConnectionsVault().getFileName();
		if (StringUtils.isBlank(fileName)) {
			throw new BroadSQLException("CDF maintenance refused: the location of the CDF cannot be determined (ServersFileName).");
		}

		// Log-file output is turned off before the prompt, so the password exchange and the
		// maintenance session are not logged. Nothing here turns it back on.
		console.setPrintToLogFile(false);
		console.println("CDF maintenance: enter the BroadSQL master password.");
		String password = console.readPassword();
		if (password == null || password.isBlank()) {
			console.println("CDF maintenance cancelled. Nothing was changed.");
			return;
		}

		Connection maintenance;

		try {
			maintenance = JdbcConnector.openMaintenance(fileName, password);
		} catch (SQLException e) {
			int errorCode = e.getErrorCode();
			// Both codes mean a wrong master password: one for the user login, one for the key of
			// the encrypted file.
			if (errorCode == H2_WRONG_USER_OR_PASSWORD || errorCode == H2_WRONG_FILE_PASSWORD) {
				throw new BroadSQLException("CDF maintenance refused: invalid master password. Nothing was changed.");
			} else if (errorCode == H2_DATABASE_ALREADY_OPEN) {
				throw new BroadSQLException("CDF maintenance refused: the CDF is in use by another process.");
			} else {
				throw new BroadSQLException("CDF maintenance refused: the CDF could not be opened (" + e.getLocalizedMessage() + ").");
			}
		} catch (ReflectiveOperationException e) {
			throw new BroadSQLException("CDF maintenance refused: the H2 driver is not available.");
		} finally {
			// Drop the reference to the password once the open is done.
			password = null;
		}

		/* Everything below affects the session: the installed state is committed to
		 * sessionState only after success. */
		DatabaseConnection sqlDatabase = command.getSqlDatabase();
		// Read before the disconnect below, so maintenanceEntered can record what was connected.
		// It is null when nothing was connected.
		String previous = sqlDatabase.hasConnection() ? command.getPlatform() : null;

		// Close the current connection before installing $CDF.
		if (sqlDatabase.hasConnection()) {
			// From here on, the previous connection cannot be restored. Any failure leaves the
			// session disconnected.
			sqlDatabase.disconnect(true);
		}

		DatabaseDefinition definition = new DatabaseDefinition(DatabaseDefinitionsVault.CDF_ID);
		definition.setDbType("H2");
		definition.setDbDriver("org.h2.Driver");
		definition.setDbName("BroadSQL configuration database (CDF maintenance)");
		// Secrets never belong in the URL below.
		definition.setUrl("jdbc:h2:" + fileName + ";CIPHER=AES");
		try {
			sqlDatabase.install(definition, maintenance);
		} catch (BroadSQLException | RuntimeException e) {
			// The previous connection is already closed, so a failed install revokes the new
			// connection and resets the platform, the session state and the prompt to
			// disconnected. It then rethrows the original error.
			RevocableJdbc.revoke(maintenance, "CDF maintenance could not be set up");

			sqlDatabase.disconnect(false);
			command.setPlatform(null);
			sessionState.disconnected();
			console.setPrompt(ShellPromptBuilder.build(null));
			throw e;
		}

		// Route output to this console and the screen.
		sqlDatabase.setCmdLineConsole(console);
		sqlDatabase.setToScreen(true);
		command.setPlatform(DatabaseDefinitionsVault.CDF_ID);
		sessionState.maintenanceEntered(previous);
		console.setPrompt(ShellPromptBuilder.build(DatabaseDefinitionsVault.CDF_ID));

		console.println("");
		console.warn(WARNING, false);
		console.println("");
	}

	/**
	 * Reloads both vaults from the CDF after maintenance mode is left, so BroadSQL does not
	 * keep running on the previous in-memory configuration.
	 */
	static void reloadConfiguration(Command command) {
		// Errors are reported, not thrown, so leaving maintenance mode still completes when the
		// CDF was left unloadable. The API vault is optional.
		try {
			command.getDatabaseConnectionsVault().load();
			if (command.getApiDefinitionsVault() != null) {
				command.getApiDefinitionsVault().load();
			}
		} catch (BroadSQLException | RuntimeException e) {
			// The maintenance session is over either way: report the failure and go on.
			command.getConsole().error("The configuration could not be reloaded after CDF maintenance: " + e.getLocalizedMessage() + ". Fix it with CONNECT $CDF.");
		}
	}
}
