/*
 * Verifies a ShaWeR package built into shawer/target and, when nothing is wrong, publishes it by
 * copying the ZIP and its SHA-256 file to the internal packages folder and the site folder,
 * writing a JSON publication record and regenerating a Markdown register. run dispatches one
 * command. readiness and checkPackage collect every problem into a list before refusing, so one
 * run reports them all. publishFiles repeats the whole check, then checks every target path before
 * the first copy. The register and the "latest published" version are both derived only from the
 * JSON records under PACKAGES, read back by records().
 */
package com.telrovio.broadsql.tools.release;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrovio.broadsql.controller.shell.extension.ExtensionHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * ShaWeR release procedure.
 *
 * <pre>
 *   readiness S.T.U
 *   publish-files S.T.U &lt;commit&gt;
 *   register
 * </pre>
 *
 * {@code readiness} and {@code publish-files} verify the package {@code buildShawer.bat S.T.U
 * X.Y.Z[ X.Y.Z...]} left in {@code shawer/target/} -- the archive (and its SHA-256 beside it) and
 * the JAR declaring ShaWeR {@code S.T.U}, a version newer than the latest published one --, and that
 * the package carries what a ShaWeR package must carry and nothing of BroadSQL Desk; {@code readiness}
 * also checks that every supported BroadSQL release it declares is itself published (has its tag).
 * {@code publish-files} runs {@code readiness} first, then copies the ZIP and its SHA-256 to {@code releases/shawer/packages/},
 * writes {@code releases/shawer/packages/BroadSQL-ShaWeR-S.T.U.json} with the record of the
 * publication ({@code sourceCommit} is given explicitly on the command line), and regenerates the
 * register {@code releases/shawer/SHAWER_RELEASES.md}. It also copies the package to
 * {@code releases/site/packages/} with its SHA-256: that is the public download.
 *
 * <p>A published package is never overwritten. On refusal the tool lists every problem found and
 * publishes nothing.</p>
 */
public final class ShawerReleaseTool {

    /** The extension id the ShaWeR JAR must declare. */
    public static final String EXTENSION_ID = "broadsql-shawer";

    /** Where the published packages, their SHA-256 files and their publication records are kept. */
    public static final String PACKAGES = "releases/shawer/packages";

    /** The internal register of the ShaWeR line (regenerated). */
    public static final String REGISTER = "releases/shawer/SHAWER_RELEASES.md";

    /**
     * Folder, relative to root, where checkPackage looks for BroadSQL-ShaWeR-S.T.U.zip and its
     * .sha256 file.
     */
    static final String SHAWER_TARGET = "shawer/target";
    /** Where the public site takes its downloads from: deployed with the website. */
    static final String SITE_PACKAGES = "releases/site/packages";
    /**
     * Path of the ShaWeR JAR inside the ZIP: it is a required entry and is also the only entry
     * whose manifest is read.
     */
    static final String JAR_ENTRY = "extensions/broadsql-shawer.jar";
    /**
     * Name of the manifest attribute read as the Web API version; an empty value makes readiness
     * refuse.
     */
    static final String WEB_API = "ShaWeR-Web-Api";
    /** Entries a package written by buildShawer.bat must carry. */
    static final String GUIDE_ENTRY = "docs/ShaWeR/shawer.md";
    /**
     * Third required entry, checked together with JAR_ENTRY and GUIDE_ENTRY.
     */
    static final String READ_ME = "README-ShaWeR.txt";

    /**
     * Pretty-printed JSON with HTML escaping off, so characters such as '<' or '=' in manifest
     * values are written literally in the record.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Every relative path constant is resolved against this folder; rel prints paths relative to
     * it.
     */
    private final Path root;
    /**
     * All reports, problems and usage errors go here rather than to System.err.
     */
    private final PrintStream out;
    /**
     * Stamped into the record's "published" field.
     */
    private final LocalDate today;
    /**
     * Decides whether a BroadSQL release counts as published; main backs it with a Git lookup.
     */
    private final Predicate<String> tagExists;

