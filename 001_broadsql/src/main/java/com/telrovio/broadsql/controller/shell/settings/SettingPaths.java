/*
 * Reconciles INI path values with the Properties loader, which treats a backslash as an escape
 * character. readIni loads the file with Properties, falling back to IniFileEditor when the loader
 * rejects an escape. withPathsAsWritten then swaps the decoded value of each path key, as listed
 * by readAsWritten from SettingsRegistry, for the form computed by iniValue and asWritten. problem
 * checks path values for SettingDefinition.validate. resolve, installationRelative and h2Location
 * anchor relative values to a base folder. The platform comes from os.name, and the
 * package-private overloads take it as a flag.
 */
package com.telrovio.broadsql.controller.shell.settings;

import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads natural Windows path values in the INI file the way they are written there.
 *
 * A Windows user writes a folder the natural way, with single backslashes: {@code D:\Software\}. The
 * Java {@link Properties} loader treats a backslash as an escape character, so the same value is read as
 * {@code D:Software} after the loading. This helper keeps such a value as it is written; a value with
 * doubled backslashes, or without any backslash, is delivered as decoded.
 *
 * Path settings resolve against a base folder: the installation folder or the user folder.
 */
public final class SettingPaths {

    /** The base folder a relative path value resolves against. */
    public enum Base {

        /** The BroadSQL installation folder. */
        INSTALLATION("the BroadSQL installation folder"),

        /** The .broadsql folder in the user's home folder. */
        USER(".broadsql in your home folder");

        private final String text;

        Base(String text) {
            this.text = text;
        }

        /** Human description of this base folder, for the messages. */
        public String text() {
            return text;
        }

        /** The actual folder of this base. */
        public Path folder() {
            // The folder is computed on every call, never cached.
            return this == INSTALLATION ? installationFolder() : userFolder();
        }

    }

    // A drive letter NOT followed by a backslash: D:folder means "the current folder of drive D".
    private static final Pattern DRIVE_RELATIVE = Pattern.compile("^[A-Za-z]:(?![\\\\/]).*");

    // A drive letter followed by a path: valid on Windows, meaningless on Unix-like systems.
    private static final Pattern DRIVE_LETTER = Pattern.compile("^[A-Za-z]:.*");

    // Computed lazily from the settings registry, not in a static initializer.
    private static volatile Set<String> readAsWritten;

    private SettingPaths() {}

    /** The absolute installation folder. */
    public static Path installationFolder() {
        // The installation folder is whatever getCurrentPath returns, made absolute.
        return Path.of(SpringPropertiesConfig.getCurrentPath()).toAbsolutePath();
    }

    /** The .broadsql folder in the user's home folder. */
    public static Path userFolder() {
        // Only builds the path; the folder is not created here.
        return Path.of(System.getProperty("user.home"), ".broadsql");
    }

    /** True on a Windows platform, where a backslash is a path separator and not an escape character. */
    static boolean isWindows() {
        // A missing os.name defaults to "", which counts as non-Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Collapses doubled backslashes to a single one on Windows:
     * {@code D:\\folder\\file.txt} becomes {@code D:\folder\file.txt}; a UNC share conserves its initial
     * doubled backslash. A value without doubled backslashes is delivered unchanged, so doubling is an
     * acceptable alternative rather than a requirement. On other systems the value is returned unchanged.
     */
    public static String collapseDoubledBackslashes(String value) {
        return collapseDoubledBackslashes(value, isWindows());
    }

    static String collapseDoubledBackslashes(String value, boolean windows) {
        // Fast path: off Windows, for null, or with no doubled backslash, the value is returned as
        // it is.
        if (!windows || value == null || !value.contains("\\\\")) {
            return value;
        }

        // A UNC share conserves its initial doubled backslash.
        int leading = 0;
        // Counts the leading backslashes so that a UNC prefix survives the collapse below.
        while (leading < value.length() && value.charAt(leading) == '\\') {
            leading++;
        }
        // Three or more leading backslashes keep two, and one keeps one; for example "\\\server"
        // restarts as "\\server".
        String prefix = leading >= 2 ? "\\\\" : (leading == 1 ? "\\" : "");

        // Every later run of two or more backslashes becomes one: "D:\\data\\file" becomes
        // "D:\data\file", and a run of three also becomes one.
        return prefix + value.substring(leading).replaceAll("\\\\{2,}", Matcher.quoteReplacement("\\"));
    }

    /** The keys of the path settings, whose value is read as it is written. */
    public static Set<String> readAsWritten() {

        // The volatile field is read once into a local variable. Two threads racing here each
        // build and store an equal set.
        Set<String> keys = readAsWritten;

        if (keys == null) {

            Set<String> paths = new LinkedHashSet<>();

            // The registry must be ready by the first call; the keys are computed once and reused
            // after that.
            for (SettingDefinition definition : SettingsRegistry.get().all()) {
                if (definition.isPath()) paths.add(definition.key());
            }

            // The cached set cannot be modified, so callers cannot alter it.
            keys = Set.copyOf(paths);
            readAsWritten = keys;

        }

        return keys;

    }

    /**
     * Loads {@code file} as a {@link Properties}, reading a path value as it is written
     * (see {@link #withPathsAsWritten}). A natural Windows path such as {@code G:\temp\cache.out}
     * can make the standard loader fail on an escape, in which case {@link IniFileEditor} reads the file.
     */
    public static Properties readIni(Path file) throws IOException {

        Properties properties = new Properties();

        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IllegalArgumentException malformed) {
            // The standard loader stops at a malformed escape: without this fallback a single malformed
            // line would hide every key after it. A valid file goes through Properties.load.
            properties = new Properties();

            // The editor's own parser supplies every key when the standard loader gives up.
            IniFileEditor editor = IniFileEditor.open(file);

            for (String key : editor.keys()) {
                properties.setProperty(key, editor.value(key));
            }

        }

        // Both loading routes pass through the path rewrite.
        return withPathsAsWritten(properties, file);

    }

