package com.telrovio.broadsql.controller.shell.settings;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of the Settings screen and everything it does to the INI file:
 * writing and reloading through {@link IniFileEditor}, status calculation,
 * staging, validation and missing-folder creation.
 */
public final class ApplicationSettingsModel {

    /** A status is a pure function of the in-memory state; never stored. */
    public enum Status {
        DEFAULT("Default"),
        IN_EFFECT("In effect"),
        RESTART_NEEDED("Restart needed"),
        SAVED("Saved"),
        INVALID("Invalid in file"),
        READ_ONLY("Read-only"),
        EDITED("Edited, not saved");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * One row of the configuration table. {@code inFile} is what the INI file
     * holds (the edited, unsaved text when edited), {@code inUse} is what a
     * running BroadSQL is using. {@code definition} is {@code null} for
     * the "other keys" section, which is read-only.
     */
    public record Row(
            SettingDefinition definition,
            String key,
            String inFile,
            String inUse,
            Status status,
            String note) {
    }

    /**
     * The outcome of {@link #save()}: whether the file was written,
     * human-readable messages, and per-key errors.
     */
    public record SaveOutcome(boolean saved, List<String> messages, Map<String, String> errors) {
    }

    /** A folder the operator may ask to create before a save involving it. */
    public record MissingFolder(String key, String label, Path folder, boolean parentOfFile) {

        /** The question shown before the folder is created. */
        public String question() {
            // The wording depends on whether the folder is a file's parent or the setting's own
            // folder.
            return (parentOfFile ? "The folder of the file given for " : "The folder given for ")
                    + label + " does not exist:\n" + folder
                    + "\n\nCreate it?";
        }
    }

    /**
     * Asked once per missing folder during a save. Return true to create it
     * and keep the save; false stops the save.
     */
    @FunctionalInterface
    public interface FolderQuestion {
        boolean mayCreate(MissingFolder missing);
    }

    /** The only folder-creation call {@link #save()} ever makes. */
    @FunctionalInterface
    interface FolderCreator {
        void create(Path folder) throws IOException;
    }

    /**
     * Matches only a value that is entirely one reference, such as "${ENV:DB_PASS}", whose group 1
     * is "DB_PASS"; the name must start with a letter or underscore, so "${ENV:1X}" is shown as a
     * hidden value.
     */
    private static final Pattern ENV_REFERENCE = Pattern.compile("^\\$\\{ENV:([A-Za-z_][A-Za-z0-9_]*)\\}$");

    private final ConsoleSettings settings;
    private final SettingsRegistry registry = SettingsRegistry.get();

    private IniFileEditor editor;
    /**
     * Insertion order is kept, so folder questions, error maps and the write follow the order in
     * which the edits were staged.
     */
    private final Map<String, String> pending = new LinkedHashMap<>();
    /**
     * createDirectories also creates any missing parent folders.
     */
    private FolderCreator folderCreator = path -> Files.createDirectories(path);

    public ApplicationSettingsModel(ConsoleSettings settings, Path file) throws IOException {
        this.settings = settings;
        this.editor = IniFileEditor.open(file);
    }

    public Path file() {
        return editor.file();
    }

    /** Tests substitute a creator that writes nowhere. */
    void setFolderCreatorForTesting(FolderCreator folderCreator) {
        this.folderCreator = folderCreator;
    }

    /** Reload the file from disk. */
    public void reload() throws IOException {
        // Only the file is reread; staged edits are kept and measured against the reloaded file.
        this.editor = IniFileEditor.open(editor.file());
    }

    /** Every row the table shows, in registry order, then "other keys". */
    public List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (SettingDefinition definition : registry.all()) {
            // Obsolete keys are shown only while the file still holds them.
            if (SettingsRegistry.OBSOLETE_KEYS.contains(definition.key())
                    && editor.occurrences(definition.key()).isEmpty()) {
                continue;
            }
            rows.add(row(definition));
        }
        for (String key : otherKeys()) {
            String suggestion = registry.closeMatch(key);
            rows.add(new Row(
                    null,
                    key,
                    display(null, editor.value(key)),
                    null,
                    Status.READ_ONLY,
                    "Not a BroadSQL setting" + (suggestion == null
                            ? "."
                            : "; did you mean " + suggestion + "? Keys are case-sensitive.")));
        }
        return rows;
    }

