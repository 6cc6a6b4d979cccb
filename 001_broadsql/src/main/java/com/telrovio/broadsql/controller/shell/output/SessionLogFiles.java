package com.telrovio.broadsql.controller.shell.output;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The agreed names of the per-session activity log files. Creation writes only the header; the
 * retrieval re-reads the same names through {@link #list}/{@link #summary}.
 */
public final class SessionLogFiles {

    /** The marker between the configured name and the file date/time in legacy file names. */
    public static final String MARKER = "_SESSION_";

    /** The Log ID alphabet (RFC 4648 base32 without padding). */
    public static final String LOG_ID_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    /** The Log ID length: 10 symbols give 50 bits of entropy, no padding in the file name. */
    public static final int LOG_ID_LENGTH = 10;

    /** The bounded number of file-name attempts for one session. */
    static final int MAX_ATTEMPTS = 20;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The literal header title. */
    public static final String TITLE = "BroadSQL Activity Log";
    /** The header label for the Instance ID line. */
    public static final String INSTANCE_LABEL = "Instance ID : ";
    /** The header label for the Session ID line. */
    public static final String SESSION_LABEL = "Session ID  : ";
    /** The header label for the Log ID line. */
    public static final String LOG_ID_LABEL = "Log ID      : ";
    /** The header label for the Started line. */
    public static final String STARTED_LABEL = "Started     : ";
    /** The header label for the BroadSQL version line. */
    public static final String VERSION_LABEL = "BroadSQL    : ";
    /** The Instance ID written when no Instance ID is known. */
    public static final String UNAVAILABLE = "unavailable";

    /** The maximum folder entries examined by the reporting path. */
    public static final int MAX_ENTRIES = 10000;

    /** The number of leading lines searched for header values. */
    private static final int HEADER_LINES = 8;

    /**
     * STRICT is what rejects impossible dates such as 20250230; SMART would quietly adjust them.
     * STRICT needs "uuuu" rather than "yyyy", because "yyyy" would also require an era.
     */
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter
            .ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter HEADER_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The legacy whole-token file id (read for old files; never generated). */
    private static final String UUID =
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /** The new file id: a short, unguessable Log ID drawn from the alphabet. */
    private static final String LOG_ID = "[" + LOG_ID_ALPHABET + "]{" + LOG_ID_LENGTH + "}";

    /**
     * One event line: date, time, then one of the agreed events. Group 1 time, group 2 the
     * event kind, group 3 the SESSION ENDED reason, group 4 the connection id, group 5 the
     * optional environment of the connection.
     */
    private static final Pattern EVENT = Pattern.compile("^\\d{4}\\.\\d{2}\\.\\d{2} (\\d{2}:\\d{2}:\\d{2}) "
            + "(SESSION STARTED|SESSION ENDED(?: \\((.*)\\))?|CONNECTED (\\S+)(?: \\(Environment (\\S+)\\))?|DISCONNECTED \\S+)$");

    /** One activity log file found in the folder. */
    public record Entry(Path file, LocalDateTime started, String fileId) {
        /** The session's Log ID, or {@code null} for a file written before Log IDs existed
         *  (its name then carries the whole token). */
        public String logId() {
            // A legacy UUID token is lowercase hex with hyphens and 36 characters long, so it
            // never matches and gives null.
            return fileId.matches(LOG_ID) ? fileId : null;
        }
    }

    /**
     * The facts read back out of one log file. The {@code version} is the BroadSQL version
     * recorded in the file header.
     */
    public record Summary(Entry entry, String sessionId, String instanceId, String version,
            String ended, String endReason, List<String> connections) { }

    private SessionLogFiles() { }

    /** The agreed file-name pattern for a configured {@code LogFileNamePattern}. The group after
     *  the marker is a new Log ID or a legacy whole token. */
    public static Pattern namePattern(String logFileNamePattern) {
        // Each separator is tied to its id form by a lookahead: "_" only before a 10-symbol Log
        // ID, MARKER only before a lowercase hyphenated UUID. For a pattern "act", "act_<8
        // digits>_<6 digits>_<Log ID>.log" matches, while "act_SESSION_..." followed by a Log ID
        // does not. Group 1 is the date, group 2 the time and group 3 the id.
        return Pattern.compile("^" + Pattern.quote(logFileNamePattern)
                + "(?:_(?=\\d{8}_\\d{6}_" + LOG_ID + "\\.log$)"
                + "|" + MARKER + "(?=\\d{8}_\\d{6}_" + UUID + "\\.log$))"
                + "(\\d{8})_(\\d{6})_(" + LOG_ID + "|" + UUID + ")\\.log$");
    }

    /** The file name for one session start, {@code <pattern>_yyyyMMdd_HHmmss_<logId>.log}. */
    public static String fileName(String logFileNamePattern, LocalDateTime started, String logId) {
        return logFileNamePattern + "_" + FILE_DATE.format(started) + "_"
                + FILE_TIME.format(started) + "_" + logId + ".log";
    }

    /** A fresh unguessable Log ID from the secure source (50 bits of entropy). */
    public static String newLogId() {
        return logId(RANDOM.nextLong());
    }

    /** Deterministic base32 encoding of the low 50 bits. */
    static String logId(long bits) {
        char[] id = new char[LOG_ID_LENGTH];
        for (int i = LOG_ID_LENGTH - 1; i >= 0; i--) {
            // Five bits per symbol, with the lowest five bits becoming the last character. Ten
            // symbols use 50 bits, and the top 14 bits of the long are ignored. For example, 0
            // gives "AAAAAAAAAA" and 33 (binary 100001) gives "AAAAAAAABB".
            id[i] = LOG_ID_ALPHABET.charAt((int) (bits & 31));
            bits >>>= 5;
        }
        return new String(id);
    }

    /**
     * Creates the session's activity log file. The file is created new - an existing file
     * is never reused or overwritten - under a fresh Log ID. Two sessions of one instance that
     * start within the same wall-clock second are distinct by name alone (the Log ID is the
     * collision key); a name collision retries with a new Log ID, bounded by
     * {@link #MAX_ATTEMPTS}.
     *
     * @param folder the existing activity log folder (never created)
     * @param instanceId the server Instance ID, or {@code null} when unknown (the line then
     *        says {@value #UNAVAILABLE})
     * @return the created file, containing the seven-line header only (blank entry section)
     */
    public static Path create(Path folder, String logFileNamePattern, String instanceId,
            String sessionId, String version, LocalDateTime started) throws IOException {
        return create(folder, logFileNamePattern, instanceId, sessionId, version, started,
                SessionLogFiles::newLogId);
    }

    /**
     * This overload takes the id source as a parameter, so a fixed supplier makes names and
     * collisions reproducible.
     */
    static Path create(Path folder, String logFileNamePattern, String instanceId,
            String sessionId, String version, LocalDateTime started, Supplier<String> logIds)
            throws IOException {
        // A blank pattern would produce names that start with "_".
        if (logFileNamePattern == null || logFileNamePattern.isBlank()) {
            throw new IOException("LogFileNamePattern is blank");
        }
        // The folder is checked but never created here.
        if (!Files.isDirectory(folder)) {
            throw new IOException("the folder does not exist");
        }
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            String logId = logIds.get();
            Path file = folder.resolve(fileName(logFileNamePattern, started, logId));
            // CREATE_NEW fails with FileAlreadyExistsException if the name is taken. Because the
            // check and the creation are one step, two sessions cannot both claim the same name.
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                out.write(TITLE + "\n");
                // Only instanceId gets a substitute. A null sessionId or version is written as the
                // text "null".
                out.write(INSTANCE_LABEL + (instanceId == null ? UNAVAILABLE : instanceId) + "\n");
                out.write(SESSION_LABEL + sessionId + "\n");
                out.write(LOG_ID_LABEL + logId + "\n");
                out.write(STARTED_LABEL + HEADER_TIME.format(started) + "\n");
                out.write(VERSION_LABEL + version + "\n");
                // This blank line is the seventh header line. HEADER_LINES (8) covers all seven.
                out.write("\n");
            } catch (FileAlreadyExistsException collision) {
                // Each retry draws a new id from the supplier. A supplier that keeps returning a
                // taken id uses up all attempts.
                continue;
            }
            return file;
        }
        throw new IOException("no free file name after " + MAX_ATTEMPTS + " Log IDs");
    }

    /**
     * Lists the activity log files in the folder for one configured pattern and one date range,
     * newest first (at most {@link #MAX_ENTRIES} folder entries are examined). Never fails hard:
     * problems become notices (a vanished or unreadable folder here; per-file problems are
     * surfaced by {@link #summary}).
     *
     * @param from inclusive lower date bound, or {@code null} for none
     * @param to inclusive upper date bound, or {@code null} for none
     * @param notices receives the notes for examined entries (for example truncation)
     */
    public static List<Entry> list(Path folder, String logFileNamePattern, LocalDate from,
            LocalDate to, List<String> notices) {
        List<Entry> entries = new ArrayList<>();
        if (folder == null || !Files.isDirectory(folder)) {
            // A null folder appears as "null" in this notice.
            notices.add("The activity log folder " + folder + " does not exist.");
            return entries;
        }
        Pattern names = namePattern(logFileNamePattern);
        int examined = 0;
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(folder)) {
            for (Path path : dir) {
                // The cap counts every folder entry, including names that don't match. Directory
                // order is unspecified, so which entries fall within the cap is arbitrary.
                if (++examined > MAX_ENTRIES) {
                    notices.add("The activity log folder holds more than " + MAX_ENTRIES
                            + " entries; only the first " + MAX_ENTRIES + " were examined.");
                    break;
                }
                Matcher matcher = names.matcher(path.getFileName().toString());
                // With NOFOLLOW_LINKS, a symbolic link is skipped even when it points to a
                // matching regular file.
                if (!matcher.matches() || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                LocalDateTime started;
                try {
                    started = LocalDate.parse(matcher.group(1), FILE_DATE)
                            .atTime(LocalTime.parse(matcher.group(2), FILE_TIME));
                } catch (DateTimeParseException notADate) {
                    continue; // matches the pattern shape but not real dates (20250230)
                }
                LocalDate day = started.toLocalDate();
                // Both bounds are inclusive and apply to the date in the file name, not to the
                // file's timestamps.
                if ((from != null && day.isBefore(from)) || (to != null && day.isAfter(to))) {
                    continue;
                }
                entries.add(new Entry(path, started, matcher.group(3)));
            }
        } catch (IOException | RuntimeException folderFailure) {
            notices.add("The activity log folder " + folder + " cannot be listed ("
                    + folderFailure.getClass().getSimpleName() + ").");
        }
        // Newest first. The clock is second resolution plus a random suffix, so two starts in
        // the same second carry no creation-order key in the random Log ID. Ties within a
        // second are therefore broken by when the file was last written: the later-written
        // file is the newer run.
        entries.sort(Comparator.comparing(Entry::started)
                .thenComparing(SessionLogFiles::lastWrite)
                .reversed());
        return entries;
    }

    /** The file's last-modified time, for tie-breaking two runs started in one second. An
     *  unreadable time degrades to the epoch. */
    private static FileTime lastWrite(Entry entry) {
        try {
            return Files.getLastModifiedTime(entry.file(), LinkOption.NOFOLLOW_LINKS);
        } catch (IOException unreadable) {
            // The epoch sorts an unreadable file as the oldest among those started in the same
            // second.
            return FileTime.fromMillis(0);
        }
    }

    /** The Instance ID recorded in the file header, or {@code null}. */
    public static String instanceIdOf(Entry entry) {
        return headerValue(entry, INSTANCE_LABEL);
    }

    /** The Session ID recorded in the file header, or {@code null}. */
    public static String sessionIdOf(Entry entry) {
        return headerValue(entry, SESSION_LABEL);
    }

    /**
     * Returns the trimmed value of the first line with the label within the first eight lines. Any
     * read or decoding failure yields null.
     */
    private static String headerValue(Entry entry, String label) {
        try (BufferedReader reader = Files.newBufferedReader(entry.file(), StandardCharsets.UTF_8)) {
            String line;
            for (int i = 0; i < HEADER_LINES; i++) {
                if ((line = reader.readLine()) == null) { break; }
                if (line.startsWith(label)) {
                    return line.substring(label.length()).trim();
                }
            }
        } catch (IOException | RuntimeException readFailure) {
            // an unreadable header is shown as unknown; summary() reports the file-level problem
        }
        return null;
    }

    /**
     * Reads one log file for display, streamed line by line: the header facts and the session
     * events (end time with reason, distinct connection ids in first-appearance order).
     *
     * @throws IOException when the file cannot be opened or read
     */
    public static Summary summary(Entry entry) throws IOException {
        // For a legacy file the file-name token serves as the Session ID until a header line
        // replaces it. For a new file only the header can supply it.
        String sessionId = entry.logId() == null ? entry.fileId() : null;
        String instanceId = null;
        String version = null;
        String ended = null;
        String endReason = null;
        Set<String> connections = new LinkedHashSet<>();
        // REPLACE turns undecodable bytes into replacement characters rather than exceptions, so
        // one bad byte does not stop the summary.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Files.newInputStream(entry.file()), decoder))) {
            int number = 0;
            // readLine strips "\n", "\r\n" and "\r", so the "$" in EVENT also matches on files
            // with CRLF line endings.
            for (String line; (line = reader.readLine()) != null;) {
                number++;
                // Labels count only in the first eight lines, so a later line that starts with a
                // label cannot override a header value. Header lines without a label still go on
                // to EVENT matching.
                if (number <= HEADER_LINES) {
                    if (line.startsWith(INSTANCE_LABEL)) {
                        instanceId = line.substring(INSTANCE_LABEL.length()).trim();
                        continue;
                    }
                    if (line.startsWith(SESSION_LABEL)) {
                        sessionId = line.substring(SESSION_LABEL.length()).trim();
                        continue;
                    }
                    if (line.startsWith(VERSION_LABEL)) {
                        version = line.substring(VERSION_LABEL.length()).trim();
                        continue;
                    }
                }
                Matcher event = EVENT.matcher(line);
                if (!event.matches()) { continue; }
                // Every SESSION ENDED line overwrites the previous one, so the last one wins.
                if (event.group(2).startsWith("SESSION ENDED")) {
                    ended = event.group(1);
                    endReason = event.group(3); // null when no reason is given
                } else if (event.group(4) != null) {
                    connections.add(event.group(4)
                            + (event.group(5) == null ? "" : " (" + event.group(5) + ")"));
                }
            }
        }
        return new Summary(entry, sessionId, instanceId, version, ended, endReason,
                new ArrayList<>(connections));
    }
}
