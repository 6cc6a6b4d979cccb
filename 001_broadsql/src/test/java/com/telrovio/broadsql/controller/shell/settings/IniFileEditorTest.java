/*
 * Checks IniFileEditor against java.util.Properties. open reads a file into the same keys and
 * values as Properties.load while remembering the lines each key occupies, and editProblem tells
 * why a key cannot be rewritten in place. save writes edits back with Properties escaping, keeps
 * the other lines and leaves a timestamped backup. update applies a function of the current
 * values, and an empty result writes nothing.
 */
package com.telrovio.broadsql.controller.shell.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileEditorTest {

    @TempDir
    Path dir;

    /**
     * Writes the bytes as ISO-8859-1, the encoding Properties.load(InputStream) reads, so both
     * readers see the same characters.
     */
    private Path write(String text) throws IOException {
        Path file = dir.resolve("broadsql.ini");
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void readsWhatPropertiesReadsAndTellsWhatCannotBeEditedInPlace() throws IOException {
        Path file = write("; comment = x\r\n[Logging]\n# hash\n  ! bang\nA = one \nB:two\nC three\n"
                + "D\\ key=\\u0041\\tb\\\\c\nE=first\\\n   second\\\\\nF\nE=again\nG=\\\n\nH==x\nI=\\q\u00e9\n");
        Properties expected = load(file);
        IniFileEditor editor = IniFileEditor.open(file);

        assertEquals(expected.stringPropertyNames(), Set.copyOf(editor.keys()));
        for (String key : expected.stringPropertyNames()) {
            assertEquals(expected.getProperty(key), editor.value(key), key);
        }
        assertEquals(List.of(9, 12), editor.occurrences("E"));
        assertEquals("it is defined more than once (lines 9, 12)", editor.editProblem("E"));
        assertEquals("its value continues over lines 13 to 14", editor.editProblem("G"));
        IniFileEditor.IniEditException refused = assertThrows(IniFileEditor.IniEditException.class,
                () -> editor.save(Map.of("E", "x"), key -> null));
        assertEquals("E cannot be edited here: it is defined more than once (lines 9, 12).", refused.getMessage());
        assertEquals(1, Files.list(dir).count());
    }

    @Test
    void aMalformedUnicodeEscapeDoesNotStopTheReading() throws IOException {
        Path file = write("ScriptsLibrary=C:\\users\\me\nLogFolderName=logs\n");
        assertThrows(IllegalArgumentException.class, () -> load(file));

        IniFileEditor editor = IniFileEditor.open(file);
        // The editor still reads the file, dropping the backslashes, while writtenValue gives the
        // raw text after the =.
        assertEquals("C:usersme", editor.value("ScriptsLibrary"));
        assertEquals("C:\\users\\me", editor.writtenValue("ScriptsLibrary"));
    }

    @Test
    void saveEscapesValuesKeepsTheLayoutAddsKeysAfterTheirGroupAndKeepsABackup() throws Exception {
        String original = "; top\r\nA=1\r\nBare\r\nB = 2\r\n; end\r\n";
        Path file = write(original);
        IniFileEditor editor = IniFileEditor.open(file);
        Map<String, String> edits = new LinkedHashMap<>();
        edits.put("A", "C:\\x y");
        edits.put("Bare", "v");
        edits.put("New", " lead\ttab\u20ac");
        edits.put("Z", "z");
        // The function gives each key's group: A, B and New belong to G, so New goes after B, the
        // last key of G, and Z, with no group, goes to the end.
        editor.save(edits, key -> Set.of("A", "B", "New").contains(key) ? "G" : null);

        assertEquals("; top\r\nA=C:\\\\x y\r\nBare=v\r\nB = 2\r\nNew=\\ lead\\ttab\\u20AC\r\n; end\r\nZ=z\r\n",
                Files.readString(file));
        Properties reread = load(file);
        assertEquals("C:\\x y", reread.getProperty("A"));
        assertEquals(" lead\ttab\u20ac", reread.getProperty("New"));
        assertEquals(" lead\ttab\u20ac", editor.value("New"));
        // The backup sits beside the file, named after it with an eight-digit and six-digit
        // date-time stamp and .bak.
        assertTrue(editor.lastBackup().getFileName().toString().matches("broadsql\\.ini\\.\\d{8}-\\d{6}\\.bak"));
        assertEquals(original, Files.readString(editor.lastBackup()));

        String saved = Files.readString(file);
        // An update whose function returns no edits writes nothing and makes no backup.
        IniFileEditor unchanged = IniFileEditor.update(file, current -> Map.of(), key -> null);
        assertEquals("C:\\x y", unchanged.value("A"));
        assertNull(unchanged.lastBackup());
        assertEquals(saved, Files.readString(file));
    }
}
