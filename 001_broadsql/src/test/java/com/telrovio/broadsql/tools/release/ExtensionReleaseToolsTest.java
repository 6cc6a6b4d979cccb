/*
 * Drives the release tools through their run commands on a temporary root laid out like the real
 * tree. The tree holds a zipped package under target, jars in a repository folder, and published
 * records, site packages and a register under releases. Each run returns 0 on success and 1 on a
 * refusal or failure, and publish-files given no second argument returns 2. The report goes into a
 * shared Out that the assertions search. Commands run in release order, so later steps read files
 * that earlier ones wrote. The date and the tag check are passed in, which fixes the published
 * date and lets each case decide which tags exist.
 */
package com.telrovio.broadsql.tools.release;

import static com.telrovio.broadsql.tools.release.ReleaseFiles.classFile;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.read;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.withSha;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.write;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.shell.extension.ExtensionHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Desk and ShaWeR release tools, on packages made as the build scripts make them. */
class ExtensionReleaseToolsTest {

    /** ShaWeR 1.1.0 for BroadSQL 5.6.0 and later. */
    static byte[] shawer() throws Exception {
        // The attributes give version 1.1.0, Web API 1.2, support from 5.6.0 on and host API 1.
        // The ShaWeR record and register row checked below show these values.
        return zip("Implementation-Version: 1.1.0\nBroadSQL-Extension-Id: broadsql-shawer\nShaWeR-Web-Api: 1.2\n"
                + "BroadSQL-Supported-Versions: 5.6.0+\nBroadSQL-Host-Api: 1\n");
    }

    /** desk/target/BroadSQL-Desk-{desk}.zip carrying the ShaWeR above, as buildDesk.bat leaves it. */
    static void deskPackage(Path root, String desk, String hostApi) throws Exception {
        // The host API text is inserted as given, so a caller can build a package whose
        // BroadSQL-Host-Api is not a number. PublishPreflight's bytes stand under a name in the
        // Desk package, which makes the Desk jar refer to ExtensionHost.
        byte[] deskJar = zip("Implementation-Version: " + desk + "\nBroadSQL-Extension-Id: broadsql-desk\n"
                + "BroadSQL-Host-Api: " + hostApi + "\nBroadSQL-Supported-Versions: 5.6.0\n"
                + "ShaWeR-Required-Web-Api: 1.0\nBroadSQL-Desk-Source-Tree: tree1\n",
                DeskFreeCheck.DESK_PACKAGE + "Probe.class", classFile(PublishPreflight.class));
        withSha(root.resolve("desk/target/BroadSQL-Desk-" + desk + ".zip"),
                zip(null, "extensions/broadsql-desk.jar", deskJar, "extensions/broadsql-shawer.jar", shawer()));
    }

    /**
     * Every Desk run uses m2 under root as the repository and 4 March 2025 as today's date, which
     * later appears in the record and the register.
     */
    static int run(Path root, ReleaseFiles.Out out, Predicate<String> tagExists, String... args) {
        return new DeskReleaseTool(root, out, root.resolve("m2"), LocalDate.of(2025, 3, 4), tagExists).run(args);
    }

