package com.telrovio.broadsql.desk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.TestConsole;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DESK typed in the console, loaded from the extensions folder, with no licence installed. */
class CommandWebTest {

    @TempDir
    Path folder;

    /** A console whose extensions folder holds a Desk jar naming the Desk's package. */
    private TestConsole console(String... settings) throws IOException {
        Files.createDirectories(folder.resolve("extensions"));
        TestConsole.extensionJar(folder.resolve("extensions/broadsql-desk.jar"), "com.telrovio.broadsql.desk", null,
                "com/telrovio/broadsql/desk/CommandWeb.class");
        return TestConsole.loggedIn(folder, settings);
    }

    @Test
    void withoutALicenceEveryOptionSaysSoOrRefuses() throws IOException {
        TestConsole console = console();
        assertTrue(console.run("DESK;").contains("needs a valid licence: no licence is installed"));
        String status = console.run("GUI STATUS;");
        assertTrue(status.contains("is not running.") && status.contains("Licence: not installed."), status);
        assertTrue(console.run("WEB STOP;").contains("is not running."));
        assertTrue(console.run("DESK LICENCE;").contains("licence: not installed"));
        Path bogus = Files.writeString(folder.resolve("bogus.licence"), "not a licence\n");
        assertTrue(console.run("DESK LICENCE INSTALL \"" + bogus + "\";").contains("The licence was not installed"));
        assertFalse(Files.exists(folder.resolve("broadsql-desk.licence")), "nothing installed");
        assertTrue(console.run("DESK FOO;").contains("Unknown DESK option 'FOO'"));
    }

    @Test
    void theDeskTurnedOffRefuses() throws IOException {
        assertTrue(console("WebWorkspace=OFF").run("DESK;").contains("BroadSQL Desk is turned off"));
    }
}
