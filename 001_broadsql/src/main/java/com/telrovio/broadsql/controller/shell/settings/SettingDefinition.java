/*
 * Describes one setting and holds its rules by type. validate checks a proposed string, canonical
 * normalizes an accepted one for writing, and acceptedValues gives the matching prompt text.
 * effectiveValue derives the current value from ConsoleSettings through a supplied function.
 * FOLDER and FILE values resolve through SettingPaths against a base folder, which defaults to the
 * installation folder. Every field is final, and only code in this package can construct an
 * instance.
 */
package com.telrovio.broadsql.controller.shell.settings;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * One runtime-configurable setting: identity and position, the help and the type-specific help,
 * the effective value, the kind of value that is accepted and the validation of a new value.
 */

public final class SettingDefinition {

    /** The kind of value a setting accepts. */
    public enum Type { BOOLEAN, CHOICE, INTEGER, CHARACTER, FOLDER, FILE, TEXT, SECRET }

    /** When a changed value begins to apply. Each constant carries the sentence shown to the user about it. */
    public enum Effect {
        IMMEDIATE("Applies at once."),
        NEXT_START("Takes effect at the next start of BroadSQL.");
        private final String text;
        Effect(String text) { this.text = text; }
        public String text() { return text; }
    }

    private final String key;
    private final String group;
    private final String label;
    private final String description;
    private final Type type;
    private final String defaultValue;
    private final boolean blankAllowed;
    private final List<String> allowed;
    private final Integer min;
    private final Integer max;
    private final String readOnlyReason;
    private final Effect effect;
    private final Function<ConsoleSettings, String> effective;
    private final SettingPaths.Base pathBase;

    SettingDefinition(String key, String group, String label, String description, Type type,
                      String defaultValue, boolean blankAllowed, List<String> allowed,
                      Integer min, Integer max, String readOnlyReason, Effect effect,
                      Function<ConsoleSettings, String> effective, SettingPaths.Base pathBase) {

        this.key = key;
        this.group = group;
        this.label = label;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
        this.blankAllowed = blankAllowed;
        // Null becomes an empty list, so the CHOICE loops never need a null check; other lists are
        // copied into an unmodifiable list.
        this.allowed = allowed == null ? List.of() : List.copyOf(allowed);
        this.min = min;
        this.max = max;
        this.readOnlyReason = readOnlyReason;
        this.effect = effect;
        this.effective = effective;
        // A path type with no explicit base resolves against the installation folder; a non-path
        // type keeps whatever was passed, often null.
        this.pathBase = pathBase != null ? pathBase :
                ((type == Type.FOLDER || type == Type.FILE) ? SettingPaths.Base.INSTALLATION : null);

    }

    public String key() { return key; }
    public String group() { return group; }
    public String label() { return label; }
    public String description() { return description; }
    public Type type() { return type; }
    public String defaultValue() { return defaultValue; }
    public boolean blankAllowed() { return blankAllowed; }
    public List<String> allowed() { return allowed; }
    public Integer min() { return min; }
    public Integer max() { return max; }
    /**
     * A non-null reason is the only read-only flag; there is no separate boolean.
     */
    public boolean isReadOnly() { return readOnlyReason != null; }
    public String readOnlyReason() { return readOnlyReason; }
    public boolean isSecret() { return type == Type.SECRET; }
    public Effect effect() { return effect; }

    /** True for a folder or file path, whose value resolves against a base folder when relative. */
    public boolean isPath() { return type == Type.FOLDER || type == Type.FILE; }

    /**
     * Null for a non-path setting unless a base was passed explicitly.
     */
    public SettingPaths.Base pathBase() { return pathBase; }

    /** Resolves a relative path value against its base folder; {@code null} for a blank value or a non-path setting. */
    public Path resolvePath(String value) { return isPath() ? SettingPaths.resolve(value, pathBase.folder()) : null; }

