/*
 * Builds a fixed, ordered catalogue of the INI settings once, when the class is first loaded, and
 * hands out that single instance through get(). Each entry records its group, label, help text,
 * value type, default, whether blank is accepted, allowed choices, integer bounds, an optional
 * read-only reason, when a change takes effect, and a function that derives the value in use from
 * a ConsoleSettings. Callers list the entries with all(), look one up with find() or closeMatch(),
 * and check values that depend on each other with validateTogether(). The map is filled only by
 * the constructor, and no public method alters it afterwards.
 */
package com.telrovio.broadsql.controller.shell.settings;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.style.Theme;

import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The closed set of INI settings known by the Settings Console, in display order.
 *
 * <p>{@code SqlLib}, {@code Scripts} and {@code ListSubfolders} are listed as obsolete: read-only and
 * ignored.
 */
public final class SettingsRegistry {

    /**
     * Group labels shared by the entries; groups appear in the order their first entry is added,
     * not in the order of these constants.
     */
    public static final String GROUP_CONNECTIONS = "Connections and SQL";
    public static final String GROUP_CDF = "Configuration database";
    public static final String GROUP_OUTPUT = "Output and export";
    public static final String GROUP_SCRIPTS = "Scripts and extensions";
    public static final String GROUP_CONSOLE = "Console and display";
    public static final String GROUP_PROXY = "API proxy";
    public static final String GROUP_LOGGING = "Logging";
    public static final String GROUP_NOT_USED = "Not used";

    /** The obsolete keys: listed as ignored and read-only. */
    public static final List<String> OBSOLETE_KEYS = List.of("SqlLib", "Scripts", "ListSubfolders");

    /** Upper bound used for integer settings that accept "up to 999999999". */
    private static final int BIG = 999_999_999;

    /**
     * Insertion order is the display order, so the sequence of add calls in the constructor
     * decides what all() returns; keys are case-sensitive, which is why closeMatch exists.
     */
    private final Map<String, SettingDefinition> definitions = new LinkedHashMap<>();
    /**
     * Declared after OBSOLETE_KEYS on purpose: static fields initialise top to bottom, so the
     * constructor's loop over OBSOLETE_KEYS would hit null if this line came first. BIG is a
     * compile-time constant and is unaffected by the order.
     */
    private static final SettingsRegistry INSTANCE = new SettingsRegistry();

    /**
     * @return the registry of the known settings, in their display order
     */
    public static SettingsRegistry get() {
        // Every caller shares this one instance; it needs no locking because the map is complete
        // before the class finishes loading and is only read afterwards.
        return INSTANCE;
    }

