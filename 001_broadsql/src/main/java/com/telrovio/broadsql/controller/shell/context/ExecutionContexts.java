package com.telrovio.broadsql.controller.shell.context;

/**
 * The execution context of the current thread.
 *
 * <p>An interaction is bound by wrapping the work in a {@link Binding}; everything running on that
 * thread then sees its context through {@link #current()}. Where nothing is bound, the
 * {@link #DEFAULT} context is used.
 */
public final class ExecutionContexts {

   /** The context in effect wherever nothing has been bound. One per JVM, shared by all such work. */
   public static final ExecutionContext DEFAULT = new ExecutionContext("CLI");

   /**
    * A ThreadLocal is not inherited by other threads, so work handed to another thread sees
    * DEFAULT unless it binds the context there.
    */
   private static final ThreadLocal<ExecutionContext> BOUND = new ThreadLocal<>();

   private ExecutionContexts() {
   }

   /** The context for the current thread: the one bound to it, or {@link #DEFAULT} when none is. */
   public static ExecutionContext current() {
      ExecutionContext bound = BOUND.get();
      return bound != null ? bound : DEFAULT;
   }

   /**
    * Whether a context is bound to this thread. Unlike {@link #current()}, this is {@code false}
    * when only the {@link #DEFAULT} context applies.
    */
   public static boolean isBound() {
      return BOUND.get() != null;
   }

   /**
    * Binds a context to the current thread until the returned binding is closed.
    *
    * <p>A {@code null} context changes nothing, so it does not mask an outer binding.
    */
   public static Binding bind(ExecutionContext context) {
      // Captured before the new context is set, so closing restores exactly what was bound before.
      ExecutionContext previous = BOUND.get();
      if (context == null) {
         // The binding is marked unchanged, so its close does nothing.
         return new Binding(previous, false);
      }
      BOUND.set(context);
      return new Binding(previous, true);
   }

   /** Closing reinstates the prior binding rather than clearing the thread, so bindings nest. */
   public static final class Binding implements AutoCloseable {

      private final ExecutionContext previous;
      private final boolean changed;

      private boolean closed;

      private Binding(ExecutionContext previous, boolean changed) {
         this.previous = previous;
         this.changed = changed;
      }

      @Override
      public void close() {
         // Closing twice has no effect. Close restores the previous context whatever is bound now,
         // so bindings must be closed in reverse order on the thread that made them.
         if (closed || !changed) {
            return;
         }
         closed = true;
         if (previous == null) {
            // remove rather than set(null) clears the thread's entry, which matters on pooled
            // threads.
            BOUND.remove();
         } else {
            BOUND.set(previous);
         }
      }
   }
}
