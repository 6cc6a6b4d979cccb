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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks that the free BroadSQL distribution contains nothing of BroadSQL Desk: no Desk classes or browser files in
 * {@code broadsql.jar}, no BroadSQL class referring to Desk or to the JDK's HTTP server, and no extension JAR.
 */
public final class DeskFreeCheck {

    /** Path prefix of the Desk classes and resources. */
    public static final String DESK_PACKAGE = String.join("/", "com", "telrovio", "broadsql", "desk", "");

    /** Every Desk browser file lives below this prefix. */
    public static final String DESK_WEB_RESOURCES = String.join("/", "broadsql", "web", "");

    /** The namespace BroadSQL's own classes live in; these must not refer to Desk. */
    static final String BROADSQL_CLASSES = "com/telrovio/";

    /** References forbidden inside the free classes: the JDK's built-in HTTP server and the Desk package. */
    static final List<String> FORBIDDEN_REFERENCES =
            List.of(String.join("/", "com", "sun", "net", "httpserver", ""), DESK_PACKAGE);

    private DeskFreeCheck() {
    }

    /** Desk class files and resources in a class directory, plus BroadSQL classes with forbidden references. */
    public static List<String> problemsInClassesFolder(Path classes) throws IOException {
        List<String> problems = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            // Iterated with a loop rather than forEach so that the IOException from check can
            // propagate.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Names are relative to the folder and use '/' separators, so the prefix checks
                // behave as they do for JAR entries.
                String name = classes.relativize(file).toString().replace('\\', '/');
                try (InputStream in = Files.newInputStream(file)) {
                    // Reported names start with the folder's own name here, and with the JAR name
                    // followed by '!/' for JARs.
                    check(name, in, classes.getFileName() + "/", problems);
                }
            }
        }
        return problems;
    }

    /** Desk class files and resources inside a JAR, plus BroadSQL classes with forbidden references. */
    public static List<String> problemsInJar(Path jar) throws IOException {
        List<String> problems = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    check(entry.getName(), in, jar.getFileName() + "!/", problems);
                }
            }
        }
        return problems;
    }

    /** The complete free-distribution contract of a deploy directory: no Desk JAR, no Desk in {@code broadsql.jar}. */
    public static List<String> problemsInDeploy(Path deploy) throws IOException {
        List<String> problems = new ArrayList<>();
        Path jar = deploy.resolve("lib").resolve("broadsql.jar");
        // A missing broadsql.jar is itself a problem, so an empty deploy directory does not pass.
        if (Files.isRegularFile(jar)) problems.addAll(problemsInJar(jar));
        else problems.add(jar + " not found");
        Path extensions = deploy.resolve("extensions");
        // A missing extensions folder is fine. Only JAR files directly inside it are reported;
        // subfolders are not searched.
        if (Files.isDirectory(extensions))
            try (Stream<Path> files = Files.list(extensions)) {
                files.filter(f -> f.getFileName().toString().toLowerCase().endsWith(".jar"))
                        .forEach(f -> problems.add("extensions/" + f.getFileName()
                                + ": the free distribution ships no extension JAR (BroadSQL Desk is distributed separately)"));
            }
        return problems;
    }

    /** The released-Desk download files, checked against their own record and checksum. */
    private static final Pattern DESK_DOWNLOAD = Pattern.compile(
            "BroadSQL-Desk-((0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*))\\.zip(\\.sha256)?");

    /**
     * Desk files in the website folder that are not a published Desk download with a matching publication record.
     */
    public static List<String> problemsInSite(Path site) throws IOException {
        List<String> problems = new ArrayList<>();
        // A missing website folder yields no problems.
        if (!Files.isDirectory(site)) return problems;
        // The publication records live next to the website folder, in desk/packages.
        Path records = site.toAbsolutePath().getParent() == null ? null
                : site.toAbsolutePath().getParent().resolve("desk").resolve("packages");
        try (Stream<Path> files = Files.walk(site)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The name test ignores case and covers the whole tree, while the download pattern
                // is case-sensitive. A Desk file with other casing or in another folder is
                // therefore reported.
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (name.startsWith("broadsql-desk") && !isPublishedDeskDownload(site, file, records))
                    problems.add(site.relativize(file).toString().replace('\\', '/')
                            + ": a BroadSQL Desk file in the website folder, which is deployed to www.example, without"
                            + " a matching publication record; only publishDesk.bat puts a published Desk package there");
            }
        }
        return problems;
    }

    /** A Desk file in the website folder is permitted only together with a record of the same version. */
    private static boolean isPublishedDeskDownload(Path site, Path file, Path records) throws IOException {
        // Group 1 is the version without leading zeros; group 5 is the optional '.sha256' suffix.
        // Example: 'BroadSQL-Desk-1.2.3.zip.sha256' needs a record 'BroadSQL-Desk-1.2.3.json'
        // whose zip field is 'BroadSQL-Desk-1.2.3.zip'.
        Matcher m = DESK_DOWNLOAD.matcher(file.getFileName().toString());
        // Only files directly in the website's packages folder can be published downloads.
        if (records == null || !m.matches() || !site.resolve("packages").equals(file.getParent())) return false;
        Path record = records.resolve("BroadSQL-Desk-" + m.group(1) + ".json");
        if (!Files.isRegularFile(record)) return false;
        final String recorded;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(record, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("sha256") || !json.has("zip")
                    || !("BroadSQL-Desk-" + m.group(1) + ".zip").equals(json.get("zip").getAsString())) return false;
            recorded = json.get("sha256").getAsString().toLowerCase(Locale.ROOT);
        } catch (RuntimeException unsoundlyRecorded) {
            return false;
        }
        if (m.group(5) != null) { // the checksum file must start with the recorded digest
            String text = Files.readString(file, StandardCharsets.UTF_8).trim();
            // The recorded digest must be followed by a space; case and surrounding whitespace are
            // ignored.
            return text.toLowerCase(Locale.ROOT).startsWith(recorded + " ");
        }
        try { // the zip itself must hash to the recorded digest
            // Any failure to hash the zip counts as not published.
            return BuildReleaseZip.sha256Hex(file.toFile()).equalsIgnoreCase(recorded);
        } catch (Exception unhashable) {
            return false;
        }
    }

    private static void check(String name, InputStream content, String where, List<String> problems) throws IOException {
        // Desk entries are reported by name alone, and the return keeps an entry from being
        // reported twice.
        if (name.startsWith(DESK_PACKAGE)) {
            problems.add(where + name + ": a BroadSQL Desk class");
            return;
        }
        if (name.startsWith(DESK_WEB_RESOURCES)) {
            problems.add(where + name + ": a BroadSQL Desk browser file");
            return;
        }
        // Only BroadSQL's own class files are scanned; class files of other libraries are not.
        if (name.startsWith(BROADSQL_CLASSES) && name.endsWith(".class")) {
            // ISO-8859-1 keeps one char per byte, so a name in the constant pool appears as a
            // plain substring. A string constant holding a prefix matches as well. The prefixes
            // above are joined at run time, so they form no such constant in this class.
            String bytes = new String(content.readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String forbidden : FORBIDDEN_REFERENCES)
                if (bytes.contains(forbidden))
                    problems.add(where + name + ": refers to " + forbidden.substring(0, forbidden.length() - 1).replace('/', '.'));
        }
    }

    public static void main(String[] args) throws IOException {
        // The exit status is 2 for a usage error and 1 when problems are found.
        if (args.length != 1) {
            System.err.println("Usage: DeskFreeCheck <deployDir>");
            System.exit(2);
        }
        List<String> problems = problemsInDeploy(Path.of(args[0]));
        if (problems.isEmpty()) {
            System.out.println("The free distribution contains no BroadSQL Desk.");
            return;
        }
        problems.forEach(p -> System.err.println("Not Desk-free: " + p));
        System.exit(1);
    }
}
