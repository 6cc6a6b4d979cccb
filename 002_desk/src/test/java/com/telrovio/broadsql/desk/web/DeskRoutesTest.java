package com.telrovio.broadsql.desk.web;

import static com.telrovio.broadsql.desk.web.DeskBrowser.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.TestConsole;
import com.telrovio.broadsql.desk.workspace.WorkspaceSeams;
import com.telrovio.shawer.Shawer;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Desk's other routes over loopback HTTP: kept blocks, the group and environment selectors,
 * TAB completion, the command catalog and the history, uncommitted changes, the exports of an
 * earlier Desk; and EXIT typed in the console.
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeskRoutesTest {

    @TempDir
    static Path folder;

    static TestConsole console;
    static DeskBrowser browser;

    @BeforeAll
    static void openDesk() throws Exception {
        console = TestConsole.loggedIn(folder, "Autocommit=false");
        console.defineInCdf("INSERT INTO CDF_GROUPS (GROUP_ID, DESCR) VALUES ('G', 'group');"
                + "INSERT INTO CDF_ENVIRONMENTS (ENVIRONMENT_ID, PRODUCTION) VALUES ('DEV', FALSE), ('PROD', TRUE);"
                + "INSERT INTO CDF_CONNECTIONS (CONNECTION_ID, DB_DRIVER, URL, ENVIRONMENT_ID, GROUP_ID) VALUES"
                + " ('gdev', 'org.h2.Driver', 'jdbc:h2:mem:routesdev', 'DEV', 'G'),"
                + " ('gprod', 'org.h2.Driver', 'jdbc:h2:mem:routesprod', 'PROD', 'G'),"
                + " ('solo', 'org.h2.Driver', 'jdbc:h2:mem:routessolo', 'PROD', NULL); COMMIT;");
        signIn();
    }

    @AfterAll
    static void closeDesk() {
        WebWorkspace.stop("tests");
        Shawer.stop();
    }

    @Test
    @Order(1)
    void aKeptBlockIsRemovedRestoredAndBackWhenTheDeskOpensAgain() throws Exception {
        Object kept = browser.run("VERSION").get("id");
        Object other = browser.run("LIST a = 1").get("id");
        assertEquals(true, browser.api("POST", "blocks/" + kept + "/keep", Map.of("kept", true), 200).get("kept"));
        assertEquals(true, browser.api("POST", "blocks/" + kept + "/remove", null, 200).get("removed"));
        assertEquals(List.of(List.of(other)), rows(browser.api("GET", "state", null, 200).get("blocks"), "id"));
        browser.api("POST", "blocks/" + kept + "/restore", null, 200);
        assertEquals(List.of(List.of(kept), List.of(other)), rows(browser.api("GET", "state", null, 200).get("blocks"), "id"));
        WebWorkspace.stop("tests");
        signIn();
        assertEquals(List.of(List.of(kept, true)), rows(browser.api("GET", "state", null, 200).get("blocks"), "id", "kept"));
    }

    @Test
    @Order(2)
    void theSelectorsListTheGroupsTheirConnectionsAndTheEnvironmentsOfTheCurrentGroup() throws Exception {
        assertEquals("OK", browser.run("CONNECT gdev").get("status"));
        assertEquals(List.of(List.of("G", 2L, true), Arrays.asList(null, 1L, false)),
                rows(browser.call("GET", "groups", null, 200), "group", "activeConnections", "current"));
        Map<String, Object> group = browser.api("GET", "groups?group=G", null, 200);
        assertEquals(List.of(List.of("gdev", "DEV", false, true), List.of("gprod", "PROD", true, false)),
                rows(group.get("connections"), "connection", "environment", "production", "current"));
        assertEquals("gdev", group.get("highlight"));
        Map<String, Object> ungrouped = browser.api("GET", "groups?ungrouped=true", null, 200);
        assertEquals(List.of(List.of("solo")), rows(ungrouped.get("connections"), "connection"));
        assertEquals("No Database Group has no active DEV Connection.", ungrouped.get("note"));
        assertEquals(List.of(List.of("DEV", "gdev", false, true), List.of("PROD", "gprod", true, false)),
                rows(browser.call("GET", "environments", null, 200), "environment", "connection", "production", "current"));
    }

    @Test
    @Order(3)
    void completionCatalogAndHistoryAnswerForTheWorkspace() throws Exception {
        Map<String, Object> completed = browser.api("POST", "complete", Map.of("text", "SHOW SE"), 200);
        assertEquals(5L, completed.get("start"));
        assertTrue(rows(completed.get("candidates"), "value").contains(List.of("SESSIONS")), completed.toString());
        List<List<Object>> catalog = rows(browser.call("GET", "catalog", null, 200), "keyword", "available", "reason");
        assertTrue(catalog.contains(Arrays.asList("VERSION", true, null)), catalog.toString());
        assertTrue(catalog.stream().anyMatch(c -> c.get(0).equals("CONFIG") && c.get(1).equals(false)
                && ((String) c.get(2)).startsWith("configuration is done in the BroadSQL console")), catalog.toString());
        assertEquals(List.of("VERSION", "LIST a = 1", "CONNECT gdev"), browser.call("GET", "history", null, 200));
    }

    @Test
    @Order(4)
    void uncommittedChangesAreReportedUntilCommitOrRollback() throws Exception {
        browser.run("CREATE TABLE T (X INT)");
        browser.run("COMMIT");
        assertEquals(false, browser.api("GET", "groups?ungrouped=true", null, 200).get("uncommittedChanges"));
        browser.run("INSERT INTO T VALUES (1)");
        assertEquals(true, browser.api("GET", "groups?ungrouped=true", null, 200).get("uncommittedChanges"));
        browser.run("ROLLBACK");
        assertEquals(false, browser.api("GET", "groups?ungrouped=true", null, 200).get("uncommittedChanges"));
    }

    @Test
    @Order(5)
    void anExportOfAnEarlierDeskIsNotOpenedForANewBlock() throws Exception {
        List<File> opened = new CopyOnWriteArrayList<>();
        Map<String, Object> export = null;
        for (String name : List.of("first.csv", "second.csv")) {
            WebWorkspace.stop("tests");
            signIn();
            WorkspaceSeams.setFileOpener(WebWorkspace.currentSession(), opened::add);
            browser.run("CONNECT gdev");
            export = browser.run("EXPORT (VALUES 1) AS CSV TO " + folder.resolve(name));
        }
        browser.api("POST", "blocks/" + export.get("id") + "/exports/0/open", null, 200);
        assertEquals(List.of(folder.resolve("second.csv").toFile()), opened);
    }

    @Test
    @Order(6)
    void exitTypedInTheConsoleClosesTheDesk() throws Exception {
        console.run("EXIT;");
        assertFalse(WebWorkspace.isRunning());
        browser.api("GET", "state", null, 410);
    }

    private static void signIn() throws Exception {
        browser = new DeskBrowser(open(console, WebWorkspace.VALID_FOR_TESTS));
        browser.signIn();
    }

    /** The given fields of each JSON object in the list. */
    private static List<List<Object>> rows(Object list, String... keys) {
        return ((List<?>) list).stream().map(o -> Arrays.stream(keys).<Object>map(((Map<?, ?>) o)::get).toList()).toList();
    }
}
