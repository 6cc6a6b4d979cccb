/*
 * Builds a Scripts Library over a temporary folder and checks which files become scripts, how
 * their keys resolve and what happens when the root folder is missing.
 */
package com.telrovio.broadsql.controller.shell.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.errors.BroadSQLException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptsLibraryTest {

    @Test
    void aScriptIsASqlFileKeyedByItsPathInTheFolder(@TempDir Path folder) throws IOException, BroadSQLException {
        Path root = folder.resolve("lib");
        Files.createDirectories(root.resolve("sub"));
        Files.writeString(root.resolve("a.sql"), "-- @description Lists\nSELECT 1;");
        Files.writeString(root.resolve("sub/b.SQL"), "SELECT 2;");
        Files.writeString(root.resolve("notes.txt"), "");
        Files.writeString(folder.resolve("outside.sql"), "");
        ScriptsLibrary library = new ScriptsLibrary(root.toString());
        // Only .sql files count, their extension matched in any case; each is keyed by its path
        // from the root with / as separator and keeps its case.
        assertEquals(List.of("a.sql", "sub/b.SQL"), List.copyOf(library.getList()));
        assertTrue(library.hasKey("sub/b.SQL"));
        // A key that climbs out of the root with .. is not found, and reading it throws
        // BroadSQLException rather than returning content.
        assertFalse(library.hasKey("notes.txt") || library.hasKey("../outside.sql") || library.hasKey("c.sql"));
        // The description comes from a -- @description line at the top of the script.
        assertEquals("Lists", library.getEntryMetadata("a.sql").getDescription());
        assertThrows(BroadSQLException.class, () -> library.getRawContent("../outside.sql"));
        // A root folder that does not exist gives an empty list, not an error.
        assertEquals(List.of(), List.copyOf(new ScriptsLibrary(folder.resolve("none").toString()).getList()));
    }
}