    /**
     * Replaces the decoded value of each path setting with the value as it is written in {@code file}.
     * The replacement is applied only when the loaded value equals the decoded value of the file,
     * that is when it has not been overridden elsewhere. When the file cannot be opened, the
     * properties are returned unchanged.
     */
    public static Properties withPathsAsWritten(Properties properties, Path file) {

        // Null input is returned unchanged.
        if (properties == null || file == null) return properties;

        IniFileEditor editor;

        try {
            editor = IniFileEditor.open(file);
        } catch (IOException | RuntimeException unreadable) {
            // An unreadable file leaves the decoded values in place.
            return properties; // best effort
        }

        for (String key : readAsWritten()) {

            String loaded = properties.getProperty(key);

            // A value that differs from the file's decoded value has been set elsewhere and is
            // kept as it is.
            if (loaded != null && loaded.equals(editor.value(key))) {
                properties.setProperty(key, iniValue(editor, key));
            }

        }

        return properties;

    }

    /**
     * The value as it is written when the path is natural, and the decoded value otherwise.
     *
     * On Windows, a value written with a single backslash is kept as it is written (trimmed, with doubled
     * backslashes collapsed). On any other system a backslash is just a character, and the decoded
     * value is what should be used.
     */
    public static String asWritten(String written, String decoded) {
        return asWritten(written, decoded, isWindows());
    }

    static String asWritten(String written, String decoded, boolean windows) {
        // Off Windows, with no written text, or with no single backslash, the decoded value is the
        // right one.
        if (!windows || written == null || !hasSingleBackslash(written)) {
            return decoded;
        }
        // Example: " D:\\data\cache " becomes "D:\data\cache", trimmed and with the doubled
        // backslash collapsed.
        return collapseDoubledBackslashes(written.trim(), true);
    }

