package com.telrovio.broadsql.dao;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Where the CDF lies on disk. H2 keeps a file database named
 * {@code <base>} in {@code <base>.mv.db}.
 */
public final class CdfProtection {

    private CdfProtection() {
    }

    /**
     * The H2 base path of a local file database location, so that
     * {@code base + ".mv.db"} is its file. The location is what follows
     * {@code jdbc:h2:} in a URL (that prefix and any {@code ;SETTINGS} are
     * allowed); {@code ~} stands for the user's home folder as in H2.
     *
     * @return the base, or null when the location names no local file
     *         database (for example {@code mem:} or {@code tcp://...}).
     */
    public static File h2DatabaseBase(String location) {
        if (location == null || location.isBlank()) {
            return null;
        }
        String path = location.trim();
        if (path.toLowerCase(Locale.ROOT).startsWith("jdbc:h2:")) {
            path = path.substring("jdbc:h2:".length());
        }
        int settings = path.indexOf(';');
        if (settings >= 0) {
            path = path.substring(0, settings);
        }
        if (path.toLowerCase(Locale.ROOT).startsWith("file:")) {
            path = path.substring("file:".length());
        }
        // Any other prefix (mem:, tcp:, ssl:, zip:, ...) is no local file; a drive letter is.
        if (path.isBlank() || path.matches("(?s)[A-Za-z][A-Za-z0-9]+:.*")) {
            return null;
        }
        if (path.startsWith("~")) {
            path = System.getProperty("user.home") + path.substring(1);
        }
        return new File(path);
    }

    /** The file H2 keeps the database of this base in ({@link #h2DatabaseBase}). */
    public static Path h2DataFile(File base) {
        return Path.of(base.getPath() + ".mv.db");
    }
}
