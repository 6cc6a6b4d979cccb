package com.telrovio.broadsql.controller.shell.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The state of one running BroadSQL interaction, kept per state type.
 */
public final class ExecutionContext {

   private final String name;
   /**
    * Concurrent map, so states may be created from several threads. computeIfAbsent runs the
    * supplier at most once per type.
    */
   private final Map<Class<?>, Object> states = new ConcurrentHashMap<>();

   /** @param name short label, shown by {@link #toString()} */
   public ExecutionContext(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * The state of the given type for this context, created on first use.
    *
    * <p>The state class itself is the key, so each type has exactly one state per context.
    */
   public <T> T state(Class<T> type, Supplier<T> initial) {
      // A supplier returning null stores nothing, so it runs again on the next call. The supplier
      // must not call state on this same context.
      return type.cast(states.computeIfAbsent(type, key -> initial.get()));
   }

   @Override
   public String toString() {
      return "ExecutionContext[" + name + "]";
   }
}
