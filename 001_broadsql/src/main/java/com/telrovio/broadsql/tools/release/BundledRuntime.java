package com.telrovio.broadsql.tools.release;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Everything that turns the pinned Java runtime of a release into the files of its distribution
 * packages: reading the manifest, keeping the pinned archives in the runtime cache,
 * downloading them (size and SHA-256 checked) and verifying them again every time they are used,
 * extracting one into a platform package, checking the extracted runtime (release file and
 * modules), generating the {@code RUNTIME-INFO.txt} file of a package, and suggesting updates.
 *
 * <p>The archives are downloaded from the addresses the manifest pins and checked against its
 * sizes and SHA-256; a {@code BROADSQL_RUNTIME_CACHE} folder holding the pinned archives lets a
 * build run offline.
 */
public final class BundledRuntime {

    public static final String MANIFEST = "src/build/bundled-runtimes.properties";
    public static final String FOLDER = "runtime";
    public static final String INFO_FILE = "RUNTIME-INFO.txt";
    public static final String CACHE_VARIABLE = "BROADSQL_RUNTIME_CACHE";

    /** The modules a staged runtime must contain. */
    static final List<String> REQUIRED_MODULES = List.of(
            "java.base", "java.desktop", "java.logging", "java.management", "java.naming",
            "java.net.http", "java.scripting", "java.sql", "java.xml",
            "jdk.charsets", "jdk.crypto.ec", "jdk.dynalink", "jdk.httpserver",
            "jdk.localedata", "jdk.unsupported", "jdk.zipfs");

    private static final Pattern PLATFORM_ID = Pattern.compile("^(windows|linux)-(x64|aarch64)$");
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern TEMURIN_VERSION = Pattern.compile("^\\d+(\\.\\d+)*\\+\\d+$");
    private static final Pattern ARCHIVE = Pattern.compile("^[A-Za-z0-9._+-]+\\.(zip|tar\\.gz)$");

    private BundledRuntime() {
    }