    @Test
    void prepareCheckPublishAndRegisterADesk(@TempDir Path root) throws Exception {
        deskPackage(root, "1.0.0", "1");
        // deploy lays out a BroadSQL 5.6.0 installation whose jar holds ExtensionHost and the
        // class the Desk probe refers to. That jar is then copied into m2 as both 5.6.0 artifacts,
        // beside the ShaWeR jar at 1.1.0, the version the Desk package carries.
        ReleaseFiles.deploy(root.resolve("deploy"), "5.6.0", DeskBinaryCompatibility.EXTENSION_HOST + ".class",
                classFile(ExtensionHost.class), PublishPreflight.class.getName().replace('.', '/') + ".class",
                classFile(PublishPreflight.class));
        byte[] jar = Files.readAllBytes(root.resolve("deploy/lib/broadsql.jar"));
        write(root.resolve("m2/com/telrovio/broadsql/5.6.0/broadsql-5.6.0-jar-with-dependencies.jar"), jar);
        write(root.resolve("m2/com/telrovio/broadsql/5.6.0/broadsql-5.6.0-tests.jar"), jar);
        write(root.resolve("m2/com/telrovio/broadsql-shawer/1.1.0/broadsql-shawer-1.1.0.jar"), shawer());
        ReleaseFiles.Out out = new ReleaseFiles.Out();
        // Every tag except those starting with desk- exists.
        Predicate<String> onlyBroadsqlTagged = tag -> !tag.startsWith("desk-");

        // compat-prepare writes compat.properties, which records the ShaWeR version found in the
        // package.
        assertEquals(0, run(root, out, onlyBroadsqlTagged, "compat-prepare", "1.0.0", "5.6.0"), out.toString());
        assertTrue(read(root.resolve("desk/target/compat/compat.properties")).contains("shawerVersion=1.1.0"));
        // The tree value matches BroadSQL-Desk-Source-Tree in the Desk manifest, and readiness
        // passes.
        assertEquals(0, run(root, out, onlyBroadsqlTagged, "readiness", "1.0.0", "tree1"), out.toString());
        // A blank Desk tree counts as absent: the tree is not compared.
        assertEquals(0, run(root, out, onlyBroadsqlTagged, "combined", "5.6.0", "1.0.0", " "), out.toString());
        // With no tag at all, readiness refuses.
        assertEquals(1, run(root, out, tag -> false, "readiness", "1.0.0", "tree1"));

        // publish-files puts the package on the site, writes a JSON record with the host API and
        // the date, and adds a row of version, date, BroadSQL version, host API and tag to the
        // register.
        assertEquals(0, run(root, out, onlyBroadsqlTagged, "publish-files", "1.0.0", "c0ffee"), out.toString());
        assertEquals(List.of(), DeskFreeCheck.problemsInSite(root.resolve("releases/site")));
        String record = read(root.resolve("releases/desk/packages/BroadSQL-Desk-1.0.0.json"));
        assertTrue(record.contains("\"hostApi\": 1") && record.contains("\"published\": \"2025-03-04\""), record);
        assertTrue(read(root.resolve(DeskReleaseTool.REGISTER)).contains("| 1.0.0 | 2025-03-04 | 5.6.0 | 1 | desk-1.0.0 |"));
        // Publishing the same version a second time is refused.
        assertEquals(1, run(root, out, onlyBroadsqlTagged, "publish-files", "1.0.0", "c0ffee"));
        assertEquals(0, run(root, out, onlyBroadsqlTagged, "register"));
        // The row lists the published Desks that declare the given BroadSQL version and those that
        // do not.
        assertEquals("BroadSQL Desk with BroadSQL 5.6.0: declared by 1.0.0; not declared by none.",
                DeskReleaseTool.compatibilityRow(root, "5.6.0"));

        // A host API that is not a number is a refusal, and nothing is published.
        deskPackage(root, "1.0.1", "x");
        // compat-prepare already refuses, and publish-files refuses with a message quoting the
        // manifest value, so no site package for 1.0.1 is written.
        assertEquals(1, run(root, out, onlyBroadsqlTagged, "compat-prepare", "1.0.1", "5.6.0"));
        assertEquals(1, run(root, out, onlyBroadsqlTagged, "publish-files", "1.0.1", "c0ffee"));
        assertTrue(out.toString().contains("REFUSED: the Desk JAR inside the package declares BroadSQL-Host-Api 'x'"));
        assertFalse(Files.exists(root.resolve("releases/site/packages/BroadSQL-Desk-1.0.1.zip")));
    }

