package com.telrovio.broadsql.tools.release;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Verifies that the deploy jar really comes from the snapshot build.bat recorded: the record holds the
 * source tree id ({@code tree=}) and the jar's SHA-1 ({@code jar-sha1=}). A release refuses any jar
 * another build since overwrote and any tree that is not HEAD's. It returns the problem found, or
 * {@code null} when the jar and the record agree. Pure function of its inputs.
 */
final class BuildProvenance {

    private BuildProvenance() {
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a missing or incomplete
     * record is reported before the jar is hashed.
     */
    static String mismatch(File record, File jar, String headTree) throws Exception {
        if (!record.isFile()) {
            return "no build record (" + record + "). Run build.bat, checkpoint the result with pushGitBSQL.bat if it changed anything, then re-run publish.bat.";
        }
        String tree = null, jarSha1 = null;
        for (String line : Files.readAllLines(record.toPath(), StandardCharsets.UTF_8)) {
            line = line.strip();
            // If a key appears on several lines, the last one wins. Lines with other keys are
            // ignored.
            if (line.startsWith("tree=")) tree = line.substring("tree=".length()).strip();
            else if (line.startsWith("jar-sha1=")) jarSha1 = line.substring("jar-sha1=".length()).replaceAll("\\s", "").toLowerCase();
        }
        if (tree == null || tree.isEmpty() || jarSha1 == null || jarSha1.isEmpty()) {
            return record + " is incomplete (expected tree= and jar-sha1= lines). Re-run build.bat.";
        }
        if (!jar.isFile()) {
            return jar + " not found. Run build.bat first.";
        }
        // The jar is hashed only after the record is known to be complete, so an unusable record
        // costs no hashing.
        if (!jarSha1.equals(BuildReleaseZip.sha1Hex(jar))) {
            return jar + " is not the jar build.bat last recorded (it was replaced by another build since). Re-run build.bat.";
        }
        // An exact string comparison, so a null headTree always fails here.
        if (!tree.equals(headTree)) {
            return "the jar was built from a source tree (" + tree + ") that is not HEAD's (" + headTree + "):"
                + " something changed between the build and the last checkpoint. Re-run build.bat on the"
                + " exact state you want to release, checkpoint it with pushGitBSQL.bat, then re-run publish.bat.";
        }
        return null;
    }
}