    /**
     * The keys in the file that match no definition, skipping comment and
     * section lines. Nothing here is interpreted or validated.
     */
    public List<String> otherKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : editor.keys()) {
            if (registry.find(key) == null && !key.startsWith(";") && !key.startsWith("[")) {
                keys.add(key);
            }
        }
        return keys;
    }

    private Row row(SettingDefinition definition) {
        String key = definition.key();
        String inFile = fileValue(key);
        String inUse = definition.effectiveValue(settings);
        String note = null;
        Status status;

        // The order decides the status: read-only wins over a staged edit, and a staged edit wins
        // over whatever the file holds.
        String lockedReason = readOnlyReason(key);
        if (lockedReason != null) {
            status = Status.READ_ONLY;
            note = lockedReason;
        } else if (pending.containsKey(key)) {
            status = Status.EDITED;
        } else if (inFile == null || (inFile.isBlank() && definition.blankAllowed())) {
            status = Status.DEFAULT;
        } else {
            String invalid = definition.validate(inFile);
            if (invalid != null) {
                status = Status.INVALID;
                // For example, with default "100" the note ends "BroadSQL uses 100 until it is
                // corrected."
                note = invalid + " BroadSQL uses "
                        + (definition.defaultValue() == null ? "a fallback" : definition.defaultValue())
                        + " until it is corrected.";
            } else if (definition.effect() == SettingDefinition.Effect.IMMEDIATE) {
                status = Status.IN_EFFECT;
            } else if (inUse == null) {
                // No value in use to compare with: the file state stands.
                status = Status.SAVED;
            } else {
                // Both sides go through canonical, so two spellings it maps to the same form do
                // not show "Restart needed".
                boolean same = Objects.equals(
                        definition.canonical(inFile),
                        definition.canonical(inUse));
                status = same ? Status.IN_EFFECT : Status.RESTART_NEEDED;
            }
        }

        // The file cell shows the staged text when there is one, so a row's inFile can hold
        // unsaved text.
        String fileCell = pending.containsKey(key)
                ? display(definition, pending.get(key)) + " (edited)"
                : display(definition, inFile);
        // Secrets never repeat their value anywhere, including the "In use" column.
        String shownInUse = definition.isSecret() ? null : inUse(definition, inUse);
        return new Row(definition, key, fileCell, shownInUse, status, note);
    }

    /** The key's value in the file, or {@code null}. */
    private String fileValue(String key) {
        return SettingPaths.iniValue(editor, key);
    }

    /**
     * The reason a row must not be written, or {@code null}: the definition's
     * own read-only reason, or this file's arrangement of the key
     * ({@link IniFileEditor#editProblem}).
     */
    public String readOnlyReason(String key) {
        SettingDefinition definition = registry.find(key);
        if (definition != null && definition.isReadOnly()) {
            return definition.readOnlyReason();
        }
        String problem = editor.editProblem(key);
        return problem == null
                ? null
                : "cannot be edited here: " + problem + ".";
    }

    /**
     * The table's "In use" value: for a path key BroadSQL fell back to its
     * default, the resolved default location plus a marker, so a fallback is
     * never shown as if it were the effective value.
     */
    private static String inUse(SettingDefinition definition, String effective) {
        // Applies only when nothing usable is in effect and a default exists; a default that is
        // not a valid path is shown like any other value.
        if (definition.isPath()
                && (effective == null || effective.isBlank())
                && definition.defaultValue() != null) {
            try {
                return definition.resolvePath(definition.defaultValue()) + " (default)";
            } catch (InvalidPathException ignored) {
                return display(definition, effective);
            }
        }
        // For a path read as written, also show the resolved location when it
        // differs from the written value.
        if (definition.isPath()
                && effective != null
                && !effective.isBlank()
                && SettingPaths.readAsWritten().contains(definition.key())) {
            try {
                String resolved = definition.resolvePath(effective).toString();
                // The written value is trimmed for the comparison, so surrounding spaces alone
                // never add the resolved form. If "logs" resolves to "/opt/b/logs", the cell reads
                // "logs (/opt/b/logs)".
                return resolved.equals(effective.trim())
                        ? display(definition, effective)
                        : display(definition, effective) + " (" + resolved + ")";
            } catch (InvalidPathException ignored) {
                return display(definition, effective);
            }
        }
        return display(definition, effective);
    }

    /**
     * The display form of a value: exact, unambiguous characters. Control
     * characters are shown as escapes; a tab therefore appears as {@code \t}.
     * Secrets are never shown: only whether they are set, and the variable
     * name when they reference an environment variable.
     */
    public static String display(SettingDefinition definition, String value) {
        // Secrets are checked before null, so a secret absent from the file reads "Not set", never
        // "(not in the file)".
        if (definition != null && definition.isSecret()) {
            if (value == null || value.isEmpty()) {
                return "Not set";
            }
            Matcher reference = ENV_REFERENCE.matcher(value.trim());
            return reference.matches()
                    ? "Set (environment variable " + reference.group(1) + ")"
                    : "Set (value hidden)";
        }
        if (value == null) {
            return "(not in the file)";
        }
        StringBuilder out = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch == '\t') {
                out.append("\\t");
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04X", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * The value the text box edits: the file's literal text (or the edited
     * text), an invalid key's value included; secrets deliberately get empty.
     */
    public String editableValue(String key) {
        SettingDefinition definition = registry.find(key);
        // Unknown keys also get empty text, so the text box never holds a secret or a
        // non-setting's value.
        if (definition == null || definition.isSecret()) {
            return "";
        }
        String staged = pending.get(key);
        String inFile = staged != null ? staged : fileValue(key);
        return inFile == null ? "" : inFile;
    }

    /**
     * Stage an edit. Returns {@code null} when the value is acceptable, the
     * validation message otherwise. A value equal to what the file already
     * has clears the key's staged edit instead of staging a no-op. Nothing
     * touches the file until {@link #save()}.
     */
    public String stage(String key, String value) {
        SettingDefinition definition = registry.find(key);
        if (definition == null) {
            return key + " is not a BroadSQL setting.";
        }
        String reason = readOnlyReason(key);
        if (reason != null) {
            return definition.label() + ": " + reason;
        }
        // A typed "\t" for a character setting means a literal Tab.
        String typed = value;
        // Only a value that is exactly backslash-t is converted; "a\t" stays as typed.
        if (definition.type() == SettingDefinition.Type.CHARACTER && "\\t".equals(typed)) {
            typed = "\t";
        }
        // Path edits are trimmed and their doubled backslashes collapsed.
        if (definition.isPath() && typed != null) {
            typed = SettingPaths.collapseDoubledBackslashes(typed.trim());
        }
        String invalid = definition.validate(typed);
        if (invalid != null) {
            return invalid;
        }
        String inFile = fileValue(key);
        // A value equal to the file's drops the staged edit; a null typed value against a key
        // absent from the file also counts as equal.
        if (Objects.equals(inFile, typed)) {
            pending.remove(key);
        } else {
            // A null value is staged as the empty string.
            pending.put(key, typed == null ? "" : typed);
        }
        return null;
    }

    /** Drop a staged edit of one key. */
    public void unstage(String key) {
        pending.remove(key);
    }

    /** Drop every staged edit. */
    public void revert() {
        pending.clear();
    }

    public boolean hasUnsavedChanges() {
        return !pending.isEmpty();
    }

    /** Every key whose value is staged and not yet written. */
    public List<String> editedKeys() {
        return new ArrayList<>(pending.keySet());
    }

    /** The absolute file or folder a staged path edit points to, or {@code null}. */
    private static Path editedPath(SettingDefinition definition, String value) {
        // Read-only, blank and unresolvable path edits yield null, so they never trigger a target
        // check or a folder question.
        if (definition == null
                || !definition.isPath()
                || definition.isReadOnly()
                || value == null
                || value.isBlank()) {
            return null;
        }
        try {
            return definition.resolvePath(value);
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    /**
     * A reason the edited location can never be used, or {@code null} when it
     * may legitimately not exist yet: a folder that is an existing file, a
     * file that is an existing folder, or a file whose parent is a file.
     */
    private static String targetProblem(SettingDefinition definition, Path target) {
        // A folder that does not exist yet is acceptable; only an existing non-folder is refused.
        if (definition.type() == SettingDefinition.Type.FOLDER) {
            return Files.exists(target) && !Files.isDirectory(target)
                    ? definition.label() + ": " + target + " is a file, not a folder."
                    : null;
        }
        if (Files.isDirectory(target)) {
            return definition.label() + ": " + target + " is a folder; give a file name.";
        }
        Path parent = target.getParent();
        return parent != null && Files.exists(parent) && !Files.isDirectory(parent)
                ? definition.label() + ": " + parent + " is a file, not a folder."
                : null;
    }

    /**
     * The folders the staged path edits would need, in stable order, each
     * listed once even when two keys point into it.
     */
    public List<MissingFolder> missingFolders() {
        List<MissingFolder> missing = new ArrayList<>();
        List<Path> seen = new ArrayList<>();
        for (Map.Entry<String, String> edit : pending.entrySet()) {
            SettingDefinition definition = registry.find(edit.getKey());
            Path target = editedPath(definition, edit.getValue());
            // Edits with an unusable target are skipped here; save reports them as errors before
            // asking anything.
            if (target == null || targetProblem(definition, target) != null) {
                continue;
            }
            // For a FILE setting the folder needed is the parent; for any other path type it is
            // the target itself.
            boolean parentOfFile = definition.type() == SettingDefinition.Type.FILE;
            Path folder = parentOfFile ? target.getParent() : target;
            // A folder needed by two keys is listed once, under the key staged first.
            if (folder == null || Files.exists(folder) || seen.contains(folder)) {
                continue;
            }
            seen.add(folder);
            missing.add(new MissingFolder(edit.getKey(), definition.label(), folder, parentOfFile));
        }
        return missing;
    }

    /**
     * Create one missing folder; returns {@code null} on success, otherwise a
     * message built from the failure's reason and file rather than the raw
     * exception text.
     */
    String create(MissingFolder missing) {
        try {
            folderCreator.create(missing.folder());
            // A creator that returns without throwing but leaves no folder, like the test creator,
            // still counts as a failure here.
            return Files.isDirectory(missing.folder())
                    ? null
                    : "the folder " + missing.folder() + " could not be created.";
        } catch (AccessDeniedException denied) {
            return "BroadSQL is not allowed to create the folder " + missing.folder()
                    + " (access denied"
                    + (denied.getFile() == null ? ")." : ": " + denied.getFile() + ").");
        } catch (FileSystemException fsx) {
            return "the folder " + missing.folder() + " could not be created ("
                    + (fsx.getReason() == null ? fsx.getClass().getSimpleName() : fsx.getReason())
                    + (fsx.getFile() == null ? ")." : ": " + fsx.getFile() + ").");
        } catch (IOException | RuntimeException e) {
            return "the folder " + missing.folder()
                    + " could not be created (" + e.getClass().getSimpleName() + ").";
        }
    }

    /** Validate everything, then write; missing folders are not created. */
    public SaveOutcome save() {
        return save(null);
    }

    /**
     * Validate everything, ask once per missing folder, then write the staged
     * edits and apply those that take effect immediately.
     */
    public SaveOutcome save(FolderQuestion folderQuestion) {
        Map<String, String> errors = new LinkedHashMap<>();
        // Per key, the checks run in order: value, then read-only, then target, and only the first
        // failure is kept.
        for (Map.Entry<String, String> edit : pending.entrySet()) {
            SettingDefinition definition = registry.find(edit.getKey());
            String error = definition == null
                    ? "not a BroadSQL setting"
                    : definition.validate(edit.getValue());
            if (error == null) {
                error = readOnlyReason(edit.getKey());
            }
            if (error == null) {
                // A location that can never be used is caught here, before the
                // operator is asked to create anything.
                Path target = editedPath(definition, edit.getValue());
                error = target == null ? null : targetProblem(definition, target);
            }
            if (error != null) {
                errors.put(edit.getKey(), error);
            }
        }
        // Some values depend on each other, so check the whole resulting state
        // (file values with the staged edits applied) as well.
        Map<String, String> after = new LinkedHashMap<>();
        for (SettingDefinition definition : registry.all()) {
            after.put(definition.key(),
                    pending.containsKey(definition.key())
                            ? pending.get(definition.key())
                            : fileValue(definition.key()));
        }
        for (Map.Entry<String, String> problem : registry.validateTogether(after).entrySet()) {
            // A per-key error found above is kept; the joint check only adds keys that had none.
            errors.putIfAbsent(problem.getKey(), problem.getValue());
        }
        // Errors are checked before the empty-edit case, so a file whose current values fail the
        // joint check reports "Nothing was saved" even with nothing staged.
        if (!errors.isEmpty()) {
            return new SaveOutcome(
                    false,
                    List.of("Nothing was saved: correct the values marked in error."),
                    errors);
        }
        if (pending.isEmpty()) {
            return new SaveOutcome(false, List.of("Nothing to save."), errors);
        }

        List<String> messages = new ArrayList<>();
        // Folders are created one at a time before anything is written. A refusal or failure stops
        // the save, but folders already created stay, and their messages follow the leading
        // message.
        for (MissingFolder folder : missingFolders()) {
            // Without a question callback, any missing folder stops the save.
            boolean create = folderQuestion != null && folderQuestion.mayCreate(folder);
            if (!create) {
                errors.put(folder.key(), "The folder " + folder.folder() + " does not exist.");
                return new SaveOutcome(
                        false,
                        withCreated(messages,
                                "Nothing was saved: the folder " + folder.folder() + " does not exist."),
                        errors);
            }
            String failure = create(folder);
            if (failure != null) {
                errors.put(folder.key(), failure);
                return new SaveOutcome(
                        false,
                        withCreated(messages, "Nothing was saved: " + failure),
                        errors);
            }
            messages.add("Folder created: " + folder.folder());
        }

        try {
            // The editor gets a snapshot of the staged edits plus each key's group, or null for an
            // unknown key.
            editor.save(new LinkedHashMap<>(pending), key -> {
                SettingDefinition definition = registry.find(key);
                return definition == null ? null : definition.group();
            });
        } catch (IniFileEditor.IniEditException refusal) {
            // The staged edits are kept on a refusal, so the same save can be tried again.
            return new SaveOutcome(false, withCreated(messages, refusal.getMessage()), errors);
        }

        boolean immediate = false;
        boolean nextStart = false;
        for (Map.Entry<String, String> edit : pending.entrySet()) {
            SettingDefinition definition = registry.find(edit.getKey());
            // The definition is never null here, because an unknown key was already rejected as an
            // error.
            if (definition.effect() == SettingDefinition.Effect.IMMEDIATE) {
                immediate = true;
                applyNow(edit.getKey(), edit.getValue());
            } else {
                nextStart = true;
            }
        }
        // Cleared only after the write and the immediate changes succeeded.
        pending.clear();

        if (immediate && nextStart) {
            messages.add("Saved. Confirm every change on Production applies now; "
                    + "the other changes take effect at the next start of BroadSQL.");
        } else if (immediate) {
            messages.add("Saved and active now.");
        } else {
            messages.add("Saved. Takes effect at the next start of BroadSQL.");
        }
        // Without a known backup file name, the message falls back to generic wording.
        messages.add("The previous file was kept as "
                + (editor.lastBackup() == null ? "a dated backup" : editor.lastBackup().getFileName())
                + ".");
        // Recomputed after clearing, so the statuses come from the saved file. An invalid key that
        // was not edited is still reported.
        for (Row invalid : rows()) {
            if (invalid.status() == Status.INVALID) {
                messages.add("Reminder: " + invalid.key()
                        + " still holds an invalid value in the file.");
            }
        }
        return new SaveOutcome(true, messages, errors);
    }

    private static List<String> withCreated(List<String> created, String message) {
        List<String> messages = new ArrayList<>();
        messages.add(message);
        messages.addAll(created);
        return messages;
    }

    private void applyNow(String key, String value) {
        if ("ProductionConfirmEveryChange".equals(key) && settings != null) {
            Boolean parsed = ConsoleSettings.parseTrueFalse(value);
            // Only this key is applied at once; a value parseTrueFalse cannot read turns
            // confirmation on.
            settings.setProductionConfirmEveryChange(parsed == null || parsed);
        }
    }
}
