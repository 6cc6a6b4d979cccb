package com.telrovio.broadsql.controller.shell.reader;

/** One TAB completion: the text that replaces the word, how it is shown, and what it is. */
public final class CompletionCandidate {

    private final String value;
    private final String display;
    private final String description;

    public CompletionCandidate(String value, String display, String description) {
        this.value = value;
        this.display = display;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDisplay() {
        return display;
    }

    public String getDescription() {
        return description;
    }
}
