/*
 * Writes a settings file into a JUnit temporary folder and loads it while the os.name property
 * reports Windows. The test then checks what ConsoleSettings returns: Windows paths kept as
 * written, keys and values accepted in any case, an unreadable number replaced, an environment
 * placeholder left unexpanded, and a relative CDF path resolved.
 */
package com.telrovio.broadsql.controller.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.output.DisplayMode;
import com.telrovio.broadsql.controller.shell.settings.SettingPaths;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpringPropertiesConfigTest {

    @TempDir
    Path dir;

    @Test
    void loadSettingsReadsWindowsPathsAsWrittenAndValuesAsTheRegistryAcceptsThem() throws Exception {
        Path ini = dir.resolve("broadsql.ini");
        Files.writeString(ini, "ScriptsLibrary=C:\\users\\me\\scripts\nDefaultFolder=E:\\\\exports\n"
                + "theme=DEFAULT-DARK\ndisplaymode=wide\nMaxRowsOnScreen=lots\nCsvSeparator=comma\n"
                + "ServersFileName=data/broadsql.cdf\napiproxypassword=${ENV:PROXY_PASS}\n");
        String os = System.getProperty("os.name");
        // The property is changed for the whole JVM, so the finally block puts the old value back
        // even when loading fails.
        System.setProperty("os.name", "Windows 11");
        ConsoleSettings settings;
        try {
            // The \\u of C:\\users makes the standard loader fail: the editor reads the file instead.
            settings = SpringPropertiesConfig.loadSettings(ini);
        } finally {
            System.setProperty("os.name", os);
        }

        assertEquals("C:\\users\\me\\scripts", settings.getScriptsLibraryPath());
        // The doubled backslash is read as a single one.
        assertEquals("E:\\exports", settings.getExtractFolderName());
        assertEquals("default-dark", settings.getTheme().getName());
        assertEquals(DisplayMode.WIDE, settings.getDisplayMode());
        // lots is not a number, so the row limit comes back as 100.
        assertEquals(100, settings.getMaxRowsOnScreen());
        assertEquals(',', settings.getCsvSeparator());
        assertEquals("${ENV:PROXY_PASS}", settings.getIniValue("apiproxypassword"));
        // The relative CDF path is resolved against the installation folder, not against the
        // folder holding the settings file.
        assertEquals(SettingPaths.installationFolder().resolve("data/broadsql.cdf").toString(),
                settings.getProtectedPlatformsFileName());
        assertEquals(dir, settings.getConfigurationFolder());
        settings.forceSetting("WebOpenBrowser", "OFF");
        assertEquals("OFF", settings.getIniValue("WebOpenBrowser"));
    }
}
