/*
 * Runs the two free-distribution checks against small deploy trees and public folders and expects
 * each forbidden item reported by file. DeskFreeCheck and ShawerFreeCheck run in a child JVM
 * through ReleaseFiles.main, and the tests match lines of the printed output. The last test calls
 * problemsInPublicFolders directly to look at the list without starting a process.
 */
package com.telrovio.broadsql.tools.release;

import static com.telrovio.broadsql.tools.release.ReleaseFiles.main;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FreeChecksTest {

    @Test
    void deskFreeCheckFindsDeskInTheDeploy(@TempDir Path root) throws Exception {
        // The forbidden reference is built from the check's own constant, so the test follows
        // whatever prefix the check looks for.
        Path deploy = ReleaseFiles.deploy(root.resolve("deploy"), "5.6.0", DeskFreeCheck.DESK_PACKAGE + "A.class", "x",
                DeskFreeCheck.DESK_WEB_RESOURCES + "index.html", "x",
                "com/telrovio/broadsql/B.class", "uses " + DeskFreeCheck.FORBIDDEN_REFERENCES.get(0) + "HttpServer");
        // Any JAR under extensions counts as a problem, whatever its content.
        write(deploy.resolve("extensions/desk.jar"), "x");
        ReleaseFiles.Run run = main(null, DeskFreeCheck.class, deploy);
        assertEquals(1, run.code());
        for (String problem : new String[] {"A.class: a BroadSQL Desk class", "index.html: a BroadSQL Desk browser file",
                "B.class: refers to com.sun.net.httpserver", "extensions/desk.jar: the free distribution ships no extension JAR"}) {
            assertTrue(run.out().contains(problem), run.out());
        }
        // With no deploy folder the check is expected to exit with 2, apart from the 1 that means
        // problems were found.
        assertEquals(2, main(null, DeskFreeCheck.class).code());
    }

    @Test
    void shawerFreeCheckFindsShawerInTheDeployAndInternalsInThePublicFolders(@TempDir Path root) throws Exception {
        // guide.md names "WebRoutes" and api.md names "WebRoute". Only api.md is expected in the
        // report, so the search cannot be a plain substring match.
        write(root.resolve("releases/site/docs/guide.md"), "Plain words about WebRoutes.");
        Path deploy = ReleaseFiles.deploy(root.resolve("deploy"), "5.6.0", ShawerFreeCheck.SHAWER_PACKAGE + "A.class", "x",
                "com/telrovio/broadsql/B.class", "uses " + ShawerFreeCheck.SHAWER_PACKAGE);
        write(root.resolve("releases/site/docs/api.md"), "Implement WebRoute.");
        write(root.resolve("releases/documentation/procedure/x.md"), "x");
        // A copy script that would move the procedure folder into public is reported, though it
        // copies nothing here.
        write(root.resolve("copyToPublic.bat"), "xcopy docs\\procedure public\r\n");
        ReleaseFiles.Run run = main(null, ShawerFreeCheck.class, deploy, root);
        assertEquals(1, run.code());
        for (String problem : new String[] {"A.class: a ShaWeR file", "B.class: refers to ShaWeR",
                "releases/site/docs/api.md: uses 'WebRoute'", "procedure/x.md: named like an internal ShaWeR document",
                "copyToPublic.bat: would copy"}) {
            assertTrue(run.out().contains(problem), run.out());
        }
        assertFalse(run.out().contains("guide.md"), run.out());
    }

    @Test
    void shawerFreeCheckReadsEveryPublicFileWhateverItsEncoding(@TempDir Path root) throws Exception {
        // The bytes are ISO-8859-1, so the é is not valid UTF-8. The check is still expected to
        // find the word after it.
        write(root.resolve("releases/site/notes.txt"), "Caf\u00e9 WebRoute".getBytes(StandardCharsets.ISO_8859_1));
        write(root.resolve("releases/site/page5.md"), "Implement WebRoute.");
        List<String> problems = ShawerFreeCheck.problemsInPublicFolders(root);
        assertTrue(problems.stream().anyMatch(p -> p.startsWith("releases/site/notes.txt: uses")), problems.toString());
        assertTrue(problems.stream().anyMatch(p -> p.startsWith("releases/site/page5.md: uses")), problems.toString());
    }
}
