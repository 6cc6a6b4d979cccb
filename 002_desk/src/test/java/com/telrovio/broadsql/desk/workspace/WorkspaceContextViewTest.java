/*
 * Tests that a context view saved as a map reads back as an equal map, that a null description
 * gives null, and that auto-commit carries over only to the same connection.
 */
package com.telrovio.broadsql.desk.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WorkspaceContextViewTest {

    @Test
    void aDescriptionReadsBackAsTheSameView() {
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("connection", "WORLD");
        saved.put("group", "SALES");
        saved.put("environment", "PROD");
        saved.put("production", true);
        saved.put("autoCommit", false);
        // A null value is still a key, so describe must write it back for the two maps to be
        // equal.
        saved.put("uncommittedChanges", null);
        assertEquals(saved, WorkspaceContextView.fromDescription(saved).describe());
        assertNull(WorkspaceContextView.fromDescription(null));
        // Another connection's state is not known; the same one's is.
        WorkspaceContextView view = WorkspaceContextView.fromDescription(saved);
        assertNull(WorkspaceContextView.ofConnection("OTHER", null, view).autoCommit());
        // The connection name matches regardless of case: "world" picks up the saved WORLD view's
        // false.
        assertEquals(false, WorkspaceContextView.ofConnection("world", null, view).autoCommit());
    }
}
