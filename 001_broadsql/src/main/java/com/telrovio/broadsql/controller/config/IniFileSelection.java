package com.telrovio.broadsql.controller.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Chooses which settings file a start reads.
 *
 * <p>The file is {@code broadsql.ini}; earlier versions named it {@code BroadSQL.ini}
 * (Windows) or {@code broadsqlux.ini} (Linux) in the same folder. This class decides which file
 * is read, and whether the user must be warned about it.</p>
 *
 * <p>The operating system is a parameter, so every branch can be tested in the same way on
 * Linux and on Windows.</p>
 */
public final class IniFileSelection {

    /** The current name of the settings file. */
    public static final String CANONICAL = "broadsql.ini";
    public static final String LEGACY_WINDOWS = "BroadSQL.ini";
    public static final String LEGACY_LINUX = "broadsqlux.ini";
    public static final String PROPERTY = "bsql.settings";

    /**
     * @param file the file to read
     * @param notice the text to show the user, or {@code null} when there is nothing to say
     * @param warning {@code true} when something is wrong, {@code false} for information
     * @param missing {@code true} when the requested file does not exist and the startup must
     *                be stopped
     */
    public record Selection(String file, String notice, boolean warning, boolean missing) {}

    private IniFileSelection() {
    }

    /** Selection for the running operating system. {@code null} when nothing is requested. */
    public static Selection select(String requested) {
        // Any os.name containing "win" counts as Windows. Lower-casing in the root locale keeps
        // the test independent of the default locale. A missing property gives "", which selects
        // the Linux name.
        return select(
                requested, System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"));
    }

    /**
     * @param requested value of {@value #PROPERTY}; {@code null} or blank gives {@code null}
     * @param windows {@code true} when BroadSQL runs on Windows
     */
    public static Selection select(String requested, boolean windows) {
        if (requested == null || requested.isBlank()) {
            return null;
        }
        Path asked;
        try {
            asked = Path.of(requested.trim());
        } catch (InvalidPathException badPath) {
            // An unusable path is passed on unchanged.
            return new Selection(requested, null, false, false);
        }
        // A root path has no file name. Such a path, like any name other than broadsql.ini, is
        // returned unchanged without a notice.
        if (asked.getFileName() == null || !asked.getFileName().toString().equals(CANONICAL)) {
            // Any other file name is used as given, without comment.
            return new Selection(requested, null, false, false);
        }

        Path folder = asked.getParent();
        // A bare file name has no parent, so the legacy name is also left relative and resolves
        // against the same working directory as the requested file.
        Path legacy =
                folder == null
                        ? Path.of(windows ? LEGACY_WINDOWS : LEGACY_LINUX)
                        : folder.resolve(windows ? LEGACY_WINDOWS : LEGACY_LINUX);
        boolean canonicalExists = Files.isRegularFile(asked);
        // On a case-insensitive file system, BroadSQL.ini and broadsql.ini can be the same file.
        // That file must not count as a second, unread file.
        boolean legacyExists = Files.isRegularFile(legacy) && !sameFile(asked, legacy);

        if (canonicalExists && legacyExists) {
            // Settings may be lying under the old name, unread: run, but warn at every start
            // until the user renames or deletes it.
            return new Selection(
                    requested,
                    legacy
                            + " is not read: BroadSQL reads its settings from "
                            + asked
                            + " since 5.6.0. If your settings are in "
                            + legacy.getFileName()
                            + ", quit BroadSQL, keep a copy of "
                            + asked.getFileName()
                            + ", then rename "
                            + legacy.getFileName()
                            + " to broadsql.ini. Until then this warning is shown at every start.",
                    true,
                    false);
        }
        if (!canonicalExists && legacyExists) {
            // Only the old file exists: read it and ask for a rename.
            return new Selection(
                    legacy.toString(),
                    "BroadSQL reads its settings from "
                            + legacy
                            + ", the name used before 5.6.0. Its name is now broadsql.ini: when"
                            + " BroadSQL is closed, rename the file to "
                            + (folder == null ? Path.of(CANONICAL) : folder.resolve(CANONICAL))
                            + ".",
                    false,
                    false);
        }
        // Neither name exists, so the start is stopped.
        if (!canonicalExists) {
            return new Selection(
                    requested,
                    "BroadSQL cannot start: its settings file "
                            + asked.toAbsolutePath().normalize()
                            + " does not exist. Extract the BroadSQL ZIP file again, or copy the"
                            + " conf folder of your earlier installation into this one.",
                    true,
                    true);
        }
        return new Selection(requested, null, false, false);
    }

    /**
     * Any failure of the comparison counts as two different files.
     */
    private static boolean sameFile(Path a, Path b) {
        try {
            return Files.isSameFile(a, b);
        } catch (IOException | RuntimeException unusableComparison) {
            return false;
        }
    }
}