    @Test
    void gitAndRecordFailuresAreReportedAsFailed(@TempDir Path root) throws Exception {
        ReleaseFiles.Out out = new ReleaseFiles.Out();
        // A tag check that throws is reported as FAILED with its message, and the run returns 1.
        assertEquals(1, run(root, out, tag -> {
            throw new IllegalStateException("git cannot be run: no git");
        }, "readiness", "1.0.1", "tree1"));
        assertTrue(out.toString().contains("FAILED: git cannot be run: no git"));

        // A record whose name disagrees with its version is named.
        write(root.resolve(DeskReleaseTool.PACKAGES + "/BroadSQL-Desk-9.9.9.json"), "{\"version\": \"1.0.0\"}");
        // register fails on the damaged record even though every tag exists.
        assertEquals(1, run(root, out, tag -> true, "register"));
        assertTrue(out.toString().contains("FAILED: the publication record releases/desk/packages/BroadSQL-Desk-9.9.9.json"
                + " is damaged: its version is 1.0.0"), out.toString());
        // Without its second argument, publish-files returns 2 rather than the 1 of a refusal.
        assertEquals(2, run(root, out, tag -> true, "publish-files", "1.0.1"));
    }

    @Test
    void checkPublishAndRegisterAShawer(@TempDir Path root) throws Exception {
        // The ShaWeR package carries the jar together with its documentation and readme files.
        withSha(root.resolve("shawer/target/BroadSQL-ShaWeR-1.1.0.zip"), zip(null, "extensions/broadsql-shawer.jar",
                shawer(), "docs/ShaWeR/shawer.md", "# ShaWeR", "README-ShaWeR.txt", "read me"));
        ReleaseFiles.Out out = new ReleaseFiles.Out();
        // The date is fixed, and 5.6.0 is the only tag that exists.
        ShawerReleaseTool tool = new ShawerReleaseTool(root, out, LocalDate.of(2025, 3, 4), "5.6.0"::equals);

        assertEquals(0, tool.run(new String[] {"readiness", "1.1.0"}), out.toString());
        // Every release declared must be tagged.
        assertEquals(1, new ShawerReleaseTool(root, out, null, tag -> false).run(new String[] {"readiness", "1.1.0"}));
        // What readiness refuses is not published either (the publication below would find it).
        assertEquals(1, new ShawerReleaseTool(root, out, LocalDate.of(2025, 3, 4), tag -> false).run(
                new String[] {"publish-files", "1.1.0", "c0ffee"}));
        // With the tool that finds tag 5.6.0, publication succeeds and the site shows no ShaWeR
        // problems.
        assertEquals(0, tool.run(new String[] {"publish-files", "1.1.0", "c0ffee"}), out.toString());
        assertEquals(List.of(), ShawerFreeCheck.problemsInSite(root.resolve("releases/site")));
        // A published ShaWeR is no BroadSQL download.
        assertEquals(List.of(), BuildReleaseZip.packageChecksumProblems(root.resolve("releases/site/packages").toFile(),
                root.resolve("DOWNLOADS.md").toFile()));
        // The record carries the Web API version from the jar's manifest.
        assertTrue(read(root.resolve(ShawerReleaseTool.PACKAGES + "/BroadSQL-ShaWeR-1.1.0.json")).contains("\"webApi\": \"1.2\""));
        assertEquals(0, tool.run(new String[] {"register"}));
        assertTrue(read(root.resolve(ShawerReleaseTool.REGISTER)).contains("| 1.1.0 | 2025-03-04 | 1.2 | 5.6.0+ | shawer-1.1.0 |"));
        // Once 1.1.0 is published, readiness for the same version fails because that version is
        // not newer than the latest one.
        assertEquals(1, tool.run(new String[] {"readiness", "1.1.0"}));
        assertTrue(out.toString().contains("is not newer than the latest published ShaWeR, 1.1.0"));

        // A record whose name disagrees with its version is named.
        write(root.resolve(ShawerReleaseTool.PACKAGES + "/BroadSQL-ShaWeR-9.9.9.json"), "{\"version\": \"1.1.0\"}");
        // As with Desk records, register fails on a record whose file name and version field
        // disagree.
        assertEquals(1, tool.run(new String[] {"register"}));
        assertTrue(out.toString().contains("BroadSQL-ShaWeR-9.9.9.json is damaged: its version is 1.1.0"));
    }
}
