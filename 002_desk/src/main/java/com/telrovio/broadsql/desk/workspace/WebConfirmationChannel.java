/*
 * Implements the production confirmation channel for browser sessions. confirm() writes a warning
 * to the console naming the connection, environment and statement, then sends the same details as
 * a confirmation question through the session. It approves only when the answer is exactly yes.
 * canAsk() defers to the session, and record() logs the decision and tells the console when a
 * statement was not run.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.dao.production.ConfirmationChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The web side of the production confirmation guard.
 *
 * <p>{@link #confirm} prints the warning to the console, then asks the question
 * through {@link WorkspaceSession#ask} as a {@code confirmation} and approves
 * only on a {@code yes} answer.</p>
 */
final class WebConfirmationChannel implements ConfirmationChannel {

    private final WorkspaceSession session;
    private final ShellConsole console;
    private final Object lock = new Object();

    WebConfirmationChannel(WorkspaceSession session, ShellConsole console) {
        this.session = session;
        this.console = console;
    }

    @Override
    public boolean canAsk() {
        return session.canAsk();
    }

    @Override
    public boolean confirm(Request request) {
        // The warning reaches the console's transcript before the question is asked.
        console.warn("This operation can modify a Production database.", false);
        console.println("  Connection: " + request.connectionId() + " (Environment "
                + request.environment() + ", Production)", false);
        console.println("  Statement:  " + request.statement(), false);
        Map<String, Object> question = new LinkedHashMap<>();
        question.put("connection", request.connectionId());
        question.put("environment", request.environment());
        question.put("statement", request.statement());
        question.put("reason", request.reason());
        question.put("note", request.note());
        // A null answer, or anything other than the exact lowercase yes, counts as a refusal.
        String answer = session.ask("confirmation", question);
        return "yes".equals(answer);
    }

    @Override
    public void record(String connectionId, boolean approved) {
        // Audit line for the console log only.
        console.logOnlyln(WorkspaceSession.ACTIVITY_MARKER + "Production confirmation for " + connectionId + ": "
                + (approved ? "approved" : "refused"));
        // Only refusals reach the visible console; approvals stay in the log alone.
        if (!approved) {
            console.println("Not executed.", false);
        }
    }

    @Override
    public Object promptLock() {
        // Returns the same private object for the life of this channel, so callers synchronizing
        // on it share one monitor per channel.
        return lock;
    }
}
