package com.telrovio.broadsql.tools.release;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs every final publish-time check together - version alignment, release-notes generation and
 * validation, built-JAR version, built-from-HEAD proof, ini-template validation (Windows and Linux),
 * deploy banners, launcher line endings, Linux and Windows launcher checks, bundled Java runtime,
 * BroadSQL Desk and ShaWeR surface detection, package checksums, plus an informational Desk
 * compatibility row and an advisory release-changes-page row - and summarizes them all in one place.
 *
 * Exit code 0 means every mandatory row's check passed. Regenerates UNRELEASED.md as part of the
 * release-note check.
 */
public final class ReleaseReadinessValidator {

    private ReleaseReadinessValidator() {}

    /**
     * @param args requestedVersion publishedVersion deployDir releaseNotesDir technicalChangeFile repoRoot headTree buildProvenanceFile [bundledRuntimeCache]
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 8) {
            System.err.println("Usage: ReleaseReadinessValidator <requestedVersion> <publishedVersion> <deployDir> <releaseNotesDir> <technicalChangeFile> <repoRoot> <headTree> <buildProvenanceFile> [<bundledRuntimeCache>]");
            System.exit(1);
        }
        System.exit(run(args, System.out, System.err));
    }

    /**
     * Callers must pass at least eight arguments; only main checks the count. Every check runs
     * even after an earlier one fails, so one run reports all problems, and the return value is
     * the exit code.
     */
    static int run(String[] args, PrintStream out, PrintStream err) throws Exception {
        String requested = args[0];
        String published = args[1];
        File deployDir = new File(args[2]);
        File releaseNotesDir = new File(args[3]);
        File technicalChangeFile = new File(args[4]);
        File repoRoot = new File(args[5]);
        String headTree = args[6];
        File buildProvenance = new File(args[7]);
        // The ninth argument is optional; a missing or blank value falls back to the default
        // runtime cache.
        Path runtimeCache = args.length > 8 && !args[8].isBlank()
                ? Path.of(args[8]) : BundledRuntime.cacheDir();

        File unreleasedMd = new File(releaseNotesDir, "UNRELEASED.md");
        List<String[]> rows = new ArrayList<>();
        boolean allOk = true;

        String versionError = PublishPreflight.validate(requested, published);
        // The non-short-circuit `&=` keeps every later check running after a failure while still
        // latching allOk to false.
        allOk &= addRow(rows, "Version", versionError);

        String regenError = null;
        try {
            // This overwrites UNRELEASED.md, so the validation row below judges freshly generated
            // content, not a hand-edited file.
            ReleaseNotesDraftGenerator.main(new String[]{published, technicalChangeFile.getAbsolutePath(),
                    unreleasedMd.getAbsolutePath(), repoRoot.getAbsolutePath()});
        } catch (Exception e) {
            regenError = "could not regenerate UNRELEASED.md: " + e.getMessage();
        }
        allOk &= addRow(rows, "Release-note generation", regenError);

        String contentError;
        // If generation failed, the file may be missing or stale, so validation is not attempted
        // and is recorded as failed rather than passed.
        if (regenError != null) {
            contentError = "skipped - generation failed above";
        } else {
            String raw = Files.readString(unreleasedMd.toPath(), StandardCharsets.UTF_8);
            contentError = ReleaseNotesTool.contentError(unreleasedMd, raw);
        }
        allOk &= addRow(rows, "Release-note validation", contentError);

        String jarError = BuildReleaseZip.jarVersionMismatch(deployDir, requested);
        allOk &= addRow(rows, "Built JAR version", jarError);

        // The provenance file is compared against the deployed JAR and the given HEAD tree,
        // proving the deploy was built from this commit.
        String provenanceError = BuildProvenance.mismatch(buildProvenance, new File(deployDir, "lib/broadsql.jar"), headTree);
        allOk &= addRow(rows, "Built from HEAD", provenanceError);

        String iniError = iniTemplateError(deployDir, requested);
        allOk &= addRow(rows, "Official INI templates", iniError);

        List<String> bannerProblems = DeployBanners.problems(deployDir.toPath());
        allOk &= addRow(rows, "Deploy banners", bannerProblems.isEmpty() ? null : String.join("; ", bannerProblems));

        // Byte-level line-ending check of the deployed launchers.
        List<String> lineEndingProblems = DeployBanners.lineEndingProblems(deployDir.toPath());
        allOk &= addRow(rows, "Launcher line endings", lineEndingProblems.isEmpty() ? null : String.join("; ", lineEndingProblems));

        List<String> linuxLauncherProblems = LinuxLauncherCheck.problems(deployDir.toPath().resolve("broadsql.sh"));
        allOk &= addRow(rows, "Linux launcher",
                linuxLauncherProblems.isEmpty() ? null : String.join("; ", linuxLauncherProblems));

        List<String> windowsLauncherProblems = WindowsLauncherCheck.problems(deployDir.toPath().resolve("BroadSQL.bat"));
        allOk &= addRow(rows, "Windows launcher",
                windowsLauncherProblems.isEmpty() ? null : String.join("; ", windowsLauncherProblems));

        allOk &= addRow(rows, "Bundled Java runtime", bundledRuntimeError(repoRoot, runtimeCache));

        // Deploy and site problems are merged into one row, so either source alone fails it.
        List<String> deskProblems = new ArrayList<>(DeskFreeCheck.problemsInDeploy(deployDir.toPath()));
        deskProblems.addAll(DeskFreeCheck.problemsInSite(new File(repoRoot, "releases/site").toPath()));
        allOk &= addRow(rows, "No BroadSQL Desk",
                deskProblems.isEmpty() ? null : String.join("; ", deskProblems));

        List<String> shawerProblems = new ArrayList<>(ShawerFreeCheck.problemsInDeploy(deployDir.toPath()));
        shawerProblems.addAll(ShawerFreeCheck.problemsInPublicFolders(repoRoot.toPath()));
        shawerProblems.addAll(ShawerFreeCheck.problemsInSite(new File(repoRoot, "releases/site").toPath()));
        allOk &= addRow(rows, "No ShaWeR internals",
                shawerProblems.isEmpty() ? null : String.join("; ", shawerProblems));

        // Informational only; its result never affects allOk.
        addInfoRow(rows, "Desk compatibility", DeskReleaseTool.compatibilityRow(repoRoot.toPath(), requested));

        List<String> checksumProblems = BuildReleaseZip.packageChecksumProblems(
                new File(repoRoot, "releases/site/packages"), new File(repoRoot, "releases/documentation/DOWNLOADS.md"));
        allOk &= addRow(rows, "Package checksums",
                checksumProblems.isEmpty() ? null : String.join("; ", checksumProblems));

        // Advisory only: warnings are listed but never change `allOk`.
        addWarningRow(rows, "Release changes page", ReleaseChangesPage.problem(repoRoot, requested));

        out.println();
        out.println("Release readiness:");
        for (String[] row : rows) {
            // Labels are padded to 28 columns. A third element, present only on FAILED, WARNING
            // and INFO rows, is printed as an indented detail line.
            out.println(String.format("%-28s%s", row[0], row[1]));
            if (row.length > 2 && row[2] != null) {
                out.println("  " + row[2]);
            }
        }
        out.println();

        if (!allOk) {
            // Every check only reads, apart from regenerating UNRELEASED.md, so a failure leaves
            // the release unpublished.
            err.println("Release readiness check FAILED - fix the problem(s) reported above, then re-run publish.bat " + requested + ". Nothing changed.");
            return 1;
        }
        out.println("Ready to publish " + requested + ".");
        return 0;
    }

