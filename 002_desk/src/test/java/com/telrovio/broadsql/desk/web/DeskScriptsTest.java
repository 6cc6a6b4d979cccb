/*
 * Drives the Desk's Scripts Library over loopback HTTP against two scripts written into a
 * temporary console folder. It checks the listing, the search, the parameter form, the command
 * text and runs. The four tests share one folder and one signed-in browser and must run in @Order
 * sequence: the listing expects exactly two scripts, so loop.sql is written only in the last test.
 */
package com.telrovio.broadsql.desk.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.TestConsole;
import com.telrovio.shawer.Shawer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Scripts Library in the Desk, on two scripts the test writes, used over loopback HTTP. */
@Timeout(60)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeskScriptsTest {

    /**
     * Static, so JUnit makes one folder for the whole class before openDesk runs, and every test
     * sees the same scripts.
     */
    @TempDir
    static Path folder;

    static DeskBrowser browser;

    @BeforeAll
    static void openDesk() throws Exception {
        TestConsole console = TestConsole.loggedIn(folder);
        // Files.writeString creates no directories, so the scripts folder must already exist after
        // loggedIn. In ids.sql, n has no default, which makes it required with an empty initial
        // value, while step = 2 makes step optional with initial 2. The second statement reads
        // ${ids}, so a run with n=5 gives ids = (5, 2) and copy = (5, 2).
        Files.writeString(folder.resolve("scripts/ids.sql"), """
                -- @description Lists the ids of one customer
                -- @tags orders, customers
                -- @param n INTEGER "the first id"
                -- @param step INTEGER = 2
                LIST ids = ${n}, ${step};
                LIST copy = ${ids};
                """);
        Files.writeString(folder.resolve("scripts/other.sql"), "-- @description Something else\n-- @tags misc\nLIST x = 1;\n");
        browser = new DeskBrowser(DeskBrowser.open(console, WebWorkspace.VALID_FOR_TESTS));
        browser.signIn();
    }

    @AfterAll
    static void closeDesk() {
        // Shawer.stop clears its sign-in tokens and browser sessions, so the process-wide server
        // carries none of them into other test classes.
        WebWorkspace.stop("tests");
        Shawer.stop();
    }

    @Test
    @Order(1)
    void theListAndASearchByADescriptionWordOrATagFindTheScripts() throws Exception {
        assertEquals(List.of(Map.of("path", "ids.sql", "description", "Lists the ids of one customer",
                        "tags", List.of("orders", "customers")),
                Map.of("path", "other.sql", "description", "Something else", "tags", List.of("misc"))),
                browser.call("GET", "scripts", null, 200));
        // Searching for Else finds other.sql through the word else in its description, so matching
        // ignores case; orders matches only a tag of ids.sql.
        assertEquals(List.of("other.sql"), paths(browser.api("GET", "scripts/search?q=Else", null, 200)));
        assertEquals(List.of("ids.sql"), paths(browser.api("GET", "scripts/search?q=orders", null, 200)));
    }

    @Test
    @Order(2)
    void theFormGivesTheDefaultsRefusesAWrongValueAndWritesTheCommand() throws Exception {
        List<?> fields = (List<?>) browser.api("GET", "scripts/form?path=ids.sql", null, 200).get("fields");
        assertEquals(List.of(List.of("n", true, ""), List.of("step", false, "2")), fields.stream().map(f -> (Map<?, ?>) f)
                .map(f -> List.of(f.get("name"), f.get("required"), f.get("initial"))).toList());
        // The values are positional, n then step: a quoted 'x' for the INTEGER n is refused with
        // 400, while 5 and 3 give the command @ids.sql n=5 step=3.
        String refused = (String) browser.api("POST", "scripts/command",
                Map.of("path", "ids.sql", "values", List.of("'x'", "")), 400).get("error");
        assertTrue(refused.contains("argument n is declared INTEGER"), refused);
        assertEquals("@ids.sql n=5 step=3", browser.api("POST", "scripts/command",
                Map.of("path", "ids.sql", "values", List.of("5", "3")), 200).get("command"));
    }

    @Test
    @Order(3)
    void aRunShowsBothStatementsResultsInItsBlock() throws Exception {
        // Only n is given, so the command leaves step out and the run falls back to its default of
        // 2.
        Map<String, Object> run = browser.api("POST", "scripts/run", Map.of("path", "ids.sql", "values", List.of("5")), 200);
        assertEquals("@ids.sql n=5", run.get("command"));
        assertEquals("library", run.get("origin"));
        Map<String, Object> end = browser.await("block-end");
        String text = (String) end.get("text");
        assertEquals("OK", end.get("status"), end.toString());
        assertTrue(text.contains("ids = (5, 2)") && text.contains("copy = (5, 2)"), text);
        assertEquals("COMPLETED", end.get("scriptStatus"));
    }

    @Test
    @Order(4)
    void aScriptThatCallsItselfEndsInError() throws Exception {
        // Written only now, so the first test's listing still finds two scripts; the self-call
        // must end the block in ERROR within the class timeout.
        Files.writeString(folder.resolve("scripts/loop.sql"), "@loop.sql;\n");
        browser.api("POST", "scripts/run", Map.of("path", "loop.sql", "values", List.of()), 200);
        assertEquals("ERROR", browser.await("block-end").get("status"));
    }

    /**
     * Keeps the order of the search answer's scripts list, reducing each entry to its path.
     */
    private static List<?> paths(Map<String, Object> search) {
        return ((List<?>) search.get("scripts")).stream().map(s -> ((Map<?, ?>) s).get("path")).toList();
    }
}
