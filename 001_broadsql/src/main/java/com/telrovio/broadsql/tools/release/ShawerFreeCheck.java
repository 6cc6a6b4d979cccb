package com.telrovio.broadsql.tools.release;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Guards the line between the free and the paid BroadSQL, and between what is
 * published and what stays internal.
 *
 * <p>Two things must hold. First, the free distribution contains no ShaWeR: no
 * {@code com/telrovio/shawer/} file, no {@code shawer/} resource, and no
 * BroadSQL class that refers to ShaWeR. Second, the public folders of the
 * repository carry nothing internal of ShaWeR: no document named like an
 * internal procedure or architecture record, and no text that names the
 * unpublished contract.</p>
 *
 * <p>Reported as a problem list, so a unit test can assert the conditions.
 * Run as a main: {@code ShawerFreeCheck <deployDir> <repoRoot>}.</p>
 */
public final class ShawerFreeCheck {

    /** The paid feature's package, and so everything of it. */
    public static final String SHAWER_PACKAGE = String.join("/", "com", "telrovio", "shawer", "");

    /** The paid feature's resources inside the jar. */
    public static final String SHAWER_RESOURCES = String.join("/", "shawer", "");

    /**
     * Identifiers of the unpublished paid feature, matched as whole words in the
     * text files of the public folders.
     */
    static final List<String> INTERNAL_TERMS = List.of(
            String.join(".", "com", "telrovio", "shawer"),
            "X-ShaWeR-CSRF",
            "WebExtension",
            "WebRoute",
            "WebContext",
            "WebApiVersion",
            "WebRuntimeLocator",
            String.join("/", "META-INF", "services", "com.telrovio"));

    /** Public folders, relative to the repository root. */
    static final List<String> PUBLIC_FOLDERS =
            List.of("releases/site", "releases/documentation", "releases/site-build/content");

    private static final List<String> TEXT_EXTENSIONS = List.of(
            ".html", ".htm", ".md", ".json", ".txt", ".xml", ".css", ".js", ".mjs");

    private ShawerFreeCheck() {
    }

