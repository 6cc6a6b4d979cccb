package com.telrovio.broadsql.controller.shell.reader;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filtered history kept in a file, which is trimmed to at most {@code max} lines by
 * {@link HistoryFileRetention} instead of by JLine.
 */
final class PersistentHistory extends FilteredHistory {

    private static final Logger log = LoggerFactory.getLogger(PersistentHistory.class);

    // Lines allowed above the cap before save() rewrites the file.
    private static final int TRIM_SLACK = 50;

    private final Path file;
    private final int max;
    private boolean warned;

    PersistentHistory(final Path file, final int max) {
        this.file = file;
        this.max = max;
    }

    @Override
    public synchronized void save() throws IOException {
        // A failure of the save itself propagates. Only trim failures are absorbed.
        super.save();
        try {
            // The slack avoids rewriting the file on every save. With max 1000, the file is
            // trimmed only once it holds more than 1050 lines.
            if (HistoryFileRetention.lineCount(file) > max + TRIM_SLACK) {
                HistoryFileRetention.trim(file, max);
            }
        } catch (final IOException | RuntimeException e) {
            warnOnce(e);
        }
    }

    /** Saves the history and always trims the file to the cap. */
    synchronized void saveAndTrim() throws IOException {
        super.save();
        try {
            // Trims whatever the current line count, unlike save().
            HistoryFileRetention.trim(file, max);
        } catch (final IOException | RuntimeException e) {
            warnOnce(e);
        }
    }

    private void warnOnce(final Exception e) {
        // Only the first trim failure is logged.
        if (!warned) {
            // The flag is not volatile; it is only touched from the synchronized save methods.
            warned = true;
            // Logs only the exception class, not its message.
            log.warn("The command history file could not be trimmed ({}); it is kept as it is.", e.getClass().getSimpleName());
        }
    }

    // Trimming is done by HistoryFileRetention in save() and saveAndTrim(), not by JLine.
    @Override
    protected void trimHistory(final Path path, final int surviving) {
        // Intentionally empty.
    }
}
