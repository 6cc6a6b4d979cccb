package com.telrovio.broadsql.tools.release;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrovio.broadsql.controller.shell.extension.ExtensionHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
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
 * The BroadSQL Desk release chain: what {@code buildDesk.bat}, {@code publishDesk.bat},
 * {@code publishCombined.bat} and {@code deskCompat.bat} call to check the compatibility a Desk
 * package declares, to prepare its compatibility test, and to publish it.
 *
 * <p>A Desk package carries two declarations of the BroadSQL releases it supports: that of Desk
 * ({@code BroadSQL-Supported-Versions} of its manifest) and that of the ShaWeR it carries, without
 * which Desk does not work. Every range Desk declares must also be declared by that ShaWeR.</p>
 */
public final class DeskReleaseTool {

    /** The ID under which Desk is an extension. */
    public static final String EXTENSION_ID = "broadsql-desk";

    /** The ZIPs of the published Desk packages (with ShaWeR inside) and their publication records. */
    public static final String PACKAGES = "releases/desk/packages";

    /** The register of published versions, regenerated from the publication records. */
    public static final String REGISTER = "releases/desk/DESK_RELEASES.md";

    /** Where a fresh {@code buildDesk.bat} leaves its packages. */
    static final String DESK_TARGET = "desk/target";

    /**
     * The public download directory: copies of the published packages, among them the published
     * BroadSQL ZIPs, which hold the BroadSQL JARs used in the compatibility test.
     */
    static final String CORE_PACKAGES = "releases/site/packages";

    /** Where {@code compat-prepare} prepares the test of a pair: the one place to read it from. */
    static final String COMPAT_DIR = "desk/target/compat";

    /** The manifest attribute naming the Desk source tree the package was built from. */
    static final String SOURCE_TREE = "BroadSQL-Desk-Source-Tree";

    /** The ShaWeR the package carries: without it Desk does not work. */
    static final String SHAWER_ENTRY = "extensions/broadsql-shawer.jar";

    /** ShaWeR's extension ID and the Web API Desk requires of the ShaWeR it carries. */
    static final String SHAWER_ID = "broadsql-shawer";

    static final String WEB_API = "ShaWeR-Web-Api";
    static final String REQUIRED_WEB_API = "ShaWeR-Required-Web-Api";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path root;
    private final PrintStream out;
    private final Path mavenRepository;
    private final LocalDate today;
    /**
     * main answers through git. compatibilityRow passes tag -> false, which report never consults.
     */
    private final Predicate<String> tagExists;

    DeskReleaseTool(Path root, PrintStream out, Path mavenRepository, LocalDate today,
            Predicate<String> tagExists) {
        this.root = root;
        this.out = out;
        this.mavenRepository = mavenRepository;
        this.today = today;
        this.tagExists = tagExists;
    }

    public static void main(String[] args) {
        // Every relative constant is resolved against the working directory, so the scripts must
        // start the tool from the repository root.
        Path root = Path.of("").toAbsolutePath();
        DeskReleaseTool tool = new DeskReleaseTool(root, System.out,
                Path.of(System.getProperty("user.home"), ".m2", "repository"), LocalDate.now(),
                tag -> gitTagExists(root, tag));
        // The exit code is the one run returns: 0, 1 or 2.
        System.exit(tool.run(args));
    }

    /** A recorded refusal: exit code 1, with the one next step that follows. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    /** @return the exit code: {@code 0} success, {@code 1} recorded refusal, {@code 2} usage error */
    int run(String[] args) {
        try {
            if (args.length == 0) {
                throw new IllegalArgumentException("no command");
            }
            switch (args[0]) {
                // arg trims each value and refuses a blank one as missing.
                case "compat-prepare" -> compatPrepare(arg(args, 1, "D.E.F"), arg(args, 2, "X.Y.Z"));
                case "readiness" -> readiness(arg(args, 1, "D.E.F"), arg(args, 2, "desk tree"));
                // The Desk tree is optional here. Without it, checkPackage skips the source-tree
                // comparison.
                case "combined" -> combined(arg(args, 1, "X.Y.Z"), arg(args, 2, "D.E.F"),
                        args.length > 3 && !args[3].isBlank() ? args[3].trim() : null);
                case "publish-files" -> publishFiles(arg(args, 1, "D.E.F"), arg(args, 2, "commit"));
                case "register" -> {
                    writeRegister();
                    out.println("Register regenerated: " + REGISTER);
                }
                default -> throw new IllegalArgumentException("unknown command '" + args[0] + "'");
            }
            return 0;
        } catch (IllegalArgumentException e) {
            out.println("USAGE ERROR (DeskReleaseTool): " + e.getMessage());
            return 2;
        } catch (Refused e) {
            out.println("REFUSED: " + e.getMessage());
            return 1;
        } catch (IOException | IllegalStateException e) {
            out.println("FAILED: " + e.getMessage());
            return 1;
        }
    }

    private static String arg(String[] args, int index, String what) {
        // A blank argument counts as missing, like an absent one.
        if (args.length <= index || args[index].isBlank()) {
            throw new IllegalArgumentException(what + " is missing");
        }
        return args[index].trim();
    }

    // ---------------------------------------------------------------------------------------
    // deskCompat.bat test <desk> <broadsql>: prepare everything the smoke test needs
    // ---------------------------------------------------------------------------------------

