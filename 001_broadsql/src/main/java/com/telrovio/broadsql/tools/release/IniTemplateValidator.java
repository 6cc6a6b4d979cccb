package com.telrovio.broadsql.tools.release;

import com.telrovio.broadsql.controller.shell.output.DisplayMode;
import com.telrovio.broadsql.controller.shell.style.ColorMode;
import com.telrovio.broadsql.controller.shell.style.Theme;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates the official INI template: it catches an obsolete or forbidden setting, a duplicated key, or a value in the wrong format.
 */
public final class IniTemplateValidator {

	private IniTemplateValidator() {
	}

	/** Format expected for a known setting's value. */
	enum ValueKind { ANY_STRING, INTEGER, SINGLE_CHARACTER, BOOLEAN, ENUM }

	/** A known setting: its value format and, for an {@link ValueKind#ENUM}, the values it accepts. */
	private static final class KnownSetting {
		final ValueKind kind;
		final Set<String> allowedValues;

		KnownSetting(ValueKind kind) {
			this(kind, null);
		}

		KnownSetting(ValueKind kind, Set<String> allowedValues) {
			this.kind = kind;
			this.allowedValues = allowedValues;
		}
	}

	/** Known settings and the format of their values. */
	private static final Map<String, KnownSetting> KNOWN_SETTINGS = buildKnownSettings();

