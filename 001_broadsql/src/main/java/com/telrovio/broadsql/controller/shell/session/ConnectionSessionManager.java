package com.telrovio.broadsql.controller.shell.session;

import java.nio.file.Path;

/** The connection state of one interpreter: whether it is in CDF maintenance, and from where. */
public final class ConnectionSessionManager {

    private boolean maintenance;
    private String previousConnection;
    private Path store;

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

    /** Where the last connection is kept between starts; null keeps nothing. */
    public void setStore(Path store) {
        this.store = store;
    }
}