    /** Current effective value derived from the consolidated settings, or {@code null} when it is not shown (secrets, no derivation, errors). */
    public String effectiveValue(ConsoleSettings settings) {
        // Secrets are never shown, and any failure of the derivation function is hidden as null
        // rather than thrown to the caller.
        if (effective == null || settings == null || isSecret()) return null;
        try {
            return effective.apply(settings);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A human description of this setting's accepted values, for the edit prompt. */
    public String acceptedValues() {

        // Each text mirrors the matching branch of validate, so the prompt and the error agree.
        switch (type) {
            case BOOLEAN:
                return "TRUE or FALSE (not case-sensitive).";
            case CHOICE:
                return String.join(", ", allowed) + " (not case-sensitive).";
            case INTEGER:
                return "A whole number from " + min + " to " + max + ".";
            case CHARACTER:
                return "Exactly one character (\\t is a tab).";
            case FOLDER:
                return "A folder path, absolute or relative to " + pathBase.text()
                        + (blankAllowed ? "; empty for the default." : ".");
            case FILE:
                return "A file path, absolute or relative to " + pathBase.text()
                        + (blankAllowed ? "; empty for the default." : ".");
            case SECRET:
                return "A value or an environment-variable reference ${ENV:NAME} (recommended); empty for none.";
            default:
                return blankAllowed ? "Text; empty for the default or none." : "Text, not empty.";
        }

    }

    /** Validates a new value for this setting. Returns the problem description, or {@code null} when the value is acceptable. */
    public String validate(String value) {

        // Read-only is checked first, so even a well-formed value is refused.
        if (isReadOnly()) return label + " cannot be changed here: " + readOnlyReason;

        // Null is handled as an empty string from here on.
        String trimmed = value == null ? "" : value.trim();

        // Character is the exception: a space or a tab is a valid single character.
        // That is why the raw value is used there (only a completely empty value is empty).
        if (trimmed.isEmpty() && type != Type.CHARACTER) {
            // A CHARACTER value made of spaces is not caught here; it goes on to its own branch.
            return blankAllowed ? null : label + " cannot be empty.";
        }

        switch (type) {
            case BOOLEAN:
                // parseTrueFalse returns null for any text it does not recognize.
                return ConsoleSettings.parseTrueFalse(trimmed) == null
                        ? label + " must be TRUE or FALSE." : null;
            case CHOICE:
                for (String candidate : allowed) {
                    if (candidate.equalsIgnoreCase(trimmed)) return null;
                }
                return label + " must be one of: " + String.join(", ", allowed) + ".";
            case INTEGER:
                // At most 9 digits, so parseInt can never overflow: the largest, 999999999, is
                // below 2^31 - 1, and "1234567890" is refused by the pattern.
                if (!trimmed.matches("-?[0-9]{1,9}")) {
                    return label + " must be a whole number from " + min + " to " + max + ".";
                }
                int number = Integer.parseInt(trimmed);
                // min and max are unboxed here, so every INTEGER setting needs both bounds set.
                return (number < min || number > max)
                        ? label + " must be a whole number from " + min + " to " + max + "." : null;
            case CHARACTER:
                // The raw value is validated: a space is a valid character.
                if (value == null || value.isEmpty()) {
                    return blankAllowed ? null : label + " must be exactly one character.";
                }
                // The untrimmed value is measured: a single space or tab is accepted, and "ab" is
                // rejected.
                return value.length() == 1 ? null : label + " must be exactly one character.";
            case FOLDER:
            case FILE: {
                // A final separator designates a folder, so FILE must not end with one.
                if (type == Type.FILE && (trimmed.endsWith("\\") || trimmed.endsWith("/"))) {
                    return label + ": " + trimmed + " ends with a separator, which designates a folder; give a file name.";
                }
                // Drive-letter forms and values that Path.of rejects are reported by SettingPaths.
                String problem = SettingPaths.problem(trimmed);
                // The label is put in front of the problem text from SettingPaths.
                return problem == null ? null : label + ": " + problem;
            }
            default:
                // TEXT, SECRET: any non-empty value is accepted.
                return null;
        }

    }

    /** The canonical form of the accepted value, as it is written to the INI file. */
    public String canonical(String value) {

        // Null is returned as null, with no normalization.
        if (value == null) return null;

        String trimmed = value.trim();

        switch (type) {
            case BOOLEAN:
                Boolean parsed = ConsoleSettings.parseTrueFalse(trimmed);
                // "true" becomes "TRUE"; text that cannot be parsed is returned trimmed as it is.
                return parsed == null ? trimmed : parsed.toString().toUpperCase(Locale.ROOT);
            case CHOICE:
                // Uppercasing matches the case-insensitive comparison in validate.
                return trimmed.toUpperCase(Locale.ROOT);
            case CHARACTER:
                return value; // the raw value (a space is a valid character)
            default:
                return trimmed;
        }

    }

}
