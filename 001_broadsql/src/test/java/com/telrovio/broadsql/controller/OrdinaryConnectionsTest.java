/*
 * Each test builds a console through TestConsole on an H2 file database in a fresh JUnit folder,
 * and most start from shop(). That helper writes four connection definitions and two login scripts
 * into the CDF, connects to Shop and creates table T. The tests then either type statements
 * through run, or queue keyboard lines and call runInteractive as main would. They check the
 * printed text, the files EXPORT writes and the rows read back over a separate JDBC connection.
 * ProductionGate is cleared after each test so that its bound channel and run state do not reach
 * the next one.
 */
package com.telrovio.broadsql.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.miachm.sods.SpreadSheet;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.commands.core.export.ExportRecords;
import com.telrovio.broadsql.dao.production.ProductionGate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connections saved in the CDF, opened and used as main builds the console. */
class OrdinaryConnectionsTest {

    /**
     * JUnit gives each test its own folder, and the settings file, the CDF, the logs and the shop
     * database are all created inside it.
     */
    @TempDir
    Path folder;

    @AfterEach
    void unbind() {
        // ProductionGate is reached through static calls, so whatever a test binds or records
        // would otherwise still be there for the next test.
        ProductionGate.bindChannel(null);
        ProductionGate.resetRun();
    }

    /**
     * A console whose CDF, filled through CONNECT $CDF, holds Shop (a two-line login script),
     * ShopProd (the same database, Production), the inactive Old and Down (no database); it is
     * connected to Shop, whose table T holds (1, a), (2, b), (3, NULL).
     */
    private TestConsole shop(String... settings) {
        // loggedIn has already answered the master password and created the CDF, so the console
        // can open CONNECT $CDF right away.
        TestConsole console = TestConsole.loggedIn(folder, settings);
        String url = "jdbc:h2:file:" + folder.resolve("shop");
        // The text is a fragment that the INSERT below wraps. For Shop it completes to ('Shop', 1,
        // 'CREATE SCHEMA IF NOT EXISTS SHOP'), ('Shop', 2, 'SET SCHEMA SHOP'), which gives each
        // connection a two-line login script.
        String script = "', 1, 'CREATE SCHEMA IF NOT EXISTS SHOP'), ('%s', 2, 'SET SCHEMA SHOP')";
        // Down points at a database file that is never created, and IFEXISTS=TRUE makes H2 refuse
        // to open it. CONNECT Shop runs the login script first, so T is created in schema SHOP.
        // The output of both calls is joined so that one assertion checks them together.
        String printed = console.defineInCdf("INSERT INTO CDF_ENVIRONMENTS VALUES ('PROD', TRUE, TRUE);"
                + "INSERT INTO CDF_CONNECTIONS (CONNECTION_ID, DB_DRIVER, URL, ENVIRONMENT_ID, STATUS) VALUES"
                + " ('Shop', 'org.h2.Driver', '" + url + "', 'DEV', 'ACTIVE'),"
                + " ('ShopProd', 'org.h2.Driver', '" + url + "', 'PROD', 'ACTIVE'),"
                + " ('Old', 'org.h2.Driver', '" + url + "', NULL, 'INACTIVE'),"
                + " ('Down', 'org.h2.Driver', 'jdbc:h2:file:" + folder.resolve("none") + ";IFEXISTS=TRUE', NULL, 'ACTIVE');"
                + "INSERT INTO CDF_LOGIN_SCRIPT_LINES VALUES ('Shop" + script.formatted("Shop")
                + ", ('ShopProd" + script.formatted("ShopProd") + ";")
                + console.run("CONNECT Shop;"
                + "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(10));"
                + "INSERT INTO T VALUES (1, 'a'), (2, 'b'), (3, NULL);");
        assertFalse(printed.contains("ERROR"), printed);
        return console;
    }

    @Test
    void connectRunsTheLoginScriptAndRefusesInactiveUnknownAndUnreachableConnections() {
        TestConsole console = shop();
        // The lower-case id still finds Shop, and the reply reports that both login script lines
        // ran.
        String printed = console.run("CONNECT shop;");
        assertTrue(printed.contains("Connected to Shop (Environment DEV).")
                && printed.contains("Login script: 2 of 2 line(s) executed."), printed);
        // The login script's SET SCHEMA took effect on the new connection.
        assertTrue(console.run("SELECT CURRENT_SCHEMA;").contains("SHOP"));
        assertTrue(console.run("CONNECT Old;").contains("ERROR: The connection 'Old' is inactive"));
        assertTrue(console.run("OPEN nothing;").contains("ERROR: The connection 'nothing' does not exist."));
        // OPEN and CON are also accepted as connect keywords, each with its own error for an
        // unknown or unreachable connection.
        assertTrue(console.run("CON Down;").contains("ERROR: The connection Down could not be opened: "));
        // The three failed attempts left Shop open, because T can still be queried.
        assertTrue(console.run("SELECT COUNT(*) FROM T;").contains("1 row(s)."));
        assertTrue(console.shell.console.getPrompt().contains("Shop"));
        console.run("DISCONNECT;");
        assertTrue(console.run("SELECT 1;").contains("ERROR: No connection is open"));
    }

