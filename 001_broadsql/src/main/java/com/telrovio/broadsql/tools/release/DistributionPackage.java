package com.telrovio.broadsql.tools.release;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Copies the <em>deploy/</em> folder of the build into a distribution package,
 * puts the bundled Java runtime of the target platform next to it, names the
 * file and keeps a SHA-256 checksum next to it.
 *
 * One package per platform ships its own Java runtime.
 */
public final class DistributionPackage {

    /** The file name of a distribution package. */
    public static final Pattern PLATFORM_PACKAGE = Pattern.compile(
            "^BroadSQL-(\\d+\\.\\d+\\.\\d+|development)-((?:windows|linux)-(?:x64|aarch64))\\.zip$");

    private DistributionPackage() {
    }

    /** The package name: BroadSQL-&lt;version&gt;-&lt;platform&gt;.zip. */
    public static String fileName(final String version, final BundledRuntime.Platform platform) {
        // With version "1.2.3" and a platform id of "linux-x64" this gives
        // BroadSQL-1.2.3-linux-x64.zip.
        return "BroadSQL-" + version + "-" + platform.id() + ".zip";
    }

    /** The top folder of the ZIP, holding conf/, samples/, runtime/ and the rest. */
    public static String topFolder(final String version) {
        return "BroadSQL-" + version;
    }

    /**
     * The per-release overlays copied after the deploy folder: the settings
     * templates of the whole distribution, and the examples.
     */
    public record Overlays(Path conf, Path samples) {

        /**
         * Both null: write adds neither conf/ nor samples/ from outside deploy.
         */
        public static final Overlays NONE = new Overlays(null, null);

    }

    /** One packaged file: its source on disk, or its content in memory. */
    private record Source(Path file, byte[] bytes, int mode) {

        boolean directory() {
            // Neither a file nor bytes marks a folder entry.
            return file == null && bytes == null;
        }

    }

