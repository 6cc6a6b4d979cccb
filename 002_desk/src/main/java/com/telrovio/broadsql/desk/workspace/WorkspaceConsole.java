/*
 * The console of the Web interpreter. Everything a command prints is gathered and handed in chunks
 * to the output of the running block, at the latest FLUSH_MILLIS after it was printed; a text
 * question goes to the prompter, which asks the browser.
 * With no output attached, printed text is dropped. It writes the activity log of the console it
 * wraps.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.shell.output.ShellConsole;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The Web Workspace's {@link ShellConsole}: output to the running block, questions to the browser.
 */
final class WorkspaceConsole extends ShellConsole {

    /** Output is handed on at most this long after it was printed. */
    static final long FLUSH_MILLIS = 100;
    /** Output gathered beyond this many characters is handed on at once. */
    static final int FLUSH_CHARS = 8192;

    /** Hands on output that waits while the command prints nothing more. */
    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BroadSQL-workspace-output");
        thread.setDaemon(true);
        return thread;
    });

    private final StringBuilder pending = new StringBuilder();
    private boolean flushScheduled;
    private Consumer<String> output;
    private long flushedAt;
    private volatile Function<String, String> prompter;

    /** A console beside {@code cliConsole}, logging to the same activity log. */
    WorkspaceConsole(ShellConsole cliConsole) {
        this.consoleLogger = cliConsole.consoleLogger;
    }

    /** Where printed text goes from now on; null detaches. Text gathered so far goes to the old one. */
    synchronized void setOutput(Consumer<String> output) {
        flushOutput();
        this.output = output;
        this.flushedAt = 0;
    }

    /** How a text question is asked; the answer, or null for none. */
    void setPrompter(Function<String, String> prompter) {
        this.prompter = prompter;
    }

    /** Hands the gathered text to the output. */
    synchronized void flushOutput() {
        flushScheduled = false;
        if (pending.isEmpty()) {
            return;
        }
        String chunk = pending.toString();
        pending.setLength(0);
        flushedAt = System.currentTimeMillis();
        if (output != null) {
            output.accept(chunk);
        }
    }

    @Override
    protected synchronized void write(String text) {
        if (output == null || text == null) {
            return;
        }
        pending.append(text);
        // Lines printed in a burst travel together; a line after a pause goes at once.
        if (pending.length() >= FLUSH_CHARS || System.currentTimeMillis() - flushedAt >= FLUSH_MILLIS) {
            flushOutput();
        } else if (!flushScheduled) {
            flushScheduled = true;
            FLUSHER.schedule(this::flushOutput, FLUSH_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** Asks the browser; a password is never asked there, so it gets no answer. */
    @Override
    protected String ask(String question, boolean secret) {
        flushOutput();
        Function<String, String> asking = prompter;
        return secret || asking == null ? null : asking.apply(question);
    }
}
