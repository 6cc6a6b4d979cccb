package com.telrovio.broadsql.tools.release;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class BuildReleaseZip {

    /**
     * Accepts the historical single ZIP names and the current platform suffixed names.
     * BroadSQL Desk and ShaWeR ZIPs are left out of this release manifest by the negative lookahead.
     */
    static final Pattern ZIP_NAME = Pattern.compile("(?i)^BroadSQL[-_](?!(?:Desk|ShaWeR)[-_])V?(.+?)(?:-((?:windows|linux)-(?:x64|aarch64)))?\\.zip$");
    /**
     * The empty platform comes first, so a version's historical single ZIP sorts above its
     * platform ZIPs. The list order is the row order within one version.
     */
    private static final List<String> PLATFORM_ORDER = List.of("", "windows-x64", "linux-x64", "windows-aarch64", "linux-aarch64");
    private static final Pattern NOTES_DATE = Pattern.compile("\\((\\d{4}-\\d{2}-\\d{2})\\)");

    /** Unix directory mode (drwxr-xr-x) of the zip's folders. */
    static final int UNIX_DIRECTORY_MODE = 040755;
    /** Unix file mode (-rwxr-xr-x) granted to launch scripts. */
    static final int UNIX_EXECUTABLE_MODE = 0100755;
    /** Unix file mode (-rw-r--r--) granted to all other files. */
    static final int UNIX_FILE_MODE = 0100644;

    /**
     * Extension of the SHA-256 companion published next to every package ZIP:
     * {@code <zip name>.sha256}, holding {@code "<64 hex>  <zip name>"}. Releases up to 5.4.5
     * were published with their SHA-1 too.
     */
    static final String SHA256_SUFFIX = ".sha256";

    public static void main(String[] args) throws Exception {
        // Only the first eight arguments are required here. The samples dir (index 8) may be
        // blank, and the runtime manifest (index 9) is rejected further down if absent.
        if (args.length < 8) {
            System.err.println("Usage: BuildReleaseZip <deployDir> <releasesDir> <version> <isoDate> <cdnBaseUrlOrEmpty> <canonicalConfDir> <releaseDocsDir> <releaseNotesDir> <canonicalSamplesDir> <bundledRuntimeManifest>");
            System.exit(1);
        }

        File deployDir = new File(args[0]);
        File releasesDir = new File(args[1]);
        String version = args[2];
        // Release date, yyyy-MM-dd.
        String isoDate = args[3];
        // Public base URL of the hosted packages; empty builds site-relative links.
        String cdnBaseUrl = args[4];
        // Canonical conf template directory.
        File canonicalConfDir = new File(args[5]);
        // Destination folder of DOWNLOADS.md.
        File releaseDocsDir = new File(args[6]);
        // Directory of per version release notes (<version>.md).
        File releaseNotesDir = new File(args[7]);

        if (!deployDir.isDirectory()) {
            System.err.println("[BuildReleaseZip] deploy directory not found: " + deployDir);
            System.exit(1);
        }
        // The jar carries the version it was built for in its manifest; a stale one is refused
        // before anything is packaged.
        assertJarManifestMatchesVersion(deployDir, version);
        // Guard of the free distribution boundary (see DeskFreeCheck): nothing reaches a ZIP
        // containing BroadSQL Desk. Checked before anything is zipped.
        List<String> deskProblems = DeskFreeCheck.problemsInDeploy(deployDir.toPath());
        if (!deskProblems.isEmpty()) {
            fail("the free distribution must not contain BroadSQL Desk, nothing zipped: " + deskProblems);
        }
        // The same for ShaWeR (see ShawerFreeCheck), including everything public outside deploy.
        List<String> shawerProblems = new ArrayList<>(ShawerFreeCheck.problemsInDeploy(deployDir.toPath()));
        shawerProblems.addAll(ShawerFreeCheck.problemsInPublicFolders(
            deployDir.toPath().toAbsolutePath().getParent()));
        if (!shawerProblems.isEmpty()) {
            fail("the free distribution must not contain ShaWeR, and nothing internal of ShaWeR may be"
                + " public, nothing zipped: " + shawerProblems);
        }
        // Created only after the jar, Desk and ShaWeR checks pass, so a refused deploy writes
        // nothing to the releases dir.
        releasesDir.mkdirs();

        // deploy/conf is refreshed from its canonical template (canonical files overwrite, extra
        // files are kept), samples too when their canonical folder is given.
        refreshCanonicalConf(canonicalConfDir, new File(deployDir, "conf"));
        // A blank samples argument leaves deploy/samples untouched.
        if (args.length > 8 && !args[8].isBlank()) {
            refreshCanonicalConf(new File(args[8]), new File(deployDir, "samples"));
        }
        // Canonical banner pass over the whole deploy before zipping (see DeployBanners): a
        // malformed banner fails the build here instead of shipping in the ZIP.
        for (Path file : DeployBanners.textFiles(deployDir.toPath())) {
            // Every text file is normalized first, so only banners that normalization cannot
            // repair reach the problem list below.
            DeployBanners.normalizeFile(file);
        }
        List<String> bannerProblems = DeployBanners.problems(deployDir.toPath());
        if (!bannerProblems.isEmpty()) {
            System.err.println("[BuildReleaseZip] malformed banner(s) in deploy: " + bannerProblems);
            System.exit(1);
        }
        // The same guard for the launchers' line endings, before the packages are built from deploy/.
        List<String> lineEndingProblems = DeployBanners.lineEndingProblems(deployDir.toPath());
        if (!lineEndingProblems.isEmpty()) {
            System.err.println("[BuildReleaseZip] launcher line ending problem(s) in deploy: " + lineEndingProblems);
            System.exit(1);
        }
        // Since 5.6.0 each package carries the Java runtime BroadSQL runs with (see BundledRuntime),
        // as described by the bundled runtime manifest; without it nothing is zipped, and a
        // package that cannot be written publishes nothing.
        if (args.length <= 9 || args[9].isBlank()) {
            fail("no bundled runtime manifest given (src/build/bundled-runtimes.properties), nothing zipped");
        }
        try {
            BundledRuntime.Manifest manifest = BundledRuntime.read(Path.of(args[9]));
            DistributionPackage.writeAll(manifest, BundledRuntime.cacheDir(), deployDir.toPath(),
                DistributionPackage.Overlays.NONE, releasesDir.toPath(), version, isoDate, System.out);
        } catch (IOException e) {
            fail(e.getMessage() + ". Nothing published for " + version + ".");
        }
        // DOWNLOADS.md is regenerated only after every package was written, so it never lists a
        // package that failed.
        regenerateDownloadsManifest(releasesDir, releaseNotesDir, new File(releaseDocsDir, "DOWNLOADS.md"), cdnBaseUrl);
    }

    /**
     * Fails with the error code if the deploy jar is not the one built for {@code version}; a jar
     * with no Implementation-Version fails too.
     */
    private static void assertJarManifestMatchesVersion(File deployDir, String version) throws IOException {
        String error = jarVersionMismatch(deployDir, version);
        if (error != null) fail(error);
    }

    /**
     * The pure core of {@link #assertJarManifestMatchesVersion}: the problem with the deploy jar
     * given the version being published, or {@code null} when it is the one built for it.
     */
    static String jarVersionMismatch(File deployDir, String version) throws IOException {
        File jar = new File(new File(deployDir, "lib"), "broadsql.jar");
        if (!jar.isFile()) return "deploy/lib/" + jar.getName() + " not found (" + jar + "). Run build.bat first.";
        String jarVersion = null;
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) jarVersion = manifest.getMainAttributes().getValue("Implementation-Version");
        }
        if (jarVersion == null || jarVersion.isBlank())
            return jar + " has no Implementation-Version in its manifest - was it built by this project's pom.xml?";
        // An exact comparison: "v5.6.0" in the manifest does not match "5.6.0" on the command
        // line.
        if (!jarVersion.equals(version))
            return jar + " was built for version " + jarVersion + ", but you're releasing " + version
                + ". Run build.bat " + version + " (and checkpoint), then publish again.";
        return null;
    }

    /**
     * Never returns normally, so callers treat it as the end of the run.
     */
    private static void fail(String message) {
        System.err.println("[BuildReleaseZip] " + message);
        System.exit(1);
    }

    /**
     * Reproduces the canonical template tree into deploy: every canonical file is copied over its
     * deploy counterpart. Extra files in deploy are kept - they are local state, not something a
     * release overwrites. A folder/file type clash aborts instead of silently shipping a corrupt conf.
     */
    static void refreshCanonicalConf(File canonicalConfDir, File deployConfDir) throws IOException {
        if (!canonicalConfDir.isDirectory()) {
            System.err.println("[BuildReleaseZip] No canonical conf template found at " + canonicalConfDir + " - deploy/conf left untouched.");
            return;
        }
        Path source = canonicalConfDir.toPath();
        Path target = deployConfDir.toPath();
        // Sorted, so every folder is created before the files it holds.
        List<Path> canonicalPaths;
        try (Stream<Path> walk = Files.walk(source)) {
            // Path natural order puts a parent before anything below it, since the parent is a
            // prefix of the child.
            canonicalPaths = walk.sorted().toList();
        }
        for (Path from : canonicalPaths) {
            // Resolving the string form, not the Path, lets source and target belong to different
            // file system providers.
            Path to = target.resolve(source.relativize(from).toString());
            if (Files.isDirectory(from)) {
                if (Files.exists(to) && !Files.isDirectory(to)) {
                    throw new IOException(to + " is a file but its canonical counterpart " + from + " is a folder");
                }
                Files.createDirectories(to);
            } else {
                if (Files.isDirectory(to)) {
                    throw new IOException(to + " is a folder but its canonical counterpart " + from + " is a file");
                }
                // Only canonical files are overwritten. Deploy files with no canonical counterpart
                // stay as they are.
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Local runtime leftovers in deploy (backups, lock files, database trace files): the release
     * zip must not carry them.
     */
    static boolean isLocalRuntimeFile(String name) {
        // Locale.ROOT keeps the case folding independent of the machine's locale. "db.LOCK" is
        // skipped like "db.lock".
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".bak") || lower.endsWith(".lock") || lower.endsWith(".trace.db");
    }

    /**
     * The fixed modification time every entry of the package ZIPs shares, derived from the release
     * date instead of the build's wall clock: the start of {@code isoDate} (yyyy-MM-dd) in the local
     * time zone.
     *
     * <p>Given an unparseable date it returns -1, and the entries' times are then left as they are.
     */
    static long entryTime(String isoDate) {
        try {
            // The local time zone is used, so the same date gives different entry times on
            // machines in different zones. Surrounding spaces are allowed.
            return LocalDate.parse(isoDate.trim())
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    static void zipDirectory(File sourceDir, File zipFile, String topFolder) throws IOException {
        zipDirectory(sourceDir, zipFile, topFolder, -1L);
    }

    /**
     * Writes the ZIP through Commons Compress so the Unix file modes - notably the executable bit
     * of the .sh launchers - are stored. A {@code time} other than -1 is set on every entry.
     */
    static void zipDirectory(File sourceDir, File zipFile, String topFolder, long time) throws IOException {
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(Files.newOutputStream(zipFile.toPath()))) {
            Path base = sourceDir.toPath();
            addDirectory(sourceDir, base, topFolder, zos, time);
        }
    }

    private static void addDirectory(File dir, Path base, String topFolder, ZipArchiveOutputStream zos, long time) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory cannot be read. Such a folder then contributes
        // only its own entry.
        if (files == null) {
            return;
        }
        // listFiles order is not guaranteed by the OS; sort for a reproducible ZIP.
        Arrays.sort(files);
        for (File file : files) {
            // Folders are always kept, even with a leftover-like name. Leftover files are filtered
            // at every depth.
            if (file.isDirectory() || !isLocalRuntimeFile(file.getName())) {
                // On-disk separators are normalized to '/' for cross-platform zip consumers.
                String relative = topFolder + "/" + base.relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                if (file.isDirectory()) {
                    // The trailing '/' marks the entry as a directory for ZIP readers.
                    ZipArchiveEntry entry = new ZipArchiveEntry(relative + "/");
                    entry.setUnixMode(UNIX_DIRECTORY_MODE);
                    if (time != -1L) entry.setTime(time);
                    zos.putArchiveEntry(entry);
                    zos.closeArchiveEntry();
                    // Recursing after the folder's own entry keeps every parent entry ahead of its
                    // children.
                    addDirectory(file, base, topFolder, zos, time);
                } else {
                    ZipArchiveEntry entry = new ZipArchiveEntry(relative);
                    // The suffix test is case-sensitive: "run.SH" gets the non-executable mode.
                    entry.setUnixMode(file.getName().endsWith(".sh") ? UNIX_EXECUTABLE_MODE : UNIX_FILE_MODE);
                    if (time != -1L) entry.setTime(time);
                    zos.putArchiveEntry(entry);
                    try (InputStream in = new FileInputStream(file)) {
                        in.transferTo(zos);
                    }
                    zos.closeArchiveEntry();
                }
            }
        }
    }

    /**
     * The line-ending problems of the launchers packaged in {@code zip}, plus every {@code .sh}
     * launcher that is not executable in it.
     */
    static List<String> packagedLauncherProblems(File zip) throws IOException {
        List<String> problems = new ArrayList<>();
        try (ZipFile zipFile = ZipFile.builder().setFile(zip).get()) {
            for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
                // Only entries DeployBanners assigns a required line ending are checked. A .sh
                // outside that set is not checked for its executable bit either.
                if (!entry.isDirectory()
                        && DeployBanners.requiredLineEnding(Path.of(entry.getName())) != null) {
                    String problem;
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        problem = DeployBanners.lineEndingProblem(entry.getName(), in.readAllBytes());
                    }
                    if (problem != null) problems.add(problem);
                    // 0111 is any of the owner, group and other execute bits. A mode with none of
                    // them is reported.
                    if (entry.getName().endsWith(".sh") && (entry.getUnixMode() & 0111) == 0) {
                        problems.add(entry.getName() + " is not executable in the ZIP");
                    }
                }
            }
        }
        return problems;
    }

    /** {@code <64 hex>  <file>} as written next to each package ZIP. */
    private static final Pattern SHA256_LINE = Pattern.compile("^([0-9a-f]{64}) [ *](\\S+)$");
    /** The hex line of a pre-5.4.6 {@code .sha1} companion. */
    private static final Pattern SHA1_HEX = Pattern.compile("^[0-9a-f]{40}$");

    /** SHA-256 of {@code file} as lowercase hex - the digest shown in DOWNLOADS.md. */
    static String sha256Hex(File file) throws Exception {
        return digestHex(file, "SHA-256");
    }

    /** SHA-1 of {@code file} as lowercase hex. */
    static String sha1Hex(File file) throws Exception {
        return digestHex(file, "SHA-1");
    }

    private static String digestHex(File file, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            // Read in 8 KiB chunks, so a large ZIP is never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two digits per byte, so 0x0a gives "0a": 64 characters for SHA-256, 40 for SHA-1.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Rebuilds DOWNLOADS.md deterministically from the package ZIPs present in the releases dir
     * plus the rows already recorded in DOWNLOADS.md itself (so releases are additive by default:
     * a run on a releases dir that holds just the new version keeps every published version
     * instead of wiping the site page). Rows of packages not present locally are kept verbatim;
     * the local ZIPs get rows built from the local files. Sorted newest version first, then by
     * platform; SHA-256 read from each ZIP's .sha256 companion (created if missing, after checking
     * the ZIP against the .sha1 that pre-5.4.6 releases published); the date from the release notes'
     * first line, falling back to the ZIP's modification date. The link is an absolute URL on the
     * hosting site when cdnBaseUrl is given, a site-relative one otherwise.
     */
    static void regenerateDownloadsManifest(File packagesDir, File releaseNotesDir, File downloadsMd, String cdnBaseUrl) throws Exception {
        // If packagesDir is missing or unreadable, no local rows are built and only the recorded
        // rows are written.
        File[] zips = packagesDir.listFiles((d, name) -> ZIP_NAME.matcher(name).matches());
        Map<String, File> zipsByName = new HashMap<>();
        if (zips != null) {
            for (File zip : zips) {
                zipsByName.put(zip.getName(), zip);
            }
        }
        // Recorded rows are kept only for packages that are not present locally.
        Map<String, String> keptRows = existingRows(downloadsMd);
        // A local ZIP replaces the recorded row with the same file name.
        keptRows.keySet().removeAll(zipsByName.keySet());
        List<String> names = new ArrayList<>(zipsByName.keySet());
        names.addAll(keptRows.keySet());
        // reversed() applies only to the version key: versions run newest first, platforms in
        // PLATFORM_ORDER, then names ascending. So 5.6.0 windows-x64, 5.6.0 linux-x64, then 5.5.0.
        names.sort(Comparator
                .comparing((String name) -> versionSortKey(packageVersion(name))).reversed()
                .thenComparing(name -> PLATFORM_ORDER.indexOf(packagePlatform(name)))
                .thenComparing(Comparator.naturalOrder()));

        StringBuilder sb = new StringBuilder("# Downloads\n\n")
                .append("Latest and past releases of BroadSQL. Each entry links to the distributable ZIP, its SHA-256 checksum and what changed in that release.\n\n")
                .append("Since BroadSQL 5.6.0, each release has one ZIP per platform, which includes the Java runtime BroadSQL runs with: `BroadSQL-<version>-windows-x64.zip` for Windows and `BroadSQL-<version>-linux-x64.zip` for Linux, on 64 bit Intel or AMD processors. You do not need to install Java. Earlier releases have a single ZIP, which needs Java 21 or later.\n\n")
                .append("A checksum lets you check that the file you downloaded is exactly the file published here, not damaged or altered on the way. It does not prove who published it, since it comes from the same site. See [Verifying a download](docs/security.html#verifying-a-download). Each ZIP has its checksum file next to it, with the same name followed by `.sha256`; releases up to 5.4.5 also keep their former SHA-1 file, `.sha1`.\n\n")
                .append("| Version | Date | Link | SHA-256 | Release Notes |\n")
                .append("|---|---|---|---|---|\n");
        for (String zipName : names) {
            if (keptRows.containsKey(zipName)) {
                sb.append(keptRows.get(zipName)).append('\n');
                continue;
            }
            File zipFile = zipsByName.get(zipName);
            String version = packageVersion(zipName);
            // Format-checked (64 hex, correct filename): a hand-written line with a wrong digest fails the build instead of shipping in DOWNLOADS.md.
            String sha256 = readOrCreateSha256(zipFile);
            String date = releaseNotesDate(releaseNotesDir, version).orElseGet(() -> isoDate(zipFile));
            // At most one trailing '/' is removed, so "base/" and "base" give the same link.
            String link = (cdnBaseUrl == null || cdnBaseUrl.isBlank()) ? "packages/" + zipName
                    : cdnBaseUrl.replaceAll("/$", "") + "/" + zipName;
            // A ZIP with no notes of its own must not point at a page that does not exist, so it
            // falls back to the release notes index.
            boolean hasOwnNotes = new File(releaseNotesDir, version + ".md").isFile();
            String notesLink = hasOwnNotes
                    ? "docs/release-notes/" + version + ".html" : "docs/release-notes/index.html";
            String notesLabel = hasOwnNotes ? "Release Notes " + version : "All release notes";
            sb.append("| ").append(version).append(" | ").append(date)
                    .append(" | [").append(zipName).append("](").append(link).append(")")
                    .append(" | `").append(sha256).append("`")
                    .append(" | [").append(notesLabel).append("](").append(notesLink).append(") |\n");
        }
        downloadsMd.getParentFile().mkdirs();
        Files.write(downloadsMd.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Rows already recorded in DOWNLOADS.md, keyed by the package file name their link points to. */
    static Map<String, String> existingRows(File downloadsMd) throws IOException {
        // Insertion order follows the file. For duplicate rows of one ZIP, the later row wins.
        Map<String, String> rows = new LinkedHashMap<>();
        if (downloadsMd == null || !downloadsMd.isFile()) {
            return rows;
        }
        for (String line : Files.readAllLines(downloadsMd.toPath(), StandardCharsets.UTF_8)) {
            Matcher m = DOWNLOADS_ROW.matcher(line);
            // A row whose link ZIP_NAME rejects, such as a Desk package, is dropped.
            if (m.matches() && ZIP_NAME.matcher(m.group(2)).matches()) {
                rows.put(m.group(2), line);
            }
        }
        return rows;
    }

    /** A DOWNLOADS.md table row: cell 1 is the version (digit-first), cell 3 links the package ZIP. */
    private static final Pattern DOWNLOADS_ROW = Pattern.compile("^\\| ([0-9][^ |]*) \\| [^|]* \\| \\[(BroadSQL[-_][^]]*\\.zip)\\].*$");

    /** {@code BroadSQL-3.9.18.zip} -> {@code 3.9.18}; a name that is not a package name is returned as is. */
    static String packageVersion(String zipName) {
        Matcher m = ZIP_NAME.matcher(zipName);
        // The lazy version group leaves the platform suffix out: "BroadSQL-5.6.0-windows-x64.zip"
        // gives "5.6.0", and "BroadSQL_V3.9.18.zip" gives "3.9.18".
        return m.matches() ? m.group(1) : zipName;
    }

    /** The package's platform suffix in lowercase; empty for historical packages, which have none. */
    static String packagePlatform(String zipName) {
        Matcher m = ZIP_NAME.matcher(zipName);
        // Lowercased because the pattern is case-insensitive and accepts "Windows-X64".
        return m.matches() && m.group(2) != null ? m.group(2).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The published SHA-256 of {@code zipFile}, always checked against the bytes actually shipped.
     *
     * <p>A missing {@code .sha256} is computed from the ZIP; if the ZIP has a pre-5.4.6 {@code .sha1}
     * instead, the ZIP must match it first. The {@code .sha256} is then verified before its digest
     * is returned.
     */
    static String readOrCreateSha256(File zipFile) throws Exception {
        File checksumFile = new File(zipFile.getParentFile(), zipFile.getName() + SHA256_SUFFIX);
        if (!checksumFile.isFile()) {
            File sha1File = new File(zipFile.getParentFile(), zipFile.getName() + ".sha1");
            // Applies only when no .sha256 exists yet. If there is no .sha1 either, the SHA-256 is
            // written with no prior check.
            if (sha1File.isFile()) {
                String published = Files.readString(sha1File.toPath(), StandardCharsets.UTF_8).trim();
                int space = published.indexOf(' ');
                // Only the first token counts, lowercased, so "ABC… name" and "abc…" compare
                // alike.
                String sha1 = (space < 0 ? published : published.substring(0, space)).toLowerCase();
                if (!SHA1_HEX.matcher(sha1).matches() || !sha1.equals(sha1Hex(zipFile))) {
                    throw new IllegalStateException(zipFile.getName() + " does not match its published SHA-1 file: no SHA-256 was written for it");
                }
            }
            // Written as "<hex>  <name>\n", which SHA256_LINE accepts after trimming.
            Files.write(checksumFile.toPath(), (sha256Hex(zipFile) + "  " + zipFile.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // A fresh companion is verified too, and so is any existing .sha256, against the current
        // ZIP bytes.
        String problem = checksumProblem(zipFile);
        if (problem != null) {
            throw new IllegalStateException(problem);
        }
        // Cannot be null here, since checksumProblem already accepted this line.
        return parseSha256(checksumFile, zipFile.getName());
    }

    /** The SHA-256 a companion declares for {@code zipName}, or {@code null} if it is not one. */
    private static String parseSha256(File checksumFile, String zipName) throws IOException {
        // Trimming accepts a trailing newline. Content with a second line cannot match, because
        // \S+ does not cross a line break.
        String content = Files.readString(checksumFile.toPath(), StandardCharsets.UTF_8).trim();
        Matcher m = SHA256_LINE.matcher(content);
        if (m.matches() && m.group(2).equals(zipName)) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Verifies a package ZIP against the checksum file sitting next to it: {@code null} when it
     * matches, otherwise a description of the problem. Besides the digest, the file name in the
     * line must be the ZIP's, since a shifted companion must not vouch for another package.
     */
    static String checksumProblem(File zipFile) throws Exception {
        File checksumFile = new File(zipFile.getParentFile(), zipFile.getName() + SHA256_SUFFIX);
        if (!checksumFile.isFile()) return zipFile.getName() + " has no " + SHA256_SUFFIX + " checksum file";
        String declared = parseSha256(checksumFile, zipFile.getName());
        if (declared == null) return checksumFile.getName() + " is not a SHA-256 checksum line for " + zipFile.getName();
        if (!declared.equals(sha256Hex(zipFile))) return checksumFile.getName() + " does not match the SHA-256 of " + zipFile.getName();
        return null;
    }

    /**
     * Everything a public copy of the releases can show about a package's checksum: each ZIP's
     * companion must match its bytes and the digest DOWNLOADS.md publishes - so a swapped binary,
     * one edited .sha256 or one edited DOWNLOADS.md is reported.
     */
    static List<String> packageChecksumProblems(File packagesDir, File downloadsMd) throws Exception {
        List<String> problems = new ArrayList<>();
        File[] zips = packagesDir.listFiles((d, name) -> ZIP_NAME.matcher(name).matches());
        String downloads = downloadsMd != null && downloadsMd.isFile()
                ? Files.readString(downloadsMd.toPath(), StandardCharsets.UTF_8) : "";
        // A missing or unreadable packages dir reports no problems at all.
        if (zips == null) return problems;
        for (File zip : zips) {
            String problem = checksumProblem(zip);
            if (problem != null) { problems.add(problem); continue; }
            String digest = parseSha256(new File(packagesDir, zip.getName() + SHA256_SUFFIX), zip.getName());
            boolean listed = false;
            for (String line : downloads.split("\n")) {
                // Every line linking the ZIP is checked, so each duplicate row must show the same
                // digest.
                if (line.contains("[" + zip.getName() + "]")) {
                    listed = true;
                    if (!line.contains("`" + digest + "`")) {
                        problems.add("DOWNLOADS.md shows another checksum for " + zip.getName());
                    }
                }
            }
            // A null downloadsMd turns off the listing check. A path to a missing file reports
            // every ZIP as unlisted.
            if (!listed && downloadsMd != null) {
                problems.add("DOWNLOADS.md does not list " + zip.getName());
            }
        }
        return problems;
    }

    private static Optional<String> releaseNotesDate(File releaseNotesDir, String version) throws IOException {
        File notes = new File(releaseNotesDir, version + ".md");
        if (!notes.isFile()) {
            return Optional.empty();
        }
        String firstLine = Files.readString(notes.toPath(), StandardCharsets.UTF_8).lines().findFirst().orElse("");
        Matcher m = NOTES_DATE.matcher(firstLine);
        // Only the first "(dddd-dd-dd)" on the first line is taken. Its shape is checked, not
        // whether it is a real calendar date.
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    private static String isoDate(File file) {
        try {
            return Files.getLastModifiedTime(file.toPath()).toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDate().toString();
        } catch (IOException e) {
            // This text ends up as is in the Date cell.
            return "unknown";
        }
    }

    /**
     * Sort key so numeric version segments compare numerically (2.9.46 > 2.9.9) while textual
     * parts ("-beta") compare as text.
     */
    private static String versionSortKey(String version) {
        // Splits the version into runs of digits and non-digits: "2.9.46" gives "2", ".", "9",
        // ".", "46".
        Matcher m = Pattern.compile("\\d+|\\D+").matcher(version);
        StringBuilder key = new StringBuilder();
        while (m.find()) {
            String part = m.group();
            // Digit runs are zero-padded to 20 characters, so "46" outranks "9" as text. A key
            // that is a prefix of another sorts lower, so 5.6.0-beta ranks above 5.6.0.
            key.append(Character.isDigit(part.charAt(0)) ? String.format("%20s", part).replace(' ', '0') : part);
        }
        return key.toString();
    }
}
