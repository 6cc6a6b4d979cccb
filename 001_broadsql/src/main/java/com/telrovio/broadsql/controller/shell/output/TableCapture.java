package com.telrovio.broadsql.controller.shell.output;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A sink, held per execution context, that the renderers offer their finished tables to, so a
 * viewer gets the table as the renderer built it.
 */
public final class TableCapture {

    /**
     * One captured table. {@code dataResult} tells whether the table is a query result rather than
     * another listing.
     */
    public record Table(List<String> headers, List<String[]> rows, boolean dataResult) {}

    /** Holds the sink of the current execution context. */
    private static final class State { volatile Consumer<Table> sink; }

    /**
     * Restores the earlier sink on close. Nested opens must close in reverse order, because each
     * scope puts back the sink it replaced.
     */
    public static final class Scope implements AutoCloseable {
        private final State state;
        private final Consumer<Table> previous;
        private boolean closed;

        private Scope(final State state, final Consumer<Table> previous) {
            this.state = state;
            this.previous = previous;
        }

        // Idempotent: the previous sink is restored only on the first close.
        @Override
        public void close() {
            if (!closed) {
                closed = true;
                state.sink = previous;
            }
        }
    }

    private TableCapture() {}

    private static State state() {
        // One State per execution context, created on first use, so contexts never see each
        // other's sink.
        return ExecutionContexts.current().state(State.class, State::new);
    }

    /**
     * Installs the sink for the current execution context; closing the returned scope restores the
     * sink that was installed before.
     */
    public static Scope open(final Consumer<Table> sink) {
        final State state = state();
        // The replaced sink, possibly null, is kept so closing the scope reinstates it.
        final Consumer<Table> previous = state.sink;
        state.sink = sink;
        return new Scope(state, previous);
    }

    public static boolean isOpen() {
        return state().sink != null;
    }

    /**
     * Offers a column-major display grid whose row 0 holds the headers; {@code null} headers become
     * empty strings.
     */
    static void offer(final String[][] display, final int size, final int maxCol, final boolean dataResult) {
        // The sink is read once, so the whole table goes to the sink installed at the time of the
        // call.
        final Consumer<Table> sink = state().sink;
        if (sink == null) {
            return;
        }
        final List<String> headers = new ArrayList<>(maxCol);
        for (int col = 0; col < maxCol; col++) {
            // Column-major: display[col][row]. It needs at least maxCol columns, each with at
            // least size + 1 entries.
            final String header = display[col][0];
            headers.add(header == null ? "" : header);
        }
        final List<String[]> rows = new ArrayList<>(size);
        // Rows 1 to size inclusive, since row 0 holds the headers.
        for (int row = 1; row < size + 1; row++) {
            final String[] cells = new String[maxCol];
            for (int col = 0; col < maxCol; col++) {
                // Null cells stay null. Only headers are replaced by empty strings.
                cells[col] = display[col][row];
            }
            rows.add(cells);
        }
        sink.accept(new Table(Collections.unmodifiableList(headers), Collections.unmodifiableList(rows), dataResult));
    }

    /**
     * Offers headers and rows. The rows are copied at the header count, with {@code null} for
     * missing cells; {@code null} headers become empty strings.
     */
    public static void offer(final List<String> headers, final List<? extends List<String>> rows, final boolean dataResult) {
        final Consumer<Table> sink = state().sink;
        if (sink == null) {
            return;
        }
        final List<String> header = new ArrayList<>(headers.size());
        for (final String value : headers) {
            header.add(value == null ? "" : value);
        }
        final List<String[]> cells = new ArrayList<>(rows.size());
        for (final List<String> row : rows) {
            // Every row is cut or padded to the header count. Cells past the last header are
            // dropped, and missing ones are null.
            final String[] values = new String[header.size()];
            for (int col = 0; col < values.length; col++) {
                values[col] = col < row.size() ? row.get(col) : null;
            }
            cells.add(values);
        }
        sink.accept(new Table(Collections.unmodifiableList(header), Collections.unmodifiableList(cells), dataResult));
    }
}
