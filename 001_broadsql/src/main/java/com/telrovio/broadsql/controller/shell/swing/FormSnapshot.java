package com.telrovio.broadsql.controller.shell.swing;

import com.telrovio.broadsql.controller.shell.swing.api.UnsavedChangesDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * A snapshot of the visible values of a form, used to tell whether the user changed
 * something since it was taken; a difference is asked about with
 * {@link UnsavedChangesDialog}.
 *
 * <p>The snapshot holds exactly what the user typed, credentials included, so it is as
 * sensitive as the form itself and should be dropped with {@link #clear()} once it is no
 * longer needed.
 */
public final class FormSnapshot {
    private List<String> values;

    /**
     * Takes the snapshot of the given form values; {@code null} entries are kept as empty
     * strings.
     *
     * @param current Current form values
     */
    public void take(List<String> current) {
        // Stores a normalised copy, so later changes to the caller's list do not alter the
        // snapshot. A null list throws.
        values = copy(current);
    }

    /**
     * Tests whether a snapshot exists.
     *
     * @return {@code true} when {@link #take(List)} took one
     */
    public boolean isTaken() {
        return values != null;
    }

    /**
     * Tests whether the currently visible form values differ from the snapshot.
     * <p>
     * Without a snapshot the form counts as unchanged.
     *
     * @param current Current form values
     * @return {@code true} when the values differ from {@link #take(List)}
     */
    public boolean isDirty(List<String> current) {
        // Both sides go through copy(), so a null entry and an empty string compare equal. The
        // short-circuit means current is not read at all when no snapshot was taken.
        return values != null && !values.equals(copy(current));
    }

    /**
     * Provides the snapshot values.
     *
     * @return Snapshot values; empty when no snapshot was taken
     */
    public List<String> values() {
        // This is a read-only view over the held list, not a copy. It keeps showing the old values
        // after clear().
        return values == null ? List.of() : Collections.unmodifiableList(values);
    }

    /**
     * Deletes the snapshot, so the values it keeps are no longer held by it.
     */
    public void clear() {
        values = null;
    }

    @Override
    public String toString() {
        // Reports only the count, never the values, which may hold credentials.
        return "FormSnapshot[" + (values == null ? "none" : values.size() + " values") + "]";
    }

    /**
     * Decides whether a form may be left.
     * <ul>
     * <li>Not dirty - the form may be left without asking</li>
     * <li>SAVE - {@code save} writes the form; the form may be left only when it reports
     *     success</li>
     * <li>DISCARD - {@code discard} runs when present, and the form may be left</li>
     * <li>Any other answer - the form stays</li>
     * </ul>
     *
     * @param dirty   Result of {@link #isDirty(List)}
     * @param ask     Asked only when dirty
     * @param save    Writes the form; result whether it was written
     * @param discard Drops the form's content; may be {@code null}
     * @return {@code true} when the form may be left
     */
    public static boolean mayLeave(
        boolean dirty,
        Supplier<UnsavedChangesDialog.Decision> ask,
        BooleanSupplier save,
        Runnable discard) {

        if (!dirty) {
            return true;
        }

        // A null decision, such as from a closed dialog, matches neither branch and keeps the form
        // open.
        UnsavedChangesDialog.Decision decision = ask.get();

        if (decision == UnsavedChangesDialog.Decision.SAVE) {
            // The save result is returned as it is; a failed save never runs discard.
            return save.getAsBoolean();
        }

        if (decision == UnsavedChangesDialog.Decision.DISCARD) {
            if (discard != null) {
                discard.run();
            }

            return true;
        }

        return false;
    }

    private static List<String> copy(List<String> current) {
        List<String> copy = new ArrayList<>(current.size());

        for (String value : current) {
            copy.add(Objects.toString(value, ""));
        }

        return copy;
    }
}
