package com.telrovio.broadsql.controller.shell.commands.core.export;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/** Opens files through the desktop of the host ({@link Desktop#open}). */
public final class DesktopFileOpener implements FileOpener {

    public static final FileOpener INSTANCE = new DesktopFileOpener();

    private DesktopFileOpener() {
    }

    /** Without a desktop (a headless host) {@link Desktop#getDesktop} throws an UnsupportedOperationException. */
    @Override
    public void open(File file) throws IOException {
        Desktop.getDesktop().open(file);
    }
}
