/*
 * Runs the Desk the way the console opens it, behind a licence check and inside the Shawer
 * loopback server, and uses it through a signed-in browser. Setup defines two in-memory H2
 * connections, dev and prod; prod's environment is marked production and holds table P with one
 * row. The nine tests share the console, the launch and the browser and must run in @Order
 * sequence. The first signs the browser in, later ones build on the dev and prod connections, and
 * the eighth stops the Desk, so the ninth reopens it.
 */
package com.telrovio.broadsql.desk.web;

import static com.telrovio.broadsql.desk.web.DeskBrowser.GSON;
import static com.telrovio.broadsql.desk.web.DeskBrowser.get;
import static com.telrovio.broadsql.desk.web.DeskBrowser.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.TestConsole;
import com.telrovio.broadsql.desk.CommandWeb;
import com.telrovio.broadsql.desk.licence.LicenceStatus;
import com.telrovio.broadsql.desk.licensing.DeskLicensing;
import com.telrovio.broadsql.desk.workspace.WorkspaceOwner;
import com.telrovio.broadsql.desk.workspace.WorkspaceSeams;
import com.telrovio.broadsql.desk.workspace.WorkspaceSession;
import com.telrovio.shawer.Shawer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Desk as the console joins it: WebWorkspace opened behind the licence check, served by the
 * ShaWeR stand-in through DeskShawer, and used over loopback HTTP as a signed-in browser would.
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeskShawerTest {

    @TempDir
    static Path folder;

    static TestConsole console;
    static WebWorkspace.Launch launch;
    static DeskBrowser browser;
    /**
     * Files handed to the workspace's file opener. The list is filled on a server request thread
     * and read by the test thread, so it is thread-safe.
     */
    static List<File> opened = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void openDesk() throws Exception {
        console = TestConsole.loggedIn(folder);
        // DB_CLOSE_DELAY=-1 keeps each in-memory database alive while no connection is open. Table
        // P, made here, therefore survives until the Desk connects to prod and prodValue reads it.
        console.defineInCdf("INSERT INTO CDF_ENVIRONMENTS (ENVIRONMENT_ID, PRODUCTION) VALUES ('DEV', FALSE), ('PROD', TRUE);"
                + "INSERT INTO CDF_CONNECTIONS (CONNECTION_ID, DB_DRIVER, URL, ENVIRONMENT_ID) VALUES"
                + " ('dev', 'org.h2.Driver', 'jdbc:h2:mem:deskdev;DB_CLOSE_DELAY=-1', 'DEV'),"
                + " ('prod', 'org.h2.Driver', 'jdbc:h2:mem:deskprod;DB_CLOSE_DELAY=-1', 'PROD');");
        try (Connection prod = DriverManager.getConnection("jdbc:h2:mem:deskprod;DB_CLOSE_DELAY=-1")) {
            prod.createStatement().execute("CREATE TABLE P (ID INT, V VARCHAR(9)); INSERT INTO P VALUES (1, 'a')");
        }
        // As the extension loader would have registered it, so the policy has DESK to refuse.
        console.interpreter().getCommands().put("DESK", new CommandWeb());
        // Opening does not sign the browser in; the first test does that with the launch's
        // one-time link.
        launch = open(console, WebWorkspace.VALID_FOR_TESTS);
        browser = new DeskBrowser(launch);
        // Replaces the session's file opener, so the export test records the file instead of
        // opening it on the host; it needs the session that open just created.
        WorkspaceSeams.setFileOpener(session(), opened::add);
    }

    @AfterAll
    static void closeDesk() {
        WebWorkspace.stop("tests");
        Shawer.stop();
    }

    @Test
    @Order(1)
    void theOneTimeLinkSignsTheLocalUserInAndServesThePage() throws Exception {
        assertTrue(launch.started() && launch.shawerStarted() && !launch.publicAccess(), launch.toString());
        // Shawer answers the link with a 303 to the token's path and a session cookie, and it
        // removes the token, so sending the same link again gets 403.
        HttpResponse<String> signIn = browser.signIn();
        assertEquals(303, signIn.statusCode());
        assertEquals("/desk/", signIn.headers().firstValue("Location").orElseThrow());
        assertEquals(403, browser.client.send(get(launch.link()), HttpResponse.BodyHandlers.ofString()).statusCode());
        Map<String, Object> state = browser.api("GET", "state", null, 200);
        // Shawer stores the JVM's user.name for each signed-in session, and that is the user the
        // state reports.
        assertEquals(System.getProperty("user.name"), state.get("user"));
        // The question key must be present with a null value while nothing is being asked.
        assertTrue(state.containsKey("question") && state.get("question") == null, state.toString());
        HttpResponse<String> page = browser.client.send(get(launch.address()), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
    }

    @Test
    @Order(2)
    void theRoutesAnswerTheirErrorsAndAdmissionChecksEachNewBrowserSessionOnce() throws Exception {
        // A browser that never followed a link sends no session cookie, so it has no workspace and
        // gets 403.
        Map<String, Object> stranger = new DeskBrowser(launch).api("GET", "state", null, 403);
        assertTrue(((String) stranger.get("error")).contains("no private workspace"), stranger.toString());
        assertEquals("Unknown request: GET nothing", browser.api("GET", "nothing", null, 404).get("error"));
        assertEquals("The request body is not a JSON object.", browser.api("POST", "commands", "[1]", 400).get("error"));
        WorkspaceOwner owner = WorkspaceOwner.withoutStorage("t", "t", null);
        // Called directly, without HTTP: an owner made without storage gets 503.
        assertEquals(503, new WorkspaceApi().handle(owner, "GET", "state", Map.of(), Map.of()).status());

        // The licence answers valid to DESK, then refuses: a new browser session is refused, the
        // admitted one keeps working.
        AtomicInteger checks = new AtomicInteger();
        // The first licence check, taken by this open, answers valid, and every later one answers
        // MISSING. Desk and server already run, so this open reports neither as started.
        WebWorkspace.Launch again = open(console, () -> checks.getAndIncrement() == 0 ? WebWorkspace.VALID_FOR_TESTS.get()
                : new DeskLicensing.Result(LicenceStatus.MISSING, Path.of("none"), null, "no licence", LocalDate.now()));
        assertFalse(again.started() || again.shawerStarted());
        DeskBrowser other = new DeskBrowser(again);
        // Following the new link opens a second browser session, whose admission takes the next
        // licence check and is refused with 403. The first browser, admitted in the first test,
        // still gets 200.
        other.client.send(get(again.link()), HttpResponse.BodyHandlers.discarding());
        other.api("GET", "state", null, 403);
        browser.api("GET", "state", null, 200);
        // Reopens with a valid licence, so later tests are not refused.
        open(console, WebWorkspace.VALID_FOR_TESTS);
    }

    @Test
    @Order(3)
    void commandsTypedInTheBrowserRunOnTheSecondInterpreter() throws Exception {
        Map<String, Object> version = browser.run("VERSION");
        assertEquals("OK", version.get("status"));
        assertTrue(((String) version.get("text")).contains("5.6.0"), version.toString());
        assertEquals("OK", browser.run("LIST fruits = 'apple', 'pear'").get("status"));
        // The variable exists in the Desk session's interpreter and not in the console's, so
        // browser commands leave console variables untouched.
        assertNotNull(session().getInterpreter().getScriptVariables().get("fruits"));
        assertNull(console.interpreter().getScriptVariables().get("fruits"));
        List<?> tables = (List<?>) browser.run("SHOW SESSIONS").get("tables");
        assertFalse(tables.isEmpty());
    }

    @Test
    @Order(4)
    void aQueryResultBecomesAPagedGrid() throws Exception {
        assertEquals("OK", browser.run("CONNECT dev").get("status"));
        browser.run("CREATE TABLE T AS SELECT X FROM SYSTEM_RANGE(1, 30)");
        Map<String, Object> query = browser.run("SELECT X FROM T ORDER BY X");
        assertEquals(30L, ((Map<?, ?>) query.get("grid")).get("rowCount"));
        // With rows 1 to 30 in order, offset 10 skips ten rows and limit 2 returns 11 and 12, each
        // row a list of text cells; rowCount stays the full 30.
        Map<String, Object> page = browser.api("GET", "blocks/" + query.get("id") + "/rows?offset=10&limit=2", null, 200);
        assertEquals(List.of(List.of("11"), List.of("12")), page.get("rows"));
        assertEquals(30L, page.get("rowCount"));
    }

    @Test
    @Order(5)
    void aProductionChangeIsAskedInTheBrowserAndACancelStopsIt() throws Exception {
        browser.run("CONNECT prod");
        // The command is accepted at once and its outcome arrives later as events, here a
        // confirmation question for prod, whose environment is marked production.
        browser.api("POST", "commands", Map.of("text", "UPDATE P SET V = 'b'"), 200);
        Map<String, Object> question = browser.await("question");
        assertEquals("confirmation", question.get("kind"));
        assertEquals("prod", question.get("connection"));
        // While the update waits on its question, a second command is refused with 409. The cancel
        // then ends the block CANCELLED and leaves P at a.
        assertTrue(((String) browser.api("POST", "commands", Map.of("text", "VERSION"), 409).get("error")).contains("A command is running"));
        assertEquals(true, browser.api("POST", "cancel", null, 200).get("cancelled"));
        assertEquals("CANCELLED", browser.await("block-end").get("status"));
        assertEquals("a", prodValue());

        browser.api("POST", "commands", Map.of("text", "UPDATE P SET V = 'b'"), 200);
        question = browser.await("question");
        // Answering yes to the question by its id lets the update finish, so P now reads b.
        browser.api("POST", "questions/" + question.get("id"), Map.of("answer", "yes"), 200);
        Map<String, Object> end = browser.await("block-end");
        assertEquals("OK", end.get("status"), end.toString());
        assertEquals("b", prodValue());
    }

    @Test
    @Order(6)
    void anExportIsListedAndOpenedOnTheHost() throws Exception {
        File file = folder.resolve("p.csv").toFile();
        Map<String, Object> export = browser.run("EXPORT (SELECT * FROM P) AS CSV TO " + file);
        assertEquals("OK", export.get("status"), export.toString());
        List<?> exports = (List<?>) browser.call("GET", "exports", null, 200);
        assertEquals(file.getPath(), ((Map<?, ?>) exports.get(0)).get("path"));
        // Opening export 0 of the block goes to the opener installed in setup, so opened holds
        // exactly this file.
        browser.api("POST", "blocks/" + export.get("id") + "/exports/0/open", null, 200);
        assertEquals(List.of(file), opened);
    }

    @Test
    @Order(7)
    void thePolicyRefusesConsoleCommandsAndExitOrCdfBeforeDispatch() throws Exception {
        // Each of these reaches the interpreter and ends in ERROR with a reason. EXIT and CONNECT
        // $CDF below are stopped before dispatch with status REFUSED, and their message is checked
        // in either capitalisation.
        Map<String, String> refused = Map.of(
                "PURGE GROUP X", "configuration is done in the BroadSQL console",
                "CONFIG", "configuration is done in the BroadSQL console",
                "LOGOUT", "it ends the whole BroadSQL session",
                "DESK", "it controls BroadSQL Desk from the BroadSQL console");
        for (Map.Entry<String, String> typed : refused.entrySet()) {
            Map<String, Object> end = browser.run(typed.getKey());
            assertEquals("ERROR", end.get("status"), typed.getKey());
            assertTrue(((String) end.get("text")).contains(typed.getValue()), end.toString());
        }
        for (String typed : List.of("EXIT", "CONNECT $CDF")) {
            Map<String, Object> end = browser.run(typed);
            assertEquals("REFUSED", end.get("status"), typed);
            assertTrue(((String) end.get("message")).contains("Type it in the BroadSQL console")
                    || ((String) end.get("message")).contains("type it in the BroadSQL console"), end.toString());
        }
        // EXIT after another statement reaches the interpreter, which refuses it there.
        assertEquals("ERROR", browser.run("VERSION; EXIT").get("status"));
        // The refused EXIT must neither have asked the console to exit nor stopped the Desk, and
        // the workspace must still run commands.
        assertFalse(console.interpreter().isExitRequested());
        assertTrue(WebWorkspace.isRunning());
        assertEquals("OK", browser.run("VERSION").get("status"));
    }

    @Test
    @Order(8)
    void deskStopEndsTheWaitingPollAndTheSession() throws Exception {
        long last = (Long) browser.api("GET", "state", null, 200).get("lastEvent");
        // Long poll for events after the last one seen; the pause lets it reach the server and
        // wait there before the stop.
        CompletableFuture<HttpResponse<String>> poll = browser.client.sendAsync(
                get(launch.address() + "api/events?after=" + last), HttpResponse.BodyHandlers.ofString());
        Thread.sleep(500);
        // Stopping the Desk answers the waiting poll with closed. Shawer keeps serving, so the
        // state route now gives 410, and a second stop returns false.
        assertTrue(WebWorkspace.stop("DESK STOP"));
        Map<String, Object> events = GSON.fromJson(poll.get().body(), Map.class);
        assertEquals(true, events.get("closed"));
        assertTrue(((List<?>) events.get("events")).stream().anyMatch(e -> "closed".equals(((Map<?, ?>) e).get("type"))));
        assertTrue(((String) browser.api("GET", "state", null, 410).get("error")).contains("Type DESK"));
        assertFalse(WebWorkspace.stop("DESK STOP"));
    }

    @Test
    @Order(9)
    void logoutInTheConsoleClosesTheDesk() throws Exception {
        // The eighth test stopped the Desk, so it is opened again before LOGOUT is typed in the
        // console.
        open(console, WebWorkspace.VALID_FOR_TESTS);
        assertTrue(WebWorkspace.isRunning());
        console.run("LOGOUT;");
        assertFalse(WebWorkspace.isRunning());
    }

    // ---------------------------------------------------------------- helpers

    private static String prodValue() throws Exception {
        // Joins the setup's in-memory database through the same URL and answers the first row's V,
        // or null when P is empty.
        try (Connection prod = DriverManager.getConnection("jdbc:h2:mem:deskprod;DB_CLOSE_DELAY=-1");
             ResultSet rows = prod.createStatement().executeQuery("SELECT V FROM P")) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    private static WorkspaceSession session() {
        return WebWorkspace.currentSession();
    }
}
