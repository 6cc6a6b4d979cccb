/*
 * Builds packages, bundled runtimes and deploy banners with the release tools, then reads back
 * their files and exit codes. Every tool runs in a child JVM through ReleaseFiles.main, with a
 * runtime cache filled in advance by ReleaseFiles.runtimes, so nothing is downloaded. The runtime
 * test is the exception: a local HttpServer serves the pinned archive to BundledRuntime.acquire,
 * and checkUpdates gets a function that returns canned replies instead of fetching. Each test
 * drives a tool twice: once on good input, expecting exit 0, and once after a change that must
 * make it fail with exit 1 and a given message.
 */
package com.telrovio.broadsql.tools.release;

import static com.telrovio.broadsql.tools.release.ReleaseFiles.main;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.read;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackagingToolsTest {

    @Test
    void buildReleaseZipPackagesTheDeployAndListsTheDownloads(@TempDir Path root) throws Exception {
        Path deploy = ReleaseFiles.deploy(root.resolve("deploy"), "5.6.0");
        Path cache = root.resolve("cache");
        Path manifest = ReleaseFiles.runtimes(cache, root.resolve("runtimes.properties"), "linux-x64");
        // write returns the file it wrote, so getParent gives the folder holding the canonical INI
        // to copy into the deploy.
        Path conf = write(root.resolve("canonical/broadsqlux.ini"), "MaxRowsOnScreen=50\n").getParent();
        write(root.resolve("notes/5.6.0.md"), "# Release Notes 5.6.0 (2025-03-04)\n");
        String old = "| 5.5.0 | 2025-01-02 | [BroadSQL-5.5.0.zip](packages/BroadSQL-5.5.0.zip) | `x` | [All release notes](n) |\n";
        write(root.resolve("docs/DOWNLOADS.md"), old);

        ReleaseFiles.Run run = main(cache, BuildReleaseZip.class, deploy, root.resolve("releases"), "5.6.0", "2025-03-04",
                "https://cdn.example/p/", conf, root.resolve("docs"), root.resolve("notes"), "", manifest);
        assertEquals(0, run.code(), run.out());
        Path zip = root.resolve("releases/BroadSQL-5.6.0-linux-x64.zip");
        // A null from checksumProblem is taken as the package matching its checksum.
        assertNull(BuildReleaseZip.checksumProblem(zip.toFile()));
        // The canonical INI (50 rows) is expected to replace the deploy's copy, which
        // ReleaseFiles.deploy wrote with 100.
        assertEquals("MaxRowsOnScreen=50\n", read(deploy.resolve("conf/broadsqlux.ini")));
        // The new row goes directly above the existing 5.5.0 row. Its link is the URL prefix
        // joined to the package name, and its notes link is taken from the version in the notes
        // heading.
        assertTrue(read(root.resolve("docs/DOWNLOADS.md")).endsWith("| 5.6.0 | 2025-03-04 | [BroadSQL-5.6.0-linux-x64.zip]"
                + "(https://cdn.example/p/BroadSQL-5.6.0-linux-x64.zip) | `" + BuildReleaseZip.sha256Hex(zip.toFile())
                + "` | [Release Notes 5.6.0](docs/release-notes/5.6.0.html) |\n" + old));

        // The jar says 5.6.0 but the release asks for 5.6.1. The refusal must leave the output
        // folder uncreated.
        run = main(cache, BuildReleaseZip.class, deploy, root.resolve("next"), "5.6.1", "2025-03-04", "", conf,
                root.resolve("docs"), root.resolve("notes"), "", manifest);
        assertEquals(1, run.code());
        assertTrue(run.out().contains("was built for version 5.6.0, but you're releasing 5.6.1"), run.out());
        assertTrue(Files.notExists(root.resolve("next")));
    }

    @Test
    void bundledRuntimePackagesAndVerifiesFromTheCache(@TempDir Path root) throws Exception {
        Path deploy = ReleaseFiles.deploy(root.resolve("deploy"), "5.6.0");
        Path cache = root.resolve("cache");
        Path manifest = ReleaseFiles.runtimes(cache, root.resolve("runtimes.properties"), "windows-x64", "linux-x64");

        ReleaseFiles.Run run = main(cache, BundledRuntime.class, "packages", manifest, deploy, root.resolve("out"), "5.6.0");
        assertEquals(0, run.code(), run.out());
        for (String platform : List.of("windows-x64", "linux-x64")) {
            assertNull(BuildReleaseZip.checksumProblem(root.resolve("out/BroadSQL-5.6.0-" + platform + ".zip").toFile()));
        }
        // The first verify passes on the untouched cache, so the later failure is caused only by
        // the appended byte.
        assertEquals(0, main(cache, BundledRuntime.class, "verify", manifest).code());
        // Appending one byte makes the cached archive one byte longer than the pinned size, which
        // the verify message reports.
        Files.write(cache.resolve(BundledRuntime.read(manifest).platform("linux-x64").archive()), new byte[1],
                StandardOpenOption.APPEND);
        run = main(cache, BundledRuntime.class, "verify", manifest);
        assertEquals(1, run.code());
        assertTrue(run.out().contains("bytes, the manifest pins"), run.out());
    }

    @Test
    void runtimeDownloadsMustMatchThePinAndUpdatesAreOnlySuggested(@TempDir Path root) throws Exception {
        Path manifestFile = ReleaseFiles.runtimes(root.resolve("pinned"), root.resolve("m.properties"), "linux-x64");
        BundledRuntime.Manifest manifest = BundledRuntime.read(manifestFile);
        BundledRuntime.Platform pinned = manifest.platform("linux-x64");
        byte[] archive = Files.readAllBytes(root.resolve("pinned").resolve(pinned.archive()));
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(archive);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + pinned.archive();
            // The manifest pins https:// addresses only; acquire itself takes the address it is given.
            write(manifestFile, read(manifestFile).replace(pinned.url(), url));
            // read rejects a manifest whose URL is not https, so acquire is given a Platform built
            // by hand with the local http URL.
            assertTrue(assertThrows(IOException.class, () -> BundledRuntime.read(manifestFile)).getMessage()
                    .contains("linux-x64.url must be an https:// address"));
            ReleaseFiles.Out out = new ReleaseFiles.Out();
            // The downloaded file must hold exactly the bytes the server sent.
            assertArrayEquals(archive, Files.readAllBytes(BundledRuntime.acquire(new BundledRuntime.Platform(pinned.id(),
                    pinned.version(), pinned.os(), pinned.arch(), pinned.archive(), url, pinned.sha256(),
                    pinned.size(), pinned.source(), pinned.sourceSha256()),
                    root.resolve("cache"), out)));
            BundledRuntime.Platform other = new BundledRuntime.Platform(pinned.id(), pinned.version(), pinned.os(),
                    pinned.arch(), pinned.archive(), url, "0".repeat(64), pinned.size(), pinned.source(),
                    pinned.sourceSha256());
            // acquire is expected to refuse this download and keep nothing in the target folder.
            assertTrue(assertThrows(IOException.class, () -> BundledRuntime.acquire(other, root.resolve("other"), out))
                    .getMessage().endsWith("refused, nothing kept"));
            assertEquals(0, root.resolve("other").toFile().list().length);
        } finally {
            server.stop(0);
        }

        // The canned API reply gives one release with its package link, size and source link. The
        // function below returns it for every address except .sha256.txt ones, which get the
        // source checksum line.
        String api = "[{'release_name':'jdk-21.0.6+7','binaries':[{'package':{'name':'a.tar.gz','link':'https://x/a.tar.gz',"
                + "'checksum':'c','size':42,'signature_link':'https://x/a.sig'}}],'source':{'link':'https://x/s.tar.gz'}}]";
        List<String> asked = new ArrayList<>();
        ReleaseFiles.Out out = new ReleaseFiles.Out();
        assertEquals(0, BundledRuntime.checkUpdates(manifest, out, address -> {
            asked.add(address);
            return address.endsWith(".sha256.txt") ? "abc  s.tar.gz\n" : api;
        }));
        // The first request must be the feature-release query for a JRE on the manifest's single
        // platform, linux-x64.
        assertTrue(asked.get(0).startsWith("https://api.adoptium.net/v3/assets/feature_releases/21/ga?image_type=jre")
                && asked.get(0).contains("&os=linux&architecture=x64&"), asked.toString());
        // The suggested lines carry the new version and size, and the source checksum taken from
        // the first field of the .sha256.txt reply, abc.
        assertTrue(out.toString().contains("linux-x64.version=21.0.6+7\n") && out.toString().contains("linux-x64.size=42\n"
                + "linux-x64.source=https://x/s.tar.gz\nlinux-x64.sourceSha256=abc\n"), out.toString());
        // Once the reply names the pinned release, checkUpdates reports nothing to update.
        BundledRuntime.checkUpdates(manifest, out, address -> api.replace("21.0.6+7", ReleaseFiles.JRE));
        assertTrue(out.toString().contains("nothing to update"));
    }

    @Test
    void deployBannersReframesAndFixesLineEndings(@TempDir Path deploy) throws Exception {
        String banner = "BroadSQL release 5.6.0 - TelroVio.com";
        write(deploy.resolve("conf/a.ini"), "; | ==== |\n; | " + banner + " |\n; | == |\nkey=1\n");
        write(deploy.resolve("run.sh"), "#!/bin/sh\r\necho\r\n");
        write(deploy.resolve("lib/notes.txt"), "; | = |\n; | long text |\n; | = |\n");

        ReleaseFiles.Run run = main(null, DeployBanners.class, deploy);
        assertEquals(0, run.code(), run.out());
        // The rule is one '=' per banner character, so the 37-character banner gets 37 of them.
        String rule = "; | " + "=".repeat(banner.length()) + " |\n";
        // The short rule lines are expected to be widened to the banner's width.
        assertEquals(rule + "; | " + banner + " |\n" + rule + "key=1\n", read(deploy.resolve("conf/a.ini")));
        // CRLF endings in a shell script become LF.
        assertEquals("#!/bin/sh\necho\n", read(deploy.resolve("run.sh")));
        // Text in a frame but without the banner is left as it is.
        assertEquals("; | = |\n; | long text |\n; | = |\n", read(deploy.resolve("lib/notes.txt")));

        // The banner text alone, with no frame around it, must make the tool fail.
        write(deploy.resolve("b.bat"), "rem " + banner + "\r\n");
        run = main(null, DeployBanners.class, deploy);
        assertEquals(1, run.code());
        assertTrue(run.out().contains("banner text outside a well-formed banner"), run.out());
    }
}
