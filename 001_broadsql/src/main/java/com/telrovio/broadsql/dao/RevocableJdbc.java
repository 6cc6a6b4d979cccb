package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.dao.production.ProductionGate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A {@link Connection} that can be taken away: once revoked, the real
 * connection is closed and every further call fails with the reason. The
 * wrapper carries the connection id and the Production information the
 * {@link ProductionGate} reads.
 */
public final class RevocableJdbc {

    private RevocableJdbc() {
    }

    private static final class Handler implements InvocationHandler {

        private final Connection raw;
        private final String connectionId;
        private volatile ProductionGate.Info production;
        private volatile String revoked;

        Handler(Connection raw, String connectionId) {
            this.raw = raw;
            this.connectionId = connectionId;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "RevocableJdbc[" + connectionId + (revoked != null ? ", revoked" : "") + "]";
                default:
                    break;
            }
            if (revoked != null) {
                // The real connection is already closed: closing again is harmless.
                switch (method.getName()) {
                    case "close":
                        return null;
                    case "isClosed":
                        return true;
                    default:
                        throw new SQLException("The connection '" + connectionId + "' was revoked: " + revoked);
                }
            }
            try {
                return method.invoke(raw, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /** Wraps a connection; the wrapper passes every call on until it is revoked. */
    public static Connection wrap(Connection raw, String connectionId) {
        return (Connection) Proxy.newProxyInstance(RevocableJdbc.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new Handler(raw, connectionId));
    }

    /** Records the Production information on a wrapped connection; others are left as they are. */
    public static void attachProduction(Connection wrapped, ProductionGate.Info info) {
        Handler handler = handlerOf(wrapped);
        if (handler != null) {
            handler.production = info;
        }
    }

    /** The Production information of a wrapped connection, or null. */
    public static ProductionGate.Info productionInfoOf(Connection connection) {
        Handler handler = handlerOf(connection);
        return handler == null ? null : handler.production;
    }

    /**
     * Revokes a wrapped connection: the real connection is closed and every
     * later call throws an SQLException carrying the reason.
     */
    public static void revoke(Connection connection, String reason) {
        Handler handler = handlerOf(connection);
        if (handler == null || handler.revoked != null) {
            return;
        }
        handler.revoked = reason;
        try {
            handler.raw.close();
        } catch (SQLException ignored) {
            // the connection is being taken away anyway
        }
    }

    private static Handler handlerOf(Connection connection) {
        if (connection != null && Proxy.isProxyClass(connection.getClass())
                && Proxy.getInvocationHandler(connection) instanceof Handler handler) {
            return handler;
        }
        return null;
    }
}
