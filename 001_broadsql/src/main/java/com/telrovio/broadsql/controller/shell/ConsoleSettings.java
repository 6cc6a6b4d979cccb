package com.telrovio.broadsql.controller.shell;

import com.telrovio.broadsql.controller.shell.output.DisplayMode;
import com.telrovio.broadsql.controller.shell.settings.InstanceIdentity;
import com.telrovio.broadsql.controller.shell.settings.SettingDefinition;
import com.telrovio.broadsql.controller.shell.settings.SettingPaths;
import com.telrovio.broadsql.controller.shell.settings.SettingsRegistry;
import com.telrovio.broadsql.controller.shell.style.ColorMode;
import com.telrovio.broadsql.controller.shell.style.Theme;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * The settings of this start, as read from the settings file (see
 * {@link com.telrovio.broadsql.controller.config.SpringPropertiesConfig#loadSettings}).
 *
 * <p>Each getter reads its key when it is called. A value the Settings screen marks invalid gives
 * the setting's default, as the screen says ("BroadSQL uses ... until it is corrected"); choices
 * are read without regard to case. Path settings are given as written, except where a getter
 * says it resolves them.
 *
 * <p>Extensions receive this class (a licence check is a {@code public static String m(ConsoleSettings)}),
 * so its name and its public members are kept.
 */
public class ConsoleSettings {

    private final Properties properties;
    private final Path iniFile;

    /**
     * @param properties the values read from the settings file; {@link #forceSetting} changes them
     * @param iniFile    the settings file they come from, or {@code null} when unknown
     */
    public ConsoleSettings(Properties properties, Path iniFile) {
        this.properties = properties == null ? new Properties() : properties;
        this.iniFile = iniFile;
    }

    /** TRUE or FALSE, case ignored, blanks trimmed; {@code null} for anything else. */
    public static Boolean parseTrueFalse(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.equalsIgnoreCase("TRUE")) {
            return Boolean.TRUE;
        }
        return trimmed.equalsIgnoreCase("FALSE") ? Boolean.FALSE : null;
    }

    /**
     * Why the command history file and the script history folder cannot be used together (one is
     * the other, or lies inside it), or {@code null}.
     */
    public static String historyPathsProblem(Path history, Path scriptHistory) {
        if (history == null || scriptHistory == null) {
            return null;
        }
        Path file = history.toAbsolutePath().normalize();
        Path folder = scriptHistory.toAbsolutePath().normalize();
        return file.startsWith(folder) || folder.startsWith(file)
                ? "The command history file " + file + " and the script history folder " + folder
                        + " overlap: give them separate locations."
                : null;
    }

    /* ------------------------------------------------------------ the settings file */

    /** The settings file in use, absolute, or {@code null} when unknown. */
    public Path getEffectiveIniFile() {
        return iniFile == null ? null : iniFile.toAbsolutePath().normalize();
    }

    /** The settings file in use, for messages. */
    public String getIniFileName() {
        Path file = getEffectiveIniFile();
        return file == null ? null : file.toString();
    }

    /** The folder of the settings file (the conf folder), or {@code null} when unknown. */
    public Path getConfigurationFolder() {
        Path file = getEffectiveIniFile();
        return file == null ? null : file.getParent();
    }

    /** The value of {@code key} as read (or forced), or {@code null} when it is not set. */
    public String getIniValue(String key) {
        return properties.getProperty(key);
    }

    /** Overrides a value for this process; the file is not changed. */
    public void forceSetting(String key, String value) {
        properties.setProperty(key, value);
    }

    /* ------------------------------------------------------------ Connections and SQL */

    /** [RememberLastConnection] */
    public boolean isRememberLastConnection() {
        return flag("RememberLastConnection");
    }

    /** [Autocommit] */
    public boolean isAutoCommit() {
        return flag("Autocommit");
    }

    /** [ProductionConfirmEveryChange] */
    public boolean isProductionConfirmEveryChange() {
        return flag("ProductionConfirmEveryChange");
    }

    /** Applies a saved ProductionConfirmEveryChange at once. */
    public void setProductionConfirmEveryChange(boolean everyChange) {
        forceSetting("ProductionConfirmEveryChange", everyChange ? "TRUE" : "FALSE");
    }

    /* ------------------------------------------------------------ Configuration database */

    /** [ServersFileName] as written. */
    public String getProtectedPlatformsFileNameRaw() {
        return text("ServersFileName");
    }

    /** [ServersFileName] with a relative location anchored to the installation folder. */
    public String getProtectedPlatformsFileName() {
        return SettingPaths.h2Location(getProtectedPlatformsFileNameRaw());
    }

    /* ------------------------------------------------------------ Output and export */

    /** [DefaultFolder] */
    public String getExtractFolderName() {
        return text("DefaultFolder");
    }

    /** [DefaultExtFileName] */
    public String getExtractDefaultFileName() {
        return text("DefaultExtFileName");
    }

    /** [DefaultFileFormat]: XLSX, ODS, CSV or TXT. */
    public String getDefaultFileFormat() {
        return choice("DefaultFileFormat");
    }

    /** [CsvSeparator]: COMMA gives {@code ,}, SEMICOLON {@code ;}. */
    public char getCsvSeparator() {
        return choice("CsvSeparator").equals("COMMA") ? ',' : ';';
    }

    /** [FieldsSeparator]; a tab by default. */
    public char getDefaultSeparator() {
        // The registry's default "\t (tab)" is a display text.
        String value = accepted("FieldsSeparator");
        return value.length() == 1 ? value.charAt(0) : '\t';
    }

    /** [ScreenSeparator] */
    public char getOnScreenSeparator() {
        return accepted("ScreenSeparator").charAt(0);
    }

    /** [MaxRowsOnScreen]; 0 shows all rows. */
    public int getMaxRowsOnScreen() {
        return number("MaxRowsOnScreen");
    }

    /** [MaxRowXLSX] */
    public int getMaxRowXlsx() {
        return number("MaxRowXLSX");
    }

    /* ------------------------------------------------------------ Scripts and extensions */

    /** [ScriptsLibrary]; {@code scripts} when empty. */
    public String getScriptsLibraryPath() {
        return textOrDefault("ScriptsLibrary");
    }

    /** [JsScripts]; {@code jsscripts} when empty. */
    public String getJsScriptsPath() {
        return textOrDefault("JsScripts");
    }

    /** [CustomExtensionsFolder]; empty or {@code null}: no folder is scanned. */
    public String getCustomExtensionsFolder() {
        return text("CustomExtensionsFolder");
    }

    /** [LicencesPath] as written; empty means the configuration folder. */
    public String getLicencesPathRaw() {
        return text("LicencesPath");
    }

    /** [scripthistoryvault] as written. */
    public String getScriptHistoryVaultRaw() {
        return text("scripthistoryvault");
    }

    /** The script history folder: [scripthistoryvault] resolved, or .broadsql/script-history in the home folder. */
    public Path resolveScriptHistoryVaultPath() {
        String raw = getScriptHistoryVaultRaw();
        return raw == null || raw.isBlank()
                ? SettingPaths.userFolder().resolve("script-history")
                : SettingPaths.installationRelative(raw);
    }

    /* ------------------------------------------------------------ Console and display */

    /** [activatejline]: ON or OFF. */
    public boolean isJLineActivated() {
        return choice("activatejline").equals("ON");
    }

    /** [jlinehistoryfile] as written. */
    public String getJLineHistoryFileRaw() {
        return text("jlinehistoryfile");
    }

    /** True when jlinehistoryfile is present and empty: the history is then kept for the session only. */
    public boolean isJLineHistoryFileDeclaredEmpty() {
        String raw = getJLineHistoryFileRaw();
        return raw != null && raw.isBlank();
    }

    /**
     * The command history file: [jlinehistoryfile] resolved against the installation folder,
     * {@code history} there when absent, the installation folder itself when declared empty.
     */
    public Path resolveJLineHistoryFilePath() {
        String raw = getJLineHistoryFileRaw();
        if (raw == null) {
            return SettingPaths.installationRelative("history");
        }
        return raw.isBlank() ? SettingPaths.installationFolder() : SettingPaths.installationRelative(raw);
    }

    /** [color] */
    public ColorMode getColorMode() {
        return ColorMode.valueOf(choice("color"));
    }

    /** [theme] */
    public Theme getTheme() {
        return Theme.named(accepted("theme"));
    }

    /** [displaymode] */
    public DisplayMode getDisplayMode() {
        return DisplayMode.valueOf(choice("displaymode"));
    }

    /* ------------------------------------------------------------ API proxy */

    /** [apiproxymode]: NONE, SYSTEM or MANUAL. */
    public String getApiProxyMode() {
        return choice("apiproxymode");
    }

    /** [apiproxytype]: HTTP or SOCKS. */
    public String getApiProxyType() {
        return choice("apiproxytype");
    }

    /** [apiproxyhost] */
    public String getApiProxyHost() {
        return text("apiproxyhost");
    }

    /** [apiproxyport] as written. */
    public String getApiProxyPort() {
        return text("apiproxyport");
    }

    /** [apiproxynonproxyhosts] */
    public String getApiProxyNonProxyHosts() {
        return text("apiproxynonproxyhosts");
    }

    /* ------------------------------------------------------------ Logging */

    /** [IsLogActivated] */
    public boolean isLogDefaultActivated() {
        return flag("IsLogActivated");
    }

    /** [LogFolderName] as written. */
    public String getLogFolderName() {
        return text("LogFolderName");
    }

    /** [LogFileNamePattern]: the beginning of the activity log file names. */
    public String getLogFileName() {
        return text("LogFileNamePattern");
    }

    /** [LogByConnection] */
    public boolean isLogByConnection() {
        return flag("LogByConnection");
    }

    /** [InstanceId]; {@code null} when absent or not a valid Instance ID. */
    public String getInstanceId() {
        String id = text("InstanceId");
        return InstanceIdentity.isValid(id) ? id : null;
    }

    /** [LogRetentionDays]; 0 keeps every file. */
    public int getLogRetentionDays() {
        return number("LogRetentionDays");
    }

    /* ------------------------------------------------------------ Not used */

    /** [DefaultEnvironment] */
    public String getDefaultEnvironment() {
        return textOrDefault("DefaultEnvironment");
    }

    /** [WinEditPlus] */
    public String getWinEditPlus() {
        return text("WinEditPlus");
    }

    /* ------------------------------------------------------------ reading */

    /** The trimmed value, or {@code null} when the key is not set. */
    private String text(String key) {
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    /** The trimmed value, or the setting's default when it is empty or not set. */
    private String textOrDefault(String key) {
        String value = text(key);
        return value == null || value.isEmpty() ? SettingsRegistry.get().find(key).defaultValue() : value;
    }

    /** The value when its setting accepts it, otherwise the setting's default. */
    private String accepted(String key) {
        SettingDefinition definition = SettingsRegistry.get().find(key);
        String value = properties.getProperty(key);
        // A space is a character; for every other type a blank value means the default.
        boolean given = value != null && (definition.type() == SettingDefinition.Type.CHARACTER
                ? !value.isEmpty() : !value.isBlank());
        return given && definition.validate(value) == null ? value : definition.defaultValue();
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(parseTrueFalse(accepted(key)));
    }

    private int number(String key) {
        return Integer.parseInt(accepted(key).trim());
    }

    private String choice(String key) {
        return accepted(key).trim().toUpperCase(Locale.ROOT);
    }
}