    /**
     * The order of the add calls is the display order and must be kept when entries are inserted;
     * a repeated key would replace the earlier definition but keep its original position.
     */
    private SettingsRegistry() {
        // Connections and SQL
        add("RememberLastConnection", GROUP_CONNECTIONS, "Remember last connection",
                "TRUE: at startup, after the master password, BroadSQL reopens the connection that was active when it was"
                        + " last closed, and DISCONNECT returns to the previous connection of the session."
                        + " FALSE: BroadSQL starts without a database connection.",
                SettingDefinition.Type.BOOLEAN, "FALSE", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> bool(s.isRememberLastConnection()));
        // The default strings are display text kept exactly as written; this one is lowercase
        // while RememberLastConnection uses uppercase.
        add("Autocommit", GROUP_CONNECTIONS, "Autocommit",
                "true: every statement is committed at once. false: changes stay pending until COMMIT or ROLLBACK."
                        + " Applies to connections opened after the next start.",
                SettingDefinition.Type.BOOLEAN, "false", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> bool(s.isAutoCommit()));
        // The only entry whose effect is IMMEDIATE; every other entry here takes effect at the
        // next start.
        add("ProductionConfirmEveryChange", GROUP_CONNECTIONS, "Confirm every change on Production",
                "TRUE: BroadSQL asks before every statement that can modify a database of a Production Environment."
                        + " FALSE: it asks before the first one of each connected session; reconnecting, switching or"
                        + " logging out asks again.",
                SettingDefinition.Type.BOOLEAN, "TRUE", true, null, null, null, null,
                SettingDefinition.Effect.IMMEDIATE, s -> bool(s.isProductionConfirmEveryChange()));
        // Configuration database
        add("ServersFileName", GROUP_CDF, "Configuration database file",
                "The Connections Definition File (CDF): the encrypted database of connections, Database Groups,"
                        + " Environments and APIs.",
                SettingDefinition.Type.FILE, null, false, null, null, null,
                "changing the CDF while you are logged in would bypass the checks of the login."
                        + " Edit the INI file while BroadSQL is closed, then start BroadSQL.",
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getProtectedPlatformsFileNameRaw);
        // Output and export
        add("DefaultFolder", GROUP_OUTPUT, "Default export folder",
                "Where DUMP, EXPORT and REPEAT write a file given without a folder, and where LOAD looks for one."
                        + " A final \\ or / is optional.",
                SettingDefinition.Type.FOLDER, null, false, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getExtractFolderName);
        // No default and blank not allowed: a value must be given for this key.
        add("DefaultExtFileName", GROUP_OUTPUT, "Default export file name",
                "The file name used when an export gives none.", SettingDefinition.Type.TEXT, null, false, null,
                null, null, null, SettingDefinition.Effect.NEXT_START, ConsoleSettings::getExtractDefaultFileName);
        // CHOICE entries carry their accepted values in the allowed list; the default, ODS, is one
        // of them.
        add("DefaultFileFormat", GROUP_OUTPUT, "Default export format",
                "The format of DUMP when AS <format> is omitted (TXT is the TEXT format).",
                SettingDefinition.Type.CHOICE, "ODS", true, List.of("XLSX", "ODS", "CSV", "TXT"),
                null, null, null, SettingDefinition.Effect.NEXT_START, ConsoleSettings::getDefaultFileFormat);
        // Maps the stored separator character back to its choice name: ',' gives COMMA and ';'
        // gives SEMICOLON, while any other character is shown as itself, for example a tab shows
        // as a tab.
        add("CsvSeparator", GROUP_OUTPUT, "CSV separator",
                "The field separator of CSV exports and of the CSV files LOAD reads.", SettingDefinition.Type.CHOICE,
                "SEMICOLON", true, List.of("COMMA", "SEMICOLON"), null, null, null,
                SettingDefinition.Effect.NEXT_START,
                s -> s.getCsvSeparator() == ',' ? "COMMA" : (s.getCsvSeparator() == ';' ? "SEMICOLON"
                        : String.valueOf(s.getCsvSeparator())));
        // The default "\t (tab)" is text for display, not the separator character itself; the
        // effective value is the character from ConsoleSettings.
        add("FieldsSeparator", GROUP_OUTPUT, "Fields separator",
                "The column separator of text exports (SET SEPARATOR changes it for the session).",
                SettingDefinition.Type.CHARACTER, "\\t (tab)", true, null, null, null,
                null, SettingDefinition.Effect.NEXT_START, s -> String.valueOf(s.getDefaultSeparator()));
        // A single-character setting; its effective value is the character turned into a
        // one-character string.
        add("ScreenSeparator", GROUP_OUTPUT, "Screen separator",
                "The character that separates the columns of query results on screen.", SettingDefinition.Type.CHARACTER,
                "|", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> String.valueOf(s.getOnScreenSeparator()));
        // Bounds 0 to BIG inclusive, where 0 means every row, so a value of 0 must pass;
        // MaxRowXLSX below starts at 1 instead.
        add("MaxRowsOnScreen", GROUP_OUTPUT, "Rows shown on screen",
                "The maximum number of rows a query shows on screen (0: all).", SettingDefinition.Type.INTEGER, "100",
                true, null, 0, BIG, null, SettingDefinition.Effect.NEXT_START,
                s -> String.valueOf(s.getMaxRowsOnScreen()));
        // Lower bound 1: a threshold of 0 is rejected, unlike MaxRowsOnScreen.
        add("MaxRowXLSX", GROUP_OUTPUT, "Spreadsheet row threshold",
                "DUMP <table> alone writes the default format up to this number of rows, a tab-separated text file"
                        + " above it.", SettingDefinition.Type.INTEGER, "500000", true,
                null, 1, BIG, null, SettingDefinition.Effect.NEXT_START,
                s -> String.valueOf(s.getMaxRowXlsx()));
        // Scripts and extensions
        add("ScriptsLibrary", GROUP_SCRIPTS, "Scripts Library folder",
                "The folder of reusable Scripts run with @name or LIB RUN.", SettingDefinition.Type.FOLDER,
                "scripts", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getScriptsLibraryPath);
        // The default is a relative folder name; blank is accepted, as it is for ScriptsLibrary.
        add("JsScripts", GROUP_SCRIPTS, "JavaScript folder",
                "The folder of the .js scripts of the JS commands.", SettingDefinition.Type.FOLDER,
                "jsscripts", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getJsScriptsPath);
        // No default and blank allowed: an empty value turns the folder scan off rather than
        // failing validation.
        add("CustomExtensionsFolder", GROUP_SCRIPTS, "Extensions folder",
                "The folder scanned at startup for JAR files of custom commands; empty: no folder is scanned."
                        + " The launchers also put extensions/* on the classpath.",
                SettingDefinition.Type.FOLDER, null, true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getCustomExtensionsFolder);
        // The effective value falls back to the configuration folder when the raw value is null or
        // only whitespace; otherwise the raw text is shown unchanged.
        add("LicencesPath", GROUP_SCRIPTS, "Licences folder",
                "The folder of the installed licence files, such as the licence of an optional extension; each keeps"
                        + " its own name in it. Empty: the conf folder, where the INI file is.",
                SettingDefinition.Type.FOLDER, null, true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START,
                s -> (s.getLicencesPathRaw() == null || s.getLicencesPathRaw().isBlank())
                        ? s.getConfigurationFolder().toString() : s.getLicencesPathRaw());
        // When nothing is set, the path resolved by ConsoleSettings is shown with " (default)"
        // appended, so the user can tell an inherited path from one they typed.
        add("scripthistoryvault", GROUP_SCRIPTS, "Script history folder",
                "Where the version history of Scripts edited in the BroadSQL Editor is kept; empty: .broadsql/script-history"
                        + " in your home folder. A relative path is relative to the installation folder.",
                SettingDefinition.Type.FOLDER, null, true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START,
                s -> (s.getScriptHistoryVaultRaw() == null || s.getScriptHistoryVaultRaw().isBlank())
                        ? s.resolveScriptHistoryVaultPath() + " (default)" : s.getScriptHistoryVaultRaw());
        // Console and display
        add("activatejline", GROUP_CONSOLE, "Interactive console (JLine)",
                "ON: history, TAB completion and line editing. OFF: the basic console of the operating system.",
                SettingDefinition.Type.CHOICE, "ON", true, List.of("ON", "OFF"), null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> (s.isJLineActivated() ? "ON" : "OFF"));
        // Three outcomes: a non-blank raw value is shown as written; otherwise the resolved path
        // is shown followed by " (empty: the installation folder, not usable)" when the key was
        // present but empty, or by " (default)" when it was absent.
        add("jlinehistoryfile", GROUP_CONSOLE, "Command history file",
                "Where the command history (the last 1,000 commands) is kept: a file. Default: history,"
                        + " in the installation folder. A relative path is relative to the installation folder."
                        + " Empty designates the installation folder itself, a folder: the history is then kept for"
                        + " the session only.",
                SettingDefinition.Type.FILE, "history", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START,
                s -> (s.getJLineHistoryFileRaw() != null && !s.getJLineHistoryFileRaw().isBlank())
                        ? s.getJLineHistoryFileRaw()
                        : s.resolveJLineHistoryFilePath() + (s.isJLineHistoryFileDeclaredEmpty()
                                ? " (empty: the installation folder, not usable)" : " (default)"));
        // The effective value is the enum constant name of the color mode, matching the AUTO, ON
        // and OFF choices.
        add("color", GROUP_CONSOLE, "Colors",
                "AUTO: only when the terminal supports colors. ON: always. OFF: never.", SettingDefinition.Type.CHOICE,
                "AUTO", true, List.of("AUTO", "ON", "OFF"), null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> s.getColorMode().name());
        // The allowed choices are copied from Theme.names() into a new list when the registry is
        // built, so themes added later are not listed; the effective name is upper-cased with
        // Locale.ROOT, so the result does not depend on the machine's locale.
        add("theme", GROUP_CONSOLE, "Color theme", "The color theme of the console.", SettingDefinition.Type.CHOICE,
                "default-dark", true, new ArrayList<>(Theme.names()), null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> s.getTheme().getName().toUpperCase(Locale.ROOT));
        // Shown as the enum constant name, matching the four choices.
        add("displaymode", GROUP_CONSOLE, "Table layout", "The layout of result tables for the terminal width.",
                SettingDefinition.Type.CHOICE, "AUTO", true, List.of("AUTO", "COMPACT", "NORMAL", "WIDE"), null, null,
                null, SettingDefinition.Effect.NEXT_START, s -> s.getDisplayMode().name());
        // API proxy
        add("apiproxymode", GROUP_PROXY, "Proxy mode",
                "NONE: no proxy. SYSTEM: the proxy settings of the operating system."
                        + " MANUAL: the host and port below.",
                SettingDefinition.Type.CHOICE, "NONE", true, List.of("NONE", "SYSTEM", "MANUAL"), null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getApiProxyMode);
        // Only used in MANUAL mode; validateTogether does not require it.
        add("apiproxytype", GROUP_PROXY, "Proxy type", "MANUAL mode: HTTP or SOCKS.",
                SettingDefinition.Type.CHOICE, "HTTP", true, List.of("HTTP", "SOCKS"), null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getApiProxyType);
        // Blank is allowed here on its own; validateTogether is what requires a host when the mode
        // is MANUAL.
        add("apiproxyhost", GROUP_PROXY, "Proxy host", "MANUAL mode: the host name of the proxy.",
                SettingDefinition.Type.TEXT, null, true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getApiProxyHost);
        // The bounds 1 to 65535 are the range of TCP ports; validateTogether reuses this
        // definition's validate() when the mode is MANUAL.
        add("apiproxyport", GROUP_PROXY, "Proxy port", "MANUAL mode: the port of the proxy.",
                SettingDefinition.Type.INTEGER, null, true, null, 1, 65535, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getApiProxyPort);
        // Free text with no syntax check here; the pipe-separated form is only described to the
        // user.
        add("apiproxynonproxyhosts", GROUP_PROXY, "Hosts without proxy",
                "MANUAL mode: hosts reached directly, separated by |; * is a wildcard"
                        + " (localhost|127.*|*.corp.local).",
                SettingDefinition.Type.TEXT, null, true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getApiProxyNonProxyHosts);
        // No effective-value function is given, so nothing is derived from ConsoleSettings for
        // this entry.
        add("apiproxyusername", GROUP_PROXY, "Proxy user name",
                "MANUAL mode, optional. An environment-variable reference ${ENV:NAME} is recommended.",
                SettingDefinition.Type.TEXT, null, true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, null);
        // SECRET type and a null effective-value function: this registry never derives a password
        // value from ConsoleSettings.
        add("apiproxypassword", GROUP_PROXY, "Proxy password",
                "MANUAL mode, optional. Never displayed. An environment-variable reference ${ENV:NAME}"
                        + " is strongly recommended over a value written in the file.",
                SettingDefinition.Type.SECRET, null, true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, null);
        // Logging
        add("IsLogActivated", GROUP_LOGGING, "Activity log",
                "true: the session activity (commands and results) is written to the activity log files."
                        + " false: it is not.",
                SettingDefinition.Type.BOOLEAN, "false", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> bool(s.isLogDefaultActivated()));
        // Blank is not allowed, and validateTogether also flags an empty folder while logging is
        // on.
        add("LogFolderName", GROUP_LOGGING, "Activity log folder", "The folder of the activity log files.",
                SettingDefinition.Type.FOLDER, null, false, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getLogFolderName);
        // Only the name prefix is configured; the date, time and Log ID parts are described to the
        // user, not built here.
        add("LogFileNamePattern", GROUP_LOGGING, "Activity log file name",
                "The beginning of each activity log file name: <name>_<yyyyMMdd>_<HHmmss>_<Log ID>.log,"
                        + " one file per session; <name>[_<connection>]_<yyyyMMdd>.log when activity is logged by"
                        + " connection.",
                SettingDefinition.Type.TEXT, null, false, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getLogFileName);
        // Chooses only how log files are split; IsLogActivated is the switch that decides whether
        // anything is logged.
        add("LogByConnection", GROUP_LOGGING, "Log by connection",
                "FALSE: one activity log file per authenticated session, whatever the connections it uses."
                        + " TRUE: one file per connection and day, as in earlier releases."
                        + " Only chooses the files: Activity log decides whether anything is logged.",
                SettingDefinition.Type.BOOLEAN, "FALSE", true, null, null, null, null,
                SettingDefinition.Effect.NEXT_START, s -> bool(s.isLogByConnection()));
        // Has a read-only reason, so it is not meant to be edited in the console, yet blank is
        // allowed because a missing line is valid before the first start.
        add("InstanceId", GROUP_LOGGING, "Instance ID",
                "The identity of this installation, written in every session activity log. BroadSQL creates it at the"
                        + " first start. It identifies the installation and its INI file, not a person:"
                        + " a copied INI file has the same Instance ID.",
                SettingDefinition.Type.TEXT, null, true, null, null, null,
                "BroadSQL creates and keeps this value. To give a copied installation its own identity, delete the"
                        + " InstanceId line while BroadSQL is closed; a new one is created at the next start.",
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getInstanceId);
        // Bounds 0 to 3650 inclusive; 0 keeps every file, so it must stay a valid value.
        add("LogRetentionDays", GROUP_LOGGING, "Log retention (days)",
                "At startup, BroadSQL deletes its activity and application log files older than this number of days."
                        + " 0 keeps every file.",
                SettingDefinition.Type.INTEGER, "90", true, null, 0, 3650, null,
                SettingDefinition.Effect.NEXT_START,
                s -> String.valueOf(s.getLogRetentionDays()));
        // Not used
        add("DefaultEnvironment", GROUP_NOT_USED, "Default environment",
                "Recognized but without effect on any command.", SettingDefinition.Type.TEXT, "DEV", true,
                null, null, null, "this setting has no effect.",
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getDefaultEnvironment);
        // The read-only reason marks it as not editable even though ConsoleSettings still reports
        // its value.
        add("WinEditPlus", GROUP_NOT_USED, "External editor",
                "Read at startup but not used: EDIT opens the BroadSQL Editor.", SettingDefinition.Type.TEXT, null,
                true, null, null, null, "this setting is not used.",
                SettingDefinition.Effect.NEXT_START, ConsoleSettings::getWinEditPlus);
        // Obsolete entries: read-only and ignored
        for (String obsolete : OBSOLETE_KEYS) {
            // Each obsolete key uses its own name as its label, shares one help text, is read-only
            // and has no effective-value function.
            add(obsolete, GROUP_NOT_USED, obsolete,
                    "Obsolete: replaced by ScriptsLibrary; ignored.",
                    SettingDefinition.Type.TEXT, null, true, null, null, null, "obsolete and ignored.",
                    SettingDefinition.Effect.NEXT_START, null);
        }
    }

