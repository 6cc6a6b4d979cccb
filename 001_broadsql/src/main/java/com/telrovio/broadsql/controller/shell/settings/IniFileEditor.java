package com.telrovio.broadsql.controller.shell.settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The settings file as it is written: its lines are kept, and a change rewrites only the line of
 * the key it changes.
 *
 * <p>The file is read the way {@link java.util.Properties#load(java.io.InputStream)} reads it
 * (ISO-8859-1, {@code \} escapes, continuation lines), so {@link #value} gives what the standard
 * loader gives. Unlike that loader it never stops at a malformed Unicode escape: the backslash
 * is dropped, as for any other unknown escape. A {@code ;} comment or a {@code [section]} line is
 * a key for the standard loader, and it is one here too.
 */
public final class IniFileEditor {

    /** Why the file could not be read or written; the message is shown to the user. */
    public static final class IniEditException extends Exception {
        private static final long serialVersionUID = 1L;

        public IniEditException(String message) {
            super(message);
        }

        public IniEditException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * One logical line that sets a key. {@code first} and {@code last} are its physical lines
     * (0-based), {@code valueColumn} is where the value starts in the first one, and {@code bare}
     * tells that the line holds the key alone, without a separator.
     */
    private record Entry(String key, String value, String written, int first, int last, int valueColumn,
                         boolean bare) {
    }

    private static final Pattern HEX = Pattern.compile("[0-9A-Fa-f]{4}");

    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path file;
    /** The physical lines, without their line ends. */
    private List<String> lines;
    /** The line end of each physical line: "\n", "\r\n", "\r", or "" for a last line without one. */
    private List<String> ends;
    private List<Entry> entries;
    private Path lastBackup;

    private IniFileEditor(Path file, String text) {
        this.file = file;
        parse(text);
    }

    /** Reads the whole file. */
    public static IniFileEditor open(Path file) throws IOException {
        return new IniFileEditor(file, new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
    }

    /**
     * Opens the file, asks {@code change} for the values to write, and writes them with a backup.
     * An empty map writes nothing; the editor is returned in either case.
     */
    public static IniFileEditor update(Path file, Function<IniFileEditor, Map<String, String>> change,
                                       Function<String, String> groupOf) throws IniEditException {
        IniFileEditor editor;
        try {
            editor = open(file);
        } catch (IOException e) {
            throw new IniEditException("the settings file " + file + " could not be read ("
                    + e.getClass().getSimpleName() + ").", e);
        }
        Map<String, String> edits = change.apply(editor);
        if (edits != null && !edits.isEmpty()) {
            editor.save(edits, groupOf);
        }
        return editor;
    }

    public Path file() {
        return file;
    }

    /** The keys, each once, in the order of their first line. */
    public List<String> keys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (Entry entry : entries) {
            keys.add(entry.key());
        }
        return new ArrayList<>(keys);
    }

    /** The decoded value, as the standard loader gives it (the last line wins), or {@code null}. */
    public String value(String key) {
        Entry entry = last(key);
        return entry == null ? null : entry.value();
    }

    /** The value as it is written after the separator, escapes untouched, or {@code null}. */
    public String writtenValue(String key) {
        Entry entry = last(key);
        return entry == null ? null : entry.written();
    }

    /** The line numbers (1-based) of the lines that set the key; empty when it is absent. */
    public List<Integer> occurrences(String key) {
        List<Integer> at = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.key().equals(key)) {
                at.add(entry.first() + 1);
            }
        }
        return at;
    }

    /** Why the key cannot be changed in place, or {@code null} when it can (or is absent). */
    public String editProblem(String key) {
        List<Integer> at = occurrences(key);
        if (at.size() > 1) {
            return "it is defined more than once (lines " + at.toString().replaceAll("[\\[\\]]", "") + ")";
        }
        Entry entry = last(key);
        if (entry != null && entry.first() != entry.last()) {
            return "its value continues over lines " + (entry.first() + 1) + " to " + (entry.last() + 1);
        }
        return null;
    }

    /** The backup made by the last write, or {@code null}. */
    public Path lastBackup() {
        return lastBackup;
    }

    /**
     * Writes the edits: a key already in the file gets its new value on its own line, a missing
     * key is added after the last key of its group ({@code groupOf}), or at the end. Every other
     * line is kept as it is. The previous file is first copied to a dated backup.
     */
    public void save(Map<String, String> edits, Function<String, String> groupOf) throws IniEditException {
        for (String key : edits.keySet()) {
            String problem = editProblem(key);
            if (problem != null) {
                throw new IniEditException(key + " cannot be edited here: " + problem + ".");
            }
        }
        Map<Integer, String> replaced = new LinkedHashMap<>();
        Map<Integer, List<String>> added = new LinkedHashMap<>();
        for (Map.Entry<String, String> edit : edits.entrySet()) {
            Entry entry = last(edit.getKey());
            String value = escape(edit.getValue() == null ? "" : edit.getValue());
            if (entry != null) {
                String line = lines.get(entry.first());
                replaced.put(entry.first(), line.substring(0, entry.valueColumn()) + (entry.bare() ? "=" : "") + value);
            } else {
                added.computeIfAbsent(insertionLine(edit.getKey(), groupOf), at -> new ArrayList<>())
                        .add(edit.getKey() + "=" + value);
            }
        }
        String newline = ends.stream().filter(end -> !end.isEmpty()).findFirst().orElse(System.lineSeparator());
        StringBuilder text = new StringBuilder();
        for (String line : added.getOrDefault(-1, List.of())) {
            text.append(line).append(newline);
        }
        for (int i = 0; i < lines.size(); i++) {
            text.append(replaced.getOrDefault(i, lines.get(i))).append(ends.get(i));
            List<String> after = added.get(i);
            if (after != null && ends.get(i).isEmpty()) {
                text.append(newline);
            }
            for (String line : after == null ? List.<String>of() : after) {
                text.append(line).append(newline);
            }
        }
        Path backup = backupFile();
        try {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            Files.write(file, text.toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new IniEditException("the settings file " + file + " could not be written ("
                    + e.getClass().getSimpleName() + ").", e);
        }
        lastBackup = backup;
        parse(text.toString());
    }

    /** The line after which a missing key goes: after the last key of its group, else the last line. */
    private int insertionLine(String key, Function<String, String> groupOf) {
        String group = groupOf == null ? null : groupOf.apply(key);
        int at = lines.size() - 1;
        if (group != null) {
            for (Entry entry : entries) {
                if (group.equals(groupOf.apply(entry.key()))) {
                    at = entry.last();
                }
            }
        }
        return at;
    }

    /** {@code broadsql.ini.20260801-093000.bak} next to the file; a later one gets -2, -3... */
    private Path backupFile() {
        String base = file.getFileName() + "." + BACKUP_STAMP.format(LocalDateTime.now());
        Path backup = file.resolveSibling(base + ".bak");
        for (int n = 2; Files.exists(backup); n++) {
            backup = file.resolveSibling(base + "-" + n + ".bak");
        }
        return backup;
    }

    private Entry last(String key) {
        Entry found = null;
        for (Entry entry : entries) {
            if (entry.key().equals(key)) {
                found = entry;
            }
        }
        return found;
    }

    /** Splits the text into physical lines, then into logical lines as the standard loader does. */
    private void parse(String text) {
        lines = new ArrayList<>();
        ends = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                int end = c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n' ? i + 2 : i + 1;
                lines.add(text.substring(start, i));
                ends.add(text.substring(i, end));
                start = end;
                i = end - 1;
            }
        }
        if (start < text.length()) {
            lines.add(text.substring(start));
            ends.add("");
        }
        entries = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = stripLeading(lines.get(i));
            // Blank lines and # or ! comments; a continued line is never a comment.
            if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == '!') {
                continue;
            }
            int first = i;
            int indent = lines.get(i).length() - line.length();
            StringBuilder logical = new StringBuilder(line);
            // An odd number of final backslashes continues the line on the next one.
            while (endsWithEscape(logical)) {
                logical.setLength(logical.length() - 1);
                if (i + 1 == lines.size()) {
                    break;
                }
                logical.append(stripLeading(lines.get(++i)));
            }
            entries.add(entry(logical.toString(), first, i, indent));
        }
    }

    /** The key ends at the first unescaped =, : or blank; blanks and one separator lead the value. */
    private static Entry entry(String logical, int first, int last, int indent) {
        int limit = logical.length();
        int keyLength = 0;
        int valueStart = limit;
        boolean separator = false;
        boolean backslash = false;
        while (keyLength < limit) {
            char c = logical.charAt(keyLength);
            if ((c == '=' || c == ':') && !backslash) {
                valueStart = keyLength + 1;
                separator = true;
                break;
            }
            if ((c == ' ' || c == '\t' || c == '\f') && !backslash) {
                valueStart = keyLength + 1;
                break;
            }
            backslash = c == '\\' && !backslash;
            keyLength++;
        }
        while (valueStart < limit) {
            char c = logical.charAt(valueStart);
            if (c != ' ' && c != '\t' && c != '\f') {
                if (separator || (c != '=' && c != ':')) {
                    break;
                }
                separator = true;
            }
            valueStart++;
        }
        return new Entry(decode(logical.substring(0, keyLength)), decode(logical.substring(valueStart)),
                logical.substring(valueStart), first, last, indent + valueStart, keyLength == limit);
    }

    private static String stripLeading(String line) {
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t' || line.charAt(i) == '\f')) {
            i++;
        }
        return line.substring(i);
    }

    private static boolean endsWithEscape(CharSequence text) {
        int count = 0;
        for (int i = text.length() - 1; i >= 0 && text.charAt(i) == '\\'; i--) {
            count++;
        }
        return count % 2 == 1;
    }

    /** The standard loader's unescaping, except that a malformed Unicode escape gives a plain u. */
    private static String decode(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            c = text.charAt(++i);
            if (c == 'u' && i + 4 < text.length() && HEX.matcher(text.substring(i + 1, i + 5)).matches()) {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c);
            }
        }
        return out.toString();
    }

    /**
     * The value as the standard loader reads it back: backslashes doubled, control and non-ASCII
     * characters escaped, a leading blank kept by an escape.
     */
    private static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\f' -> out.append("\\f");
                case ' ' -> out.append(i == 0 ? "\\ " : " ");
                default -> out.append(c < 0x20 || c > 0x7e ? String.format("\\u%04X", (int) c) : String.valueOf(c));
            }
        }
        return out.toString();
    }
}
