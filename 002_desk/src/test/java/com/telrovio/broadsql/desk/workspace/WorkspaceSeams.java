package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.shell.commands.core.export.FileOpener;

/** Reaches WorkspaceSession's package-private test seam from the tests of other Desk packages. */
public final class WorkspaceSeams {

    private WorkspaceSeams() {
    }

    public static void setFileOpener(WorkspaceSession session, FileOpener opener) {
        session.setFileOpener(opener);
    }
}