    /**
     * Checks and prepares one pair, without recording anything. What it leaves in {@link
     * #COMPAT_DIR} is what {@code deskCompat.bat test} runs the smoke test on: the Desk JAR, the
     * BroadSQL JAR, and {@code compat.properties} describing the pair.
     *
     * <p>Before the smoke test, two structural checks decide whether Desk, exactly as packaged,
     * could run on this BroadSQL: the host API levels must be equal, and every BroadSQL class,
     * field and method Desk uses must exist.</p>
     */
    private void compatPrepare(String desk, String broadsql) throws Refused, IOException {
        requireRelease(desk, "BroadSQL Desk version");
        requireRelease(broadsql, "BroadSQL version");

        Path zip = deskZip(desk);
        String zipSha = verifiedSha256(zip);

        Path dir = root.resolve(COMPAT_DIR);
        // The directory is emptied first, so no file of a previously prepared pair survives next
        // to the new one.
        deleteTree(dir);
        Files.createDirectories(dir);

        Path deskJar = dir.resolve("broadsql-desk.jar");
        extract(zip, "extensions/broadsql-desk.jar", deskJar);
        Manifest manifest = manifest(deskJar);
        checkDeskManifest(manifest, desk);

        Path broadsqlJar = dir.resolve("broadsql.jar");
        // The Desk and BroadSQL JARs stay in the directory even when a later check refuses. Only
        // compat.properties, written last, marks a pair whose checks passed.
        String source = broadsqlJar(broadsql, broadsqlJar);
        String jarSha1 = sha1(broadsqlJar);

        out.println("Compatibility test of BroadSQL Desk " + desk + " with BroadSQL " + broadsql);
        out.println("  Desk package    : " + rel(zip) + " (SHA-256 " + zipSha + ")");
        out.println("  BroadSQL JAR    : " + source + " (SHA-1 " + jarSha1 + ")");

        // The smoke test compiles Desk against the BroadSQL of the local Maven repository.
        Path installed = mavenRepository
                .resolve("com/telrovio/broadsql/" + broadsql
                        + "/broadsql-" + broadsql + "-jar-with-dependencies.jar");
        // The tests JAR must also be installed.
        Path tests = mavenRepository.resolve(
                "com/telrovio/broadsql/" + broadsql + "/broadsql-" + broadsql + "-tests.jar");
        if (!Files.isRegularFile(installed) || !Files.isRegularFile(tests)) {
            throw new Refused("BroadSQL " + broadsql + " is not in the local Maven repository ("
                    + installed.getParent() + "), which the Desk smoke test compiles against. "
                    + "Build it first from its sources: build.bat " + broadsql
                    + " (for a published release: from its tag).");
        }
        // The SHA-1 of the installed JAR must equal that of the JAR under test. Equal version
        // numbers alone would accept a rebuild.
        if (!sha1(installed).equals(jarSha1)) {
            // The repository must hold the very JAR tested, or Desk is compiled against another build.
            throw new Refused("The BroadSQL " + broadsql + " of the local Maven repository is not "
                    + "the JAR tested (" + source + "): it was built again since. Run build.bat " + broadsql
                    + " from the exact sources of that release, or test against the JAR of that build.");
        }

        // The ShaWeR the package carries: the smoke test runs Desk with it, and no other.
        List<String> shawerProblems = new ArrayList<>();
        BundledShawer shawer = bundledShawer(zip, manifest, shawerProblems);
        if (!shawerProblems.isEmpty()) {
            throw new Refused("BroadSQL Desk " + desk + ": " + String.join("; ", shawerProblems) + ".");
        }
        // The ShaWeR must sit in the local Maven repository at the version the package carries.
        Path shawerInstalled = mavenRepository.resolve("com/telrovio/broadsql-shawer/"
                + shawer.version() + "/broadsql-shawer-" + shawer.version() + ".jar");
        // Short-circuit evaluation means sha1 is computed only when the installed JAR exists. The
        // message tells a missing JAR from a rebuilt one.
        if (!Files.isRegularFile(shawerInstalled) || !sha1(shawerInstalled).equals(shawer.sha1())) {
            throw new Refused("The ShaWeR " + shawer.version() + " of the local Maven repository ("
                    + shawerInstalled.getParent() + ") is " + (Files.isRegularFile(shawerInstalled)
                            ? "not the JAR this package carries: it was built again since"
                            : "missing")
                    + ". The smoke test runs Desk with the ShaWeR the package carries: build both "
                    + "again, buildShawer.bat " + shawer.version() + " X.Y.Z then "
                    + "buildDesk.bat " + desk + " X.Y.Z shawer " + shawer.version() + ".");
        }
        out.println("  ShaWeR carried  : " + shawer.version() + " (Web API " + shawer.webApi()
                + ", supports BroadSQL " + list(shawer.declared()) + ")");

        // ---- The two structural checks, both without running anything ----------------------
        int deskLevel = deskHostApi(manifest);
        int broadsqlLevel = DeskBinaryCompatibility.hostApiLevel(broadsqlJar);
        List<String> missing = DeskBinaryCompatibility.missing(deskJar, broadsqlJar);
        out.println("  Host API        : Desk needs " + deskLevel + ", BroadSQL " + broadsql
                + " provides " + broadsqlLevel);
        out.println("  Binary check    : " + (missing.isEmpty()
                ? "every BroadSQL class, field and method Desk uses exists" : missing.size() + " missing"));
        for (String m : missing) {
            out.println("      missing " + m);
        }
        // The levels must be equal, not merely ordered, and the binary check must find nothing
        // missing.
        if (deskLevel != broadsqlLevel || !missing.isEmpty()) {
            throw new Refused("NOT COMPATIBLE as built: BroadSQL Desk " + desk + " would fail on "
                    + "BroadSQL " + broadsql + ". Classification: REQUIRES A DESK REBUILD (if "
                    + "buildDesk.bat <next Desk version> " + broadsql + " compiles the Desk source "
                    + "unchanged) or REQUIRES DESK CHANGES (if it does not). Nothing was recorded, "
                    + "and nothing is: decide what the products support, then rebuild the one whose "
                    + "declaration is wrong.");
        }

        // Written only after every check passed. This file describes the pair to deskCompat.bat
        // test.
        Properties prepared = new Properties();
        prepared.setProperty("desk", desk);
        prepared.setProperty("broadsql", broadsql);
        prepared.setProperty("deskZipSha256", zipSha);
        prepared.setProperty("broadsqlJarSha1", jarSha1);
        prepared.setProperty("hostApi", String.valueOf(deskLevel));
        prepared.setProperty("deskSourceTree", attribute(manifest, SOURCE_TREE, "unknown"));
        prepared.setProperty("shawerVersion", shawer.version());
        prepared.setProperty("shawerHostApi", String.valueOf(shawer.hostApi()));
        try (OutputStream file = Files.newOutputStream(dir.resolve("compat.properties"))) {
            prepared.store(file, "deskCompat.bat test: the pair under test");
        }
        out.println("Binary and host API checks passed. Next: the packaged smoke test of "
                + rel(deskJar) + " on BroadSQL " + broadsql + ".");
    }

