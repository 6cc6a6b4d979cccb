package com.telrovio.broadsql.controller.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The release this build is, and where the installation is.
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
}
