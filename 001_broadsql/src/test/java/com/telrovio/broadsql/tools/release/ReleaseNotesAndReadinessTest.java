/*
 * Runs the release-notes draft generator, the notes tool, the readiness validator and the publish
 * version rule on temporary folders. The draft and readiness tests start from
 * ReleaseFiles.changes, a git repository tagged 5.5.0 with markers added after the tag. Most tools
 * are called in-process through main or run. The one exception is --validate on placeholder notes,
 * which runs in a child JVM so that its exit code and output can be checked.
 */
package com.telrovio.broadsql.tools.release;

import static com.telrovio.broadsql.tools.release.ReleaseFiles.read;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The publish-time tools: release notes, their draft, the readiness check and its version rule. */
class ReleaseNotesAndReadinessTest {

    @Test
    void draftTakesTheMarkersAddedSinceThePublishedTag(@TempDir Path root) throws Exception {
        // Three markers were added after the tag: a feature listed twice, a fix and an internal
        // note.
        Path changes = ReleaseFiles.changes(root);
        Path unreleased = root.resolve("UNRELEASED.md");
        ReleaseNotesDraftGenerator.main(new String[] {"5.5.0", changes.toString(), unreleased.toString()});
        String draft = read(unreleased);
        // Added once though added twice, internal notes and the marker of 5.5.0 left out.
        assertTrue(draft.contains("## New features\n\n- Exports to ODS\n\n## Problems solved\n\n- CSV quoting\n\n"), draft);
        assertFalse(draft.contains("Old fix") || draft.contains("Refactoring"), draft);
        // A tag the repository lacks, with a fourth argument, is expected to make the generator
        // throw IOException.
        assertThrows(IOException.class, () -> ReleaseNotesDraftGenerator.main(
                new String[] {"9.9.9", changes.toString(), unreleased.toString(), root.toString()}));
    }

    @Test
    void stampsTheVersionAndRebuildsTheAggregate(@TempDir Path root) throws Exception {
        Path dir = root.resolve("release_notes");
        write(dir.resolve("UNRELEASED.md"), "# Release Notes x.y\n\n<!-- TODO -->Faster start.\n\n## New features\n\n- ODS\n");
        write(dir.resolve("5.9.0.md"), "# Release Notes 5.9.0 (2025-01-02)\n");
        ReleaseNotesTool.main(new String[] {"--validate", dir.toString()});
        ReleaseNotesTool.main(new String[] {dir.toString(), "5.10.0", "2025-03-04"});

        assertTrue(read(dir.resolve("5.10.0.md")).startsWith("# Release Notes 5.10.0 (2025-03-04)\n\nFaster start.\n\n"
                + "## New features\n\n- ODS\n\n## Installing BroadSQL 5.10.0\n\nSee [Installation](../install.md).\n\n"));
        // The aggregate is written one folder above release_notes, with 5.10.0 expected above
        // 5.9.0.
        String aggregate = read(root.resolve("release_notes.md"));
        assertTrue(aggregate.indexOf("5.10.0 (") < aggregate.indexOf("5.9.0 ("), aggregate);

        ReleaseNotesTool.main(new String[] {"--reset-unreleased", dir.toString()});
        // After the reset, UNRELEASED.md holds placeholder text that contentError reports.
        assertNotNull(ReleaseNotesTool.contentError(dir.resolve("UNRELEASED.md").toFile(), read(dir.resolve("UNRELEASED.md"))));
        ReleaseFiles.Run validate = ReleaseFiles.main(null, ReleaseNotesTool.class, "--validate", dir);
        assertEquals(1, validate.code());
        assertTrue(validate.out().contains("has no real content yet"), validate.out());
    }

    @Test
    void everyCheckPassesOnAReadyRelease(@TempDir Path root) throws Exception {
        Path changes = ReleaseFiles.changes(root);
        Path deploy = ReleaseFiles.deploy(root.resolve("deploy"), "5.6.0");
        Path notes = Files.createDirectories(root.resolve("releases/documentation/release_notes"));
        Path cache = root.resolve("cache");
        ReleaseFiles.runtimes(cache, root.resolve(BundledRuntime.MANIFEST), "windows-x64", "linux-x64");
        // The build record names tree t1 and the SHA-1 of the deploy jar, which must match for the
        // build check to pass.
        Path record = write(root.resolve("build.txt"), "tree=t1\njar-sha1="
                + BuildReleaseZip.sha1Hex(deploy.resolve("lib/broadsql.jar").toFile()) + "\n");
        ReleaseFiles.Out out = new ReleaseFiles.Out();
        ReleaseFiles.Out err = new ReleaseFiles.Out();

        String[] args = {"5.6.0", "5.5.0", deploy.toString(), notes.toString(), changes.toString(), root.toString(),
                "t1", record.toString(), cache.toString()};
        // Both captured streams go into the failure message, so a failing run shows the whole
        // report.
        assertEquals(0, ReleaseReadinessValidator.run(args, out, err), out + "\n" + err);
        assertTrue(out.toString().contains(row("Release changes page", "WARNING")), out.toString());
        // A passing run also writes the marker draft into the notes folder.
        assertTrue(read(notes.resolve("UNRELEASED.md")).contains("- Exports to ODS"));

        // Index 6 is the expected tree. The record still says t1, so "Built from HEAD" must fail.
        args[6] = "t2";
        // Deleting the cached linux archive makes the runtime check fail as well.
        Files.delete(cache.resolve(BundledRuntime.read(root.resolve(BundledRuntime.MANIFEST)).platform("linux-x64").archive()));
        assertEquals(1, ReleaseReadinessValidator.run(args, out, err));
        assertTrue(out.toString().contains(row("Built from HEAD", "FAILED")), out.toString());
        assertTrue(out.toString().contains(row("Bundled Java runtime", "FAILED")), out.toString());
    }

    static String row(String label, String status) {
        // Pads the label to 28 columns. "Built from HEAD" has 15 characters and gets 13 spaces
        // before the status.
        return String.format("%-28s%s", label, status);
    }

    @Test
    void theRequestedReleaseFollowsThePublishedOne() {
        // A null result means the release is accepted. 5.10.0 must count as newer than 5.9.3, so
        // the comparison is by number, not by text.
        assertNull(PublishPreflight.validate("5.10.0", "5.9.3"));
        assertEquals("5.6.0 is not newer than the published 5.6.0", PublishPreflight.validate("5.6.0", "5.6.0"));
        // A two-part version is refused, and so is a published version that carries a suffix.
        assertNotNull(PublishPreflight.validate("5.6", "5.5.0"));
        assertNotNull(PublishPreflight.validate("5.6.0", "5.6.0-SNAPSHOT"));
    }
}