    /**
     * Writes one package per platform of the manifest, all into {@code outDir}.
     * On any failure the packages already written are deleted again and nothing
     * half-finished meets the distribution folder.
     *
     * @return the ZIPs, in manifest order
     */
    public static List<Path> writeAll(final BundledRuntime.Manifest manifest, final Path cache,
            final Path deployDir, final Overlays overlays, final Path outDir, final String version,
            final String isoDate, final PrintStream out) throws IOException {
        // Both checks run before outDir is created, so a failure here leaves nothing behind.
        final String mismatch = BundledRuntime.versionMismatch(manifest.platforms());
        if (mismatch != null) {
            throw new IOException("no package written: " + mismatch);
        }
        final List<String> deployProblems = deployProblems(deployDir, version);
        if (!deployProblems.isEmpty()) {
            throw new IOException("the deploy folder cannot be packaged: "
                    + String.join("; ", deployProblems));
        }
        Files.createDirectories(outDir);
        final List<Path> written = new ArrayList<>();
        var done = false;
        try {
            for (final BundledRuntime.Platform platform : manifest.platforms()) {
                // Checked inside the try, so a missing archive of a later platform also removes
                // the packages already written.
                final String problem = BundledRuntime.cachedArchiveProblem(platform, cache);
                if (problem != null) {
                    throw new IOException(problem + ". Run build.bat to download and verify it.");
                }
                final Path zip = outDir.resolve(fileName(version, platform));
                final Path sha = outDir.resolve(zip.getFileName() + BuildReleaseZip.SHA256_SUFFIX);
                Files.deleteIfExists(sha); // a stale checksum must not outlive the ZIP
                Files.deleteIfExists(zip); // a stale ZIP must not outlive a failed write
                // Added before the write so that the finally block also removes a half-written
                // ZIP.
                written.add(zip);

                final Path work = Files.createTempDirectory("broadsql-runtime-" + platform.id() + "-");
                try {
                    final BundledRuntime.Staged staged =
                            BundledRuntime.stage(manifest, platform, cache.resolve(platform.archive()), work.resolve("runtime"));
                    write(deployDir, overlays, manifest, platform, staged, version, zip.toFile(),
                            BuildReleaseZip.entryTime(isoDate));
                } finally {
                    // The unpacked runtime is removed whether or not staging or writing failed.
                    deleteTree(work);
                }
                // A ZIP that fails here is removed by the finally block below, as the message
                // says.
                final List<String> problems = problems(zip.toFile(), manifest, platform, version);
                if (!problems.isEmpty()) {
                    throw new IOException(zip.getFileName() + " is not a valid package, deleted: "
                            + String.join("; ", problems));
                }
                final String digest = BuildReleaseZip.sha256Hex(zip.toFile());
                // The "digest  name" form with two spaces, one line ending in a newline.
                Files.writeString(sha, digest + "  " + zip.getFileName() + "\n", StandardCharsets.UTF_8);
                final String checksumProblem = BuildReleaseZip.checksumProblem(zip.toFile());
                if (checksumProblem != null) {
                    throw new IOException("the SHA-256 checksum of " + zip.getFileName()
                            + " could not be verified: " + checksumProblem);
                }
                out.println("[DistributionPackage] " + zip + " (" + Files.size(zip) + " bytes, "
                        + platform.label() + ", Java runtime " + manifest.vendor() + " " + platform.version()
                        + "), SHA-256=" + digest);
            }
            // Checked only once every package is written, as it compares them all.
            final String runtimeMismatch = runtimeVersionMismatch(written, version);
            if (runtimeMismatch != null) {
                throw new IOException(runtimeMismatch);
            }
            done = true;
            return written;
        } catch (final Exception e) {
            // IOExceptions pass through unchanged; any other exception is wrapped so callers only
            // ever see an IOException.
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        } finally {
            // Deletes every package named so far, including the one whose write failed, because it
            // was added to written before it was written; the .sha256 goes with it.
            if (!done) {
                for (final Path zip : written) {
                    Files.deleteIfExists(zip);
                    Files.deleteIfExists(zip.resolveSibling(zip.getFileName() + BuildReleaseZip.SHA256_SUFFIX));
                }
            }
        }
    }

