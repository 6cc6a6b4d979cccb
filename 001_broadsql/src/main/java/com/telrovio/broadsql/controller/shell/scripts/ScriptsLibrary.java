package com.telrovio.broadsql.controller.shell.scripts;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.core.catalog.EntryMetadata;
import com.telrovio.broadsql.controller.shell.settings.SettingPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * The Scripts Library: the {@code .sql} files in its folder and the folders below it. A script's
 * key is its path relative to the folder, with {@code /} between the folder names, such as
 * {@code orders/by_customer.sql}.
 */
public class ScriptsLibrary {

    private final Path folder;

    /** The library in the folder, a relative one taken in the installation folder. */
    public ScriptsLibrary(String folder) {
        this.folder = SettingPaths.installationRelative(folder).normalize();
    }

    /** The keys of every script; none when the folder does not exist. */
    public Collection<String> getList() throws BroadSQLException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> isScript(file) && Files.isRegularFile(file))
                    .map(file -> folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"))
                    .sorted()
                    .toList();
        } catch (IOException | UncheckedIOException e) {
            throw new BroadSQLException("The Scripts Library " + folder + " cannot be read: " + e.getMessage(), e);
        }
    }

    /** Whether the library holds a script of that key. */
    public boolean hasKey(String key) {
        Path file = file(key);
        return file != null && Files.isRegularFile(file);
    }

    /** The whole text of the script, its header included. */
    public String getRawContent(String key) throws BroadSQLException {
        Path file = file(key);
        if (file == null || !Files.isRegularFile(file)) {
            throw new BroadSQLException("The Scripts Library does not contain '" + key + "'");
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BroadSQLException("The script " + key + " cannot be read: " + e.getMessage(), e);
        }
    }

    /** The metadata of the script's header. */
    public EntryMetadata getEntryMetadata(String key) throws BroadSQLException {
        return EntryMetadata.parse(getRawContent(key));
    }

    /** The script file of the key, or {@code null} when the key names no script of this folder. */
    private Path file(String key) {
        try {
            Path file = folder.resolve(key).normalize();
            return file.startsWith(folder) && isScript(file) ? file : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static boolean isScript(Path file) {
        return file.getFileName() != null && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sql");
    }
}