    /**
     * True when the written value holds at least one single backslash, that is one that is neither part
     * of a doubled backslash nor the start of an exact Unicode escape.
     */
    static boolean hasSingleBackslash(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\\') {
                continue;
            }
            // A doubled pair is skipped as a unit, so three backslashes in a row count as one pair
            // plus one single backslash.
            if (i + 1 < text.length() && text.charAt(i + 1) == '\\') {
                i++; // a doubled backslash
            } else if (i + 6 <= text.length() && text.charAt(i + 1) == 'u'
                    && UNICODE_ESCAPE.matcher(text.substring(i + 2, i + 6)).matches()) {
                i += 5; // an exact Unicode escape (4 hexadecimal digits)
            } else {
                // An isolated backslash, which the loading swallows or turns into another character.
                return true;
            }
        }
        // Only doubled pairs and exact escapes, or no backslash at all.
        return false;
    }

    /** The 4 hexadecimal digits of a Unicode escape. */
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("[0-9A-Fa-f]{4}");

    /**
     * The value of {@code key} in the ini file: as it is written for a path setting
     * (see {@link #asWritten}), decoded otherwise.
     */
    public static String iniValue(IniFileEditor editor, String key) {

        String decoded = editor.value(key);

        // Only registered path keys get the written form; every other key keeps the decoded value.
        return readAsWritten().contains(key) ? asWritten(editor.writtenValue(key), decoded) : decoded;

    }

    /**
     * The problem with a path value, or {@code null} when it is acceptable (or empty).
     * Reported by the editor, so that an unusable form never reaches the ini file.
     */
    public static String problem(String value) {
        return problem(value, isWindows());
    }

    static String problem(String value, boolean windows) {

        String trimmed = value == null ? "" : value.trim();

        // Blank passes here; validate has already decided whether blank is allowed.
        if (trimmed.isEmpty()) return null; // empty is a legitimate "none", filtered by validate

        // "D:folder" is relative to the current folder of drive D: an ambiguous value, refused.
        if (windows && DRIVE_RELATIVE.matcher(trimmed).matches()) {
            // Example: "D:folder" gets the suggestion "D:\folder".
            return trimmed.substring(0, 2) + " without a backslash means the current folder of drive "
                    + trimmed.substring(0, 2) + ": write " + trimmed.substring(0, 2) + "\\" + trimmed.substring(2)
                    + " for a folder at the root of the drive.";
        }

        // A drive letter on a non-Windows system would pass Path.of as a relative name, yet it is a Windows path.
        if (!windows && DRIVE_LETTER.matcher(trimmed).matches()) {
            // Example: "C:/data" on a Unix-like system is refused here, because Path.of would
            // accept it as a relative name.
            return "a drive letter (" + trimmed.substring(0, 2)
                    + ") is a Windows path; on this system an absolute path starts with /.";
        }

        // Otherwise the platform decides whether the value is a valid path.
        try {
            // The Path is built only to see whether the platform accepts it, and is then
            // discarded.
            Path.of(trimmed);
            return null;
        } catch (InvalidPathException invalid) {
            return "it is not a valid path on this system (" + invalid.getReason() + ").";
        }

    }

    /** The path value resolved against the installation folder; {@code null} for a blank value. */
    public static Path installationRelative(String value) {
        return resolve(value, installationFolder());
    }

    /**
     * The H2 location with a relative file location anchored to the installation folder.
     *
     * H2 resolves a relative location against its own working directory, which depends on how the JVM was
     * started. Absolute locations, locations starting with ~, other protocols and unparsable locations
     * are delivered unchanged.
     */
    public static String h2Location(String jdbcUrl) {

        if (jdbcUrl == null || jdbcUrl.isBlank()) return jdbcUrl;

        String url = jdbcUrl.trim();
        // Everything from the first semicolon on is kept verbatim and appended again after the
        // rewrite.
        int semicolon = url.indexOf(';');
        String location = semicolon < 0 ? url : url.substring(0, semicolon);
        String parameters = semicolon < 0 ? "" : url.substring(semicolon);

        String prefix = "";

        // "file:" is matched without regard to case, and its original spelling is kept in the
        // prefix.
        if (location.regionMatches(true, 0, "file:", 0, 5)) {
            prefix = location.substring(0, 5);
            location = location.substring(5);
        } else if (location.matches("(?i)^[a-z]{2,}:.*")) {
            return jdbcUrl; // another protocol: not a file location
        }

        // "~" is left for H2 to resolve itself.
        if (location.isEmpty() || location.startsWith("~")) return jdbcUrl;

        try {

            Path path = Path.of(location);

            if (path.isAbsolute()) return jdbcUrl;

            // Example: "file:data/db;MODE=X" with installation folder /opt/app becomes
            // "file:/opt/app/data/db;MODE=X". Only this rewritten form is trimmed; unchanged URLs
            // are returned as given.
            return prefix + installationFolder().resolve(path).normalize() + parameters;

        } catch (InvalidPathException invalid) {
            return jdbcUrl; // not a filesystem location: delivered unchanged
        }

    }

    /**
     * Resolves a path value against {@code base}. Returns {@code null} for a blank value, the
     * normalized path otherwise; an absolute value is not resolved against {@code base}.
     */
    public static Path resolve(String value, Path base) {

        // Blank means no path, not the base folder itself.
        if (value == null || value.isBlank()) return null;

        // An InvalidPathException from Path.of is not caught here; it reaches the caller.
        Path path = Path.of(value.trim());

        // Normalizing removes "." and "..": the value "../x" against /opt/app gives /opt/x.
        return (path.isAbsolute() ? path : base.resolve(path)).normalize();

    }

}
