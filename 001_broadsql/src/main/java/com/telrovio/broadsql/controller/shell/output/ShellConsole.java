package com.telrovio.broadsql.controller.shell.output;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;
import com.telrovio.broadsql.controller.shell.reader.ConsoleLineReader;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Where commands print and ask. Every line goes through {@link #write}, every question through
 * {@link #ask}, so a subclass can send both elsewhere; while printing to the log file is on, the
 * lines are copied to the activity log too.
 */
public class ShellConsole {

    /** The activity log that receives the console's lines; may be null. */
    public ConsoleLogger consoleLogger;

    private static final class ErrorCount {
        final AtomicLong serial = new AtomicLong();
    }

    private final ConsoleLineReader reader;
    private final PrintStream out;
    private boolean printToLogFile = true;
    private String prompt = "";
    private volatile boolean errorReported;

    /** A console that prints to standard output and reads through the given reader. */
    public ShellConsole(ConsoleLineReader reader, PrintStream out) {
        this.reader = reader;
        this.out = out;
    }

    /** A console for subclasses that override {@link #write} and {@link #ask}. */
    protected ShellConsole() {
        this(null, System.out);
    }

    /** The output primitive: writes the text as it is. */
    protected void write(String text) {
        out.print(text);
        out.flush();
    }

    /** The input primitive: shows the question and returns the answer, or null when there is none. */
    protected String ask(String question, boolean secret) {
        if (reader == null) {
            return null;
        }
        if (secret) {
            char[] typed = reader.readPassword(question);
            return typed == null ? null : new String(typed);
        }
        return reader.readLine(question);
    }

    private void line(String text, boolean log) {
        write(text + System.lineSeparator());
        if (log) {
            logOnlyln(text);
        }
    }

    public void println(String text) {
        line(text, true);
    }

    /** A line of the given level (INFO, WARNING...). */
    public void println(String text, String level) {
        line(text, true);
    }

    /** A line that is copied to the activity log only when {@code log} is true. */
    public void println(String text, boolean log) {
        line(text, log);
    }

    public void writeln(String text) {
        line(text, true);
    }

    /** A routine confirmation, such as a variable assigned. */
    public void routineln(String text) {
        line(text, true);
    }

    public void success(String text) {
        line(text, true);
    }

    public void info(String text, boolean log) {
        line(text, log);
    }

    public void warn(String text, boolean log) {
        line("WARNING: " + text, log);
    }

    public void error(String text) {
        error(text, true);
    }

    /** Prints an error and counts it for the current execution context. */
    public void error(String text, boolean log) {
        errorReported = true;
        ExecutionContexts.current().state(ErrorCount.class, ErrorCount::new).serial.incrementAndGet();
        line("ERROR: " + text, log);
    }

    /** How many errors were printed in the current execution context. */
    public static long errorSerial() {
        return ExecutionContexts.current().state(ErrorCount.class, ErrorCount::new).serial.get();
    }

    public void resetErrorReported() {
        errorReported = false;
    }

    public boolean wasErrorReported() {
        return errorReported;
    }

    /** Writes the line to the activity log only, while printing to the log file is on. */
    public void logOnlyln(String text) {
        if (consoleLogger != null && printToLogFile) {
            try {
                consoleLogger.writeln(text);
            } catch (IOException e) {
                // The console goes on without its log.
            }
        }
    }

    public void setPrintToLogFile(boolean printToLogFile) {
        this.printToLogFile = printToLogFile;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }

    /** Reads the master password without echo; null when none is given. */
    public String readPassword() {
        return readPassword("Master password: ");
    }

    /** Reads a secret without echo; null when none is given. */
    public String readPassword(String question) {
        return ask(question, true);
    }

    /**
     * Asks a question about a definition and returns the answer, the initial value when the
     * answer is blank, or null when there is no answer.
     */
    public String inputField(DatabaseDefinition definition, String question, String initial, boolean secret,
            boolean multiline, boolean required, Object choices) {
        String answer = ask(question + " ", secret);
        if (answer == null) {
            return null;
        }
        return answer.isBlank() && initial != null ? initial : answer.trim();
    }
}
