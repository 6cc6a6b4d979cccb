package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.errors.SqlExecutionException;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.commands.CommandCancellation;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.output.TableBorders;
import com.telrovio.broadsql.controller.shell.scripts.ParamType;
import com.telrovio.broadsql.controller.shell.scripts.PreparedSql;
import com.telrovio.broadsql.controller.shell.scripts.ScriptValue;
import com.telrovio.broadsql.controller.shell.sql.StatementClassifier;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.production.ProductionGate;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The session's current database: the open connection with its definition, and the running of
 * plain SQL on it, results shown as a table of at most MaxRowsOnScreen rows.
 */
public class DatabaseConnection {

    private final ConsoleSettings settings;
    private final DatabaseDefinitionsVault vault;
    private ShellConsole console;
    private DatabaseDefinition platform;
    private Connection connection;
    private volatile Statement running;
    private int maxRowsOnScreen;
    private char sep;
    private boolean toScreen = true;
    private boolean pendingWork;

    public DatabaseConnection(ConsoleSettings settings, DatabaseDefinitionsVault vault) {
        this.settings = settings;
        this.vault = vault;
        this.maxRowsOnScreen = settings.getMaxRowsOnScreen();
        this.sep = settings.getDefaultSeparator();
    }

    /** Opens the definition's database and makes it the current connection. */
    public void connect(DatabaseDefinition target, String command) throws BroadSQLException {
        Connection opened;
        try {
            opened = JdbcConnector.openOrdinary(target, vault, command);
        } catch (SQLException e) {
            throw new BroadSQLException("The connection " + target.getId() + " could not be opened: " + e.getMessage(), e);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new BroadSQLException("The driver " + target.getDbDriver() + " of " + target.getId()
                    + " is not available: put its jar in the drivers folder.", e);
        }
        install(target, opened);
    }

    /** Makes an open connection the current one, with the autocommit of the settings. */
    public void install(DatabaseDefinition definition, Connection opened) throws BroadSQLException {
        if (hasConnection()) {
            disconnect(false);
        }
        try {
            opened.setAutoCommit(settings.isAutoCommit());
        } catch (SQLException e) {
            try {
                opened.close();
            } catch (SQLException ignored) {
                // The connection is refused either way.
            }
            throw new BroadSQLException("The connection " + definition.getId() + " cannot be used: " + e.getMessage(), e);
        }
        this.platform = definition;
        this.connection = opened;
        this.pendingWork = false;
    }

    public boolean hasConnection() {
        return connection != null;
    }

    /** The definition of the current connection, or null. */
    public DatabaseDefinition getPlatform() {
        return platform;
    }

    public Connection getDirectConnection() {
        return connection;
    }

    /** Whether the current connection holds changes not yet committed (false without a connection). */
    public Boolean pendingWorkState() {
        return connection != null && pendingWork;
    }

    /** A statement that may change data leaves work pending without auto-commit; COMMIT and ROLLBACK end it. */
    private void notePendingWork(String sql, boolean autoCommit) {
        if (autoCommit) {
            pendingWork = false;
            return;
        }
        for (List<String> words : StatementClassifier.statements(sql)) {
            String first = words.get(0).toUpperCase(Locale.ROOT);
            pendingWork = !first.equals("COMMIT") && !first.equals("ROLLBACK")
                    && (pendingWork || StatementClassifier.classify(words).mayModify());
        }
    }

