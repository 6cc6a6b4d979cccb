/*
 * Thrown from the browser prompter when a question of a running command gets no answer, so the
 * command ends with that message instead of going on with no input.
 */
package com.telrovio.broadsql.desk.workspace;

/** A question of a Web command was cancelled or not answered in time. */
final class WorkspaceInputUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    WorkspaceInputUnavailableException(String message) {
        super(message);
    }
}
