package com.telrovio.broadsql.dao.pull;

import com.telrovio.broadsql.controller.errors.BroadSQLException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes export files so that a failure never leaves a partial file behind nor destroys an existing one.
 *
 * <p>The content is written to a temporary file <em>in the same directory</em> as the target (so the rename never
 * crosses a filesystem boundary), and the temporary file is moved over the target only once it is fully written.
 * On any failure the temporary file is removed and the target is left untouched.
 */
public final class ExportFiles {

    /**
     * Produces the content of one export file.
     */
    @FunctionalInterface
    public interface ContentWriter {

        /**
         * Writes the export content into the given file. Any {@link IOException} signals a failed export.
         * @param file The temporary file to be filled.
         * @throws IOException If the content cannot be written in full.
         */
        void writeTo(File file) throws IOException;

    }

    private ExportFiles() {

        // static utility
    }

    /**
     * Writes a file so that an I/O failure neither leaves a partial file behind nor destroys a previous file with
     * the same name.
     * @param targetFile         The file the content is destined for. If it exists, it is replaced atomically —
     *                           and only on success.
     * @param contentWriter      Produces the content into the temporary file.
     * @throws BroadSQLException When the content cannot be written in full. The target file is then exactly as it
     *                           was before the call.
     */
    public static void writeAtomically(File targetFile,
                                       ContentWriter contentWriter)
            throws BroadSQLException {

        // The path is made absolute first, because a bare name such as "out.csv" has no parent. A
        // null parent would send the temporary file to the default temporary directory instead.
        File parent = targetFile.getAbsoluteFile()
                                .getParentFile();
        File tempFile;

        try {

            /* Created in the target directory: the rename below must not cross a filesystem boundary.
             * The "~" keeps the prefix at the three characters createTempFile needs, even for a
             * one-character name. */
            tempFile = File.createTempFile("~" + targetFile.getName() + ".",
                                           ".tmp",
                                           parent);

        } catch (IOException e) {

            throw new BroadSQLException("Unable to create a temporary file next to '" +
                                          targetFile.getAbsolutePath() + "': " + e.getLocalizedMessage(),
                                        e);
        }

        // This stays false until the temporary file has been renamed onto the target. Only then
        // must it not be deleted.
        boolean moved = false;

        try {

            // An IOException from the writer reaches the outer catch. Any other exception or error
            // still passes through the finally block, which removes the temporary file.
            contentWriter.writeTo(tempFile);

            try {

                // REPLACE_EXISTING lets the move overwrite an existing target. Without it, a
                // second export to the same name would fail. ATOMIC_MOVE replaces it in one step,
                // so the target is never missing and a failed move leaves it as it was.
                Files.move(tempFile.toPath(),
                           targetFile.toPath(),
                           StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.ATOMIC_MOVE);
                moved = true;

            } catch (IOException e) {

                throw new BroadSQLException("Unable to replace '" + targetFile.getAbsolutePath() +
                                              "' (is it open in another program?): " + e.getLocalizedMessage() +
                                              ". The existing file was left unchanged.", e);
            }

        } catch (IOException e) {

            throw new BroadSQLException("Unable to write '" + targetFile.getAbsolutePath() + "': " +
                                          e.getLocalizedMessage(), e);

        } finally {

            // This runs on every failure path, unchecked errors included. The result of delete()
            // is ignored, so a leftover temporary file never hides the original error.
            if (!moved) {

                /* The target is untouched: the rename never ran. */
                tempFile.delete();
            }
        }
    }

    /**
     * Builds the descriptive exception for a generator that exhausted the Java heap while producing a file.
     * @param filePath   The path of the file that could not be written.
     * @param advice     Advice appended to the message.
     * @return           The exception to raise.
     */
    public static BroadSQLException outOfMemory(String filePath,
                                                String advice) {

        // This only builds the exception; the caller decides where to throw it.
        return new BroadSQLException("Not enough memory (Java heap) to write '" + filePath +
                                       "': the file was not created or replaced. " + advice);
    }

}
