package com.telrovio.broadsql.controller.config;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.EncodedResource;

/**
 * The release this build is, where the installation is, and the loading of the settings file.
 */
public class SpringPropertiesConfig {

    /** The release number of this build, filled in from the project version by the build. */
    public static final String APP_VERSION_NUMBER = readVersion();

    private static String readVersion() {
        Properties properties = new Properties();
        try (InputStream in = SpringPropertiesConfig.class.getResourceAsStream("/broadsql/version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty("version", "development");
    }

    /** The installation folder: the working directory the launchers change to. */
    public static String getCurrentPath() {
        return System.getProperty("user.dir");
    }

    /**
     * Reads the settings file through {@link IniPropertySourceFactory} into the settings of this
     * start. The values are taken as written: {@code ${...}} placeholders are not resolved.
     *
     * @param iniFile the file chosen by {@link IniFileSelection}
     */
    public static ConsoleSettings loadSettings(Path iniFile) throws IOException {
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(IniPropertySourceFactory.load(
                iniFile.toString(), new EncodedResource(new FileSystemResource(iniFile))));
        EnumerablePropertySource<?> source =
                (EnumerablePropertySource<?>) environment.getPropertySources().get(iniFile.toString());
        Properties properties = new Properties();
        for (String name : source.getPropertyNames()) {
            properties.setProperty(name, String.valueOf(source.getProperty(name)));
        }
        return new ConsoleSettings(properties, iniFile);
    }
}