    /**
     * The IMPLEMENTOR_VERSION of the runtime a finished package ships, or null
     * if the package has no runtime/release.
     */
    static String runtimeVersion(final File zip, final String version) throws IOException {
        try (var file = ZipFile.builder().setFile(zip).get()) {
            final ZipArchiveEntry release = file.getEntry(topFolder(version) + "/runtime/release");
            if (release == null) {
                return null;
            }
            try (var in = file.getInputStream(release)) {
                return BundledRuntime.releaseProperties(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .get("IMPLEMENTOR_VERSION");
            }
        }
    }

    /**
     * Two packages of one release must ship the same Java runtime: they are
     * told apart by their platform name, the version they carry must be one and
     * the same.
     *
     * @return the finding, or null if all packages ship the same runtime
     */
    static String runtimeVersionMismatch(final List<Path> packages, final String version) throws IOException {
        // Sorted by file name, so the message lists the packages in a stable order.
        final Map<String, String> versions = new TreeMap<>();
        for (final Path zip : packages) {
            versions.put(zip.getFileName().toString(), runtimeVersion(zip.toFile(), version));
        }
        // Also true for an empty list. distinct counts null as one value, so packages that all
        // lack runtime/release count as the same.
        if (versions.values().stream().distinct().count() <= 1) {
            return null;
        }
        return "the packages ship different Java runtimes " + versions
                + ": every package of a release must ship the same version and build";
    }

    /**
     * The user content shipped empty: the launchers put these folders on the
     * classpath, the build creates them in deploy/ and every package must
     * contain them.
     */
    static final List<String> USER_FOLDERS = List.of("drivers", "extensions");

    /**
     * Below deploy/ exactly one settings file ships: the deploy folder carries
     * the settings templates of all platforms, so conf/ of the ZIP carries only
     * the one of its platform - and under the name the launchers read.
     */
    static final String SETTINGS_ENTRY = "conf/broadsql.ini";

    /** The folder of the systemd unit template and its installation script, below deploy/. */
    public static final String SERVICE_FOLDER = "service";

    /**
     * Everything that would make the deploy folder unfit for packaging.
     * Checked before anything is written, so a build never stops at the end
     * with a finished package that cannot run.
     */
    static List<String> deployProblems(final Path deployDir, final String version) throws IOException {
        final List<String> problems = new ArrayList<>();
        if (!Files.isDirectory(deployDir)) {
            problems.add(deployDir + " is not a folder");
            // The other checks need the folder, so the first finding is returned alone.
            return problems;
        }
        final String jarMismatch = BuildReleaseZip.jarVersionMismatch(deployDir.toFile(), version);
        if (jarMismatch != null) {
            problems.add(jarMismatch);
        }
        problems.addAll(DeskFreeCheck.problemsInDeploy(deployDir));
        // The runtime belongs to the package, not to the deploy folder: a
        // runtime of unknown origin in deploy/ would meet the pin check only by
        // luck.
        if (Files.exists(deployDir.resolve("runtime"))) {
            problems.add(deployDir.resolve("runtime") + " exists: the runtime is added to each "
                    + "package from its pinned archive, deploy holds none");
        }
        return problems;
    }

    /** Copies deployDir, the overlays and the runtime into one package. */
    static void write(final Path deployDir, final Overlays overlays, final BundledRuntime.Manifest manifest,
            final BundledRuntime.Platform platform, final BundledRuntime.Staged runtime, final String version,
            final File zip, final long time) throws IOException {
        // All file system reads happen before the ZIP is opened: a file that
        // cannot be read must not leave a half-written package behind.
        final TreeMap<String, Source> entries = new TreeMap<>();
        // Order matters: put replaces, so an overlay file overrides the deploy file of the same
        // path, and the settings and service steps see deploy and overlays together.
        addTree(entries, deployDir, "", null);
        if (overlays.conf() != null) {
            addTree(entries, overlays.conf(), "conf/", null);
        }
        if (overlays.samples() != null) {
            addTree(entries, overlays.samples(), "samples/", null);
        }
        // Runs after the conf overlay, so a template from the overlay is the one installed.
        settingsFile(entries, platform);
        serviceFolder(entries, platform);
        // The staged runtime comes after deploy and overlays, and RUNTIME-INFO.txt after the
        // runtime, so each wins over a same-named entry added before it.
        addTree(entries, runtime.root(), "runtime/", runtime.modes());
        // Describes the bundled runtime next to its own files.
        put(entries, "runtime/RUNTIME-INFO.txt", new Source(
                null,
                BundledRuntime.info(manifest, platform, version).getBytes(StandardCharsets.UTF_8),
                BuildReleaseZip.UNIX_FILE_MODE));

        final String top = topFolder(version);
        // If a read or write fails in here, the partial ZIP stays on disk; writeAll removes it.
        try (var zos = new ZipArchiveOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (final var e : entries.entrySet()) {
                final Source source = e.getValue();
                // The TreeMap sorts "a" before "a-b" and "a/b", so a folder entry is always
                // written before the entries below it; folder names get the trailing slash that
                // marks them as folders in the ZIP.
                final var entry = new ZipArchiveEntry(top + "/" + e.getKey() + (source.directory() ? "/" : ""));
                // The mode carries the Unix file type too: 0100644 is a regular file rw-r--r--,
                // 040755 a folder rwxr-xr-x.
                entry.setUnixMode(source.mode());
                // -1 means no fixed time; otherwise every entry gets the same time, so two builds
                // of the same input give equal entry times.
                if (time != -1) {
                    entry.setTime(time);
                }
                zos.putArchiveEntry(entry);
                if (source.file() != null) {
                    try (var in = Files.newInputStream(source.file())) {
                        in.transferTo(zos);
                    }
                } else if (source.bytes() != null) {
                    // Folder entries carry neither file nor bytes and get no content.
                    zos.write(source.bytes());
                }
                zos.closeArchiveEntry();
            }
        }
    }

    /**
     * Chooses the settings file of the right platform (conf/&lt;Name&gt;.ini of
     * the deploy folder) and installs it as conf/broadsql.ini: the deploy
     * folder carries the templates of all platforms, the ZIP only its one.
     */
    static void settingsFile(final TreeMap<String, Source> entries, final BundledRuntime.Platform platform)
            throws IOException {
        final String windowsTemplate = "conf/BroadSQL.ini";
        final String linuxTemplate = "conf/broadsqlux.ini";
        final Source template = entries.get(platform.windows() ? windowsTemplate : linuxTemplate);
        // A folder carrying the template's name counts as missing.
        if (template == null || template.directory()) {
            throw new IOException("the settings template deploy/"
                    + (platform.windows() ? windowsTemplate : linuxTemplate) + " of the "
                    + platform.label() + " package is missing");
        }
        // Both templates go, so neither ships under its own name; the chosen one keeps its source
        // and mode under the new name.
        entries.remove(windowsTemplate);
        entries.remove(linuxTemplate);
        put(entries, SETTINGS_ENTRY, template);
    }

    /**
     * The Linux-only pieces the package needs from deploy/: together they are
     * everything required to install BroadSQL as a systemd service.
     */
    public static final List<String> SERVICE_FILES = List.of(
            SERVICE_FOLDER + "/broadsql.service", SERVICE_FOLDER + "/install-service.sh");

    /**
     * The Linux packages ship the systemd unit and its installation script
     * under service/; a Windows package gets its launchers and documentation
     * without the folder. A Linux package missing either file fails the build.
     */
    static void serviceFolder(final TreeMap<String, Source> entries, final BundledRuntime.Platform platform)
            throws IOException {
        if (platform.windows()) {
            // Removes the folder entry and everything below it; nothing is required of a Windows
            // package.
            entries.keySet().removeIf(name -> name.equals(SERVICE_FOLDER)
                    || name.startsWith(SERVICE_FOLDER + '/'));
            return;
        }
        for (final String file : SERVICE_FILES) {
            final Source source = entries.get(file);
            // A folder with the file's name counts as missing.
            if (source == null || source.directory()) {
                throw new IOException("the " + platform.label() + " package needs deploy/" + file
                        + " (the systemd unit template and its installation script); it is missing");
            }
        }
    }

    /** Adds a folder to the package: its folders as entries, its files in tree order. */
    private static void addTree(final TreeMap<String, Source> entries, final Path dir, final String prefix,
            final Map<String, Integer> modes) throws IOException {
        if (!Files.isDirectory(dir)) {
            throw new IOException(dir + " is not a folder");
        }
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Sorted by path string so the order does not depend on the file system; dir itself is
            // left out.
            paths = walk.filter(path -> !path.equals(dir)).sorted(Comparator.comparing(Path::toString)).toList();
        }
        for (final Path path : paths) {
            // ZIP entry names use '/', also where the file system separator is '\'.
            final String relative = dir.relativize(path).toString().replace(File.separatorChar, '/');
            if (Files.isDirectory(path)) {
                put(entries, prefix + relative, new Source(null, null, BuildReleaseZip.UNIX_DIRECTORY_MODE));
                continue;
            }
            // Local runtime files do not belong into a distribution; only the
            // staged runtime (given with its modes) keeps all its files.
            if (BuildReleaseZip.isLocalRuntimeFile(path.getFileName().toString()) && modes == null) {
                continue;
            }
            final int mode;
            if (modes != null) {
                final Integer m = modes.get(relative);
                // The runtime's own modes keep their permission bits and gain the regular-file
                // type: 0755 becomes 0100755, a file without a mode 0100644.
                mode = 0100000 | (m == null ? 0644 : m);
            } else {
                // Shell scripts are executable, everything else is not.
                mode = relative.endsWith(".sh") ? BuildReleaseZip.UNIX_EXECUTABLE_MODE : BuildReleaseZip.UNIX_FILE_MODE;
            }
            put(entries, prefix + relative, new Source(path, null, mode));
        }
    }