    /**
     * All four collaborators are passed in; main supplies the working directory, System.out, the
     * current date and gitTagExists.
     */
    ShawerReleaseTool(Path root, PrintStream out, LocalDate today, Predicate<String> tagExists) {
        this.root = root;
        this.out = out;
        this.today = today;
        this.tagExists = tagExists;
    }

    /** Real entry point: the release tools are run from the working copy and consult Git. */
    public static void main(String[] args) {
        // The current directory becomes root, so the tool must be started from the top of the
        // working copy for the relative constants to resolve.
        Path root = Path.of("").toAbsolutePath();
        ShawerReleaseTool tool = new ShawerReleaseTool(root, System.out, LocalDate.now(),
                tag -> gitTagExists(root, tag));
        // The exit code is the one run returns: 0, 1 or 2.
        System.exit(tool.run(args));
    }

    /** Verification refused: nothing is published. */
    static final class Refused extends Exception {
        /**
         * Exception is Serializable, so the subclass declares a fixed serialization id.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The message is printed after "REFUSED: " by run, or added to the problem list by
         * checkPackage.
         */
        Refused(String message) {
            super(message);
        }
    }

    /** Runs one command; returns the exit code (0 ok; 1 refusal or failure; 2 usage error). */
    int run(String[] args) {
        // Each failure type maps to one exit code; runtime exceptions other than
        // IllegalArgumentException are not caught and leave run by propagation.
        try {
            // With no arguments there is no command to dispatch, which counts as a usage error
            // (exit 2).
            if (args.length == 0) {
                throw new IllegalArgumentException("no command");
            }
            switch (args[0]) {
                // Arguments past the ones a command reads are ignored.
                case "readiness" -> readiness(arg(args, 1, "S.T.U"));
                case "publish-files" -> publishFiles(arg(args, 1, "S.T.U"), arg(args, 2, "commit"));
                case "register" -> {
                    // register needs no version: it only rebuilds the Markdown file from the
                    // existing records.
                    writeRegister();
                    out.println("Register regenerated: " + REGISTER);
                }
                default -> throw new IllegalArgumentException("unknown command '" + args[0] + "'");
            }
            // Reached only when the command threw nothing.
            return 0;
        } catch (IllegalArgumentException e) {
            out.println("USAGE ERROR (ShawerReleaseTool): " + e.getMessage());
            return 2;
        } catch (Refused e) {
            out.println("REFUSED: " + e.getMessage());
            return 1;
        } catch (IOException e) {
            out.println("FAILED: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Returns the trimmed argument or fails with the placeholder name; for example ["readiness", "
     * 1.3.0 "] gives "1.3.0", while ["readiness", "  "] gives "missing argument: S.T.U".
     */
    private static String arg(String[] args, int index, String what) {
        if (args.length <= index || args[index] == null || args[index].isBlank()) {
            throw new IllegalArgumentException("missing argument: " + what);
        }
        return args[index].trim();
    }

    // --- Readiness --------------------------------------------------------------------------

    /** What the verification of a package reads off it. */
    record ShawerPackage(Path zip, String sha256, String version, String webApi, List<String> declared,
            List<ExtensionHost.SupportedRange> ranges, String builtAgainst) {
    }

    /** Checks the package of {@code shawer} and reports (or refuses if anything is wrong). */
    private void readiness(String shawer) throws Refused, IOException {
        // Problems from checkPackage and from the checks below land in the same list, so a single
        // table reports them all.
        List<String> problems = new ArrayList<>();
        ShawerPackage pkg = checkPackage(shawer, problems);
        // A null package always comes with at least one problem already recorded, so the
        // declared-release and Web API checks are skipped, not lost.
        if (pkg != null) {
            if (pkg.declared().isEmpty()) {
                problems.add("ShaWeR " + shawer + " declares no supported BroadSQL release (buildShawer.bat "
                        + shawer + " X.Y.Z[ X.Y.Z...])");
            }
            // Only the first version of each supported range is looked up, through tagExists,
            // using the version string itself as the tag name.
            for (ExtensionHost.SupportedRange range : pkg.ranges()) {
                if (!tagExists.test(range.from())) {
                    problems.add("BroadSQL " + range.from() + " is not published (no tag " + range.from()
                            + "), and ShaWeR " + shawer + " declares it (" + range
                            + "): publish BroadSQL first");
                }
            }
            // attribute returns "" when the manifest has no such entry, so absent and blank both
            // land here.
            if (pkg.webApi().isEmpty()) {
                problems.add("the JAR of ShaWeR " + shawer + " declares no " + WEB_API
                        + ": extensions depend on a Web API version, never on a ShaWeR release");
            }
        }
        // The table is printed even when there are no problems, and then shows "OK".
        table("ShaWeR " + shawer + " readiness", problems);
        if (!problems.isEmpty()) {
            throw new Refused("ShaWeR " + shawer + " cannot be published (see above). Nothing changed.");
        }
        // pkg cannot be null here: null implies a problem, and any problem has already caused the
        // refusal above.
        out.println("Ready to publish ShaWeR " + shawer + " (Web API " + pkg.webApi() + ", supports "
                + "BroadSQL " + String.join(", ", pkg.declared()) + ").");
    }

    /** Verifies the package and the publication state; returns it, or {@code null} with problems. */
    private ShawerPackage checkPackage(String shawer, List<String> problems) throws IOException {
        // A malformed number stops the check at once, because the version comparison and every
        // derived file name depend on it.
        if (!ExtensionHost.isReleaseNumber(shawer)) {
            problems.add("'" + shawer + "' is not a release number S.T.U");
            return null;
        }
        // null when no publication record exists yet, in which case any valid number counts as
        // newer.
        String latest = latestPublished();
        // A result of 0 or less means equal or older; with 1.2.0 published, asking for 1.2.0 or
        // 1.1.9 is reported, and the check goes on collecting problems.
        if (latest != null && ExtensionHost.compareVersions(shawer, latest) <= 0) {
            problems.add("ShaWeR " + shawer + " is not newer than the latest published ShaWeR, " + latest);
        }
        // Both the published ZIP and its record are tested, so a partly published version is also
        // reported.
        for (Path existing : List.of(publishedZip(shawer), record(shawer))) {
            if (Files.exists(existing)) {
                problems.add(rel(existing) + " exists already: ShaWeR " + shawer
                        + " is published, and a published package is never overwritten");
            }
        }
        // For 1.3.0 this is shawer/target/BroadSQL-ShaWeR-1.3.0.zip, the name the build is
        // expected to leave.
        Path zip = root.resolve(SHAWER_TARGET).resolve("BroadSQL-ShaWeR-" + shawer + ".zip");
        if (!Files.isRegularFile(zip)) {
            problems.add(rel(zip) + " is missing: build it first with buildShawer.bat " + shawer + " X.Y.Z");
            // Without the ZIP nothing else can be checked, so the problems found so far are
            // returned as they are.
            return null;
        }
        String sha;
        try {
            // A Refused from the checksum check becomes one problem instead of ending the run.
            sha = verifiedSha256(zip);
        } catch (Refused e) {
            problems.add(e.getMessage());
            return null;
        }
        // Empty both when the archive cannot be opened and when it holds only directories; either
        // way it is reported as unreadable.
        List<String> entries = entriesOf(zip);
        if (entries.isEmpty()) {
            problems.add(rel(zip) + " cannot be read as a ZIP file");
            return null;
        }
        // Each missing required entry is listed separately.
        for (String required : List.of(JAR_ENTRY, GUIDE_ENTRY, READ_ME)) {
            if (!entries.contains(required)) {
                problems.add(rel(zip) + " has no " + required + ": it is not the package buildShawer.bat writes");
            }
        }
        // Every file name is checked case-insensitively for Desk content and against
        // ShawerFreeCheck.isNamedLikeInternalDocument, and each hit is listed.
        for (String entry : entries) {
            if (entry.toLowerCase(Locale.ROOT).contains("broadsql-desk")) {
                problems.add(entry + ": ShaWeR is installed without BroadSQL Desk and its package carries none of it");
            }
            if (ShawerFreeCheck.isNamedLikeInternalDocument(entry)) {
                problems.add(entry + ": named like an internal ShaWeR document, which is never published");
            }
        }
        if (!entries.contains(JAR_ENTRY)) {
            return null; // nothing else can be read off the JAR
        }
        // The JAR is copied out of the ZIP into a temporary file because JarFile reads from a file
        // on disk.
        Path jar = Files.createTempFile("broadsql-shawer", ".jar");
        final Manifest manifest;
        try {
            extract(zip, JAR_ENTRY, jar);
            manifest = manifest(jar);
        } catch (Refused e) {
            problems.add(e.getMessage());
            return null;
        } finally {
            Files.deleteIfExists(jar);
        }
        // The trimmed Implementation-Version must equal the requested number exactly; an absent
        // attribute reads as "" and is reported as "without a version".
        String version = attribute(manifest, "Implementation-Version", "");
        if (!shawer.equals(version)) {
            problems.add(JAR_ENTRY + " of the package is ShaWeR "
                    + (version.isEmpty() ? "without a version" : version) + ", not " + shawer
                    + ": buildShawer.bat " + shawer + " X.Y.Z");
        }
        String id = attribute(manifest, "BroadSQL-Extension-Id", "");
        if (!EXTENSION_ID.equals(id)) {
            problems.add(JAR_ENTRY + " declares the extension '" + (id.isEmpty() ? "none" : id)
                    + "', not " + EXTENSION_ID);
        }
        // Copied into a mutable list before it goes into the record.
        List<String> declared = new ArrayList<>(ExtensionHost.declaredSupportedVersions(manifest));
        // Returned even when a version or id problem was recorded above, so callers must test the
        // problem list as well as null.
        return new ShawerPackage(zip, sha, version, attribute(manifest, WEB_API, ""), declared,
                ExtensionHost.supportedRanges(manifest), attribute(manifest, "BroadSQL-Built-Against", ""));
    }

    // --- Publication of the published files ---------------------------------------------------

    /** Copies the ZIP and its SHA-256 to the register and writes its record (no commit is made). */
    private void publishFiles(String shawer, String commit) throws Refused, IOException {
        // What readiness refuses is never published.
        readiness(shawer);
        // readiness returns nothing, so the check runs a second time to obtain the package; the
        // condition below refuses again if that second run finds anything.
        List<String> problems = new ArrayList<>();
        ShawerPackage pkg = checkPackage(shawer, problems);
        if (pkg == null || !problems.isEmpty()) {
            table("ShaWeR " + shawer, problems);
            throw new Refused("ShaWeR " + shawer + " cannot be published (see above). Nothing was published.");
        }
        // Created on first publication; records() treats a missing folder as "nothing published".
        Path packages = root.resolve(PACKAGES);
        Files.createDirectories(packages);
        // Published copies keep the source ZIP's file name, with ".sha256" appended for the
        // checksum file.
        Path targetZip = packages.resolve(pkg.zip().getFileName());
        Path targetSha = packages.resolve(pkg.zip().getFileName() + ".sha256");
        Path record = record(shawer);
        Path site = root.resolve(SITE_PACKAGES);
        Path siteZip = site.resolve(pkg.zip().getFileName());
        Path siteSha = site.resolve(pkg.zip().getFileName() + ".sha256");
        // All five targets are tested before the first copy, so a refusal here leaves nothing
        // partly published.
        for (Path existing : List.of(targetZip, targetSha, record, siteZip, siteSha)) {
            if (Files.exists(existing)) {
                // Checked again here, public copies included: a published file is never overwritten.
                throw new Refused(rel(existing) + " already exists: a published package is never overwritten.");
            }
        }
        // This file exists and matches the ZIP: verifiedSha256 checked both during checkPackage.
        Path sourceSha = pkg.zip().resolveSibling(pkg.zip().getFileName() + ".sha256");
        // Without REPLACE_EXISTING, Files.copy throws if a target has appeared since the check,
        // instead of overwriting it; COPY_ATTRIBUTES keeps the timestamps.
        Files.copy(pkg.zip(), targetZip, StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(sourceSha, targetSha, StandardCopyOption.COPY_ATTRIBUTES);
        Files.createDirectories(site);
        Files.copy(pkg.zip(), siteZip, StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(sourceSha, siteSha, StandardCopyOption.COPY_ATTRIBUTES);
        // Both ZIP copies are hashed again and compared with the verified hash; pkg.sha256() is
        // lower case, hence the case-insensitive comparison.
        for (Path copy : List.of(targetZip, siteZip)) {
            if (!sha256Of(copy).equalsIgnoreCase(pkg.sha256())) {
                throw new IOException("the copy " + rel(copy) + " differs from " + rel(pkg.zip()));
            }
        }

        // writeRegister reads back version, published, webApi, supportedBroadsqlAtPublication,
        // tag, sourceCommit and sha256, and records() needs version to match the file name.
        JsonObject json = new JsonObject();
        json.addProperty("product", EXTENSION_ID);
        json.addProperty("version", shawer);
        // LocalDate.toString gives the ISO year-month-day form.
        json.addProperty("published", today.toString());
        json.addProperty("zip", targetZip.getFileName().toString());
        json.addProperty("sha256", pkg.sha256());
        json.addProperty("webApi", pkg.webApi());
        JsonArray supported = new JsonArray();
        pkg.declared().forEach(supported::add);
        json.add("supportedBroadsqlAtPublication", supported);
        json.addProperty("builtAgainst", pkg.builtAgainst());
        json.addProperty("sourceCommit", commit);
        // The tag name is "shawer-" plus the version, for example shawer-1.3.0.
        json.addProperty("tag", "shawer-" + shawer);
        // Line endings are normalized to LF and a final newline is added, so the record's bytes do
        // not depend on the platform.
        Files.writeString(record, GSON.toJson(json).replace("\r\n", "\n") + "\n",
                StandardCharsets.UTF_8);

        // Runs after the record is written, so the new version appears in the register.
        writeRegister();
        out.println("Published files of ShaWeR " + shawer + ": " + rel(targetZip) + ", " + rel(targetSha)
                + ", " + rel(record) + ", " + REGISTER + "; public download " + rel(siteZip) + ", "
                + rel(siteSha) + " (deployed with the website)");
    }

    // --- Register ---------------------------------------------------------------------------

    /** Regenerates the internal register from the publication records (never hand-edited). */
    void writeRegister() throws IOException {
        // The whole register is rebuilt from the records and overwrites the previous file; nothing
        // typed into it by hand survives.
        StringBuilder text = new StringBuilder();
        text.append("# ShaWeR releases (internal register)\n\n");
        text.append("Generated by `publishShawer.bat` from the publication records `").append(PACKAGES)
                .append("/BroadSQL-ShaWeR-<version>.json`:\n");
        text.append("never edit it. The packages themselves (`BroadSQL-ShaWeR-<version>.zip` and `.sha256`) are in\n");
        text.append("`").append(PACKAGES).append("/` and, as the public download, in `").append(SITE_PACKAGES)
                .append("/`, outside Git. ShaWeR is free of\n");
        text.append("charge and is installed without BroadSQL Desk (GitHub #336, #337). The column below is the declaration each version\n");
        text.append("carried when it was published (`BroadSQL-Supported-Versions` of its manifest), which is the one source of its\n");
        text.append("compatibility (GitHub #343, Finding 1). Procedures: `docs/procedure`, \"Release ShaWeR\".\n\n");
        text.append("| ShaWeR | Published | Web API | Supported BroadSQL (at publication) | Tag | Source commit | SHA-256 of the ZIP |\n");
        text.append("|---|---|---|---|---|---|---|\n");
        // Already in version order, so the table lists the oldest release first.
        List<JsonObject> records = records();
        for (JsonObject r : records) {
            List<String> supported = new ArrayList<>();
            // Each record must hold these seven fields in the shape publishFiles writes.
            r.getAsJsonArray("supportedBroadsqlAtPublication").forEach(e -> supported.add(e.getAsString()));
            text.append("| ").append(r.get("version").getAsString())
                    .append(" | ").append(r.get("published").getAsString())
                    .append(" | ").append(r.get("webApi").getAsString())
                    .append(" | ").append(String.join(", ", supported))
                    .append(" | ").append(r.get("tag").getAsString())
                    .append(" | ").append(r.get("sourceCommit").getAsString())
                    .append(" | `").append(r.get("sha256").getAsString()).append("` |\n");
        }
        // A placeholder row keeps the Markdown table well formed when nothing is published.
        if (records.isEmpty()) {
            text.append("| (none yet) | | | | | | |\n");
        }
        Path register = root.resolve(REGISTER);
        // The parent folder is created so the "register" command also works before any
        // publication.
        Files.createDirectories(register.getParent());
        Files.writeString(register, text, StandardCharsets.UTF_8);
    }

    /** Every publication record, ordered by version. */
    private List<JsonObject> records() throws IOException {
        // Both the newest-version check and the register rely on this list.
        Path packages = root.resolve(PACKAGES);
        // Keyed by ExtensionHost.compareVersions, so values come out in version order instead of
        // file-name order.
        Map<String, JsonObject> byVersion = new TreeMap<>(ExtensionHost::compareVersions);
        // A missing folder simply yields an empty list.
        if (Files.isDirectory(packages)) {
            // Files.list holds an open directory handle, which the try-with-resources closes.
            try (Stream<Path> files = Files.list(packages)) {
                for (Path file : (Iterable<Path>) files
                        .filter(f -> f.getFileName().toString().matches("BroadSQL-ShaWeR-.+\\.json"))::iterator) {
                    try {
                        // Malformed JSON, a non-object document or a missing version field all
                        // throw runtime exceptions, which the catch below turns into an
                        // IOException.
                        JsonObject r = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                        String version = r.get("version").getAsString();
                        // The file name must match the version it holds; the catch below names the
                        // record.
                        if (!file.getFileName().toString().equals("BroadSQL-ShaWeR-" + version + ".json")) {
                            throw new IllegalStateException("its version is " + version);
                        }
                        byVersion.put(version, r);
                    } catch (RuntimeException e) {
                        // run reports this as FAILED with exit 1, so one damaged record blocks
                        // readiness, publication and the register alike.
                        throw new IOException("the publication record " + rel(file) + " is damaged: " + e.getMessage(), e);
                    }
                }
            }
        }
        // Copied into a list so that callers can index it, as latestPublished does.
        return new ArrayList<>(byVersion.values());
    }

    /** The versions already published, oldest first. */
    List<String> publishedVersions() throws IOException {
        // Goes through records(), so the versions come back in the same order and a damaged record
        // fails here as well.
        List<String> versions = new ArrayList<>();
        for (JsonObject r : records()) {
            versions.add(r.get("version").getAsString());
        }
        return versions;
    }

    /**
     * The last element is the highest version, because records() is ordered by compareVersions.
     */
    private String latestPublished() throws IOException {
        List<String> versions = publishedVersions();
        return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    // --- Helpers ----------------------------------------------------------------------------

    private Path publishedZip(String shawer) {
        // Where a published ZIP of this version would be; checkPackage refuses if it exists.
        return root.resolve(PACKAGES).resolve("BroadSQL-ShaWeR-" + shawer + ".zip");
    }

    private Path record(String shawer) {
        // The record path; its name must match the version it holds, as records() requires.
        return root.resolve(PACKAGES).resolve("BroadSQL-ShaWeR-" + shawer + ".json");
    }

    /**
     * Returns file names only, with backslashes turned into '/', so an archive written with
     * Windows separators still matches the required entry names.
     */
    private static List<String> entriesOf(Path zip) {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    names.add(entry.getName().replace('\\', '/'));
                }
            }
        } catch (IOException e) {
            // An unreadable archive yields an empty list, which checkPackage reports as "cannot be
            // read as a ZIP file".
            return List.of();
        }
        return names;
    }

    /** The SHA-256 of {@code zip} after checking it against its {@code .sha256} file. */
    private String verifiedSha256(Path zip) throws Refused, IOException {
        // The checksum file sits beside the ZIP, named like it with ".sha256" appended.
        Path shaFile = zip.resolveSibling(zip.getFileName() + ".sha256");
        if (!Files.isRegularFile(shaFile)) {
            throw new Refused(rel(shaFile) + " is missing: the package cannot be verified");
        }
        String actual = sha256Of(zip);
        // Whitespace splitting of a line such as "ab12… *BroadSQL-ShaWeR-1.3.0.zip" gives the hash
        // and the name; the leading '*' is stripped below and any further parts are ignored.
        String[] parts = Files.readString(shaFile, StandardCharsets.UTF_8).trim().split("\\s+");
        // The hash is compared case-insensitively, but the file name must match exactly.
        if (parts.length < 2 || !parts[0].equalsIgnoreCase(actual)
                || !parts[1].replaceFirst("^\\*", "").equals(zip.getFileName().toString())) {
            throw new Refused(rel(shaFile) + " does not match " + rel(zip)
                    + " (it must hold the SHA-256 of that very file, and its name)");
        }
        // Returned in lower case, the form written into the record and the register.
        return actual.toLowerCase(Locale.ROOT);
    }

    /**
     * Delegates to BuildReleaseZip.sha256Hex: an IOException passes through unchanged and any
     * other exception is wrapped in one that names the file.
     */
    private static String sha256Of(Path file) throws IOException {
        try {
            return BuildReleaseZip.sha256Hex(file.toFile());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("the SHA-256 of " + file + " could not be computed: " + e.getMessage(), e);
        }
    }

    /** Extracts one entry of a ZIP to a file, refusing the archive if it does not have it. */
    private static void extract(Path zip, String entryName, Path target) throws Refused, IOException {
        // The ZIP is reopened here instead of reusing the entry list, so its contents are read
        // again directly from disk.
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry(entryName);
            // Refused with a message, rather than a NullPointerException, when the entry is
            // absent.
            if (entry == null) {
                throw new Refused(zip.getFileName() + " has no " + entryName + ": it is damaged or not the expected package.");
            }
            try (InputStream in = file.getInputStream(entry)) {
                // REPLACE_EXISTING is needed because Files.createTempFile has already created the
                // target file.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (ZipException e) {
            throw new Refused(zip.getFileName() + " is not a valid ZIP file: " + e.getMessage());
        }
    }

    /**
     * A JAR without a manifest yields an empty one, so every attribute falls back to "" and is
     * reported by checkPackage.
     */
    private static Manifest manifest(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            return manifest == null ? new Manifest() : manifest;
        }
    }

    private static String attribute(Manifest manifest, String name, String fallback) {
        // The value is trimmed, and an absent attribute gives the fallback, so "" stands for both
        // missing and blank.
        String value = manifest.getMainAttributes().getValue(new Attributes.Name(name));
        return value == null ? fallback : value.trim();
    }

    private String rel(Path path) {
        // With root /w, /w/shawer/target/x.zip prints as shawer/target/x.zip; a path outside root
        // prints in absolute form.
        Path absolute = path.toAbsolutePath().normalize();
        return absolute.startsWith(root) ? root.relativize(absolute).toString().replace('\\', '/')
                : absolute.toString();
    }

    /**
     * The header shows "OK" or the problem count, followed by one indented line per problem.
     */
    private void table(String title, List<String> problems) {
        out.println(title + ": " + (problems.isEmpty() ? "OK" : problems.size() + " problem(s)"));
        for (String problem : problems) {
            out.println("  - " + problem);
        }
    }

    /** Whether the working copy has the tag {@code tag}. */
    private static boolean gitTagExists(Path root, String tag) {
        try {
            // git rev-parse -q --verify exits with 0 only when the tag reference resolves, and
            // stays quiet otherwise.
            Process process = new ProcessBuilder("git", "rev-parse", "-q", "--verify",
                    "refs/tags/" + tag).directory(root.toFile()).redirectErrorStream(true).start();
            // The merged output is drained so that git cannot block on a full pipe before waitFor.
            process.getInputStream().readAllBytes();
            return process.waitFor() == 0;
        } catch (IOException e) {
            // If git cannot be started, the tag counts as absent, so readiness reports the
            // BroadSQL release as unpublished.
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the tag is treated as absent.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