    // ---------------------------------------------------------------------------------------
    // The Desk compatibility of a BroadSQL release
    // ---------------------------------------------------------------------------------------

    /**
     * Which published Desk releases declare BroadSQL {@code broadsql}, and what to do when none or
     * not all of them do.
     */
    String report(String broadsql) throws IOException {
        // Unlike requireRelease, this throws an unchecked exception, because report declares only
        // IOException. compatibilityRow turns it into its "could not be assessed" text.
        requireReleaseUnchecked(broadsql);

        // Decided from the declaration each published Desk carried at its publication.
        List<String> published = publishedDeskVersions();
        if (published.isEmpty()) {
            return "No BroadSQL Desk version is published yet: BroadSQL " + broadsql
                    + " claims no Desk compatibility.";
        }

        List<String> declaring = new ArrayList<>();
        List<String> notDeclaring = new ArrayList<>();
        for (String desk : published) {
            boolean covers = false;
            // Compatibility comes from the declaration stored in the publication record, not from
            // the package as it is now.
            for (String term : declaredAtPublication(desk)) {
                ExtensionHost.SupportedRange range = ExtensionHost.parseRange(term);
                // A term ExtensionHost.parseRange cannot parse, which gives null, never counts as
                // covering. One covering term is enough.
                covers |= range != null && range.covers(broadsql);
            }
            (covers ? declaring : notDeclaring).add(desk);
        }

        StringBuilder text = new StringBuilder("BroadSQL Desk with BroadSQL " + broadsql + ": declared by "
                + list(declaring) + "; not declared by " + list(notDeclaring) + ".");
        // Both advices can apply at once: neither list, only the second, or both are appended.
        if (declaring.isEmpty()) {
            text.append(" Desk users keep a BroadSQL release their Desk declares until a Desk"
                    + " that declares this one is delivered.");
        }
        if (!notDeclaring.isEmpty()) {
            text.append(" To support it, decide the compatibility, then rebuild Desk with it"
                    + " (buildDesk.bat <version> " + broadsql + ") and verify"
                    + " (deskCompat.bat test <version> " + broadsql + ").");
        }
        return text.toString();
    }

    private static String list(List<String> versions) {
        return versions.isEmpty() ? "none" : String.join(", ", versions);
    }

    // ---------------------------------------------------------------------------------------
    // publishDesk.bat: the checks, then the files
    // ---------------------------------------------------------------------------------------

    /**
     * The checks of {@code publishDesk.bat}, before anything is changed: the package checks, a
     * non-empty declaration, a tag for the first release of every declared range, and agreement
     * of the Desk and ShaWeR declarations.
     */
    private void readiness(String desk, String headDeskTree) throws Refused, IOException {
        List<String> problems = new ArrayList<>();

        DeskPackage pkg = checkPackage(desk, headDeskTree, problems);
        // checkPackage adds a problem before every null it returns. So when pkg is null the list
        // is non-empty, and the refusal below comes before pkg.declared is read.
        if (pkg != null) {
            if (pkg.declared().isEmpty()) {
                problems.add("BroadSQL Desk " + desk + " declares no supported BroadSQL release "
                        + "(buildDesk.bat " + desk + " X.Y.Z[,X.Y.Z])");
            }
            for (ExtensionHost.SupportedRange range : pkg.ranges()) {
                // Only the first release of each declared range must already be tagged. Later
                // releases inside a range are not checked.
                if (!tagExists.test(range.from())) {
                    problems.add("BroadSQL " + range.from() + " is not published (no tag "
                            + range.from() + "), and BroadSQL Desk " + desk + " declares it ("
                            + range + "): publish it first, or use publishCombined.bat "
                            + range.from() + " " + desk);
                }
            }
            // When no ShaWeR was found, bundledShawer has already recorded that, and
            // shawerDeclaration adds nothing.
            problems.addAll(shawerDeclaration(pkg));
        }

        table("BroadSQL Desk " + desk + " readiness", problems);
        if (!problems.isEmpty()) {
            throw new Refused("BroadSQL Desk " + desk + " cannot be published (see above). Nothing changed.");
        }
        out.println("Ready to publish BroadSQL Desk " + desk + " (supports BroadSQL "
                + String.join(", ", pkg.declared()) + ").");
    }

    /**
     * The paired preflight ({@code publishCombined.bat}, read-only): besides the package checks,
     * whether {@code deploy/lib/broadsql.jar} is BroadSQL {@code broadsql}, and whether both BroadSQL
     * Desk {@code desk} and the ShaWeR it carries declare it.
     */
    private void combined(String broadsql, String desk, String headDeskTree) throws Refused, IOException {
        requireRelease(broadsql, "BroadSQL version");

        List<String> problems = new ArrayList<>();
        DeskPackage pkg = checkPackage(desk, headDeskTree, problems);

        // The installed BroadSQL must be the release of the pair.
        Path deployJar = root.resolve("deploy/lib/broadsql.jar");
        String deployVersion = Files.isRegularFile(deployJar)
                ? attribute(manifest(deployJar), "Implementation-Version", "") : "";
        // A missing or manifest-less JAR gives the empty version, reported as "missing".
        if (!broadsql.equals(deployVersion)) {
            problems.add("deploy/lib/broadsql.jar is "
                    + (deployVersion.isEmpty() ? "missing" : "version " + deployVersion) + ", not "
                    + broadsql + ": run build.bat " + broadsql);
        }

        if (pkg != null) {
            // This checks the Desk manifest. The next check looks at the ShaWeR declaration
            // separately, because Desk cannot run without it.
            if (!ExtensionHost.supports(pkg.manifest(), broadsql)) {
                problems.add("BroadSQL Desk " + desk + " does not declare BroadSQL " + broadsql + " (it declares "
                        + list(pkg.declared()) + "): buildDesk.bat " + desk + " "
                        + broadsql);
            }
            if (pkg.shawer() != null && !pkg.shawer().supports(broadsql)) {
                problems.add("the ShaWeR " + pkg.shawer().version() + " the package carries does not "
                        + "declare BroadSQL " + broadsql + " (it declares "
                        + list(pkg.shawer().declared()) + "): buildShawer.bat "
                        + pkg.shawer().version() + " " + broadsql);
            }
            problems.addAll(shawerDeclaration(pkg));
        }

        table("BroadSQL " + broadsql + " + BroadSQL Desk " + desk, problems);
        if (!problems.isEmpty()) {
            throw new Refused("The pair BroadSQL " + broadsql + " + BroadSQL Desk " + desk
                    + " is not ready to publish (see above). Nothing was published.");
        }
        out.println("BroadSQL Desk " + desk + " declares BroadSQL " + broadsql
                + ", and so does the ShaWeR it carries.");
    }

