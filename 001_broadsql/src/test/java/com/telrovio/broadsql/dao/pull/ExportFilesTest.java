/*
 * Checks writeAtomically, which hands the writer a file other than the target and replaces the
 * target only when the writer returns normally. When the writer throws an IOException partway
 * through, the call ends in a BroadSQLException and the target keeps its old content. The final
 * listing shows that neither call leaves any other file in the folder.
 */
package com.telrovio.broadsql.dao.pull;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrovio.broadsql.controller.errors.BroadSQLException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportFilesTest {

    @TempDir
    File dir;

    @Test
    void replacesTheTargetOnlyWhenTheWholeContentIsWritten() throws Exception {
        File target = new File(dir, "x");
        Files.writeString(target.toPath(), "old");
        // The writer writes part of the content and then throws, as a full disk would.
        assertThrows(BroadSQLException.class, () -> ExportFiles.writeAtomically(target, file -> {
            Files.writeString(file.toPath(), "half");
            throw new IOException("disk full");
        }));
        assertEquals("old", Files.readString(target.toPath()));

        ExportFiles.writeAtomically(target, file -> Files.writeString(file.toPath(), "new"));
        assertEquals("new", Files.readString(target.toPath()));
        assertArrayEquals(new String[] {"x"}, dir.list());
    }
}
