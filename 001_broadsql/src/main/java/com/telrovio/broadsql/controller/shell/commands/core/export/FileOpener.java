package com.telrovio.broadsql.controller.shell.commands.core.export;

import java.io.File;
import java.io.IOException;

/** Opens a written file in the application the host associates with it. */
@FunctionalInterface
public interface FileOpener {

    /**
     * Opens the file.
     *
     * @throws IOException                   when no application can open it, or it fails to start
     * @throws IllegalArgumentException      when the file does not exist
     * @throws UnsupportedOperationException when the host cannot open files
     */
    void open(File file) throws IOException;
}