    // ---------------------------------------------------------------------------------------
    // The checks of a package (readiness and combined)
    // ---------------------------------------------------------------------------------------

    private record DeskPackage(Path zip, String zipSha256, Manifest manifest,
            List<String> declared, List<ExtensionHost.SupportedRange> ranges,
            BundledShawer shawer) {
    }

    /**
     * The static checks, shared by {@link #readiness} and {@link #combined}: the version number,
     * that it is not published yet, the ZIP and its SHA, the Desk manifest, the source tree and the
     * ShaWeR carried. Returns {@code null} when the package cannot be read at all, with the reason
     * among the problems.
     */
    private DeskPackage checkPackage(String desk, String headDeskTree, List<String> problems)
            throws IOException {
        if (!ExtensionHost.isReleaseNumber(desk)) {
            problems.add("'" + desk + "' is not a release number D.E.F");
            return null;
        }
        String latest = latestPublishedDesk();
        // An equal version is refused as well as an older one.
        if (latest != null && ExtensionHost.compareVersions(desk, latest) <= 0) {
            problems.add("BroadSQL Desk " + desk + " is not newer than the latest published BroadSQL Desk, " + latest);
        }
        Path published = root.resolve(PACKAGES).resolve("BroadSQL-Desk-" + desk + ".zip");
        Path record = root.resolve(PACKAGES).resolve("BroadSQL-Desk-" + desk + ".json");
        // Either the ZIP or the record alone counts as published.
        if (Files.exists(published) || Files.exists(record)) {
            problems.add(
                    "BroadSQL Desk " + desk + " is already published (" + rel(Files.exists(record) ? record : published)
                            + "): a package is never overwritten");
        }
        // The tag name desk-<version> is the one publishFiles records.
        if (tagExists.test("desk-" + desk)) {
            problems.add("tag desk-" + desk + " already exists: that version number is used");
        }

        Path zip = root.resolve(DESK_TARGET).resolve("BroadSQL-Desk-" + desk + ".zip");
        if (!Files.isRegularFile(zip)) {
            problems.add(rel(zip) + " not found: build it with buildDesk.bat " + desk + " X.Y.Z");
            return null;
        }
        // Before reading the package: it must match its own SHA-256 file.
        String sha;
        try {
            sha = verifiedSha256(zip);
        } catch (Refused e) {
            problems.add(e.getMessage());
            return null;
        }

        // createTempFile creates an empty file. This is why extract copies with REPLACE_EXISTING.
        Path jar = Files.createTempFile("broadsql-desk", ".jar");
        try {
            extract(zip, "extensions/broadsql-desk.jar", jar);
            Manifest manifest = manifest(jar);
            try {
                // A manifest refusal is recorded and the remaining checks still run, so one run
                // lists every problem.
                checkDeskManifest(manifest, desk);
            } catch (Refused e) {
                problems.add(e.getMessage());
            }

            // combined passes null when the fourth argument is absent, which skips the source-tree
            // check. readiness always has a non-null tree, because arg refuses a missing one.
            if (headDeskTree != null) {
                String built = attribute(manifest, SOURCE_TREE, "unknown");
                if (!built.equals(headDeskTree)) {
                    problems.add("the package was not built from the committed desk/ sources "
                            + "(built from tree " + built + ", HEAD:desk is " + headDeskTree + "): commit, then "
                            + "buildDesk.bat " + desk + " again");
                }
            }

            List<ExtensionHost.SupportedRange> ranges = ExtensionHost.supportedRanges(manifest);
            List<String> declared = new ArrayList<>(ExtensionHost.declaredSupportedVersions(manifest));
            BundledShawer shawer = bundledShawer(zip, manifest, problems);
            return new DeskPackage(zip, sha, manifest, declared, ranges, shawer);
        } catch (Refused e) {
            problems.add(e.getMessage());
            return null;
        } finally {
            // The temporary JAR is removed on every path, including refusals and the early null
            // returns inside the try.
            Files.deleteIfExists(jar);
        }
    }

    /**
     * Whether the declaration of Desk and that of ShaWeR agree. Desk cannot work without ShaWeR,
     * so every range Desk declares must lie inside a range the ShaWeR it carries declares.
     */
    private static List<String> shawerDeclaration(DeskPackage pkg) {
        // No ShaWeR gives no extra problem here, because bundledShawer has already recorded its
        // absence.
        if (pkg.shawer() == null) {
            return List.of();
        }
        List<String> uncovered = new ArrayList<>();
        for (ExtensionHost.SupportedRange range : pkg.ranges()) {
            if (!covered(range, pkg.shawer().ranges())) {
                uncovered.add(range.toString());
            }
        }
        if (uncovered.isEmpty()) {
            return List.of();
        }
        return List.of("BroadSQL Desk declares BroadSQL " + String.join(", ", uncovered)
                + ", which the ShaWeR " + pkg.shawer().version() + " the package carries does not"
                + " (it declares " + list(pkg.shawer().declared()) + "). Desk cannot work without"
                + " ShaWeR, so the two declarations must agree: rebuild the one that is wrong"
                + " (buildShawer.bat, then buildDesk.bat).");
    }