    /** Renders a boolean as TRUE or FALSE. */
    private static String bool(boolean value) {
        // Gives every boolean setting the same uppercase TRUE or FALSE form, whatever the case of
        // its default string.
        return value ? "TRUE" : "FALSE";
    }

    /**
     * Every entry in the constructor goes through this overload, so each definition gets a null
     * path base.
     */
    private void add(String key, String group, String label, String description, SettingDefinition.Type type,
                     String defaultValue, boolean blankAllowed, List<String> allowed, Integer min, Integer max,
                     String readOnlyReason, SettingDefinition.Effect effect,
                     Function<ConsoleSettings, String> effective) {
        // Delegates with a null path base, the only difference between the two overloads.
        add(key, group, label, description, type, defaultValue, blankAllowed, allowed, min, max,
                readOnlyReason, effect, effective, null);
    }

    /**
     * The full form; it is the only place a SettingPaths.Base can be supplied.
     */
    private void add(String key, String group, String label, String description, SettingDefinition.Type type,
                     String defaultValue, boolean blankAllowed, List<String> allowed, Integer min, Integer max,
                     String readOnlyReason, SettingDefinition.Effect effect,
                     Function<ConsoleSettings, String> effective, SettingPaths.Base pathBase) {
        // put replaces an existing definition with the same key but keeps that key at its first
        // position in the display order.
        this.definitions.put(key, new SettingDefinition(key, group, label, description, type, defaultValue,
                blankAllowed, allowed, min, max, readOnlyReason, effect, effective, pathBase));
    }

