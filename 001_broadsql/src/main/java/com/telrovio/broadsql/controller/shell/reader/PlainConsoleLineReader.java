/*
 * Reads prompted lines from standard input; secrets go through the system console without echo
 * when there is one, and otherwise are read as an ordinary echoed line.
 */
package com.telrovio.broadsql.controller.shell.reader;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/** Reads plain lines from standard input, for a start without a terminal or with JLine turned off. */
public final class PlainConsoleLineReader implements ConsoleLineReader {

    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
    private final PrintStream out;

    public PlainConsoleLineReader(PrintStream out) {
        this.out = out;
    }

    @Override
    public String readLine(String prompt) {
        out.print(prompt);
        out.flush();
        try {
            // Null at the end of input.
            return in.readLine();
        } catch (IOException e) {
            // Wrapped unchecked because this method declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public char[] readPassword(String prompt) {
        Console console = System.console();
        if (console != null) {
            // The "%s" format prints a prompt that holds a % sign as it is.
            return console.readPassword("%s", prompt);
        }
        // With no console, as with redirected input, the secret is read as a visible line.
        String line = readLine(prompt);
        return line == null ? null : line.toCharArray();
    }
}
