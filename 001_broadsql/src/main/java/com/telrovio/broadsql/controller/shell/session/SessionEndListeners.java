package com.telrovio.broadsql.controller.shell.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What runs when the session ends: on LOGOUT, and on EXIT or the stop of the process. Extensions
 * register here to close what they opened.
 */
public final class SessionEndListeners {

    private static final List<Runnable> LOGOUT = new CopyOnWriteArrayList<>();
    private static final List<Runnable> EXIT = new CopyOnWriteArrayList<>();

    private SessionEndListeners() {
    }

    public static void onLogout(Runnable listener) {
        LOGOUT.add(listener);
    }

    public static void onExit(Runnable listener) {
        EXIT.add(listener);
    }

    public static void removeLogoutListener(Runnable listener) {
        LOGOUT.remove(listener);
    }

    public static void removeExitListener(Runnable listener) {
        EXIT.remove(listener);
    }

    /** Runs the logout listeners; the lists are copies, so a listener may remove itself. */
    public static void fireLogout() {
        LOGOUT.forEach(Runnable::run);
    }

    public static void fireExit() {
        EXIT.forEach(Runnable::run);
    }
}
