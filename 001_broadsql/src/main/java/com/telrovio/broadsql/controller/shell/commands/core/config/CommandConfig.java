package com.telrovio.broadsql.controller.shell.commands.core.config;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.swing.FormSnapshot;
import com.telrovio.broadsql.controller.shell.swing.JApplicationSettingsPanel;
import com.telrovio.broadsql.controller.shell.swing.api.UnsavedChangesDialog;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.function.BiFunction;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Opens the Settings screen on the settings file in use. Closing the window with changes that
 * are not saved asks whether to save them, discard them, or stay.
 */
public class CommandConfig extends Command {

	/** Asks about unsaved changes; tests answer in its place. */
	static BiFunction<Component, String, UnsavedChangesDialog.Decision> question = UnsavedChangesDialog::ask;

	/**************************************************************************/

	public CommandConfig() {
		super("CONFIG");
	}

	/**************************************************************************/

	@Override
	public void execute(String query) throws BroadSQLException {
		if (!textAfterKeyword(query).isBlank())
			throw new BroadSQLException("CONFIG takes no argument. Syntax: " + getSyntax());
		Path file = consoleSettings == null ? null : consoleSettings.getEffectiveIniFile();
		if (file == null)
			throw new BroadSQLException("The settings file of this session is not known.");
		if (GraphicsEnvironment.isHeadless())
			throw new BroadSQLException("CONFIG opens a window, and this session has no display. Edit "
					+ file + " while BroadSQL is closed.");
		open(consoleSettings, file);
		console.println("The Settings screen is open on " + file + ".");
	}

	/**************************************************************************/

	/** Builds and shows the window on the Swing thread. */
	static JFrame open(ConsoleSettings settings, Path file) throws BroadSQLException {
		JFrame[] frame = new JFrame[1];
		IOException[] unreadable = new IOException[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					frame[0] = window(settings, file);
				} catch (IOException e) {
					unreadable[0] = e;
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BroadSQLException("The Settings screen was not opened: interrupted.", e);
		} catch (InvocationTargetException e) {
			throw new BroadSQLException("The Settings screen could not be opened ("
					+ e.getCause().getClass().getSimpleName() + ").", e.getCause());
		}
		if (unreadable[0] != null)
			throw new BroadSQLException("The settings file " + file + " cannot be read ("
					+ unreadable[0].getClass().getSimpleName() + ").", unreadable[0]);
		return frame[0];
	}

	private static JFrame window(ConsoleSettings settings, Path file) throws IOException {
		JApplicationSettingsPanel panel = new JApplicationSettingsPanel(settings, file);
		JFrame frame = new JFrame("BroadSQL settings");
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Save closes only when the file was written; Stay keeps the window.
				if (FormSnapshot.mayLeave(panel.hasUnsavedChanges(),
						() -> question.apply(frame, "Some settings were changed and not saved."),
						panel::save, panel::revert))
					frame.dispose();
			}
		});
		frame.setContentPane(panel);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}

	/**************************************************************************/

	@Override
	public String getDescription() {
		return "Opens the Settings screen, which shows and edits the settings file in use";
	}

	/**************************************************************************/

	@Override
	public String getSyntax() {
		return "CONFIG";
	}

	/**************************************************************************/

	@Override
	public String getExamples() {
		return "CONFIG;";
	}
}