	/**
	 * LinkedHashMap keeps declaration order, and validate walks this map, so value problems come
	 * out in this order rather than file order. Keys are case-sensitive, like Properties lookups.
	 */
	private static Map<String, KnownSetting> buildKnownSettings() {
		Map<String, KnownSetting> settings = new LinkedHashMap<>();
		// Paths and file names.
		settings.put("ServersFileName", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("DefaultFolder", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("DefaultExtFileName", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("CustomExtensionsFolder", new KnownSetting(ValueKind.ANY_STRING));
		// Single characters.
		settings.put("FieldsSeparator", new KnownSetting(ValueKind.SINGLE_CHARACTER));
		settings.put("ScreenSeparator", new KnownSetting(ValueKind.SINGLE_CHARACTER));
		// Numeric values.
		settings.put("MaxRowsOnScreen", new KnownSetting(ValueKind.INTEGER));
		settings.put("MaxRowXLSX", new KnownSetting(ValueKind.INTEGER));
		// Booleans.
		settings.put("Autocommit", new KnownSetting(ValueKind.BOOLEAN));
		settings.put("RememberLastConnection", new KnownSetting(ValueKind.BOOLEAN));
		settings.put("ProductionConfirmEveryChange", new KnownSetting(ValueKind.BOOLEAN));
		settings.put("LogRetentionDays", new KnownSetting(ValueKind.INTEGER));
		// Enumerations.
		settings.put("DefaultFileFormat", new KnownSetting(ValueKind.ENUM, Set.of("XLSX", "ODS", "CSV", "TXT")));
		settings.put("CsvSeparator", new KnownSetting(ValueKind.ENUM, Set.of("COMMA", "SEMICOLON", ",", ";")));
		// Short strings - program names, commands.
		settings.put("DefaultEnvironment", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("ScriptsLibrary", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("JsScripts", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("WinEditPlus", new KnownSetting(ValueKind.ANY_STRING));
		// JLine.
		settings.put("activatejline", new KnownSetting(ValueKind.ENUM, Set.of("ON", "OFF")));
		settings.put("jlinehistoryfile", new KnownSetting(ValueKind.ANY_STRING));
		// Terminal appearance.
		settings.put("color", new KnownSetting(ValueKind.ENUM, enumNames(ColorMode.values())));
		// Set.copyOf gives an unmodifiable set; it throws if Theme.names() holds a null, and
		// duplicate names collapse.
		settings.put("theme", new KnownSetting(ValueKind.ENUM, Set.copyOf(Theme.names())));
		settings.put("displaymode", new KnownSetting(ValueKind.ENUM, enumNames(DisplayMode.values())));
		settings.put("scripthistoryvault", new KnownSetting(ValueKind.ANY_STRING));
		// Licences path and API proxy settings.
		settings.put("LicencesPath", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("apiproxymode", new KnownSetting(ValueKind.ENUM, Set.of("NONE", "SYSTEM", "MANUAL")));
		settings.put("apiproxytype", new KnownSetting(ValueKind.ENUM, Set.of("HTTP", "SOCKS")));
		settings.put("apiproxyhost", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("apiproxyport", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("apiproxynonproxyhosts", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("apiproxyusername", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("apiproxypassword", new KnownSetting(ValueKind.ANY_STRING));
		// Logging.
		settings.put("IsLogActivated", new KnownSetting(ValueKind.BOOLEAN));
		settings.put("LogByConnection", new KnownSetting(ValueKind.BOOLEAN));
		settings.put("LogFolderName", new KnownSetting(ValueKind.ANY_STRING));
		settings.put("LogFileNamePattern", new KnownSetting(ValueKind.ANY_STRING));
		return settings;
	}

	/**
	 * Uses name(), the constant as declared, not toString(); the ENUM check ignores case, so a
	 * lower-case value still matches.
	 */
	private static Set<String> enumNames(Enum<?>[] values) {
		Set<String> names = new LinkedHashSet<>();
		for (Enum<?> value : values) {
			names.add(value.name());
		}
		return names;
	}

	/** Settings an installation no longer reads. */
	private static final Set<String> OBSOLETE_SETTINGS = Set.of(
			"SqlLib", "Scripts", "ListSubfolders", "prompt.text", "ServersFileType", "TemporaryFolder");

	/** Settings that must never be shipped: each installation creates its own value at first start. */
	private static final Set<String> FORBIDDEN_SETTINGS = Set.of("InstanceId");

	/** Secrets: their values are not checked. */
	private static final Set<String> SENSITIVE_KEYS = Set.of("apiproxyusername", "apiproxypassword");

	/** An active INI assignment line, not a section or a comment; the key starts with a letter. */
	private static final Pattern ACTIVE_KEY_VALUE_LINE = Pattern.compile("^([A-Za-z][A-Za-z0-9_.]*)\\s*=.*$");

	/**
	 * One problem found in the INI file.
	 */
	public static final class Problem {
		/** 1-based line in the file, 0 when no single line stands out. */
		public final int line;
		public final String message;

		Problem(int line, String message) {
			this.line = line;
			this.message = message;
		}

		@Override
		public String toString() {
			return line > 0 ? "line " + line + ": " + message : message;
		}
	}

	/**
	 * Validates the INI file in its raw form: duplicated keys and obsolete or forbidden settings would not show up once the file is loaded into
	 * {@link Properties}, and the value format is then checked on the loaded file. Empty list when the file is acceptable.
	 */
	public static List<Problem> validate(Path iniFile) throws IOException {
		// The whole file is read as UTF-8; malformed bytes make this throw rather than be
		// replaced.
		List<String> lines = Files.readAllLines(iniFile, StandardCharsets.UTF_8);
		List<Problem> problems = new ArrayList<>();
		Map<String, Integer> firstSeenAtLine = new LinkedHashMap<>();
		for (int i = 0; i < lines.size(); i++) {
			// Trimming comes first because the pattern is anchored: an indented key would
			// otherwise not match.
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("[")) {
				continue;
			}
			Matcher m = ACTIVE_KEY_VALUE_LINE.matcher(line);
			// A line the pattern rejects, such as one using ':' as separator or starting with '#'
			// or a digit, is neither recorded as a key nor checked for duplicates.
			if (!m.matches()) {
				continue;
			}
			String key = m.group(1);
			// 1-based, as Problem.line expects.
			int lineNumber = i + 1;
			// The checks are independent, so one line can give several problems, e.g. obsolete and
			// duplicated.
			if (FORBIDDEN_SETTINGS.contains(key)) {
				problems.add(new Problem(lineNumber, "'" + key + "' is the identity of one installation, created at its first start: shipped in the official INI, every installation would share it - remove the line."));
			}
			if (OBSOLETE_SETTINGS.contains(key)) {
				problems.add(new Problem(lineNumber, "'" + key + "' is an obsolete setting no longer read by BroadSQL - remove it from the official INI."));
			}
			Integer previousLine = firstSeenAtLine.putIfAbsent(key, lineNumber);
			if (previousLine != null) {
				problems.add(new Problem(lineNumber, "duplicate key '" + key + "' (first set at line " + previousLine + ") - the effective value silently depends on load order."));
			}
		}
		// Values are checked as Properties loads them, with escapes resolved.
		Properties properties = new Properties();
		// Read a second time so escapes and continuation lines are resolved. For a duplicated key
		// the value checked is the last one loaded, while the line reported is the first.
		try (Reader reader = Files.newBufferedReader(iniFile, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		// Only known settings are looked up, so an unknown key in the file is never reported.
		for (Map.Entry<String, KnownSetting> entry : KNOWN_SETTINGS.entrySet()) {
			String key = entry.getKey();
			String value = properties.getProperty(key);
			// A missing or empty value is not checked. Sensitive keys are skipped so their values
			// never appear in a message.
			if (value == null || value.isEmpty() || SENSITIVE_KEYS.contains(key)) {
				continue;
			}
			// 0 when the key came from a line the raw scan did not match, e.g. "MaxRowXLSX: 5";
			// the message then has no line prefix.
			int lineNumber = firstSeenAtLine.getOrDefault(key, 0);
			switch (entry.getValue().kind) {
				case INTEGER:
					try {
						// Surrounding blanks are tolerated; a value beyond int range, such as
						// 3000000000, is reported.
						Integer.parseInt(value.trim());
					} catch (NumberFormatException e) {
						problems.add(new Problem(lineNumber, "'" + key + "' value '" + value + "' is not a valid integer."));
					}
					break;
				case SINGLE_CHARACTER:
					// Not trimmed: Properties drops leading blanks but keeps trailing ones, so ",
					// " is two characters and fails. A lone space must be escaped, since unescaped
					// it loads as an empty value and is skipped.
					if (value.length() != 1) {
						problems.add(new Problem(lineNumber, "'" + key + "' value '" + value + "' is not exactly one character."));
					}
					break;
				case BOOLEAN:
					// Case-insensitive: "TRUE" and "False" pass, "yes" and "1" do not.
					if (!"true".equalsIgnoreCase(value.trim()) && !"false".equalsIgnoreCase(value.trim())) {
						problems.add(new Problem(lineNumber, "'" + key + "' value '" + value + "' is not true or false."));
					}
					break;
				case ENUM:
					// Every ENUM entry in KNOWN_SETTINGS is built with a value set; one built with
					// the single-argument constructor would fail here on a null set. Matching
					// ignores case, so "xlsx" passes.
					boolean matches = entry.getValue().allowedValues.stream()
							.anyMatch(v -> v.equalsIgnoreCase(value.trim()));
					if (!matches) {
						problems.add(new Problem(lineNumber, "'" + key + "' value '" + value + "' is not one of " + entry.getValue().allowedValues + "."));
					}
					break;
				default:
					// ANY_STRING: any value is accepted.
					break;
			}
		}
		return problems;
	}

	/**
	 * The active setting keys present in the file, raw: duplicates listed once, comments ignored.
	 */
	public static Set<String> activeKeys(Path iniFile) throws IOException {
		// The same line filter as validate, so both report the same keys; first-appearance order
		// is kept.
		Set<String> keys = new LinkedHashSet<>();
		for (String rawLine : Files.readAllLines(iniFile, StandardCharsets.UTF_8)) {
			String line = rawLine.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("[")) {
				continue;
			}
			Matcher m = ACTIVE_KEY_VALUE_LINE.matcher(line);
			if (m.matches()) {
				keys.add(m.group(1));
			}
		}
		return keys;
	}
}