    /** Closes the current connection; {@code announce} says so on the console. */
    public void disconnect(boolean announce) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // The connection is gone either way.
        }
        if (announce && console != null) {
            console.println("Disconnected from " + platform.getId() + ".");
        }
        connection = null;
        platform = null;
    }

    public void close(boolean announce) throws BroadSQLException {
        disconnect(announce);
    }

    /** Whether the connection goes through the PostgreSQL driver. */
    public boolean isPgJdbc() {
        return platform != null && platform.getDbDriver() != null && platform.getDbDriver().startsWith("org.postgresql.");
    }

    /** Stops the statement that is running, if any; safe from any thread. */
    public void cancel() {
        Statement statement = running;
        if (statement != null) {
            try {
                statement.cancel();
            } catch (SQLException e) {
                // Not every driver can cancel; the rows stop at the next check.
            }
        }
    }

    /**
     * Runs one statement of plain SQL: asks first when it may change a Production database,
     * then prints its rows as a table, or its update count.
     */
    public void execute(String sql) throws BroadSQLException {
        try {
            boolean autoCommit = connection.getAutoCommit();
            ProductionGate.check(ProductionGate.infoOf(connection), List.of(sql), autoCommit);
            try (Statement statement = connection.createStatement()) {
                running = statement;
                boolean hasRows = statement.execute(sql);
                notePendingWork(sql, autoCommit);
                if (hasRows) {
                    try (ResultSet rows = statement.getResultSet()) {
                        show(read(sql, rows, maxRowsOnScreen));
                    }
                } else if (toScreen) {
                    console.println(statement.getUpdateCount() + " row(s) affected.");
                }
            } finally {
                running = null;
            }
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage(), e);
        }
    }

    /** Runs a query for all its rows; a change to a Production database is asked first. */
    public LastQueryResult query(String sql) throws BroadSQLException {
        try {
            boolean autoCommit = connection.getAutoCommit();
            ProductionGate.check(ProductionGate.infoOf(connection), List.of(sql), autoCommit);
            try (Statement statement = connection.createStatement()) {
                running = statement;
                try (ResultSet rows = statement.executeQuery(sql)) {
                    notePendingWork(sql, autoCommit);
                    return read(sql, rows, 0);
                }
            } finally {
                running = null;
            }
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage(), e);
        }
    }

    /** At most {@code max} rows (0: all) as text and values; a cancel stops the reading. */
    private LastQueryResult read(String sql, ResultSet rows, int max) throws SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        int columns = meta.getColumnCount();
        List<String> labels = new ArrayList<>(columns);
        LastQueryResult.ColumnInfo[] infos = new LastQueryResult.ColumnInfo[columns];
        for (int col = 1; col <= columns; col++) {
            labels.add(meta.getColumnLabel(col));
            infos[col - 1] = new LastQueryResult.ColumnInfo(meta.getColumnTypeName(col), meta.getColumnType(col));
        }
        List<String[]> shown = new ArrayList<>();
        List<Object[]> typed = new ArrayList<>();
        boolean truncated = false;
        while (rows.next()) {
            if (CommandCancellation.isRequested()) {
                CommandCancellation.markRunCancelled();
                truncated = true;
                break;
            }
            if (max > 0 && shown.size() >= max) {
                truncated = true;
                break;
            }
            String[] text = new String[columns];
            Object[] values = new Object[columns];
            for (int col = 1; col <= columns; col++) {
                values[col - 1] = rows.getObject(col);
                text[col - 1] = values[col - 1] == null ? "NULL" : rows.getString(col);
            }
            shown.add(text);
            typed.add(values);
        }
        return new LastQueryResult(sql, platform.getId(), List.copyOf(labels), infos,
                List.copyOf(shown), List.copyOf(typed), truncated, shown.size());
    }

    private void show(LastQueryResult result) {
        if (!LastCaptureSuppressor.isSuppressed()) {
            LastQueryResultHolder.set(result);
        }
        if (!toScreen) {
            return;
        }
        // Laid out with the ScreenSeparator setting; the layout offers the table to a capture.
        TableBorders.fittedTable(new int[result.columnLabels().size()], result.columnLabels(),
                        result.rows().stream().map(Arrays::asList).toList(), settings.getOnScreenSeparator())
                .forEach(console::println);
        console.println(result.rows().size() + " row(s)" + (result.isTruncated()
                ? ", more not shown (MaxRowsOnScreen " + maxRowsOnScreen + ")." : "."));
    }

    /** The first column of a query's rows, at most {@code max} of them, with the values bound. */
    public List<ScriptValue> queryColumn(PreparedSql query, int max) throws SqlExecutionException {
        List<ScriptValue> values = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(query.getJdbcText())) {
            List<ScriptValue> binds = query.getBinds();
            for (int i = 0; i < binds.size(); i++) {
                if (binds.get(i).isNull()) {
                    statement.setNull(i + 1, binds.get(i).getJdbcType());
                } else {
                    statement.setObject(i + 1, binds.get(i).getValue());
                }
            }
            statement.setMaxRows(max + 1);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next() && values.size() <= max) {
                    values.add(valueOf(rows.getObject(1)));
                }
            }
        } catch (SQLException e) {
            throw new SqlExecutionException(e.getMessage(), e);
        }
        return values;
    }

    private static ScriptValue valueOf(Object value) {
        if (value == null) {
            return ScriptValue.typedNull(ParamType.TEXT);
        } else if (value instanceof Boolean flag) {
            return ScriptValue.ofBoolean(flag);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ScriptValue.ofLong(((Number) value).longValue());
        } else if (value instanceof Number number) {
            return ScriptValue.ofDecimal(new BigDecimal(number.toString()));
        }
        return ScriptValue.ofText(value.toString());
    }

    public void setCmdLineConsole(ShellConsole console) {
        this.console = console;
    }

    public void setToScreen(boolean toScreen) {
        this.toScreen = toScreen;
    }

    /** The row limit of this connection's results, fixed by its owner (the Desk's own limit). */
    public void setMaxRowsOnScreenOverride(int rows) {
        this.maxRowsOnScreen = rows;
    }

    public void setMaxRowsOnScreen(int rows) {
        this.maxRowsOnScreen = rows;
    }

    /** The column separator of text exports. */
    public void setSep(char sep) {
        this.sep = sep;
    }

    public char getSep() {
        return sep;
    }
}
