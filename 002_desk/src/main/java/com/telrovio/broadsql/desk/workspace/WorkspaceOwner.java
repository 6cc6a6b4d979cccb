/*
 * Names one signed-in browser user of BroadSQL Desk: the key that chooses their workspace, the name
 * shown on the page, and the folder their history, exports and kept blocks are stored in, or the
 * reason nothing is stored for them.
 */
package com.telrovio.broadsql.desk.workspace;

import java.nio.file.Path;

/**
 * The owner of one private workspace.
 *
 * @param key       stable for the user; the same key is the same workspace
 * @param name      the name shown to the user
 * @param directory where the user's workspace is stored, or {@code null} when nothing is stored
 * @param problem   why nothing is stored, when {@code directory} is {@code null}; may be null
 */
public record WorkspaceOwner(String key, String name, Path directory, String problem) {

    /** An owner whose workspace lives in memory only. */
    public static WorkspaceOwner withoutStorage(String key, String name, String problem) {
        return new WorkspaceOwner(key, name, null, problem);
    }
}