    /**
     * @return every known setting, in display order
     */
    public List<SettingDefinition> all() {
        // A fresh copy wrapped as unmodifiable: callers cannot reorder or change the registry, and
        // the list does not follow later map changes.
        return Collections.unmodifiableList(new ArrayList<>(this.definitions.values()));
    }

    /**
     * @param key the name of a setting
     * @return the definition of the setting, or null when the key is not a known one
     */
    public SettingDefinition find(String key) {
        // Exact, case-sensitive lookup: "autocommit" returns null even though "Autocommit" exists.
        return this.definitions.get(key);
    }

    /**
     * Looks for a known setting whose name differs from the given one only by its case.
     *
     * @param key the name of a setting
     * @return the known setting matching it without regard to its case, or null
     */
    public String closeMatch(String key) {
        // Scans in display order and returns the first name that differs only by case; for
        // example, "autocommit" returns "Autocommit".
        for (String known : this.definitions.keySet()) {
            // The second test excludes an exact match, so "Autocommit" itself returns null, as
            // does a null key, since equalsIgnoreCase(null) is false.
            if (known.equalsIgnoreCase(key) && !known.equals(key)) {
                // Case-sensitive keys cannot collide, but two known names that differ only by case
                // would make the earlier one win.
                return known;
            }
        }
        // Null both for unknown names and for names that are already exact.
        return null;
    }

