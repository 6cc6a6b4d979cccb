package com.telrovio.broadsql.controller.shell.swing.api;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks what to do with the changes of a form that is being left: save them, discard them, or
 * stay on the form.
 */
public final class UnsavedChangesDialog {

    /** The answer of the user. */
    public enum Decision {
        /** Write the changes, then leave. */
        SAVE,
        /** Drop the changes and leave. */
        DISCARD,
        /** Stay on the form; closing the question also means this. */
        STAY
    }

    private UnsavedChangesDialog() {
    }

    /**
     * Shows the question over {@code parent} and waits for the answer.
     *
     * @param parent  The window the question belongs to
     * @param message What has changes that are not saved
     * @return The decision; {@link Decision#STAY} when the question is closed
     */
    public static Decision ask(Component parent, String message) {
        Object[] options = {"Save", "Discard", "Stay"};
        int answer = JOptionPane.showOptionDialog(parent, message, "Unsaved changes",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        return answer == 0 ? Decision.SAVE : answer == 1 ? Decision.DISCARD : Decision.STAY;
    }
}
