package com.telrovio.broadsql.controller.maintenance;

import com.telrovio.broadsql.controller.shell.output.SessionLogFiles;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the log files older than the configured number of days: the activity logs and the
 * application log {@code broadsql_main_yyyyMMdd.log}.
 *
 * <p>Deletion uses plain {@link Files#delete(Path)}. A file that cannot be deleted is counted, and
 * the count is reported on the console and in the log.
 */
public final class LogRetention {

    private static final Logger log = LoggerFactory.getLogger(LogRetention.class);

    /** Maximum number of entries examined in one folder; the rest waits for a later start. */
    static final int MAX_ENTRIES = 10_000;

    /** The date in a rolled log file name, parsed strictly. */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /** Application log file name; its only group is the date. */
    private static final Pattern APPLICATION_LOG = Pattern.compile("^broadsql_main_(\\d{8})\\.log$");

    /** @param notices messages for the user about folders or files that were not handled */
    public record Result(int days, int deleted, int failed, List<String> notices) {

        /** The console message, or {@code null} where there is nothing to report. */
        public String consoleLine() {
            if (deleted == 0 && failed == 0) {
                return null;
            }
            return "Log retention ("
                    + days
                    + " days): "
                    + deleted
                    + " old log file"
                    + (deleted == 1 ? "" : "s")
                    + " deleted"
                    + (failed == 0 ? "." : ", " + failed + " could not be deleted.");
        }
    }

    private LogRetention() {
    }

    /**
     * Deletes, in the activity log folder and in the application log folder, the log files whose
     * name date and modification instant are both older than {@code days} days.
     *
     * @param days the LogRetention setting; {@code <= 0} disables collection
     * @param activityFolder folder of the activity logs
     * @param activityPattern the current LogFileNamePattern
     * @param applicationFolder folder of the application log; {@code null} skips it
     * @param installationFolder where the program runs; neither folder may be this folder
     */
    public static Result run(
            int days,
            Path activityFolder,
            String activityPattern,
            Path applicationFolder,
            Path installationFolder,
            Clock clock) {
        List<String> notices = new ArrayList<>();
        if (days <= 0) {
            return new Result(days, 0, 0, notices);
        }
        // The date limit applies to the date in the name, the instant limit to the
        // modification time of the file.
        LocalDate today = LocalDate.now(clock);
        Instant now = clock.instant();
        LocalDate dateLimit = today.minusDays(days);
        Instant modifiedLimit = now.minus(days, ChronoUnit.DAYS);

        // A file matched by both activity patterns is deleted and counted once. Insertion order
        // keeps deletions in listing order.
        Set<Path> candidates = new LinkedHashSet<>();
        if (activityPattern != null && !activityPattern.isBlank()) {
            if (activityFolder != null) {
                // An optional segment may sit between the pattern and the 8-digit date.
                Pattern activity = Pattern.compile(
                        "^" + Pattern.quote(activityPattern) + "(_.+)?_(\\d{8})\\.log$");
                collect(activityFolder, activity, 2, dateLimit, modifiedLimit,
                        installationFolder, candidates, notices);
                // The second pass walks the same folder with the same checks. Its notices would
                // repeat those of the first pass, so they go to a list that is dropped.
                collect(activityFolder, SessionLogFiles.namePattern(activityPattern), 1,
                        dateLimit, modifiedLimit, installationFolder, candidates, new ArrayList<>());
            }
        } else {
            // A blank pattern would let almost any name ending in "_" and eight digits match. The
            // activity folder is therefore not touched at all.
            notices.add("Log retention: LogFileNamePattern is blank; no activity log file was deleted.");
        }
        if (applicationFolder != null) {
            collect(applicationFolder, APPLICATION_LOG, 1, dateLimit, modifiedLimit,
                    installationFolder, candidates, notices);
        }

        int deleted = 0;
        int failed = 0;
        // Deletion starts only after every folder has been listed, so a failure to list one folder
        // never leaves another half-processed.
        for (Path doomed : candidates) {
            try {
                Files.delete(doomed);
                deleted++;
            } catch (IOException | RuntimeException notRemoved) {
                // One failure does not stop the other deletions.
                failed++;
                log.info("Log retention: {} not deleted ({})",
                        doomed.getFileName(), notRemoved.getClass().getSimpleName());
            }
        }
        log.info("Log retention ({} days): {} deleted, {} not deleted", days, deleted, failed);
        return new Result(days, deleted, failed, notices);
    }

    private static void collect(
            Path folder,
            Pattern names,
            int dateGroup,
            LocalDate dateLimit,
            Instant modifiedLimit,
            Path installationFolder,
            Set<Path> candidates,
            List<String> notices) {
        // Folders that are unsafe to walk are skipped with a notice.
        String refusal = unsafeFolder(folder, installationFolder);
        if (refusal != null) {
            notices.add(
                    "Log retention: " + folder + " " + refusal + "; nothing was deleted there.");
            return;
        }
        // A missing folder, or one that is not a directory, holds nothing to delete and gets no
        // notice. Links were already refused by unsafeFolder.
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        int examined = 0;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            for (Path entry : entries) {
                // Every entry counts, matching or not, so a folder full of other files also stops
                // at MAX_ENTRIES.
                if (++examined > MAX_ENTRIES) {
                    notices.add("Log retention: " + folder
                            + " holds more than " + MAX_ENTRIES
                            + " entries; the others are examined at a later start.");
                    break;
                }
                if (eligible(entry, names, dateGroup, dateLimit, modifiedLimit)) {
                    candidates.add(entry);
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            notices.add("Log retention: " + folder + " cannot be listed ("
                    + unreadable.getClass().getSimpleName() + "); nothing was deleted there.");
        }
    }

    /**
     * The conditions of a deletion, each sufficient on its own to exclude: the name must match
     * and its date parse, the date must lie before the limit, the entry must be a regular file
     * that is not a link, and its modification instant must lie before the limit.
     */
    static boolean eligible(
            Path entry, Pattern names, int dateGroup, LocalDate dateLimit, Instant modifiedLimit) {
        Matcher matcher = names.matcher(entry.getFileName().toString());
        if (!matcher.matches()) {
            return false;
        }
        LocalDate date;
        try {
            // STRICT with uuuu rejects digit runs that are not real dates, such as month 13 or day
            // 30 of February. Such names are never deleted.
            date = LocalDate.parse(matcher.group(dateGroup), DATE);
        } catch (DateTimeParseException notAName) {
            return false;
        }
        if (!date.isBefore(dateLimit)) {
            return false;
        }
        try {
            // NOFOLLOW_LINKS describes a link itself rather than its target, so a link to an old
            // file is never deleted.
            BasicFileAttributes attributes =
                    Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isRegularFile()
                    && !attributes.isSymbolicLink()
                    && !attributes.isOther()
                    && attributes.lastModifiedTime().toInstant().isBefore(modifiedLimit);
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    /**
     * Refuses a folder that is not set, the root of a file system, the home folder, the
     * installation folder itself, or a link. Returns the reason, or {@code null} when the folder
     * may be walked.
     */
    static String unsafeFolder(Path folder, Path installationFolder) {
        if (folder == null) {
            return "is not set";
        }
        Path absolute = folder.toAbsolutePath().normalize();
        // After normalizing, only a root has no parent.
        if (absolute.getParent() == null) {
            return "is the root of a file system";
        }
        String home = System.getProperty("user.home");
        if (home != null && absolute.equals(Path.of(home).toAbsolutePath().normalize())) {
            return "is your home folder";
        }
        if (installationFolder != null
                && absolute.equals(installationFolder.toAbsolutePath().normalize())) {
            return "is the installation folder itself";
        }
        try {
            // Without following links, a dangling link still exists and reaches the link check
            // below.
            if (!Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) {
                // A folder that does not exist yet holds nothing to delete.
                return null;
            }
            BasicFileAttributes attributes =
                    Files.readAttributes(absolute, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attributes.isSymbolicLink() || attributes.isOther()) {
                return "is a link";
            }
        } catch (IOException unreadable) {
            return "cannot be inspected";
        }
        return null;
    }
}
