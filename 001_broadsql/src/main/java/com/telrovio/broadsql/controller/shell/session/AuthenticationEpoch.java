package com.telrovio.broadsql.controller.shell.session;

/**
 * Marks the work of the current thread as running under the console's authentication, on behalf
 * of another front end (the Desk): commands that must ask for the master password themselves
 * refuse while it is bound.
 */
public final class AuthenticationEpoch {

    private static final ThreadLocal<Boolean> BOUND = new ThreadLocal<>();

    private AuthenticationEpoch() {
    }

    public static void bind() {
        BOUND.set(Boolean.TRUE);
    }

    public static void unbind() {
        BOUND.remove();
    }

    public static boolean isBound() {
        return BOUND.get() != null;
    }
}
