package com.telrovio.broadsql.dao.production;

/**
 * A way to ask the person behind the prompt whether a change to a Production connection may run. Kept as a port,
 * so the DAO layer never sees java.awt.
 *
 * <p>The question is keyed to the <b>connection</b>, not to the user of the program.
 */
public interface ConfirmationChannel {

    /** What the person at the prompt is asked about. */
    record Request(String connectionId,
                   String environment,
                   String statement,          // one line, trimmed for display
                   String reason,             // why the classifier called it risky
                   String note) {             // a note on the transaction, or null

    }

    /** Is there anyone to ask, right now, in this invocation? */
    boolean canAsk();

    /**
     * Asks, and waits for the person's answer.
     * @return true only on an explicit, affirmative choice.
     */
    boolean confirm(Request request);

    /**
     * Records how the question for this connection was answered. Only called for a connection the gate actually
     * asked about; a no-op by default.
     * @param connectionId the connection
     * @param approved whether the change was confirmed
     */
    default void record(String connectionId, boolean approved) {

    }

    /**
     * The object whose monitor the gate holds while it asks this person, or {@code null} to fall back to the shared
     * prompt lock.
     * @return the monitor of the single shared prompt, by default
     */
    default Object promptLock() {
        // The default returns one shared monitor, so channels that do not override this never open
        // two prompts at once, even across threads.
        return ProductionGate.SHARED_PROMPT_LOCK;
    }

    /** Nobody is present: nothing can be asked, and nothing is confirmed. */
    ConfirmationChannel NONE = new ConfirmationChannel() {
        // With nobody present, the gate refuses before confirm is reached, because canAsk is
        // false.
        @Override
        public boolean canAsk() {
            return false;
        }

        @Override
        public boolean confirm(Request request) {
            // Even if it is called, a refusal is the only answer, so nothing runs unconfirmed.
            return false;
        }
    };

}