    private static String iniTemplateError(File deployDir, String requested) throws IOException {
        File windowsIni = new File(deployDir, "conf/BroadSQL.ini");
        File linuxIni = new File(deployDir, "conf/broadsqlux.ini");
        List<String> problems = new ArrayList<>();
        for (File ini : List.of(windowsIni, linuxIni)) {
            // Skipping a missing file avoids reading it below, which would throw instead of
            // reporting the problem.
            if (!ini.isFile()) {
                problems.add(ini + " does not exist");
                continue;
            }
            for (IniTemplateValidator.Problem problem : IniTemplateValidator.validate(ini.toPath())) {
                problems.add(ini.getName() + " " + problem);
            }
            String content = Files.readString(ini.toPath(), StandardCharsets.UTF_8);
            // This is a plain substring check against the requested version, not the published
            // one.
            if (!content.contains("release " + requested)) {
                problems.add(ini.getName() + " does not contain the expected 'release " + requested + "' version banner");
            }
        }
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /**
     * The platforms every official release ships a package for. A release whose manifest lists no
     * runtime for one of these could not have that package zipped, so readiness requires all of them.
     */
    static final List<String> OFFICIAL_PLATFORMS = List.of("windows-x64", "linux-x64");

    /**
     * The bundled Java runtime readiness row - the manifest must list a runtime for every official
     * platform, and the cached runtimes must pass {@code BundledRuntime.cacheProblems}. Returns null
     * when ready, otherwise the problem description.
     */
    static String bundledRuntimeError(File repoRoot, Path cache) {
        try {
            BundledRuntime.Manifest manifest = BundledRuntime.read(
                    repoRoot.toPath().resolve(BundledRuntime.MANIFEST));
            // Missing platforms are reported before the cache is inspected, since cache checks
            // only cover runtimes the manifest lists.
            List<String> missing = OFFICIAL_PLATFORMS.stream()
                    .filter(id -> manifest.platform(id) == null).toList();
            if (!missing.isEmpty()) {
                return "the manifest src/build/bundled-runtimes.properties lists no runtime for "
                        + String.join(", ", missing) + ": every release publishes "
                        + String.join(" and ", OFFICIAL_PLATFORMS) + " packages, each with its Java runtime";
            }
            List<String> problems = BundledRuntime.cacheProblems(manifest, cache);
            return problems.isEmpty() ? null
                    : String.join("; ", problems)
                            + ". Run build.bat with this release number (it downloads and verifies them).";
        } catch (IOException e) {
            // A manifest that cannot be read becomes a failed row instead of aborting the whole
            // readiness run.
            return e.getMessage();
        }
    }

    /**
     * Adds an informational row whose status is a single self-describing string - used for the
     * Desk compatibility line. Never counts toward {@code allOk}.
     */
    private static void addInfoRow(List<String[]> rows, String label, String text) {
        rows.add(new String[]{label, "INFO", text});
    }

    /**
     * Adds an advisory row: "OK" when {@code warning} is null, otherwise "WARNING" plus a detail
     * line, like {@link #addRow} but without ever counting toward {@code allOk}.
     */
    private static void addWarningRow(List<String[]> rows, String label, String warning) {
        // A null warning yields a two-element OK row, the same shape as a passing addRow entry.
        rows.add(warning == null
                ? new String[]{label, "OK"}
                : new String[]{label, "WARNING", warning});
    }

    /**
     * Adds a row to {@code rows} and returns whether it passed, so callers can chain
     * {@code allOk &= addRow(rows, label, error)} per check.
     */
    private static boolean addRow(List<String[]> rows, String label, String error) {
        // Null means the check passed; any non-null string is the failure detail shown under the
        // row.
        if (error == null) {
            rows.add(new String[]{label, "OK"});
            return true;
        }
        rows.add(new String[]{label, "FAILED", error});
        return false;
    }
}