    /** Adds an entry with all its missing folder entries. */
    private static void put(final TreeMap<String, Source> entries, final String name, final Source source) {
        entries.put(name, source);
        // Walks the parents from the deepest up, so "runtime/bin/java" also adds "runtime/bin" and
        // "runtime"; putIfAbsent keeps a folder entry that is already there, and slash > 0 skips a
        // name that starts with a slash.
        for (var slash = name.lastIndexOf('/'); slash > 0; slash = name.lastIndexOf('/', slash - 1)) {
            entries.putIfAbsent(name.substring(0, slash),
                    new Source(null, null, BuildReleaseZip.UNIX_DIRECTORY_MODE));
        }
    }

    /**
     * Deletes a folder, making every entry writable first: the unpacked
     * runtime may contain read-only files, which Windows only deletes once
     * they are writable.
     */
    static void deleteTree(final Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts "a/b" before "a", so a folder is empty by the time it is deleted.
            for (final Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                // The result is not checked; a file that stays read-only fails at the delete
                // below.
                p.toFile().setWritable(true);
                Files.deleteIfExists(p);
            }
        }
    }

    /**
     * Everything that would make the package unfit for release: the
     * launchers, the executability the launchers need, the runtime of the
     * pinned JDK with its license, the jar and the folders the launchers fill
     * or read. An empty list means that the build can finish.
     */
    public static List<String> problems(final File zip, final BundledRuntime.Manifest manifest,
            final BundledRuntime.Platform platform, final String version) throws IOException {
        // The launcher checks of the release ZIP apply to each package too.
        final List<String> problems = new ArrayList<>(BuildReleaseZip.packagedLauncherProblems(zip));
        final String top = topFolder(version) + "/";
        final String runtime = top + "runtime/";
        // Case-insensitive; matches bin/java, bin/javaw and their .exe forms at the start of a
        // name or after a slash.
        final var javaLauncher = Pattern.compile("(?i)(^|/)bin/javaw?(\\.exe)?$");
        try (var file = ZipFile.builder().setFile(zip).get()) {
            final Map<String, ZipArchiveEntry> byName = new TreeMap<>();
            for (final ZipArchiveEntry entry : Collections.list(file.getEntries())) {
                byName.put(entry.getName(), entry);
                final String name = entry.getName();
                // The prefix ends with a slash, so a sibling folder such as "BroadSQL-1.2.3x/"
                // does not pass.
                if (!name.startsWith(top)) {
                    problems.add(name + " is outside the package folder " + top);
                }
                if (entry.isUnixSymlink()) {
                    problems.add(name + " is a symbolic link");
                }
                final String lower = name.toLowerCase(Locale.ROOT);
                // Searching from length - 2 skips the trailing slash of a folder entry, so
                // "x/extensions/" gives "extensions/" and "x/lib/a.jar" gives "a.jar".
                final String basename = lower.substring(lower.lastIndexOf('/', lower.length() - 2) + 1);
                if (basename.startsWith("broadsql-desk")) {
                    problems.add(name + ": BroadSQL Desk is distributed separately");
                }
                // Free version: no extension JAR below extensions/ of the package.
                if (lower.startsWith((top + "extensions/").toLowerCase(Locale.ROOT)) && lower.endsWith(".jar")) {
                    problems.add(name + ": the free distribution ships no extension JAR");
                }
                // One runtime per package: a Java launcher outside the runtime
                // of the package, or one for another platform, means that
                // runtimes got into the ZIP without belonging to it.
                final var launcher = javaLauncher.matcher(name);
                if (launcher.find() && !entry.isDirectory()) {
                    if (!name.startsWith(runtime)) {
                        problems.add(name + ": a Java launcher outside " + runtime
                                + " (one runtime per package)");
                    } else if (platform.windows() != lower.endsWith(".exe")) {
                        problems.add(name + ": a Java launcher of another platform in the "
                                + platform.label() + " package");
                    }
                }
            }
            final ZipArchiveEntry java = byName.get(runtime + platform.javaPath());
            if (java == null) {
                problems.add("no " + runtime + platform.javaPath());
            } else if (!platform.windows() && (java.getUnixMode() & 0111) == 0) {
                problems.add(runtime + platform.javaPath() + " is not executable in the ZIP");
            }
            for (final String required : List.of("release", "NOTICE", "legal/java.base/LICENSE", "RUNTIME-INFO.txt")) {
                if (!byName.containsKey(runtime + required)) {
                    problems.add("no " + runtime + required);
                }
            }
            final ZipArchiveEntry release = byName.get(runtime + "release");
            if (release != null) {
                try (var in = file.getInputStream(release)) {
                    final var values = BundledRuntime.releaseProperties(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    // Compared exactly; a missing key counts as a mismatch and shows as null in
                    // the message.
                    if (!platform.os().equals(values.get("OS_NAME")) || !platform.arch().equals(values.get("OS_ARCH"))) {
                        problems.add("its runtime is for " + values.get("OS_NAME") + " " + values.get("OS_ARCH")
                                + ", not " + platform.os() + " " + platform.arch());
                    }
                    final String expected = "Temurin-" + platform.version();
                    if (!expected.equals(values.get("IMPLEMENTOR_VERSION"))) {
                        problems.add("its runtime is " + values.get("IMPLEMENTOR_VERSION")
                                + ", the manifest pins " + expected);
                    }
                }
            }
            if (!byName.containsKey(top + "lib/broadsql.jar")) {
                problems.add("no " + top + "lib/broadsql.jar");
            }
            // The settings file is the same on every platform: BroadSQL.ini
            // (Windows) and broadsqlux.ini (Linux) are no longer shipped.
            if (!byName.containsKey(top + SETTINGS_ENTRY)) {
                problems.add("no " + top + SETTINGS_ENTRY
                        + " (the settings file the launchers read)");
            }
            for (final String former : List.of("BroadSQL.ini", "broadsqlux.ini")) {
                if (byName.containsKey(top + "conf/" + former)) {
                    problems.add(top + "conf/" + former + ": the settings file is "
                            + SETTINGS_ENTRY + " on every platform since 5.6.0");
                }
            }
            for (final String folder : USER_FOLDERS) {
                final String prefix = top + folder + "/";
                // Its own folder entry is enough, so an empty folder passes.
                if (byName.keySet().stream().noneMatch(name -> name.startsWith(prefix))) {
                    problems.add("no " + prefix + " folder (the launchers put it on the "
                            + "classpath; the build creates it in deploy)");
                }
            }
            // A Linux package needs all service files, its script executable;
            // a Windows package must carry none of them.
            for (final String required : SERVICE_FILES) {
                final ZipArchiveEntry entry = byName.get(top + required);
                if (platform.windows()) {
                    if (entry != null) {
                        problems.add(top + required + ": the systemd unit and its script are for Linux only");
                    }
                    continue;
                }
                if (entry == null) {
                    problems.add("no " + top + required + " (needed to install the service by hand)");
                } else if (required.endsWith(".sh") && (entry.getUnixMode() & 0111) == 0) {
                    problems.add(top + required + " is not executable in the ZIP");
                }
            }
            // A Windows package has no place for the service: the folder and the
            // systemd unit would ship Linux files in the wrong package.
            if (platform.windows() && byName.keySet().stream()
                    .anyMatch(name -> name.startsWith(top + SERVICE_FOLDER + "/"))) {
                problems.add(top + SERVICE_FOLDER + "/: the service folder is for Linux only");
            }
        }
        return problems;
    }

}