    @Test
    void listTakesTheValuesOfAQueryForALaterQuery() {
        TestConsole console = shop();
        // LIST stores the ID values 1 and 2 from the query and reports their type and their count.
        assertTrue(console.run("LIST ids = SELECT ID FROM T WHERE ID < 3;").contains("(LIST OF NUMBER, 2 values)"));
        // ${ids} is replaced by the stored values, so the IN list selects the rows named a and b.
        String printed = console.run("SELECT NAME FROM T WHERE ID IN ${ids} ORDER BY ID;");
        assertTrue(printed.contains("a") && printed.contains("b") && printed.contains("2 row(s)."), printed);
        // A failing LIST query is reported as an SQL error that names the connection.
        assertTrue(console.run("LIST bad = SELECT NOPE FROM T;").contains("ERROR: SQL error on Shop: "));
    }

    @Test
    void startWithToConnectsAndAProductionChangeRunsOnlyWhenConfirmed() throws Exception {
        // The first console fills the CDF and the database. The second console starts on the same
        // folder with a freshly written settings file, as main would.
        shop().run("DISCONNECT;");
        TestConsole console = TestConsole.create(folder);
        // The queued answers are: the master password, a SELECT, an UPDATE refused with n, an
        // UPDATE confirmed with y, and QUIT.
        console.type(TestConsole.PASSWORD, "SELECT NAME FROM T WHERE ID = 1;",
                "UPDATE T SET NAME = 'n' WHERE ID = 1;", "n",
                "UPDATE T SET NAME = 'y' WHERE ID = 2;", "y", "QUIT;");
        // The connection argument "shopprod" makes the interactive run start on ShopProd, and a
        // normal QUIT returns 0.
        assertEquals(0, console.shell.runInteractive("shopprod"));
        String printed = console.output();
        assertTrue(printed.contains("Connected to ShopProd (Environment PROD)."), printed);
        // Splitting on "Statement: " gives three pieces, so the confirmation text appeared exactly
        // twice: once for each UPDATE and never for the SELECT.
        assertEquals(3, printed.split("Statement: ").length, printed);
        assertTrue(printed.contains("ERROR: Production change refused on connection 'ShopProd'"), printed);
        // A plain JDBC connection does not run the login script, so the table is named with its
        // schema, SHOP.T.
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + folder.resolve("shop"));
                ResultSet rows = c.createStatement().executeQuery("SELECT NAME FROM SHOP.T ORDER BY ID")) {
            List<String> names = new ArrayList<>();
            while (rows.next()) {
                names.add(rows.getString(1));
            }
            // Row 1 kept a because the change was refused, row 2 became y, and row 3 is still
            // NULL.
            assertEquals(Arrays.asList("a", "y", null), names);
        }
    }

    @Test
    void queryResultsOnScreenAreSeparatedByTheScreenSeparator() {
        String printed = shop("ScreenSeparator=!").run("SELECT ID, NAME FROM T WHERE ID = 1;");
        // Each column is padded to its widest cell. ID is 2 characters wide, so 1 becomes "1 ";
        // NAME is 4 wide, so a becomes "a   ".
        assertTrue(printed.contains("!ID!NAME!") && printed.contains("!1 !a   !"), printed);
    }

    @Test
    void rememberLastConnectionReopensItAtTheStartAndDisconnectReturnsToThePreviousOne() {
        TestConsole console = shop("RememberLastConnection=TRUE");
        console.run("CONNECT ShopProd;");
        String printed = console.run("DISCONNECT;");
        // With RememberLastConnection on, DISCONNECT from ShopProd returns to Shop, the connection
        // that was open before it.
        assertTrue(printed.contains("Disconnected from ShopProd.") && printed.contains("Connected to Shop "), printed);
        TestConsole next = TestConsole.create(folder, "RememberLastConnection=TRUE");
        next.type(TestConsole.PASSWORD, "QUIT;");
        // No connection argument is given, so the new console reopens the remembered connection,
        // Shop.
        assertEquals(0, next.shell.runInteractive(null));
        assertTrue(next.output().contains("Connected to Shop (Environment DEV)."), next.output());
    }

    @Test
    void exportWritesTheResultAndRunsATruncatedOneAgainButNoChange() throws Exception {
        Path exports = folder.resolve("exports");
        // Two rows on screen means the three-row result of T is shown cut short, and files go to
        // the exports folder.
        TestConsole console = shop("MaxRowsOnScreen=2", "DefaultFolder=" + exports);
        List<ExportRecords.ExportRecord> records = new ArrayList<>();
        // Every export made while the scope is open is reported to the listener, and closing the
        // scope stops this.
        try (ExportRecords.Scope scope = ExportRecords.listen(records::add)) {
            console.run("SELECT * FROM T WHERE ID > 1 ORDER BY ID;");
            // Both rows were shown on screen, so EXPORT / writes the shown result and records no
            // rerun.
            assertTrue(console.run("EXPORT / AS CSV TO shown;").contains("2 row(s) exported to "));
            // Without CsvSeparator set, the CSV uses ; and writes NULL as an empty field.
            assertEquals("ID;NAME\n2;b\n3;\n", Files.readString(exports.resolve("shown.csv")));
            assertNull(console.interpreter().getLastSlashRerun());

            assertTrue(console.run("SELECT * FROM T ORDER BY ID;").contains("more not shown"));
            // The .txt extension chooses tab-separated TXT. The shown result was cut at 2 of 3
            // rows, so the query ran again and all 3 rows were exported.
            assertTrue(console.run("EXPORT / TO all.txt;").contains("3 row(s) exported"));
            assertEquals("ID\tNAME\n1\ta\n2\tb\n3\t\n", Files.readString(exports.resolve("all.txt")));
            // The rerun is recorded with its query text and a null target connection, unlike the
            // rerun on another connection checked in the next test.
            assertEquals(new CommandInterpreter.SlashRerun("SELECT * FROM T ORDER BY ID", null),
                    console.interpreter().getLastSlashRerun());

            console.run("TABLE T;");
            // TABLE T is also cut at 2 rows, but it is not a read-only query, so it is not run
            // again and no file is written.
            String refused = console.run("EXPORT / TO table.csv;");
            assertTrue(refused.contains("ERROR: The previous result is incomplete")
                    && refused.contains("not a read-only query (TABLE may change the database)"), refused);
            assertFalse(Files.exists(exports.resolve("table.csv")));
        }
        // Only the two successful exports were recorded, in order; the refused one added nothing.
        assertEquals(List.of("CSV", "TXT"), records.stream().map(ExportRecords.ExportRecord::format).toList());
        assertEquals(exports.resolve("all.txt").toString(), records.get(1).filePath());
        assertEquals(3, records.get(1).rows());
    }

    @Test
    void exportOfAQueryWritesEveryFormatAndAnotherConnectionsResultRunsHere() throws Exception {
        // COMMA changes the CSV separator, and XLSX becomes the format used when neither AS nor an
        // extension chooses one.
        TestConsole console = shop("CsvSeparator=COMMA", "DefaultFileFormat=XLSX");
        Path out = folder.resolve("q");
        // For ID 1, column S holds x,"y, which contains both the separator and a quote. The other
        // rows get NULL.
        String query = "EXPORT (SELECT ID, CASE ID WHEN 1 THEN 'x,\"y' END AS S FROM T ORDER BY ID)";
        // The first export gets CSV from its .csv extension, the second gets ODS from AS and adds
        // .ods, and the third has neither, so it falls back to XLSX as q.xlsx.
        console.run(query + " TO '" + out + ".csv';" + query + " AS ODS TO " + out + ";" + query + " TO " + out + ";");
        // The value is quoted because it contains a comma, and its inner quote is doubled:
        // "x,""y". NULL is written as an empty field.
        assertEquals("ID,S\n1,\"x,\"\"y\"\n2,\n3,\n", Files.readString(folder.resolve("q.csv")));
        Object[][] ods = new SpreadSheet(folder.resolve("q.ods").toFile()).getSheet(0).getDataRange().getValues();
        // The sheet library reads the numeric ID cell back as the Double 1.0.
        assertEquals(List.of("ID", "S", 1.0, "x,\"y"), List.of(ods[0][0], ods[0][1], ods[1][0], ods[1][1]));
        try (ZipFile xlsx = new ZipFile(folder.resolve("q.xlsx").toFile())) {
            // The XLSX file is read as a zip, and the last ID, 3, appears as a numeric cell value
            // in the first sheet.
            assertTrue(new String(xlsx.getInputStream(xlsx.getEntry("xl/worksheets/sheet1.xml")).readAllBytes())
                    .contains("<v>3</v>"));
        }

        // The SELECT runs on Shop, then the UPDATE changes its row to p, then the session moves to
        // ShopProd, which uses the same database.
        console.run("SELECT * FROM T WHERE ID = 1; UPDATE T SET NAME = 'p' WHERE ID = 1; CONNECT ShopProd;");
        assertTrue(console.run("EXPORT / TO " + out + ".txt;").contains("runs again on ShopProd"));
        // The rerun happened after the UPDATE, so it returns the new name p.
        assertEquals("ID\tNAME\n1\tp\n", Files.readString(folder.resolve("q.txt")));
        assertEquals("ShopProd", console.interpreter().getLastSlashRerun().targetConnection());
        assertTrue(console.run("EXPORT / AS PDF TO x;").contains("Unknown format PDF"));
        // An unclosed parenthesis is rejected with the syntax help.
        assertTrue(console.run("EXPORT (SELECT 1 TO x;").contains("ERROR: Syntax: EXPORT /"));
    }
}