    /**
     * Verifies the interplay between several settings.
     *
     * @param values the values to apply, keyed by setting name
     * @return the problems found, keyed by setting name; empty when consistent
     */
    public Map<String, String> validateTogether(Map<String, String> values) {
        // Keeps the order in which problems are found; a key reported twice keeps its first
        // position but its last message.
        Map<String, String> problems = new LinkedHashMap<>();
        // A missing or whitespace-only value counts as blank; the mode comparison ignores case, so
        // "manual" also turns the checks on.
        String mode = trim(values.get("apiproxymode"));
        if ("MANUAL".equalsIgnoreCase(mode)) {
            // An absent host and a host of only spaces both fail here.
            if (trim(values.get("apiproxyhost")).isEmpty()) {
                problems.put("apiproxyhost", "Proxy mode MANUAL needs a proxy host.");
            }
            // Absent and blank ports are caught first; otherwise the port definition's own
            // validate() applies its 1 to 65535 bounds, and any non-null result counts as a
            // problem.
            String port = trim(values.get("apiproxyport"));
            // The empty check short-circuits, so validate() is only called with non-empty text.
            if (port.isEmpty() || find("apiproxyport").validate(port) != null) {
                problems.put("apiproxyport", "Proxy mode MANUAL needs a proxy port from 1 to 65535.");
            }
        }
        // The two history locations must not clash once both are resolved
        try {
            // Both values are read inside the try so that an unusable path skips only this clash
            // check; the logging check below still runs.
            String history = trim(values.get("jlinehistoryfile"));
            // A blank value stands for the default location, resolved in the same way as
            // ConsoleSettings resolves it.
            String scripts = trim(values.get("scripthistoryvault"));
            // Resolved as ConsoleSettings resolves them: a relative value against the installation
            // folder; blank, the history file "history" there and the script history folder
            // "script-history" in the user folder.
            String conflict = ConsoleSettings.historyPathsProblem(
                    SettingPaths.installationRelative(history.isEmpty() ? "history" : history),
                    scripts.isEmpty() ? SettingPaths.userFolder().resolve("script-history")
                            : SettingPaths.installationRelative(scripts));
            // The same message is recorded on both keys, because the clash can be fixed by
            // changing either one.
            if (conflict != null) {
                problems.put("scripthistoryvault", conflict);
                problems.put("jlinehistoryfile", conflict);
            }
        } catch (InvalidPathException ignored) {
            // An invalid path cannot be cross-checked.
        }
        // Boolean.TRUE.equals is false when parseTrueFalse returns null, so an unrecognised value
        // does not trigger the folder check; only a value read as true does.
        if (Boolean.TRUE.equals(ConsoleSettings.parseTrueFalse(values.get("IsLogActivated")))
                && trim(values.get("LogFolderName")).isEmpty()) {
            // An empty folder together with logging turned on is a problem even though each value
            // may pass its own check.
            problems.put("LogFolderName", "The activity log needs a folder.");
        }
        // Returns an empty map when every check passes; callers learn which keys failed from the
        // map keys.
        return problems;
    }

    private static String trim(String value) {
        // Null becomes an empty string, so every check above can call isEmpty() without a null
        // test.
        return value == null ? "" : value.trim();
    }
}
