/*
 * A stand-in for ShaWeR, a separate product of the same maker that is not rebuilt here. It is a
 * small web server on the JDK's HTTP server, bound to loopback, that carries BroadSQL Desk: a
 * one-time sign-in link opens a browser session for the local user (no passwords: sign-in is stood
 * in), and the Desk registers its handler and its browser files under a path prefix.
 */
package com.telrovio.shawer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in ShaWeR server: at most one per process, started by {@code SHAWER START} or by the
 * first {@code DESK}.
 */
public final class Shawer {

    /** The setting with the port to listen on; 0 or unset takes a free port. */
    public static final String PORT_SETTING = "ShawerPort";

    /** The setting that turns the one-time sign-in links off (the service mode forces OFF). */
    public static final String LAUNCH_LINKS_SETTING = "ShawerLaunchLinks";

    /** The cookie that carries a browser session. */
    static final String SESSION_COOKIE = "shawer-session";

    static final String SIGN_IN_PATH = "/sign-in";

    /** Handles the requests below a registered prefix. */
    public interface Handler {
        /**
         * @param exchange  the request, not yet answered
         * @param sessionId the browser session, or null when the browser has not signed in
         * @param user      the signed-in user, or null
         */
        void handle(HttpExchange exchange, String sessionId, String user) throws IOException;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Registered prefixes and their handlers; kept over a stop, so a new start serves them again. */
    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();
    /** One-time tokens and the path each one leads to. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Browser sessions and their user. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static ExecutorService executor;
    private static boolean launchLinks = true;

    private Shawer() {
    }

    /** The Web API this ShaWeR provides, MAJOR.MINOR, as in its manifest. */
    public static String webApi() {
        return "1.0";
    }

    /**
     * Starts the server on loopback, on the port of {@link #PORT_SETTING}.
     *
     * @return true when this call started it, false when it was running
     * @throws IOException when the port cannot be bound
     * @throws IllegalArgumentException when the port setting is no port number
     */
    public static synchronized boolean start(ConsoleSettings settings) throws IOException {
        if (server != null) {
            return false;
        }
        String portText = settings.getIniValue(PORT_SETTING);
        String links = settings.getIniValue(LAUNCH_LINKS_SETTING);
        int port;
        try {
            port = portText == null || portText.isBlank() ? 0 : Integer.parseInt(portText.trim());
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException(PORT_SETTING + " '" + portText + "' is not a port number from 0 to 65535.");
        }
        launchLinks = links == null || !links.trim().equalsIgnoreCase("OFF");
        HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A thread per request, so long polls never starve the others.
        executor = Executors.newVirtualThreadPerTaskExecutor();
        started.setExecutor(executor);
        started.createContext(SIGN_IN_PATH, Shawer::signIn);
        server = started;
        HANDLERS.forEach(Shawer::context);
        started.start();
        return true;
    }

    /** Stops the server; its sign-in links and browser sessions end with it. */
    public static synchronized boolean stop() {
        if (server == null) {
            return false;
        }
        server.stop(0);
        // Interrupts the long polls still waiting.
        executor.shutdownNow();
        server = null;
        executor = null;
        TOKENS.clear();
        SESSIONS.clear();
        return true;
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** The server's address, such as {@code http://127.0.0.1:8080/}, or null when it is not running. */
    public static synchronized String address() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The number of browser sessions signed in. */
    public static int sessionCount() {
        return SESSIONS.size();
    }

    /** The registered path prefixes. */
    public static synchronized String prefixes() {
        return String.join(", ", HANDLERS.keySet());
    }

    /**
     * A new one-time link that signs the browser in as the local user and leads to {@code path}.
     *
     * @return the link, or null when the server is not running or {@link #LAUNCH_LINKS_SETTING} is OFF
     */
    public static synchronized String signInLink(String path) {
        if (server == null || !launchLinks) {
            return null;
        }
        String token = randomId();
        TOKENS.put(token, path);
        return address() + SIGN_IN_PATH.substring(1) + "?token=" + token;
    }

    /**
     * Hands every request below {@code prefix} (such as {@code /desk/api/}) to the handler; the
     * longest registered prefix wins. A second registration of a prefix replaces the first.
     */
    public static synchronized void register(String prefix, Handler handler) {
        if (server != null && HANDLERS.containsKey(prefix)) {
            server.removeContext(prefix);
        }
        HANDLERS.put(prefix, handler);
        if (server != null) {
            context(prefix, handler);
        }
    }

    /**
     * Serves the class-path folder (such as {@code broadsql/web/}) of the loader below
     * {@code prefix}; the prefix itself gives the folder's {@code index.html}.
     */
    public static void serveResources(String prefix, ClassLoader loader, String folder) {
        register(prefix, (exchange, sessionId, user) -> {
            String name = exchange.getRequestURI().getPath().substring(prefix.length());
            if (name.isEmpty()) {
                name = "index.html";
            }
            InputStream in = loader.getResourceAsStream(folder + name);
            if (in == null) {
                send(exchange, 404, "text/plain", "Not found.");
                return;
            }
            try (in) {
                String type = URLConnection.guessContentTypeFromName(name);
                if (name.endsWith(".js")) {
                    type = "text/javascript";
                } else if (name.endsWith(".css")) {
                    type = "text/css";
                }
                send(exchange, 200, type == null ? "application/octet-stream"
                        : type.startsWith("text/") ? type + "; charset=utf-8" : type, in.readAllBytes());
            }
        });
    }

    /** Answers the request with the body. */
    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void context(String prefix, Handler handler) {
        server.createContext(prefix, exchange -> {
            try {
                String sessionId = sessionOf(exchange);
                handler.handle(exchange, sessionId, sessionId == null ? null : SESSIONS.get(sessionId));
            } catch (IOException | RuntimeException e) {
                if (exchange.getResponseCode() == -1) {
                    send(exchange, 500, "text/plain", "ShaWeR could not answer: " + e);
                }
            } finally {
                exchange.close();
            }
        });
    }

    /** Takes the one-time token, opens a session for the local user and leads to the token's path. */
    private static void signIn(HttpExchange exchange) throws IOException {
        try (exchange) {
            String query = exchange.getRequestURI().getQuery();
            String token = query != null && query.startsWith("token=") ? query.substring("token=".length()) : "";
            String path = TOKENS.remove(token);
            if (path == null) {
                send(exchange, 403, "text/plain",
                        "This sign-in link is unknown or has been used already. Type DESK in the BroadSQL console for a new one.");
                return;
            }
            String sessionId = randomId();
            SESSIONS.put(sessionId, System.getProperty("user.name"));
            exchange.getResponseHeaders().add("Set-Cookie",
                    SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly; SameSite=Strict");
            exchange.getResponseHeaders().set("Location", path);
            exchange.sendResponseHeaders(303, -1);
        }
    }

    /** The signed-in session the request's cookie names, or null. */
    private static String sessionOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && SESSIONS.containsKey(pair[1])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String randomId() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
