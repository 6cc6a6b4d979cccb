package com.telrovio.broadsql.controller.shell.output;

import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;

/** The texts that name the program. */
public final class ConsoleUtils {

    public static final String TITLE = "BroadSQL";

    private ConsoleUtils() {
    }

    /** The title and release, as the banner and VERSION show them. */
    public static String getTitleAndVersion() {
        return TITLE + " " + SpringPropertiesConfig.APP_VERSION_NUMBER;
    }
}