    /** The free-distribution half of the check, against a compiled classes folder. */
    public static List<String> problemsInClassesFolder(Path classes) throws IOException {
        List<String> problems = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            // The stream is iterated through a for loop rather than forEach, so the IOException
            // from check can leave the loop.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = classes.relativize(file).toString().replace('\\', '/');
                try (InputStream in = Files.newInputStream(file)) {
                    check(name, in, classes.getFileName() + "/", problems);
                }
            }
        }
        return problems;
    }

    /** The free-distribution half of the check, against the distributed jar itself. */
    public static List<String> problemsInJar(Path jar) throws IOException {
        List<String> problems = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    check(entry.getName(), in, jar.getFileName() + "!/", problems);
                }
            }
        }
        return problems;
    }

    /** Check a distribution by its {@code lib\broadsql.jar}, the file that is handed out. */
    public static List<String> problemsInDeploy(Path deploy) throws IOException {
        Path jar = deploy.resolve("lib").resolve("broadsql.jar");
        // A missing jar is reported as a problem, so an empty deploy folder never passes.
        return Files.isRegularFile(jar) ? problemsInJar(jar) : List.of(jar + " not found");
    }

    private static void check(String name, InputStream content, String where, List<String> problems)
            throws IOException {
        // A ShaWeR file is reported once by its name, and its content is not scanned as well.
        if (name.startsWith(SHAWER_PACKAGE) || name.startsWith(SHAWER_RESOURCES)) {
            problems.add(where + name + ": a ShaWeR file");
            return;
        }
        // Only BroadSQL's own classes are scanned for references. Resources and classes in other
        // packages are not read.
        if (name.startsWith("com/telrovio/") && name.endsWith(".class")) {
            // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes and the
            // slashed package name is found wherever its bytes appear in the class file. Class
            // files store type names in that slashed form.
            String bytes = new String(content.readAllBytes(), StandardCharsets.ISO_8859_1);
            if (bytes.contains(SHAWER_PACKAGE)) {
                problems.add(where + name + ": refers to ShaWeR");
            }
        }
    }

    /** True when a path is named like an internal procedure or architecture document. */
    public static boolean isNamedLikeInternalDocument(String relativePath) {
        String lower = relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        // The leading '/' lets a "procedure" folder at the very start of the path match too.
        return ("/" + lower).contains("/procedure/")
                || lower.contains("web_api")
                || lower.contains("shawer_arch")
                || lower.contains("shawer-arch");
    }

    /**
     * Scans a website folder for ShaWeR files that no publication record backs.
     *
     * <p>Only a versioned download {@code BroadSQL-ShaWeR-<version>.zip} or its
     * {@code .sha256} in the {@code packages} folder is accepted, and only when
     * {@code shawer/packages/BroadSQL-ShaWeR-<version>.json} next to the site
     * names that zip and records a matching SHA-256 digest.</p>
     */
    public static List<String> problemsInSite(Path site) throws IOException {
        List<String> problems = new ArrayList<>();
        if (!Files.isDirectory(site)) {
            return problems;
        }
        // Publication records live in shawer/packages beside the site folder.
        Path records = site.toAbsolutePath().getParent() == null ? null
                : site.toAbsolutePath().getParent().resolve("shawer").resolve("packages");
        try (Stream<Path> files = Files.walk(site)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The name is lowercased, so any casing of "broadsql-shawer" is caught. A name
                // cased differently from the pattern then fails the match and is reported.
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (name.startsWith("broadsql-shawer")
                        && !isPublishedShawerDownload(site, file, records)) {
                    problems.add(site.relativize(file).toString().replace('\\', '/')
                            + ": a ShaWeR file in the website folder, which is deployed to"
                            + " product-site.example, without a matching publication record;"
                            + " only publishShawer.bat puts a published ShaWeR package there");
                }
            }
        }
        return problems;
    }

    private static final Pattern SHAWER_DOWNLOAD =
            Pattern.compile("BroadSQL-ShaWeR-((0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*))\\.zip(\\.sha256)?");

    /**
     * A ShaWeR download is allowed only when a publication record with a
     * {@code zip} name and a {@code sha256} digest exactly names this file, and
     * the file (or its checksum file) matches that digest.
     */
    private static boolean isPublishedShawerDownload(Path site, Path file, Path records)
            throws IOException {
        var matcher = SHAWER_DOWNLOAD.matcher(file.getFileName().toString());
        // The download must sit directly in site/packages. A matching name in any other folder is
        // reported.
        if (records == null || !matcher.matches() || !site.resolve("packages").equals(file.getParent())) {
            return false;
        }
        Path record = records.resolve("BroadSQL-ShaWeR-" + matcher.group(1) + ".json");
        if (!Files.isRegularFile(record)) {
            return false;
        }
        final String recorded;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(record, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("sha256") || !json.has("zip")
                    || !("BroadSQL-ShaWeR-" + matcher.group(1) + ".zip").equals(json.get("zip").getAsString())) {
                return false;
            }
            recorded = json.get("sha256").getAsString().toLowerCase(Locale.ROOT);
        } catch (RuntimeException unsoundlyRecorded) {
            return false;
        }
        if (file.getFileName().toString().endsWith(".sha256")) {
            // This expects the sha256sum layout "<hex>  <name>". A leading '*' on the name, which
            // marks binary mode, is stripped.
            String[] parts = Files.readString(file, StandardCharsets.UTF_8).trim().split("\\s+");
            return parts.length >= 2 && parts[0].equalsIgnoreCase(recorded)
                    && parts[1].replaceFirst("^\\*", "").equals(
                            "BroadSQL-ShaWeR-" + matcher.group(1) + ".zip");
        }
        try {
            return BuildReleaseZip.sha256Hex(file.toFile()).equalsIgnoreCase(recorded);
        } catch (Exception unhashable) {
            return false;
        }
    }

    /** The public-repository half of the check. */
    public static List<String> problemsInPublicFolders(Path repoRoot) throws IOException {
        List<String> problems = new ArrayList<>();
        for (String folder : PUBLIC_FOLDERS) {
            Path root = repoRoot.resolve(folder);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String relative = repoRoot.relativize(file).toString().replace('\\', '/');
                    String lower = relative.toLowerCase(Locale.ROOT);
                    // A file named like an internal document is reported once, and its text is not
                    // read.
                    if (isNamedLikeInternalDocument(relative)) {
                        problems.add(relative + ": named like an internal ShaWeR document");
                        continue;
                    }
                    // Only the listed text extensions are read. Images and other binaries are
                    // skipped.
                    if (TEXT_EXTENSIONS.stream().noneMatch(lower::endsWith)) {
                        continue;
                    }
                    String text = Files.readString(file, StandardCharsets.ISO_8859_1);
                    for (String term : INTERNAL_TERMS) {
                        // The lookarounds make each term match only as a whole word. "WebRoute" is
                        // found in "a WebRoute b" but not in "WebRoutes" or "MyWebRoute". A
                        // following '.' does not block a match, so "com.telrovio.shawer.x"
                        // still counts.
                        if (Pattern.compile("(?<![A-Za-z0-9])" + Pattern.quote(term) + "(?![A-Za-z0-9])")
                                .matcher(text).find()) {
                            problems.add(relative + ": uses '" + term
                                    + "', an identifier of the unpublished ShaWeR contract");
                            // Only the first term found is reported, so each file gives at most
                            // one problem.
                            break;
                        }
                    }
                }
            }
        }
        // The publication scripts must not copy ShaWeR or the procedure documents.
        for (String script : List.of("copyToPublic.bat", "pushToPublic.bat")) {
            Path file = repoRoot.resolve(script);
            if (Files.isRegularFile(file)) {
                // ISO-8859-1 reads any bytes without failing. Both slash styles of the procedure
                // path are checked.
                String text = Files.readString(file, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
                if (text.contains("shawer") || text.contains("docs\\procedure") || text.contains("docs/procedure")) {
                    problems.add(script + ": would copy ShaWeR or the internal procedure documents to the public repository");
                }
            }
        }
        return problems;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: ShawerFreeCheck <deployDir> <repoRoot>");
            // Exit code 2 means bad usage and 1 means problems were found.
            System.exit(2);
        }
        // This copies into a new list because problemsInDeploy may return an unmodifiable List.of.
        List<String> problems = new ArrayList<>(problemsInDeploy(Path.of(args[0])));
        problems.addAll(problemsInPublicFolders(Path.of(args[1])));
        if (problems.isEmpty()) {
            System.out.println("The free distribution contains no ShaWeR, and nothing internal of ShaWeR is public.");
            return;
        }
        problems.forEach(p -> System.err.println("Not ShaWeR-free: " + p));
        System.exit(1);
    }
}
