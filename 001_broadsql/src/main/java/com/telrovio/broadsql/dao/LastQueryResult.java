package com.telrovio.broadsql.dao;

import java.util.List;

/**
 * The last SELECT as it was displayed, bounded by MaxRowsOnScreen: its
 * statement and connection, the column labels and types, the displayed text
 * and the typed values of the rows.
 *
 * @param query         the statement that produced it, or null when unknown
 * @param connectionId  the connection it ran on, or null
 * @param columnLabels  the column headings
 * @param columns       the column types, by position; may be null
 * @param rows          the displayed text of the rows
 * @param typedRows     the values of the displayed rows; may be null
 * @param truncated     whether the display stopped before the end of the result
 * @param totalRowCount the number of rows displayed
 */
public record LastQueryResult(String query,
                              String connectionId,
                              List<String> columnLabels,
                              ColumnInfo[] columns,
                              List<String[]> rows,
                              List<Object[]> typedRows,
                              boolean truncated,
                              int totalRowCount) {

    /** The type of one column, as the driver reported it. */
    public record ColumnInfo(String typeName, int jdbcType) {
    }

    public boolean isTruncated() {
        return truncated;
    }
}
