package com.telrovio.broadsql.controller.shell.output;

import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.dao.DatabaseConnection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The session activity log. With LogByConnection off, one file per session, named and headed by
 * {@link SessionLogFiles}; with it on, {@code <name>[_<connection>]_<yyyyMMdd>.log}. Each line
 * starts with its date and time; the events are the ones SHOW SESSIONS reads back.
 */
public class ConsoleLogger {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    public ConsoleSettings consoleSettings;
    /** With LogByConnection, the file follows this connection. */
    public DatabaseConnection database;
    public ShellConsole console;

    private Path sessionFile;

    public ConsoleLogger() {
    }

    /** The folder of the activity logs, from LogFolderName; null when none is set. */
    public static Path activityLogFolder(ConsoleSettings settings) {
        String folder = settings.getLogFolderName();
        return folder == null || folder.isBlank() ? null : Path.of(folder);
    }

    /** Creates the log folder, and opens this session's file when the activity is logged one file per session. */
    public void startSession(String instanceId, String sessionId) throws IOException {
        if (isActive()) {
            Files.createDirectories(activityLogFolder(consoleSettings));
        }
        if (isActive() && !consoleSettings.isLogByConnection()) {
            Path folder = activityLogFolder(consoleSettings);
            sessionFile = SessionLogFiles.create(folder, consoleSettings.getLogFileName(), instanceId, sessionId,
                    SpringPropertiesConfig.APP_VERSION_NUMBER, LocalDateTime.now());
        }
        writeln("SESSION STARTED");
    }

    public void sessionEnded(String reason) throws IOException {
        writeln("SESSION ENDED (" + reason + ")");
    }

    public void connected(String connectionId, String environment) throws IOException {
        writeln("CONNECTED " + connectionId + (environment == null ? "" : " (Environment " + environment + ")"));
    }

    public void disconnected(String connectionId) throws IOException {
        writeln("DISCONNECTED " + connectionId);
    }

    /** This session's file, or null when the activity is not logged one file per session. */
    public Path getSessionFile() {
        return sessionFile;
    }

    /** Appends one line, after its date and time; nothing when the activity is not logged. */
    public void writeln(String text) throws IOException {
        Path file = currentFile();
        if (file != null) {
            Files.writeString(file, LocalDateTime.now().format(STAMP) + " " + text + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private boolean isActive() {
        return consoleSettings != null && consoleSettings.isLogDefaultActivated()
                && activityLogFolder(consoleSettings) != null;
    }

    private Path currentFile() throws IOException {
        if (!isActive()) {
            return null;
        }
        if (!consoleSettings.isLogByConnection()) {
            return sessionFile;
        }
        Path folder = activityLogFolder(consoleSettings);
        String connection = database == null || database.getPlatform() == null ? "" : "_" + database.getPlatform().getId();
        return folder.resolve(consoleSettings.getLogFileName() + connection + "_" + LocalDate.now().format(DAY) + ".log");
    }
}
