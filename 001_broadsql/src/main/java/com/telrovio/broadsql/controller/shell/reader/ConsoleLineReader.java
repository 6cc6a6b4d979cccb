package com.telrovio.broadsql.controller.shell.reader;

/**
 * Line reader used by the shell for console input.
 */
public interface ConsoleLineReader {

    /**
     * Reads a single line of input.
     *
     * @param prompt text shown before the cursor
     * @return the line without its trailing newline
     */
    String readLine(String prompt);

    /**
     * Like {@link #readLine(String)}, but tells whether this line continues a pending statement.
     * The default ignores that and reads a plain line.
     *
     * @param prompt text shown before the cursor
     * @param continuing whether a statement is pending
     * @return the line without its trailing newline
     */
    default String readCommandLine(final String prompt, final boolean continuing) {
        // The continuing flag is dropped, so a pending statement gets no special treatment.
        return readLine(prompt);
    }

    /**
     * Offers text to the reader as pending input. The default reports that this is unsupported.
     *
     * @param text the text to offer
     */
    default InputOffer offerInput(final String text) {
        // Callers must check the result instead of assuming the text was queued.
        return InputOffer.UNSUPPORTED;
    }

    /**
     * Reads a password-style line; echo is suppressed by the implementation where the terminal supports it.
     *
     * @param prompt text shown before the cursor
     * @return the entered characters
     */
    char[] readPassword(String prompt);

    /** Reports and clears a pending input cancellation; the default has none. */
    default boolean consumeInputCancellation() {
        // Never reports a cancellation, so readers without one behave as if input was never
        // cancelled.
        return false;
    }

    /** Installs the action an interrupt must reach; the default ignores it. */
    default void setInterruptHandler(final Runnable handler) {
    }

    /** Turns the recording of lines into history on or off; readers without history ignore it. */
    default void setHistoryRecording(final boolean enabled) {
    }

    /**
     * Excludes lines that may hold a secret from history while {@code true}; readers without
     * history ignore it.
     */
    default void setSecretsExcludedFromHistory(final boolean excluded) {
    }

    /** Whether this reader is interactive; {@code false} by default. */
    default boolean isInteractive() {
        // Non-interactive unless an implementation says otherwise.
        return false;
    }

    /** Releases the reader's resources; the default holds none. */
    default void close() {
    }
}
