package com.telrovio.broadsql.controller.shell.scripts;

import java.util.UUID;

/** The outcome of one {@code @<script>} run, under an id of its own. */
public final class ScriptRunResult {

    /** How the run ended. */
    public enum Status {

        /** Every statement ran. */
        COMPLETED,

        /** A statement failed; the statements after it did not run. */
        FAILED,

        /** The run was cancelled, or EXIT was typed, before its last statement. */
        CANCELLED
    }

    private final String runId = UUID.randomUUID().toString();
    private final Status status;

    public ScriptRunResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public String getRunId() {
        return runId;
    }
}
