/*
 * Holds one immutable diagnostic that callers build only through the error and warning factories,
 * each of which fixes the severity; the validator returns lists of these, and catalog lint
 * warnings carry no position.
 */
package com.telrovio.broadsql.controller.shell.scriptlibrary;

/**
 * A single validation diagnostic with optional 1-based absolute line/column in
 * the original content.
 */
public final class ValidationFinding {

    public enum Severity {
        ERROR,
        WARNING
    }

    private final Severity severity;
    private final String message;
    /**
     * Line and column are boxed so that a finding can have no position at all; callers must
     * null-check them before unboxing.
     */
    private final Integer line;
    private final Integer column;

    private ValidationFinding(Severity severity, String message, Integer line, Integer column) {
        this.severity = severity;
        this.message = message;
        this.line = line;
        this.column = column;
    }

    /**
     * No argument is checked, so a null message or a position below one passes through unchanged.
     */
    public static ValidationFinding error(String message, Integer line, Integer column) {
        return new ValidationFinding(Severity.ERROR, message, line, column);
    }

    public static ValidationFinding warning(String message, Integer line, Integer column) {
        return new ValidationFinding(Severity.WARNING, message, line, column);
    }

    public Severity severity() {
        return severity;
    }

    public String message() {
        return message;
    }

    public Integer line() {
        return line;
    }

    public Integer column() {
        return column;
    }
}
