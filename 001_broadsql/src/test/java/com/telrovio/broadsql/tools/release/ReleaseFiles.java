/*
 * Builds the files the release tool tests run against and runs the tools. It writes deploy trees,
 * jars, checksummed packages, pinned runtime archives with their manifest, and a git repository
 * with release-note markers. deploy and runtimes produce inputs that the checks accept as they
 * stand, and each test then breaks one thing. main starts a tool in a child JVM with the runtime
 * cache variable set, and returns its exit code and merged output. Out captures what an in-process
 * call prints.
 */
package com.telrovio.broadsql.tools.release;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/** Files the release tool tests make: deploy trees, jars, packages, runtime archives, git repositories. */
final class ReleaseFiles {

    /** The Temurin release the test runtimes pin. */
    static final String JRE = "21.0.5+11";

    private ReleaseFiles() {
    }

    /**
     * Creates missing parent folders first. A byte[] is written as it is; anything else is written
     * as its toString in UTF-8. The path is returned so that calls can chain.
     */
    static Path write(Path file, Object content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, content instanceof byte[] b ? b : content.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** A jar (with {@code manifest} lines) or plain ZIP (manifest null) of name/content pairs; the same bytes every time. */
    static byte[] zip(String manifest, Object... entries) throws IOException {
        // The arguments are copied into a mutable list because List.of cannot take the manifest at
        // index 0. A null entry makes List.of throw NullPointerException.
        List<Object> all = new ArrayList<>(List.of(entries));
        if (manifest != null) {
            all.addAll(0, List.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n" + manifest));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name/content pairs, so an odd count makes get(i + 1) throw
            // IndexOutOfBoundsException.
            for (int i = 0; i < all.size(); i += 2) {
                ZipEntry entry = new ZipEntry((String) all.get(i));
                // A fixed time on every entry keeps two calls with the same arguments byte for
                // byte equal.
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(all.get(i + 1) instanceof byte[] b ? b : all.get(i + 1).toString().getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** Writes the package with its {@code .sha256} beside it, as the build scripts do. */
    static Path withSha(Path zip, byte[] content) throws Exception {
        // The sidecar line is the hex digest, two spaces and the file name.
        write(zip, content);
        String sha = BuildReleaseZip.sha256Hex(zip.toFile());
        write(zip.resolveSibling(zip.getFileName() + ".sha256"), sha + "  " + zip.getFileName() + "\n");
        return zip;
    }

    static byte[] classFile(Class<?> type) throws IOException {
        // The resource path is the class name with dots turned into slashes, e.g. a.B becomes
        // /a/B.class.
        try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /** A deploy tree every release check accepts; {@code jarEntries} go into lib/broadsql.jar. */
    static Path deploy(Path dir, String version, Object... jarEntries) throws IOException {
        // The jar's Implementation-Version is what BuildReleaseZip compares with the version being
        // released.
        write(dir.resolve("lib/broadsql.jar"), zip("Implementation-Version: " + version + "\n", jarEntries));
        String banner = "BroadSQL release " + version + " - TelroVio.com";
        // The rule is as wide as the banner, so DeployBanners finds nothing to reframe.
        String rule = "; | " + "=".repeat(banner.length()) + " |\n";
        String ini = rule + "; | " + banner + " |\n" + rule + "MaxRowsOnScreen=100\ncolor=AUTO\n";
        write(dir.resolve("conf/BroadSQL.ini"), ini);
        write(dir.resolve("conf/broadsqlux.ini"), ini);
        write(dir.resolve("broadsql.sh"), """
                #!/bin/sh
                BROADSQL_HOME=$(dirname "$0")
                RUNTIME=$BROADSQL_HOME/runtime
                JAVA=$RUNTIME/bin/java
                grep OS_ARCH "$RUNTIME/release" | grep -q "$(uname -m)" || JAVA="$JAVA_HOME/bin/java"
                [ -x "$JAVA" ] || JAVA=$(command -v java)
                REQUIRED_JAVA=21
                cd "$BROADSQL_HOME"
                exec "$JAVA" -Dfile.encoding=UTF-8 -Dbsql.settings=conf/broadsql.ini -cp "lib/*:drivers/*:extensions/*" com.telrovio.broadsql.controller.BroadSQL "$@"
                """);
        // The batch file gets CRLF endings, while the shell script keeps LF.
        write(dir.resolve("BroadSQL.bat"), """
                @ECHO OFF
                SETLOCAL
                SET "BROADSQL_JAVA=%~dp0runtime\\bin\\java.exe"
                pushd "%~dp0"
                "%BROADSQL_JAVA%" -Dbsql.settings=conf/broadsql.ini -cp lib/*;drivers/*;extensions/* com.telrovio.broadsql.controller.BroadSQL %*
                """.replace("\n", "\r\n"));
        write(dir.resolve("service/broadsql.service"), "[Unit]\nDescription=BroadSQL\n");
        write(dir.resolve("service/install-service.sh"), "#!/bin/sh\n");
        // drivers and extensions are created empty because the launch scripts put them on the
        // class path.
        Files.createDirectories(dir.resolve("drivers"));
        Files.createDirectories(dir.resolve("extensions"));
        return dir;
    }

    /** Writes a pinned Temurin-like runtime archive per platform into {@code cache}, and the manifest pinning them. */
    static Path runtimes(Path cache, Path manifest, String... platforms) throws Exception {
        // The manifest starts with the feature version, vendor, licence and the comma-separated
        // platform list. One block of properties per platform is appended in the loop.
        StringBuilder text = new StringBuilder("feature=21\nvendor=Eclipse Temurin\nimplementor=Eclipse Adoptium\n"
                + "licence=GPLv2+CE\nplatforms=" + String.join(",", platforms) + "\n");
        String address = "https://github.com/adoptium/temurin21-binaries/releases/download/jdk-21.0.5%2B11/";
        for (String id : platforms) {
            boolean windows = id.startsWith("windows");
            // The OS is the part before the first hyphen, so "linux-x64" gives "linux". An id with
            // no hyphen makes substring throw.
            String os = id.substring(0, id.indexOf('-'));
            String archive = "OpenJDK21U-jre_x64_" + os + "_hotspot_21.0.5_11" + (windows ? ".zip" : ".tar.gz");
            // Map.of cannot be changed and has no fixed order. The TreeMap copy takes the licence
            // files added below and keeps the entries in name order.
            Map<String, String> files = new TreeMap<>(Map.of("NOTICE", "n", "lib/modules", "m", windows ? "bin/java.exe"
                    : "bin/java", "x", "legal/java.base/ASSEMBLY_EXCEPTION", "e", "release", "IMPLEMENTOR=\"Eclipse Adoptium\"\n"
                    + "IMPLEMENTOR_VERSION=\"Temurin-" + JRE + "\"\nIMAGE_TYPE=JRE\nOS_NAME=" + os + "\nOS_ARCH=x86_64\nJAVA_VERSION=21.0.5\n"));
            // Each required module gets a licence file under legal.
            BundledRuntime.REQUIRED_MODULES.forEach(module -> files.put("legal/" + module + "/LICENSE", "l"));
            // An empty write creates the cache folder. The stream below then replaces the file
            // with the archive.
            Path file = write(cache.resolve(archive), new byte[0]);
            try (OutputStream out = Files.newOutputStream(file)) {
                if (windows) {
                    List<Object> entries = new ArrayList<>();
                    files.forEach((name, content) -> entries.addAll(List.of("jdk-" + JRE + "-jre/" + name, content)));
                    out.write(zip(null, entries.toArray()));
                } else {
                    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
                        for (Map.Entry<String, String> e : files.entrySet()) {
                            TarArchiveEntry entry = new TarArchiveEntry("jdk-" + JRE + "-jre/" + e.getKey());
                            // The size uses the String length, which equals the byte count because
                            // every content string here is ASCII.
                            entry.setSize(e.getValue().length());
                            // 0100755 is octal: a regular file that everyone can read and execute.
                            entry.setMode(0100755);
                            tar.putArchiveEntry(entry);
                            tar.write(e.getValue().getBytes());
                            tar.closeArchiveEntry();
                        }
                    }
                }
            }
            // The digest and size are taken after the stream above is closed, so they cover the
            // finished archive. The URL is the download address followed by the archive name.
            text.append("""
                    %1$s.version=%2$s
                    %1$s.os=%3$s
                    %1$s.arch=x86_64
                    %1$s.archive=%4$s
                    %1$s.url=%5$s%4$s
                    %1$s.sha256=%6$s
                    %1$s.size=%7$d
                    %1$s.source=%5$ssrc.tar.gz
                    %1$s.sourceSha256=%8$s
                    """.formatted(id, JRE, os, archive, address, BuildReleaseZip.sha256Hex(file.toFile()), Files.size(file),
                    "0".repeat(64)));
        }
        return write(manifest, text);
    }

    /** What one run of a tool's main printed, and its exit code. */
    record Run(int code, String out) {
    }

    /** Runs a tool's main in its own JVM, as a maintainer does, with the runtime cache set to {@code cache}. */
    static Run main(Path cache, Class<?> tool, Object... args) throws Exception {
        // The child JVM uses the test's own java.home and class path. Each argument is passed as
        // its toString, so Path values arrive as plain strings.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), tool.getName()));
        for (Object arg : args) {
            command.add(arg.toString());
        }
        // stderr is merged into stdout so that a single read gets all the output.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // A null cache is passed as an empty variable rather than leaving the one inherited from
        // the test.
        builder.environment().put(BundledRuntime.CACHE_VARIABLE, cache == null ? "" : cache.toString());
        Process process = builder.start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out);
    }

    /** Runs git in {@code dir}, failing on a non-zero exit. */
    static void git(Path dir, String... args) throws Exception {
        // The -c options give git an identity and switch off signing, so the commits work without
        // any user configuration.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@example.org",
                "-c", "commit.gpgsign=false"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("git " + String.join(" ", args) + ": " + out);
        }
    }

    /** A repository whose docs/changes.md gained release-note markers since its tag 5.5.0; returns that file. */
    static Path changes(Path root) throws Exception {
        // The first marker is committed and tagged 5.5.0. The four lines added later stay
        // uncommitted: one repeated feature, one fix and one internal note.
        Path changes = write(root.resolve("docs/changes.md"), "<!-- release-note: fix :: Old fix -->\n");
        git(root, "init", "-q");
        git(root, "add", "docs");
        git(root, "commit", "-qm", "5.5.0");
        git(root, "tag", "5.5.0");
        return write(changes, read(changes) + "<!-- release-note: feature :: Exports to ODS -->\n"
                + "<!-- release-note: fix :: CSV quoting -->\n<!-- release-note: internal :: Refactoring -->\n"
                + "<!-- release-note: feature :: Exports to ODS -->\n");
    }

    /** A PrintStream whose text {@link Object#toString} gives. */
    static final class Out extends PrintStream {
        Out() {
            // Autoflush is on, so each println reaches the buffer at once.
            super(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            // out is the buffer passed to super, held in FilterOutputStream's protected field.
            return out.toString();
        }
    }
}