    /** One pinned Temurin JRE archive, for one platform. */
    public record Platform(String id, String version, String os, String arch,
                           String archive, String url, String sha256, long size,
                           String source, String sourceSha256) {

        public boolean windows() {
            return id.startsWith("windows-");
        }

        /** The launcher that must exist inside the runtime once it is extracted. */
        public String javaPath() {
            return windows() ? "bin/java.exe" : "bin/java";
        }

        /** The platform as users read it, such as "Windows x64". */
        public String label() {
            // Ids are validated as <os>-<arch> before any Platform exists, so there are always
            // exactly two parts: linux-aarch64 gives "Linux aarch64".
            String[] parts = id.split("-");
            return Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1)
                    + " " + parts[1];
        }
    }

    /** The parsed contents of {@value #MANIFEST}. */
    public record Manifest(String feature, String vendor, String implementor, String licence,
                           List<Platform> platforms) {

        public Platform platform(String id) {
            return platforms.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
        }
    }

    /** Parses and validates the manifest, so the build fails early and explains every problem at once. */
    public static Manifest read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IOException("the bundled runtime manifest " + file + " is missing");
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }

        List<String> problems = new ArrayList<>();
        String feature = required(p, "feature", problems);
        String vendor = required(p, "vendor", problems);
        String implementor = required(p, "implementor", problems);
        String licence = required(p, "licence", problems);

        List<Platform> platforms = new ArrayList<>();
        String ids = required(p, "platforms", problems);
        if (ids != null) {
            for (String raw : ids.split(",")) {
                String id = raw.trim();
                if (!PLATFORM_ID.matcher(id).matches()) {
                    problems.add("platform \"" + id + "\" is not <windows|linux>-<x64|aarch64>");
                } else {
                    Platform platform = platform(p, id, problems);
                    if (platform != null) {
                        // A duplicate is still added, but the recorded problem makes read() throw,
                        // so a manifest with duplicates is never returned.
                        if (platforms.stream().anyMatch(q -> q.id().equals(id))) {
                            problems.add("platform " + id + " is listed twice");
                        }
                        platforms.add(platform);
                    }
                }
            }
            // Reported only when nothing else is wrong: a value such as "," splits into no ids at
            // all, while invalid ids have already been explained.
            if (platforms.isEmpty() && problems.isEmpty()) {
                problems.add("no platform is listed");
            }
            // Versions are gathered from the raw properties, including platforms that failed other
            // checks, so a version mismatch is reported together with every other problem.
            Map<String, String> versions = new LinkedHashMap<>();
            for (String raw : ids.split(",")) {
                String version = p.getProperty(raw.trim() + ".version");
                if (PLATFORM_ID.matcher(raw.trim()).matches() && version != null
                        && !version.isBlank()) {
                    versions.put(raw.trim(), version.trim());
                }
            }
            String mismatch = versionMismatch(versions);
            if (mismatch != null) {
                problems.add(mismatch);
            }
        }

        if (!problems.isEmpty()) {
            throw new IOException("the bundled runtime manifest " + file + " is invalid: "
                    + String.join("; ", problems));
        }
        // The list is copied, so the returned manifest cannot be changed through it.
        return new Manifest(feature, vendor, implementor, licence, List.copyOf(platforms));
    }

    private static Platform platform(Properties p, String id, List<String> problems) {
        int before = problems.size();
        String version = required(p, id + ".version", problems);
        String os = required(p, id + ".os", problems);
        String arch = required(p, id + ".arch", problems);
        String archive = required(p, id + ".archive", problems);
        String url = required(p, id + ".url", problems);
        String sha256 = required(p, id + ".sha256", problems);
        String size = required(p, id + ".size", problems);
        String source = required(p, id + ".source", problems);
        String sourceSha256 = required(p, id + ".sourceSha256", problems);
        if (problems.size() > before) {
            return null; // already explained, the remaining checks would only repeat the noise
        }

        if (!TEMURIN_VERSION.matcher(version).matches()) {
            problems.add(id + ".version \"" + version + "\" is not a Temurin version such as 21.0.13+9");
        }
        if (!ARCHIVE.matcher(archive).matches()) {
            problems.add(id + ".archive \"" + archive + "\" is not a .zip or .tar.gz file name");
        } else if (id.startsWith("windows-") != archive.endsWith(".zip")) {
            problems.add(id + ".archive \"" + archive
                    + "\": the vendor ships a .zip for Windows and a .tar.gz for Linux");
        }
        for (String[] address : new String[][] {{"url", url}, {"source", source}}) {
            if (!address[1].startsWith("https://")) {
                problems.add(id + "." + address[0] + " must be an https:// address");
            }
        }
        if (!url.endsWith("/" + archive)) {
            problems.add(id + ".url does not end with the archive name " + archive);
        }
        if (TEMURIN_VERSION.matcher(version).matches()) {
            // Temurin's own naming: OpenJDK21U-jre_x64_windows_hotspot_21.0.13_9.zip
            if (!archive.contains("_" + version.replace('+', '_') + ".")) {
                problems.add(id + ".archive \"" + archive + "\" is not the archive of Temurin "
                        + version);
            }
            for (String[] address : new String[][] {{"url", url}, {"source", source}}) {
                // For example, the release jdk-21.0.13+9 must appear as the path segment
                // /jdk-21.0.13%2B9/, with '+' percent-encoded as it appears in the addresses.
                if (!address[1].contains("/" + releaseName(version).replace("+", "%2B") + "/")) {
                    problems.add(id + "." + address[0] + " is not an address of the release "
                            + releaseName(version));
                }
            }
        }
        for (String[] digest : new String[][] {
                {"sha256", sha256}, {"sourceSha256", sourceSha256}}) {
            if (!SHA256.matcher(digest[1]).matches()) {
                problems.add(id + "." + digest[0] + " is not 64 lowercase hexadecimal digits");
            }
        }
        // bytes stays -1 when the text is not a number, so one message covers both non-numbers and
        // zero or negative sizes.
        long bytes = -1;
        try {
            bytes = Long.parseLong(size);
        } catch (NumberFormatException ignored) {
            // reported just below
        }
        if (bytes <= 0) {
            problems.add(id + ".size \"" + size + "\" is not a number of bytes");
        }
        // The checks above explained anything wrong: the remaining ones would only repeat it.
        return problems.size() > before ? null
                : new Platform(id, version, os, arch, archive, url, sha256, bytes, source, sourceSha256);
    }

    /** The name Temurin gives a release: {@code jdk-21.0.13+9}. */
    static String releaseName(String version) {
        return "jdk-" + version;
    }

    /**
     * A problem when the platforms pin different Temurin versions, or {@code null} when they all
     * pin the same one: every package of a release must ship the same Java runtime.
     */
    static String versionMismatch(List<Platform> platforms) {
        Map<String, String> versions = new LinkedHashMap<>();
        platforms.forEach(p -> versions.put(p.id(), p.version()));
        return versionMismatch(versions);
    }

    private static String versionMismatch(Map<String, String> versions) {
        // At most one distinct version, including none at all, means there is no mismatch.
        if (versions.values().stream().distinct().count() <= 1) {
            return null;
        }
        List<String> pins = versions.entrySet().stream()
                .map(e -> e.getKey() + ".version=" + e.getValue()).toList();
        return "the platforms pin different Temurin releases (" + String.join(", ", pins)
                + "): every package of a release must ship the same Java runtime version and build."
                + " Pin the newest release published for every platform";
    }

    /**
     * Values are trimmed, and a blank value counts as missing.
     */
    private static String required(Properties p, String key, List<String> problems) {
        String value = p.getProperty(key);
        if (value == null || value.isBlank()) {
            problems.add(key + " is missing");
            return null;
        }
        return value.trim();
    }

    // ---------------------------------------------------------------------------------------
    // The runtime cache
    // ---------------------------------------------------------------------------------------

    /**
     * The folder holding the pinned runtime archives: {@code BROADSQL_RUNTIME_CACHE}, or a folder
     * of the user's home shared by every checkout.
     */
    public static Path cacheDir() {
        // A non-blank override wins and is trimmed; otherwise every checkout of the same user
        // shares one cache.
        String override = System.getenv(CACHE_VARIABLE);
        if (override != null && !override.isBlank()) {
            return Path.of(override.trim());
        }
        return Path.of(System.getProperty("user.home"), ".broadsql-build", "runtime-cache");
    }

    /** A reason this archive of the cache cannot be the pinned one, or {@code null} if it can. */
    public static String cachedArchiveProblem(Platform p, Path cache) throws IOException {
        Path archive = cache.resolve(p.archive());
        if (!Files.isRegularFile(archive)) {
            return "the " + p.label() + " runtime archive " + p.archive()
                    + " is not in the runtime cache " + cache;
        }
        // The size is compared first so a wrong file is rejected without reading it through the
        // digest.
        long size = Files.size(archive);
        if (size != p.size()) {
            return archive + " has " + size + " bytes, the manifest pins " + p.size()
                    + ": a damaged or different file";
        }
        String digest = sha256(archive);
        if (!digest.equals(p.sha256())) {
            return archive + " has the SHA-256 " + digest + ", the manifest pins "
                    + p.sha256() + ": a damaged or different file";
        }
        return null;
    }

    /** Every archive of the whole manifest that the cache cannot provide: the offline precheck. */
    public static List<String> cacheProblems(Manifest manifest, Path cache) throws IOException {
        List<String> problems = new ArrayList<>();
        for (Platform p : manifest.platforms()) {
            String problem = cachedArchiveProblem(p, cache);
            if (problem != null) {
                problems.add(problem);
            }
        }
        return problems;
    }

    /**
     * Makes the pinned archive available in the cache: a verified copy already there is used,
     * anything else is downloaded from the pinned address and verified — first size and
     * SHA-256 into a temporary file, only verified archives are moved into the cache.
     */
    public static Path acquire(Platform p, Path cache, PrintStream out) throws IOException {
        Path archive = cache.resolve(p.archive());
        String problem = cachedArchiveProblem(p, cache);
        if (problem == null) {
            out.println("[BundledRuntime] " + p.label() + ": " + p.archive()
                    + " (cached, SHA-256 verified)");
            return archive;
        }
        // Only a present but mismatching file is announced; a missing one is simply downloaded.
        if (Files.exists(archive)) {
            out.println("[BundledRuntime] " + problem + ": downloading it again");
        }

        Files.createDirectories(cache);
        // The temporary file sits in the cache folder itself, so the final ATOMIC_MOVE stays
        // within one file store, and its generated name keeps two concurrent builds from writing
        // the same file.
        Path part = Files.createTempFile(cache, p.archive() + ".", ".part");
        try {
            out.println("[BundledRuntime] " + p.label() + ": downloading " + p.url()
                    + " (" + (p.size() / (1024 * 1024)) + " MB)");
            download(p.url(), part);

            long bytes = Files.size(part);
            if (bytes != p.size()) {
                throw new IOException("the download of " + p.url() + " has " + bytes
                        + " bytes, the manifest pins " + p.size() + ": refused, nothing kept");
            }
            String digest = sha256(part);
            if (!digest.equals(p.sha256())) {
                throw new IOException("the download of " + p.url() + " has the SHA-256 "
                        + digest + ", the manifest pins " + p.sha256() + ": refused, nothing kept");
            }
            Files.move(part, archive, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            out.println("[BundledRuntime] " + p.label() + ": " + p.archive()
                    + " downloaded, SHA-256 verified");
        } finally {
            // After a successful move the part file is gone and this does nothing; after any
            // failure it removes the partial download, so the cache only ever gains verified
            // archives.
            Files.deleteIfExists(part);
        }
        return archive;
    }

    /** Downloads {@code url} into {@code target}, following the publisher's redirect. */
    static void download(String url, Path target) throws IOException {
        URLConnection connection = URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(30_000);
        // Timeouts are in milliseconds. The read timeout applies to each wait for data, not to the
        // whole transfer.
        connection.setReadTimeout(120_000);
        if (connection instanceof HttpURLConnection http) {
            // HttpURLConnection follows a redirect only within the same protocol; any final status
            // other than 200 fails.
            http.setInstanceFollowRedirects(true);
            int status = http.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("the download of " + url + " failed: HTTP " + status);
            }
        }
        try (InputStream in = new BufferedInputStream(connection.getInputStream());
                OutputStream file = Files.newOutputStream(target)) {
            in.transferTo(file);
        }
    }

    static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = in.read(buffer)) != -1;) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte, so 32 digest bytes give the 64 characters the
                // SHA256 pattern expects.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only surfaces as an IOException
            // like the other failures.
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Extracting and checking a runtime
    // ---------------------------------------------------------------------------------------

    /** The folder of a staged runtime and the unix mode of each of its files. */
    public record Staged(Path root, Map<String, Integer> modes) {
    }

    /**
     * Extracts the cached archive of {@code p} into {@code workDir} and strips Adoptium's single
     * top folder. Symbolic and hard links (the legal folder of Linux) are copied as the files
     * they point to, so the runtime ends up with regular files and folders only. The unix
     * permissions are returned so the writers can keep an exact {@code bin/java}.
     */
    public static Staged stage(Manifest manifest, Platform p, Path archive, Path workDir)
            throws IOException {
        // The archive is hashed again even though acquire verified it, so a file changed in the
        // cache since then is never extracted.
        String digest = sha256(archive);
        if (!digest.equals(p.sha256())) {
            throw new IOException(archive + " has the SHA-256 " + digest
                    + ", the manifest pins " + p.sha256());
        }
        Files.createDirectories(workDir);
        // The folder must be empty, so leftovers of an earlier run can never end up in a package.
        try (Stream<Path> existing = Files.list(workDir)) {
            if (existing.findAny().isPresent()) {
                throw new IOException(workDir + " is not empty");
            }
        }

        // Sorted by path, so the modes handed to the writers come in a stable order.
        Map<String, Integer> modes = new TreeMap<>();
        Map<String, String> links = new LinkedHashMap<>();
        // A one-element array acts as a holder relative() can fill on the first entry and read on
        // every later one.
        String[] top = {null}; // null until the first entry names the top folder

        if (p.archive().endsWith(".zip")) {
            try (ZipFile zip = ZipFile.builder().setPath(archive).get()) {
                for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                    if (entry.isUnixSymlink()) {
                        // copied once every regular file exists
                        String name = relative(entry.getName(), top);
                        if (name != null) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                // A symbolic link's target is relative to the link's own folder,
                                // so that folder is prefixed. For example, a link
                                // legal/java.desktop/LICENSE holding ../java.base/LICENSE is
                                // stored as legal/java.desktop/../java.base/LICENSE and later
                                // normalized to legal/java.base/LICENSE.
                                links.put(name, parentOf(name)
                                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                        continue;
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        extract(entry, entry.getUnixMode(), in, workDir, modes, top);
                    }
                }
            }
        } else {
            try (InputStream file = new BufferedInputStream(Files.newInputStream(archive));
                    TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(file))) {
                TarArchiveEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    if (entry.isSymbolicLink()) {
                        String name = relative(entry.getName(), top);
                        if (name != null) {
                            links.put(name, parentOf(name) + entry.getLinkName());
                        }
                        continue;
                    }
                    if (entry.isLink()) {
                        // a hard link names another entry of the archive, taken relative to
                        // the runtime folder once the top folder is stripped
                        String name = relative(entry.getName(), top);
                        // Unlike a symbolic link, a hard link names an archive path from the
                        // archive root, so it goes through relative() (stripping the top folder
                        // and requiring the same one) and gets no parentOf prefix.
                        String target = relative(entry.getLinkName(), top);
                        if (name != null && target != null) {
                            links.put(name, target);
                        }
                        continue;
                    }
                    // Anything other than a folder, a regular file or a link is refused rather
                    // than skipped.
                    if (!entry.isDirectory() && !entry.isFile()) {
                        throw new IOException(archive + ": unsupported entry " + entry.getName());
                    }
                    // Reading the tar stream reads only the current entry's data, so it is passed
                    // as that entry's content.
                    extract(entry, entry.getMode(), tar, workDir, modes, top);
                }
            }
        }

        // Links are copied only after every entry is written, because a link may come before its
        // target in the archive. resolveLink follows chains to a regular file, so the order of the
        // links among themselves does not matter.
        for (Map.Entry<String, String> link : links.entrySet()) {
            String target = resolveLink(link.getKey(), link.getValue(), links, modes, archive);
            Path to = safeResolve(workDir, link.getKey());
            Files.createDirectories(to.getParent());
            Files.copy(safeResolve(workDir, target), to, StandardCopyOption.REPLACE_EXISTING);
            // The copy takes the mode of the regular file at the end of the chain; the map key is
            // always present, because resolveLink only returns names found in modes.
            modes.put(link.getKey(), modes.get(target));
        }

        List<String> problems = stagedProblems(manifest, p, workDir);
        if (!problems.isEmpty()) {
            throw new IOException(p.archive() + " is not the pinned " + p.label()
                    + " runtime: " + String.join("; ", problems));
        }
        return new Staged(workDir, Collections.unmodifiableMap(modes));
    }

    /**
     * The path of {@code entryName} inside the runtime folder, with the top folder of the
     * archive removed; {@code null} when the entry <em>is</em> the top folder. The top folder is
     * learned from the first entry (Adoptium writes a single one) and required from every
     * entry after it: an entry outside of it is not silently dropped.
     */
    private static String relative(String entryName, String[] top) throws IOException {
        String name = entryName.replace('\\', '/');
        // Leading "./" is stripped, so ./jdk-21.0.13+9-jre/bin/java and jdk-21.0.13+9-jre/bin/java
        // both give bin/java.
        while (name.startsWith("./")) {
            name = name.substring(2);
        }
        int slash = name.indexOf('/');
        // The first path segment must equal the top folder. An entry without any slash is the top
        // folder itself, and relative() returns null for it.
        String first = slash < 0 ? name : name.substring(0, slash);
        if (top[0] == null) {
            top[0] = first;
        } else if (!top[0].equals(first)) {
            throw new IOException("the archive has more than one top folder ("
                    + top[0] + ", " + first + ")");
        }
        String rest = slash < 0 ? "" : name.substring(slash + 1);
        // Folder entries end with "/", which is removed so they match the names of regular files
        // and links.
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return rest.isEmpty() ? null : rest;
    }

    private static String parentOf(String name) {
        int slash = name.lastIndexOf('/');
        // The parent keeps its trailing slash so it can be prefixed directly: a/b/c gives a/b/,
        // and c gives "".
        return slash < 0 ? "" : name.substring(0, slash + 1);
    }

    /** Writes one regular entry (its content still in hand) to {@code workDir}, recording its mode. */
    private static void extract(ArchiveEntry entry, int mode,
            InputStream content, Path workDir, Map<String, Integer> modes, String[] top)
            throws IOException {
        String name = relative(entry.getName(), top);
        if (name == null) {
            return; // the top folder itself
        }
        Path target = safeResolve(workDir, name);
        if (entry.isDirectory()) {
            Files.createDirectories(target);
            return;
        }
        Files.createDirectories(target.getParent());
        try (OutputStream out = Files.newOutputStream(target)) {
            content.transferTo(out);
        }
        // Every file ends up with one of two modes: 0755 if any execute bit (owner, group or
        // others) is set, else 0644. So 0700 gives 0755, 0600 gives 0644, and a mode of 0 gives
        // 0644.
        modes.put(name, (mode & 0b001_001_001) != 0 ? 0755 : 0644);
    }

    /** The file an entry names, refusing anything that would escape the runtime folder. */
    static Path safeResolve(Path root, String name) throws IOException {
        // These are rejected before any path resolution, so the outcome is the same on Windows and
        // Linux hosts.
        if (name.startsWith("/") || name.contains(":") || name.contains("\\")) {
            throw new IOException("unsafe archive entry " + name);
        }
        Path base = root.toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        // The folder itself is refused as well: every entry must name something strictly inside
        // it.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("unsafe archive entry " + name);
        }
        return target;
    }

    /** The regular entry a (chain of) link(s) finally names, relative to the runtime folder. */
    private static String resolveLink(String name, String target, Map<String, String> links,
            Map<String, Integer> modes, Path archive) throws IOException {
        String current = target;
        // At most 10 hops: a longer chain is reported as a loop, even if it would end.
        for (int hops = 0; hops < 10; hops++) {
            String normalized = normalize(current);
            if (normalized == null) {
                throw new IOException(archive + ": the link " + name
                        + " leaves the runtime folder");
            }
            // modes holds regular files only, never folders, so a link naming a folder fails below
            // as "not a file of the runtime".
            if (modes.containsKey(normalized)) {
                return normalized;
            }
            String next = links.get(normalized);
            if (next == null) {
                throw new IOException(archive + ": the link " + name + " names " + normalized
                        + ", which is not a file of the runtime");
            }
            current = next;
        }
        throw new IOException(archive + ": the link " + name + " is part of a loop");
    }

    /** {@code a/b/../c} as {@code a/c}; {@code null} when it would leave the folder. */
    private static String normalize(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            // Empty and "." parts are dropped, so a//./b becomes a/b; a ".." with nothing left to
            // remove means the path climbs above the runtime folder.
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (parts.isEmpty()) {
                    return null;
                }
                parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        // A path made only of "." or slashes gives "", which is never a key of modes or links.
        return String.join("/", parts);
    }

    /**
     * Everything that must hold for a staged folder to be used as the runtime of a release: the
     * Adoptium {@code release} file of the pinned vendor build, the chosen platform's launcher,
     * the vendor's notices and all the required modules. Empty when all hold.
     */
    public static List<String> stagedProblems(Manifest manifest, Platform p, Path runtime)
            throws IOException {
        List<String> problems = new ArrayList<>();

        Path releaseFile = runtime.resolve("release");
        if (!Files.isRegularFile(releaseFile)) {
            problems.add("it has no release file");
            // Without a release file, the remaining checks would only add noise.
            return problems;
        }

        Map<String, String> release = releaseProperties(Files.readString(releaseFile,
                StandardCharsets.UTF_8));
        expect(problems, release, "IMPLEMENTOR", manifest.implementor());
        expect(problems, release, "IMPLEMENTOR_VERSION", "Temurin-" + p.version());
        expect(problems, release, "IMAGE_TYPE", "JRE");
        expect(problems, release, "OS_NAME", p.os());
        expect(problems, release, "OS_ARCH", p.arch());
        String javaVersion = release.getOrDefault("JAVA_VERSION", "");
        // The feature must match whole or be followed by a dot: with feature 21, both "21" and
        // "21.0.13" pass, but "210" does not.
        if (!javaVersion.equals(manifest.feature())
                && !javaVersion.startsWith(manifest.feature() + ".")) {
            problems.add("its release file declares JAVA_VERSION=\"" + javaVersion
                    + "\", not Java " + manifest.feature());
        }

        // The platform's launcher, and no launcher of the other platform: a runtime of the wrong
        // platform (or a damaged extraction) is caught here.
        if (!Files.isRegularFile(runtime.resolve(p.javaPath()))) {
            problems.add("it has no " + p.javaPath());
        }
        String foreign = p.windows() ? "bin/java" : "bin/java.exe";
        if (Files.exists(runtime.resolve(foreign))) {
            problems.add("it has " + foreign + ", the launcher of another platform");
        }

        for (String notice : List.of("NOTICE", "legal/java.base/LICENSE",
                "legal/java.base/ASSEMBLY_EXCEPTION", "lib/modules")) {
            if (!Files.isRegularFile(runtime.resolve(notice))) {
                problems.add("it has no " + notice);
            }
        }
        for (String module : REQUIRED_MODULES) {
            // A module is detected by its folder under legal, one per module of the image, since
            // the modules themselves are packed into lib/modules.
            if (!Files.isDirectory(runtime.resolve("legal").resolve(module))) {
                problems.add("it lacks the module " + module);
            }
        }
        return problems;
    }

    private static void expect(List<String> problems, Map<String, String> release, String key,
            String expected) {
        String actual = release.get(key);
        if (!expected.equals(actual)) {
            problems.add("its release file declares " + key + "="
                    + (actual == null ? "(nothing)" : "\"" + actual + "\"")
                    + ", expected \"" + expected + "\"");
        }
    }

    /** Parses Adoptium's simple {@code release} file ({@code KEY="value"} lines). */
    static Map<String, String> releaseProperties(String text) {
        Map<String, String> values = new HashMap<>();
        for (String line : text.split("\\R")) {
            int eq = line.indexOf('=');
            // Skips lines without '=' and lines whose key would be empty.
            if (eq <= 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            // Exactly one pair of surrounding quotes is removed; the length check keeps a lone "
            // as it is.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            values.put(line.substring(0, eq).trim(), value);
        }
        return values;
    }

    // ---------------------------------------------------------------------------------------
    // RUNTIME-INFO.txt
    // ---------------------------------------------------------------------------------------

    /** The text of {@value #INFO_FILE} for the package of {@code p}. */
    public static String info(Manifest manifest, Platform p, String broadsqlVersion) {
        // Every line of this file ends with CRLF, in the packages of every platform.
        String nl = "\r\n";
        return "Java runtime of BroadSQL " + broadsqlVersion
                + " (" + p.label() + " package)" + nl
                + nl
                + "Vendor          : " + manifest.vendor()
                + " (" + manifest.implementor() + ")" + nl
                + "Version         : " + p.version() + " (Java " + manifest.feature() + ", JRE)"
                + nl
                + "Platform        : " + p.os() + " " + p.arch() + nl
                + "Archive         : " + p.archive() + nl
                + "Downloaded from : " + p.url() + nl
                + "SHA-256         : " + p.sha256() + nl
                + "Licence         : " + manifest.licence() + nl
                + "Notices         : the NOTICE file and the legal folder of this folder" + nl
                + "Source code     : " + p.source() + nl
                + "                  (SHA-256 " + p.sourceSha256() + ")" + nl
                + nl
                + "This folder is the " + manifest.vendor()
                + " runtime as its vendor publishes it, with two differences: this file" + nl
                + "was added, and the symbolic links of its legal folder (Linux) were"
                + " replaced by copies of the files they name." + nl
                + "BroadSQL's launchers always start BroadSQL with this runtime, whatever"
                + " Java is installed on the computer," + nl
                + "JAVA_HOME and PATH included. BroadSQL keeps nothing of yours in this"
                + " folder: when you upgrade BroadSQL, this" + nl
                + "folder is replaced as a whole." + nl;
    }

    // ---------------------------------------------------------------------------------------
    // Updates
    // ---------------------------------------------------------------------------------------

    /** A function turning an address into its content. */
    @FunctionalInterface
    interface Fetcher {
        String fetch(String url) throws IOException;
    }

    /**
     * Asks the Adoptium API for the latest Temurin JRE releases of Java {@code feature} for every
     * platform of the manifest and prints, with the properties lines ready to copy, the newest
     * release listed for <em>every</em> platform. Never downloads an archive.
     */
    static int checkUpdates(Manifest manifest, PrintStream out, Fetcher fetcher)
            throws IOException {
        Map<String, List<JsonObject>> releases = new LinkedHashMap<>();
        for (Platform p : manifest.platforms()) {
            String[] parts = p.id().split("-");
            String api = "https://api.adoptium.net/v3/assets/feature_releases/"
                    + manifest.feature() + "/ga"
                    + "?image_type=jre&vendor=eclipse&jvm_impl=hotspot&heap_size=normal"
                    + "&os=" + parts[0] + "&architecture=" + parts[1]
                    + "&page_size=20&sort_order=DESC";
            List<JsonObject> list = new ArrayList<>();
            // sort_order=DESC puts the newest release first in each list, which the line below and
            // the search for a common release both rely on.
            for (JsonElement e : JsonParser.parseString(fetcher.fetch(api)).getAsJsonArray()) {
                list.add(e.getAsJsonObject());
            }
            releases.put(p.id(), list);
            out.println(p.id() + ": pinned " + p.version() + ", latest Temurin " + manifest.feature()
                    + " JRE " + (list.isEmpty() ? "(none listed)"
                            : list.get(0).get("release_name").getAsString()) + ".");
        }

        // The newest Temurin release that none of the platforms lacks.
        String common = null;
        // read() guarantees at least one platform, so next() always finds a list. Walking it
        // newest first, the first release present in every list is the newest common one.
        List<JsonObject> first = releases.values().iterator().next();
        for (JsonObject candidate : first) {
            String name = candidate.get("release_name").getAsString();
            if (releases.values().stream().allMatch(list -> list.stream()
                    .anyMatch(r -> r.get("release_name").getAsString().equals(name)))) {
                common = name;
                break;
            }
        }
        if (common == null) {
            out.println("No Temurin " + manifest.feature()
                    + " JRE release is listed for every platform: keep the pin.");
            return 0;
        }
        String version = common.startsWith("jdk-") ? common.substring(4) : common;
        String pinned = manifest.platforms().get(0).version();
        // Nothing to update only when the common release equals the first pin and all pins agree;
        // divergent pins always print new lines.
        if (version.equals(pinned) && versionMismatch(manifest.platforms()) == null) {
            out.println("The pinned " + pinned + " is the newest release published for every"
                    + " platform: nothing to update. A newer release published for some"
                    + " platforms only is pinned once Temurin publishes it for all of them.");
            return 0;
        }

        out.println("Newest release published for every platform: " + common
                + ". Lines for " + MANIFEST + ":");
        for (Platform p : manifest.platforms()) {
            String name = common;
            JsonObject release = releases.get(p.id()).stream()
                    .filter(r -> r.get("release_name").getAsString().equals(name))
                    .findFirst().orElseThrow();
            JsonObject pkg = release.getAsJsonArray("binaries").get(0).getAsJsonObject()
                    .getAsJsonObject("package");
            JsonElement source = release.get("source");
            String sourceLink = source == null || source.isJsonNull() ? ""
                    : source.getAsJsonObject().get("link").getAsString();
            String sourceSha = sourceLink.isEmpty() ? ""
                    : fetcher.fetch(sourceLink + ".sha256.txt").trim().split("\\s+")[0];
            out.println(p.id() + ".version=" + version);
            out.println(p.id() + ".archive=" + pkg.get("name").getAsString());
            out.println(p.id() + ".url=" + pkg.get("link").getAsString());
            out.println(p.id() + ".sha256=" + pkg.get("checksum").getAsString());
            out.println(p.id() + ".size=" + pkg.get("size").getAsLong());
            out.println(p.id() + ".source=" + sourceLink);
            out.println(p.id() + ".sourceSha256=" + sourceSha);
            out.println("  Check its signature before pinning it: "
                    + pkg.get("signature_link").getAsString());
        }
        out.println("Then follow docs\\procedure, \"Update the bundled Java runtime\".");
        return 0;
    }

    private static String fetch(String url) throws IOException {
        URLConnection connection = URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(60_000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Command line
    // ---------------------------------------------------------------------------------------

    /**
     * Runs one command, {@code packages}, {@code verify} or {@code check-updates}, and exits with
     * its code; a failure is written to {@code System.err} and exits with 1.
     *
     * @param args the command line
     */
    public static void main(String[] args) throws Exception {
        int code;
        try {
            code = run(args, System.out);
        } catch (IOException e) {
            System.err.println("[BundledRuntime] FAILED: " + e.getMessage());
            code = 1;
        }
        System.exit(code);
    }

    /** The body of {@link #main}, with its failures thrown and its output redirectable. */
    static int run(String[] args, PrintStream out) throws Exception {
        // Lowercased with Locale.ROOT so "VERIFY" matches whatever the default locale is.
        String command = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (command) {
            case "packages" -> {
                // <manifest> <deployDir> <outDir> <label> [<canonicalConfDir> <canonicalSamplesDir>]
                if (args.length != 5 && args.length != 7) {
                    break;
                }
                Manifest manifest = read(Path.of(args[1]));
                Path cache = cacheDir();
                // Every archive is acquired before any package is written, so one failed download
                // stops the build before any output.
                for (Platform p : manifest.platforms()) {
                    acquire(p, cache, out);
                }
                DistributionPackage.Overlays overlays = args.length == 7
                        ? new DistributionPackage.Overlays(Path.of(args[5]), Path.of(args[6]))
                        : DistributionPackage.Overlays.NONE;
                List<Path> written = DistributionPackage.writeAll(manifest, cache,
                        Path.of(args[2]), overlays, Path.of(args[3]), args[4],
                        LocalDate.now().toString(), out);
                out.println("[BundledRuntime] " + written.size()
                        + " platform package(s) in " + Path.of(args[3]).toAbsolutePath());
                return 0;
            }
            case "verify" -> {
                if (args.length != 2) {
                    break;
                }
                Manifest manifest = read(Path.of(args[1]));
                List<String> problems = cacheProblems(manifest, cacheDir());
                problems.forEach(p -> out.println("[BundledRuntime] " + p));
                if (problems.isEmpty()) {
                    out.println("[BundledRuntime] every pinned runtime archive is in the cache "
                            + cacheDir() + " and matches its SHA-256");
                }
                return problems.isEmpty() ? 0 : 1;
            }
            case "check-updates" -> {
                if (args.length != 2) {
                    break;
                }
                return checkUpdates(read(Path.of(args[1])), out, BundledRuntime::fetch);
            }
            default -> { }
        }
        out.println("Usage: BundledRuntime packages <manifest> <deployDir> <outDir> <label>"
                + " [<canonicalConfDir> <canonicalSamplesDir>]");
        out.println("       BundledRuntime verify <manifest>");
        out.println("       BundledRuntime check-updates <manifest>");
        return 2;
    }
}
