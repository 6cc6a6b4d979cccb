/*
 * Turns query output into an unmodifiable grid for a browser. of() takes column labels, types and
 * rows from a LastQueryResult, while ofTable() takes headers and string cells and infers numeric
 * columns from the text. Both factories record whether rows were cut off and the row limit in
 * force. Callers then read the whole grid, a clamped window of it through page(), or a metadata
 * map through describe() that leaves out the rows.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.dao.LastQueryResult;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A result laid out for a browser grid: named columns with a type hint and a
 * numeric flag, and rows as text.
 */
public final class BlockGrid {

    /** A single grid column. */
    public record Column(String label, String typeName, int jdbcType, boolean numeric) {
        /**
         * Used when only the JDBC type is known. A type passed as 0 falls to the default branch of
         * isNumeric, so that column is not numeric.
         */
        Column(String label, String typeName, int jdbcType) {
            this(label, typeName, jdbcType, isNumeric(jdbcType));
        }
    }

    private final List<Column> columns;
    private final List<String[]> rows;
    private final boolean truncated;
    private final int rowLimit;

    private BlockGrid(List<Column> columns, List<String[]> rows, boolean truncated, int rowLimit) {
        this.columns = columns;
        this.rows = rows;
        this.truncated = truncated;
        this.rowLimit = rowLimit;
    }

    /** Builds a grid from a query result, or null when the result has no columns. */
    public static BlockGrid of(LastQueryResult result, int rowLimit) {
        // A null result, null labels or an empty label list all give null rather than an empty
        // grid, so callers must handle a null grid.
        if (result == null || result.columnLabels() == null || result.columnLabels().isEmpty()) {
            return null;
        }
        List<Column> columns = new ArrayList<>();
        LastQueryResult.ColumnInfo[] infos = result.columns();
        // The labels set the column count. Type info is matched by position and may be shorter or
        // absent, so three labels with two infos give the third column a null type name, type 0
        // and numeric false.
        for (int i = 0; i < result.columnLabels().size(); i++) {
            LastQueryResult.ColumnInfo info =
                    infos == null || i >= infos.length ? null : infos[i];
            columns.add(new Column(result.columnLabels().get(i),
                    info == null ? null : info.typeName(),
                    info == null ? 0 : info.jdbcType()));
        }
        // The rows are copied into a new list, so later changes to the result's list do not reach
        // the grid.
        List<String[]> rows = new ArrayList<>(
                result.rows() == null ? List.<String[]>of() : result.rows());
        // Truncation comes from the result itself here, not from rowLimit, which is only stored
        // for describe().
        return new BlockGrid(Collections.unmodifiableList(columns),
                Collections.unmodifiableList(rows), result.isTruncated(), rowLimit);
    }

    /**
     * Builds a grid from an already-rendered table (headers plus string cells),
     * keeping at most {@code rowLimit} rows. A column is numeric when it has at
     * least one non-empty cell and every non-empty cell parses as a number.
     */
    public static BlockGrid ofTable(List<String> headers, List<String[]> tableRows,
                                    int rowLimit) {
        // Keeps the first rowLimit rows. With 7 rows and a limit of 5, rows 0 to 4 are kept and
        // truncated is true.
        List<String[]> rows = new ArrayList<>(
                tableRows.subList(0, Math.min(tableRows.size(), rowLimit)));
        List<Column> columns = new ArrayList<>();
        for (int col = 0; col < headers.size(); col++) {
            // A column starts numeric only when there are rows. any records whether a non-empty
            // cell was seen, so an all-blank column ends up not numeric.
            boolean numeric = !rows.isEmpty();
            boolean any = false;
            for (String[] row : rows) {
                String value = col < row.length && row[col] != null ? row[col].strip() : "";
                if (value.isEmpty()) {
                    continue;
                }
                any = true;
                // Accepts an optional minus sign, digits and an optional fraction. "-12.5" and "7"
                // pass, while "1e3", "+4", "1,000" and ".5" fail and make the whole column
                // non-numeric.
                if (!value.matches("-?\\d+(\\.\\d+)?")) {
                    numeric = false;
                    break;
                }
            }
            columns.add(new Column(headers.get(col), null, 0, numeric && any));
        }
        return new BlockGrid(Collections.unmodifiableList(columns),
                Collections.unmodifiableList(rows), tableRows.size() > rowLimit, rowLimit);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<String[]> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public boolean isTruncated() {
        return truncated;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    /**
     * Clamps the window to the rows: from lies in 0..rowCount, and a negative limit gives an empty
     * page. With 10 rows, offset 8 and limit 5 give from 8 and to 10, and offset -3 gives from 0.
     * rowCount is the whole grid's size, not the page's.
     */
    public Map<String, Object> page(int offset, int limit) {
        int from = Math.max(0, Math.min(offset, rows.size()));
        int to = from + Math.min(rows.size() - from, Math.max(0, limit));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("offset", from);
        page.put("rows", rows.subList(from, to));
        page.put("rowCount", rows.size());
        return page;
    }

    /** Column metadata and row counts, for the browser. */
    public Map<String, Object> describe() {
        Map<String, Object> d = new LinkedHashMap<>();
        List<Map<String, Object>> cols = new ArrayList<>();
        for (Column column : columns) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("label", column.label());
            c.put("type", column.typeName());
            c.put("numeric", column.numeric());
            cols.add(c);
        }
        d.put("columns", cols);
        d.put("rowCount", rows.size());
        d.put("truncated", truncated);
        d.put("rowLimit", rowLimit);
        return d;
    }

    /** Whether a JDBC type is numeric. */
    private static boolean isNumeric(int jdbcType) {
        // Only integer, floating and fixed-point JDBC types count as numeric; BIT, character and
        // date types do not.
        switch (jdbcType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }
}
