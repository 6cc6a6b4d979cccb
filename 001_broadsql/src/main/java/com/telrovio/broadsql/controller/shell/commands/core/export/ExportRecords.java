package com.telrovio.broadsql.controller.shell.commands.core.export;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;

import java.time.Instant;
import java.util.function.Consumer;

/** Delivery sink of the export statements. */
public final class ExportRecords {

	private ExportRecords() {
		// Container of static members only.

	}

	/** One finished export as reported to a registered sink. */
	public record ExportRecord(String format, String location, String filePath, int rows,
			Instant completedAt) {
	}

	private static final class State {
		/** Null when no sink is registered. */
		volatile Consumer<ExportRecord> listener;
	}

	/** Registration handle: close() restores the previously registered listener. */
	public static final class Scope implements AutoCloseable {
		private final State state;
		private final Consumer<ExportRecord> previous;
		private boolean closed;

		private Scope(State state, Consumer<ExportRecord> previous) {
			this.state = state;
			this.previous = previous;
		}

		/** Restores the previously registered sink. Idempotent. */
		@Override
		public void close() {
			if (closed) {
				return;
			}

			closed = true;
			state.listener = previous;
		}
	}

	/** Resolved from the current execution context on every use. */
	private static State state() {
		return ExecutionContexts.current().state(State.class, State::new);
	}

	/**
	 * Installs the listener in the current execution context and returns a Scope that puts back
	 * the one it replaced. Nested scopes must be closed in reverse order, or an outer close
	 * restores a listener that is already gone.
	 */
	public static Scope listen(Consumer<ExportRecord> listener) {
		State state = state();
		Consumer<ExportRecord> previous = state.listener;
		state.listener = listener;
		return new Scope(state, previous);
	}

	/** Delivers the record to the registered sink, if any. */
	static void offer(String format, String location, String filePath, int rows) {
		// The volatile field is read once, so the null check and the call always use the same
		// listener.
		Consumer<ExportRecord> listener = state().listener;
		if (listener != null) {
			listener.accept(new ExportRecord(format, location, filePath, rows, Instant.now()));
		}
	}
}