    /** Whether {@code range} lies inside one of {@code ranges} (an open end covers everything above). */
    static boolean covered(ExtensionHost.SupportedRange range, List<ExtensionHost.SupportedRange> ranges) {
        for (ExtensionHost.SupportedRange other : ranges) {
            boolean fromInside = ExtensionHost.compareVersions(other.from(), range.from()) <= 0;
            // An open upper end of other covers any end. An open range, where range.to() is null,
            // is covered only by another open range. The && binds tighter than ||. For example, a
            // Desk range from 5.4.0 to 5.6.0 lies inside a ShaWeR range from 5.3.0 to 5.9.9. An
            // open Desk range from 5.4.0 does not. Two adjacent ranges do not jointly cover one
            // range: it must fit inside a single one.
            boolean toInside = other.to() == null
                    || range.to() != null && ExtensionHost.compareVersions(range.to(), other.to()) <= 0;
            if (fromInside && toInside) {
                return true;
            }
        }
        return false;
    }

    /** The ShaWeR carried by a package: its identity and what it declares. */
    record BundledShawer(String version, String webApi, List<String> declared,
            List<ExtensionHost.SupportedRange> ranges, String sha1, int hostApi) {

        /** Whether this ShaWeR declares {@code broadsql} itself — not just BroadSQL Desk. */
        boolean supports(String broadsql) {
            for (ExtensionHost.SupportedRange range : ranges) {
                if (range.covers(broadsql)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The ShaWeR the package carries, checked against the Desk inside it: it must be ShaWeR, at a
     * release version, with the Web API that this Desk requires.
     *
     * @return the ShaWeR, or {@code null} when the package carries none (recorded among the problems)
     */
    BundledShawer bundledShawer(Path zip, Manifest deskManifest, List<String> problems)
            throws IOException {
        Path jar = Files.createTempFile("broadsql-shawer", ".jar");
        try {
            try {
                // A missing ShaWeR entry becomes a problem, not a refusal, so checkPackage goes on
                // collecting the others.
                extract(zip, SHAWER_ENTRY, jar);
            } catch (Refused e) {
                problems.add("the package does not carry ShaWeR (" + SHAWER_ENTRY
                        + "), which BroadSQL Desk needs: buildDesk.bat <version> X.Y.Z shawer S.T.U");
                return null;
            }
            Manifest manifest = manifest(jar);
            String id = attribute(manifest, "BroadSQL-Extension-Id", "");
            String version = attribute(manifest, Attributes.Name.IMPLEMENTATION_VERSION.toString(), "");
            String provided = attribute(manifest, WEB_API, "");
            // The required Web API comes from the Desk manifest and the provided one from the
            // ShaWeR manifest.
            String required = attribute(deskManifest, REQUIRED_WEB_API, "");
            if (!SHAWER_ID.equals(id)) {
                problems.add(SHAWER_ENTRY + " is not ShaWeR (its extension ID is '" + id + "')");
            }
            if (!ExtensionHost.isReleaseNumber(version)) {
                problems.add("the package carries a development ShaWeR (version '" + version
                        + "'): buildShawer.bat S.T.U X.Y.Z, then buildDesk.bat <version> X.Y.Z shawer S.T.U");
            }
            if (!webApiSatisfies(provided, required)) {
                problems.add("the ShaWeR it carries provides Web API '" + provided
                        + "', and BroadSQL Desk requires '" + required + "'");
            }
            List<String> declared = new ArrayList<>(ExtensionHost.declaredSupportedVersions(manifest));
            int hostApi;
            try {
                // Unlike the Desk host API in compatPrepare and publishFiles, a non-numeric value
                // here gives 0, the same as an absent one.
                hostApi = Integer.parseInt(attribute(manifest, "BroadSQL-Host-Api", "0").trim());
            } catch (NumberFormatException e) {
                hostApi = 0;
            }
            // The SHA-1 is computed before the finally block deletes the temporary JAR.
            return new BundledShawer(version, provided, declared, ExtensionHost.supportedRanges(manifest),
                    sha1(jar), hostApi);
        } finally {
            Files.deleteIfExists(jar);
        }
    }

    /**
     * The Web API rule: both are {@code MAJOR.MINOR}, with the same major, and the provided minor
     * at least the required one.
     */
    public static boolean webApiSatisfies(String provided, String required) {
        String pattern = "(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)";
        // Missing attributes arrive as empty strings and fail the pattern, so an undeclared Web
        // API never satisfies. The pattern also refuses leading zeros, such as 02.1.
        if (provided == null || required == null || !provided.matches(pattern) || !required.matches(pattern)) {
            return false;
        }
        String[] p = provided.split("\\.");
        String[] r = required.split("\\.");
        // For example, provided 2.3 satisfies required 2.1. Provided 2.0 does not, and neither
        // does 3.0, because the majors must be equal. Comparing the majors as strings is exact,
        // because the pattern allows no leading zeros.
        return p[0].equals(r[0]) && Integer.parseInt(p[1]) >= Integer.parseInt(r[1]);
    }

    // ---------------------------------------------------------------------------------------
    // The publication (the irreversible part: copies, register, record)
    // ---------------------------------------------------------------------------------------

    /**
     * The files of {@code publishDesk.bat}: the ZIP and its SHA are copied <em>unchanged</em> to the
     * internal archive {@code releases/desk/packages/} and to the download directory
     * {@code releases/site/packages/}, then the publication record is written and the register
     * regenerated from the records.
     */
    private void publishFiles(String desk, String commit) throws Refused, IOException {
        requireRelease(desk, "BroadSQL Desk version");
        Path zip = root.resolve(DESK_TARGET).resolve("BroadSQL-Desk-" + desk + ".zip");
        String sha = verifiedSha256(zip);

        Path packages = root.resolve(PACKAGES);
        Files.createDirectories(packages);
        Path targetZip = packages.resolve(zip.getFileName());
        Path targetSha = packages.resolve(zip.getFileName() + ".sha256");
        Path record = packages.resolve("BroadSQL-Desk-" + desk + ".json");
        Path site = root.resolve(CORE_PACKAGES);
        Path siteZip = site.resolve(zip.getFileName());
        Path siteSha = site.resolve(zip.getFileName() + ".sha256");

        // All five destinations are checked before anything is copied, so a refusal here leaves
        // nothing written.
        for (Path existing : List.of(targetZip, targetSha, record, siteZip, siteSha)) {
            if (Files.exists(existing)) {
                throw new Refused(rel(existing) + " already exists: a published package is never overwritten.");
            }
        }

        // Re-read from the package itself: what is recorded is what leaves.
        Path jar = Files.createTempFile("broadsql-desk", ".jar");
        Manifest manifest;
        try {
            extract(zip, "extensions/broadsql-desk.jar", jar);
            manifest = manifest(jar);
        } finally {
            Files.deleteIfExists(jar);
        }
        // Checked at the point of no return as well: a ZIP may carry no ShaWeR.
        List<String> shawerProblems = new ArrayList<>();
        // bundledShawer returns null only after adding a problem. Past this check, shawer is
        // non-null for the record below.
        BundledShawer shawer = bundledShawer(zip, manifest, shawerProblems);
        if (!shawerProblems.isEmpty()) {
            throw new Refused("BroadSQL Desk " + desk + ": " + String.join("; ", shawerProblems) + ".");
        }
        int hostApi = deskHostApi(manifest);

        // Files.copy without REPLACE_EXISTING throws if the target already exists. A published
        // file is therefore never overwritten, even if one appears after the check above.
        Files.copy(zip, targetZip, StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(zip.resolveSibling(zip.getFileName() + ".sha256"), targetSha,
                StandardCopyOption.COPY_ATTRIBUTES);
        // What we just copied must be exactly what we checked.
        if (!verifiedSha256(targetZip).equals(sha)) {
            throw new IOException("the copy " + rel(targetZip) + " differs from " + rel(zip));
        }

        // The download directory, with the same guarantee: read again from what was copied.
        Files.createDirectories(site);
        Files.copy(zip, siteZip, StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(zip.resolveSibling(zip.getFileName() + ".sha256"), siteSha,
                StandardCopyOption.COPY_ATTRIBUTES);
        if (!verifiedSha256(siteZip).equals(sha)) {
            throw new IOException("the copy " + rel(siteZip) + " differs from " + rel(zip));
        }

        List<String> declared = new ArrayList<>(ExtensionHost.declaredSupportedVersions(manifest));
        JsonObject json = new JsonObject();
        json.addProperty("product", EXTENSION_ID);
        json.addProperty("version", desk);
        // The date comes from the injected today, the day the tool object was created.
        json.addProperty("published", today.toString());
        json.addProperty("zip", targetZip.getFileName().toString());
        json.addProperty("sha256", sha);
        // An absent BroadSQL-Host-Api is recorded as 0.
        json.addProperty("hostApi", hostApi);
        JsonArray supported = new JsonArray();
        declared.forEach(supported::add);
        json.add("supportedBroadsqlAtPublication", supported);
        json.addProperty("builtAgainst", attribute(manifest, "BroadSQL-Built-Against", ""));
        json.addProperty("requiredWebApi", attribute(manifest, REQUIRED_WEB_API, ""));
        JsonObject shawerJson = new JsonObject();
        shawerJson.addProperty("version", shawer.version());
        shawerJson.addProperty("webApi", shawer.webApi());
        JsonArray shawerSupported = new JsonArray();
        shawer.declared().forEach(shawerSupported::add);
        shawerJson.add("supportedBroadsql", shawerSupported);
        json.add("shawer", shawerJson);
        json.addProperty("sourceCommit", commit);
        json.addProperty("tag", "desk-" + desk);
        // Line ends are forced to LF and one final newline is added, so a record has the same
        // bytes on every platform.
        Files.writeString(record, GSON.toJson(json).replace("\r\n", "\n") + "\n", StandardCharsets.UTF_8);

        writeRegister();
        out.println("Published files of BroadSQL Desk " + desk + ": " + rel(targetZip) + ", " + rel(targetSha)
                + ", " + rel(record) + ", " + REGISTER + "; public download " + rel(siteZip) + ", "
                + rel(siteSha) + " (deployed with the website)");
    }

    /** The register, regenerated from the set of publication records. */
    void writeRegister() throws IOException {
        StringBuilder text = new StringBuilder();
        text.append("# BroadSQL Desk releases (internal register)\n\n");
        text.append("Generated by `publishDesk.bat` from the publication records `").append(PACKAGES)
                .append("/BroadSQL-Desk-<version>.json`: never edit it.\n");
        text.append("The packages themselves (`BroadSQL-Desk-<version>.zip` and `.sha256`, each with ShaWeR inside) are in `")
                .append(PACKAGES).append("/` and,\n");
        text.append("as the public download, in `").append(CORE_PACKAGES)
                .append("/`, outside Git. The column below is the declaration each version\n");
        text.append("carried when it was published (`BroadSQL-Supported-Versions` of its manifest), which is the one source of its\n");
        text.append("compatibility (GitHub #343, Finding 1). Procedures: `docs/procedure`, \"Release BroadSQL Desk\".\n\n");
        text.append("| Desk | Published | Supported BroadSQL (at publication) | Host API | Tag |"
                + " Source commit | SHA-256 of the ZIP |\n");
        text.append("|---|---|---|---|---|---|---|\n");
        List<JsonObject> records = records();
        for (JsonObject r : records) {
            List<String> supported = new ArrayList<>();
            // The register column is read from the record, never from a package.
            r.getAsJsonArray("supportedBroadsqlAtPublication").forEach(e -> supported.add(e.getAsString()));
            text.append("| ").append(r.get("version").getAsString())
                    .append(" | ").append(r.get("published").getAsString())
                    .append(" | ").append(String.join(", ", supported))
                    .append(" | ").append(r.get("hostApi").getAsInt())
                    .append(" | ").append(r.get("tag").getAsString())
                    .append(" | ").append(r.get("sourceCommit").getAsString())
                    .append(" | `").append(r.get("sha256").getAsString()).append("` |\n");
        }
        // The placeholder row keeps the table visible when no record exists.
        if (records.isEmpty()) {
            text.append("| (none yet) | | | | | | |\n");
        }
        Path register = root.resolve(REGISTER);
        Files.createDirectories(register.getParent());
        // The register is rewritten in full every time, so hand edits do not survive.
        Files.writeString(register, text, StandardCharsets.UTF_8);
    }

    /** Every publication record, ordered by version, each one read and checked. */
    private List<JsonObject> records() throws IOException {
        Path packages = root.resolve(PACKAGES);
        // Records are keyed and ordered by ExtensionHost.compareVersions. Two records whose
        // versions compare as equal keep only the one read last.
        Map<String, JsonObject> byVersion = new TreeMap<>(ExtensionHost::compareVersions);
        if (Files.isDirectory(packages)) {
            try (Stream<Path> files = Files.list(packages)) {
                for (Path file : (Iterable<Path>) files
                        .filter(f -> f.getFileName().toString().matches("BroadSQL-Desk-.+\\.json"))::iterator) {
                    try {
                        JsonObject r = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        String version = r.get("version").getAsString();
                        // A record whose file name disagrees with its own version is refused. A
                        // copied or renamed record therefore cannot pose as another release.
                        if (!file.getFileName().toString().equals("BroadSQL-Desk-" + version + ".json")) {
                            throw new IllegalStateException("its version is " + version);
                        }
                        byVersion.put(version, r);
                    } catch (RuntimeException e) {
                        throw new IOException("the publication record " + rel(file) + " is damaged: "
                                + e.getMessage(), e);
                    }
                }
            }
        }
        // Ascending by version, so the last element is the latest.
        return new ArrayList<>(byVersion.values());
    }

    /** Every published Desk version, ascending. */
    List<String> publishedDeskVersions() throws IOException {
        List<String> versions = new ArrayList<>();
        for (JsonObject r : records()) {
            versions.add(r.get("version").getAsString());
        }
        return versions;
    }

    /** The declaration a Desk carried when it was published — the register's column. */
    private List<String> declaredAtPublication(String desk) throws IOException {
        // Every call reads all the records again from disk.
        for (JsonObject r : records()) {
            if (r.get("version").getAsString().equals(desk)) {
                List<String> supported = new ArrayList<>();
                r.getAsJsonArray("supportedBroadsqlAtPublication").forEach(e -> supported.add(e.getAsString()));
                return supported;
            }
        }
        // An unknown version gives an empty declaration, which report counts as not declaring.
        return List.of();
    }

    /** The latest published Desk version, or {@code null}. */
    private String latestPublishedDesk() throws IOException {
        List<String> versions = publishedDeskVersions();
        // The last element of the ascending list is the highest version.
        return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    // ---------------------------------------------------------------------------------------
    // Artifacts and facts
    // ---------------------------------------------------------------------------------------

    /** Where a given Desk version's ZIP is: the internal archive, or a fresh build's output. */
    private Path deskZip(String desk) throws Refused {
        Path published = root.resolve(PACKAGES).resolve("BroadSQL-Desk-" + desk + ".zip");
        if (Files.isRegularFile(published)) {
            return published;
        }
        Path built = root.resolve(DESK_TARGET).resolve("BroadSQL-Desk-" + desk + ".zip");
        if (Files.isRegularFile(built)) {
            return built;
        }
        throw new Refused("No BroadSQL Desk " + desk + " package: neither " + rel(published)
                + " (published) nor " + rel(built) + " (buildDesk.bat " + desk + " X.Y.Z).");
    }

    /**
     * The BroadSQL JAR under test, copied to {@code target}: the one inside the published ZIP when
     * there is one, otherwise the installation {@code build.bat} made, which must be <em>this</em>
     * release (read from its manifest).
     *
     * @return where the JAR came from
     */
    private String broadsqlJar(String broadsql, Path target) throws Refused, IOException {
        Path zip = root.resolve(CORE_PACKAGES).resolve("BroadSQL-" + broadsql + ".zip");
        for (String platform : List.of("windows-x64", "linux-x64")) {
            // A windows-x64 package is preferred to a linux-x64 one. The unsuffixed
            // BroadSQL-<version>.zip is used only when neither exists.
            Path platformZip = root.resolve(CORE_PACKAGES)
                    .resolve("BroadSQL-" + broadsql + "-" + platform + ".zip");
            if (Files.isRegularFile(platformZip)) {
                zip = platformZip;
                break;
            }
        }
        if (Files.isRegularFile(zip)) {
            // The returned SHA-256 is not needed: the call only refuses a ZIP that does not match
            // its .sha256 file.
            verifiedSha256(zip);
            extract(zip, "BroadSQL-" + broadsql + "/lib/broadsql.jar", target);
            return rel(zip) + "!/lib/broadsql.jar";
        }

        // Without a published ZIP, the installed JAR is accepted only when its
        // Implementation-Version is exactly this release.
        Path deploy = root.resolve("deploy/lib/broadsql.jar");
        String version = Files.isRegularFile(deploy)
                ? attribute(manifest(deploy), "Implementation-Version", "") : "";
        if (broadsql.equals(version)) {
            Files.copy(deploy, target, StandardCopyOption.REPLACE_EXISTING);
            return "deploy/lib/broadsql.jar (built by build.bat " + broadsql + ", not published yet)";
        }
        throw new Refused("No BroadSQL " + broadsql + " JAR: neither a published package "
                + CORE_PACKAGES + "/BroadSQL-" + broadsql + "-<platform>.zip (or BroadSQL-" + broadsql + ".zip up to 5.5.5)"
                + " nor deploy/lib/broadsql.jar of version " + broadsql + " (it is "
                + (version.isEmpty() ? "missing" : version) + "): run build.bat " + broadsql
                + ", or get the published ZIP back from the website.");
    }

    /** The Desk JAR of the package must be this exact version, and BroadSQL Desk. */
    private static void checkDeskManifest(Manifest manifest, String desk) throws Refused {
        String version = attribute(manifest, "Implementation-Version", "");
        if (!desk.equals(version)) {
            throw new Refused("the Desk JAR inside the package is version '" + version + "', not " + desk
                    + ": the package is damaged or misnamed");
        }
        if (!EXTENSION_ID.equals(attribute(manifest, "BroadSQL-Extension-Id", ""))) {
            throw new Refused("the JAR inside the package does not declare BroadSQL-Extension-Id: "
                    + EXTENSION_ID + ", it is not BroadSQL Desk");
        }
    }

    /** The Desk manifest's BroadSQL-Host-Api, 0 when absent; a value that is not a number refuses the package. */
    private static int deskHostApi(Manifest manifest) throws Refused {
        String value = attribute(manifest, "BroadSQL-Host-Api", "0");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refused("the Desk JAR inside the package declares BroadSQL-Host-Api '" + value
                    + "', not a number: the package is damaged");
        }
    }

    private static void requireRelease(String version, String what) throws Refused {
        if (!ExtensionHost.isReleaseNumber(version)) {
            throw new Refused("'" + version + "' is not a " + what + " X.Y.Z.");
        }
    }

    private static void requireReleaseUnchecked(String version) {
        if (!ExtensionHost.isReleaseNumber(version)) {
            throw new IllegalArgumentException("'" + version + "' is not a release number X.Y.Z");
        }
    }

    /** The ZIP must match the SHA-256 of its {@code .sha256} file; returns that SHA-256. */
    private String verifiedSha256(Path zip) throws Refused, IOException {
        // The checksum file is always the ZIP name plus .sha256, in the same directory.
        Path shaFile = zip.resolveSibling(zip.getFileName() + ".sha256");
        if (!Files.isRegularFile(shaFile)) {
            throw new Refused(rel(shaFile) + " is missing: the package cannot be verified.");
        }
        String expected = Files.readString(shaFile, StandardCharsets.UTF_8)
                .trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        String actual = digest(zip, "SHA-256");
        if (!expected.equals(actual)) {
            throw new Refused(rel(zip) + " does not match its SHA-256 file (" + rel(shaFile)
                    + "): the package is damaged. Build it again.");
        }
        return actual;
    }

    private static String sha1(Path file) throws IOException {
        return digest(file, "SHA-1");
    }

    private static String digest(Path file, String algorithm) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[65536];
            int read;
            // read returns -1 at the end of the stream. It cannot return 0 here, because the
            // buffer is not empty.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void extract(Path zip, String entryName, Path target) throws Refused, IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry(entryName);
            // The entry must match its exact path inside the ZIP.
            if (entry == null) {
                throw new Refused(zip.getFileName() + " has no " + entryName
                        + ": it is damaged or not the expected package.");
            }
            try (InputStream in = file.getInputStream(entry)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (ZipException e) {
            // A corrupt or non-ZIP file becomes a refusal carrying the package name, rather than a
            // bare I/O failure.
            throw new Refused(zip.getFileName() + " is not a valid ZIP file: " + e.getMessage());
        }
    }

    private static Manifest manifest(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            // A JAR without a manifest gives an empty one, so every attribute falls back instead
            // of failing.
            return manifest == null ? new Manifest() : manifest;
        }
    }

    private static String attribute(Manifest manifest, String name, String fallback) {
        String value = manifest.getMainAttributes().getValue(new Attributes.Name(name));
        // Values are trimmed, and an absent attribute gives the fallback. The empty string is the
        // fallback used for identity attributes, so absence fails the equality checks.
        return value == null ? fallback : value.trim();
    }

    /**
     * The table is printed even when it is empty, so the output always shows OK or FAILED.
     */
    private void table(String title, List<String> problems) {
        out.println();
        out.println(title + ": " + (problems.isEmpty() ? "OK" : "FAILED"));
        for (String problem : problems) {
            out.println("  - " + problem);
        }
        out.println();
    }

    private String rel(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        // Paths under the root print relative with forward slashes, so messages read the same on
        // every platform. Other paths print absolute.
        return absolute.startsWith(root) ? root.relativize(absolute).toString().replace('\\', '/')
                : absolute.toString();
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> all = Files.walk(dir)) {
            // Deepest paths come first, so every file and subdirectory is deleted before the
            // directory holding it. Files.delete throws on a non-empty directory, so any other
            // order fails.
            for (Path p : all.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.delete(p);
            }
        }
    }

    private static boolean gitTagExists(Path root, String tag) {
        try {
            Process process = new ProcessBuilder("git", "rev-parse", "-q", "--verify", "refs/tags/" + tag)
                    .directory(root.toFile()).redirectErrorStream(true).start();
            // The merged output is drained before waitFor, so a full pipe cannot block git and
            // hang the wait. redirectErrorStream makes this one stream carry stderr too.
            process.getInputStream().readAllBytes();
            // With -q --verify, git prints nothing and exits non-zero when the tag does not exist.
            // Only exit code 0 counts as an existing tag.
            return process.waitFor() == 0;
        } catch (IOException e) {
            throw new IllegalStateException("git cannot be run: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception leaves, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // For the other release tools
    // ---------------------------------------------------------------------------------------

    /**
     * The Desk compatibility line of one BroadSQL release, or why it could not be assessed.
     */
    static String compatibilityRow(Path root, String broadsql) {
        try {
            // report uses neither the Maven repository nor the tag check, so an empty path and a
            // constant answer are enough.
            return new DeskReleaseTool(root, System.out, Path.of(""), LocalDate.now(),
                    tag -> false).report(broadsql);
        } catch (IOException | RuntimeException e) {
            return "the Desk compatibility could not be assessed: " + e.getMessage();
        }
    }

    /** The entry names of a ZIP. */
    static List<String> entries(Path zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> all = file.entries();
            while (all.hasMoreElements()) {
                names.add(all.nextElement().getName());
            }
        }
        return names;
    }
}
