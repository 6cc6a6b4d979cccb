package com.telrovio.broadsql.controller.shell.session;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The connection state of one interpreter: whether it is in CDF maintenance, and from where. With
 * a store (RememberLastConnection), the last connection is kept in it between starts, and the
 * session's earlier connections are kept for DISCONNECT to return to.
 */
public final class ConnectionSessionManager {

    private boolean maintenance;
    private String previousConnection;
    private Path store;
    private final Deque<String> earlierConnections = new ArrayDeque<>();

    public boolean isMaintenance() {
        return maintenance;
    }

    /** CONNECT $CDF succeeded; the connection open before it, or null. */
    public void maintenanceEntered(String previousConnectionOrNull) {
        maintenance = true;
        previousConnection = previousConnectionOrNull;
    }

    /** No connection is open any more. */
    public void disconnected() {
        maintenance = false;
        previousConnection = null;
    }

    /** CONNECT opened {@code id} after {@code previousOrNull}; with a store, {@code id} is remembered. */
    public void connected(String previousOrNull, String id) {
        String before = maintenance ? previousConnection : previousOrNull;
        disconnected();
        if (store != null) {
            if (before != null && !before.equalsIgnoreCase(id)) {
                earlierConnections.push(before);
            }
            remember(id);
        }
    }

    /** DISCONNECT closed the connection: with a store, the session's previous connection to return to, or null. */
    public String left() {
        String back = maintenance ? previousConnection : earlierConnections.poll();
        disconnected();
        if (store == null) {
            return null;
        }
        remember(back);
        return back;
    }

    /** Where the last connection is kept between starts; null keeps nothing. */
    public void setStore(Path store) {
        this.store = store;
    }

    /** The connection open when BroadSQL was last closed, as the store keeps it, or null. */
    public String rememberedConnection() {
        try {
            String id = store == null || !Files.isRegularFile(store) ? "" : Files.readString(store).strip();
            return id.isEmpty() ? null : id;
        } catch (IOException e) {
            return null;
        }
    }

    private void remember(String idOrNull) {
        try {
            Files.writeString(store, idOrNull == null ? "" : idOrNull);
        } catch (IOException e) {
            // The next start then opens what the store held before, or nothing.
        }
    }
}
