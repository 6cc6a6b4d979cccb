package com.telrovio.broadsql.controller.shell.style;

/** When the console prints in color: the {@code color} setting. */
public enum ColorMode {
    AUTO, ON, OFF
}
