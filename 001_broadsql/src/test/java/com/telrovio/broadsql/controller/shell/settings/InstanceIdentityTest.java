/*
 * Checks that resolving the instance identity against an ini file adds an InstanceId line once and
 * afterwards only reads it back. Each call returns a Result, and the assertions inspect its
 * instanceId, created, error and notice. The same file is resolved three times in a row, so each
 * later step depends on what the earlier ones left in the folder.
 */
package com.telrovio.broadsql.controller.shell.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceIdentityTest {

    @TempDir
    Path dir;

    @Test
    void theInstanceIdIsWrittenOnceAfterTheLoggingSettings() throws Exception {
        Path ini = dir.resolve("broadsql.ini");
        // The logging block is followed by a comment line. The expected text below places the new
        // key between them, not at the end of the file.
        Files.writeString(ini, "; Logging\nLogFolderName=logs\nLogRetentionDays=90\n; Not used\nWinEditPlus=\n");

        InstanceIdentity.Result first = InstanceIdentity.resolve(ini);
        String id = first.instanceId();
        assertTrue(first.created() && !first.error() && InstanceIdentity.isValid(id));
        String written = "; Logging\nLogFolderName=logs\nLogRetentionDays=90\nInstanceId=" + id
                + "\n; Not used\nWinEditPlus=\n";
        assertEquals(written, Files.readString(ini));
        assertTrue(first.notice().contains("(previous file kept as broadsql.ini."));

        InstanceIdentity.Result second = InstanceIdentity.resolve(ini);
        assertEquals(id, second.instanceId());
        assertFalse(second.created());
        assertEquals(written, Files.readString(ini));
        // The folder holds two entries: the ini and the copy named in the first notice. A count of
        // two after both calls shows that the second resolve wrote no further copy.
        try (var files = Files.list(dir)) {
            assertEquals(2, files.count());
        }

        // A duplicated Instance ID is reported and left as it is.
        Files.writeString(ini, "InstanceId=" + id + "\nInstanceId=" + id + "\n");
        // Both InstanceId lines carry the same value, yet the result still has no id.
        InstanceIdentity.Result duplicated = InstanceIdentity.resolve(ini);
        assertNull(duplicated.instanceId());
        assertTrue(duplicated.error());
        assertTrue(duplicated.notice().contains(": it is defined more than once. BroadSQL does not replace it"),
                duplicated.notice());
    }
}
