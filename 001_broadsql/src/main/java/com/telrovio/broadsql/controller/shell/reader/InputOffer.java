package com.telrovio.broadsql.controller.shell.reader;

/** What a reader did with text offered as pending input. */
public enum InputOffer {
    /** The reader takes no offered input. */
    UNSUPPORTED
}
