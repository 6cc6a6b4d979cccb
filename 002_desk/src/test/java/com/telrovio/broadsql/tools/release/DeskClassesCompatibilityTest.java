/*
 * Builds small jars, one holding CommandWeb alone and others with an entry at Command's place. It
 * then checks that DeskBinaryCompatibility reports CommandWeb's inherited textAfterKeyword as
 * missing only when that entry lacks the method.
 */
package com.telrovio.broadsql.tools.release;

import static com.telrovio.broadsql.tools.release.ReleaseFiles.classFile;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.write;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.zip;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.extension.ExtensionHost;
import com.telrovio.broadsql.desk.CommandWeb;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binary check on a real Desk class: what it inherits from BroadSQL must be in the BroadSQL jar. */
class DeskClassesCompatibilityTest {

    @Test
    void aMemberADeskCommandInheritsIsLookedUpInBroadsql(@TempDir Path dir) throws Exception {
        // The jar entry name for Command: its binary name with slashes, plus .class.
        String command = Command.class.getName().replace('.', '/') + ".class";
        Path desk = write(dir.resolve("desk.jar"), zip(null, CommandWeb.class.getName().replace('.', '/') + ".class",
                classFile(CommandWeb.class)));
        Path full = write(dir.resolve("full.jar"), zip(null, command, classFile(Command.class)));
        // A BroadSQL whose Command lacks textAfterKeyword: the class at its place is another one.
        Path without = write(dir.resolve("without.jar"), zip(null, command, classFile(ExtensionHost.class)));
        // The expected report line names the member on CommandWeb with its JVM descriptor, taking
        // a String and returning a String, and then the class that uses it.
        String inherited = "method " + CommandWeb.class.getName()
                + ".textAfterKeyword (Ljava/lang/String;)Ljava/lang/String; (used by " + CommandWeb.class.getName() + ")";

        // With the real Command class at that entry, the inherited method is found and not
        // reported.
        assertFalse(DeskBinaryCompatibility.missing(desk, full).contains(inherited));
        assertTrue(DeskBinaryCompatibility.missing(desk, without).contains(inherited));
    }
}
