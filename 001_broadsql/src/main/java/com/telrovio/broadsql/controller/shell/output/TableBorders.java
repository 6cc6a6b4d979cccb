package com.telrovio.broadsql.controller.shell.output;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * ASCII table separators and rows, plus two table layouts: one fitted from minimum column widths
 * and one padded and wrapped to the available width.
 */
public final class TableBorders {

    public static final char COLUMN_SEPARATOR = '|';
    public static final char FILL = '-';
    // The narrowest a column is cut to when the padded grid is narrowed, unless it is already narrower.
    private static final int PADDED_MIN_COLUMN_WIDTH = 12;

    /**
     * Widens the minimum column widths to the longest header or cell of each column, so every row
     * lines up with the others.
     */
    public static int[] fitWidths(
            final int[] minimumWidths, final List<String> headers, final List<? extends List<String>> rows) {
        // Copies the array so the caller's minimum widths stay unchanged. Fitted widths only ever
        // grow.
        final int[] fitted = minimumWidths.clone();
        fit(fitted, headers);
        for (final List<String> row : rows) {
            fit(fitted, row);
        }
        return fitted;
    }

    private static void fit(final int[] widths, final List<String> cells) {
        // Cells past the last width are ignored. A short row leaves the remaining widths as they
        // are, and null cells count as zero.
        for (int column = 0; column < widths.length && column < cells.size(); column++) {
            final String cell = cells.get(column);
            if (cell != null) {
                widths[column] = Math.max(widths[column], cell.length());
            }
        }
    }

    /**
     * Renders a complete separator/header/separator/rows/separator block at widths fitted from the
     * minimum widths, and offers the table to an open {@link TableCapture}.
     */
    public static List<String> fittedTable(
            final int[] minimumWidths,
            final List<String> headers,
            final List<? extends List<String>> rows,
            final char columnSeparator) {
        final int[] widths = fitWidths(minimumWidths, headers, rows);
        // The sink gets the raw headers and rows, not the fitted widths. Nothing is offered when
        // no capture is open.
        TableCapture.offer(headers, rows, false);
        final String border = separator(widths, 0, columnSeparator);
        // Three borders, one header line and one line per row.
        final List<String> lines = new ArrayList<>(rows.size() + 4);
        lines.add(border);
        lines.add(row(headers, widths, 0, columnSeparator));
        lines.add(border);
        for (final List<String> values : rows) {
            lines.add(row(values, widths, 0, columnSeparator));
        }
        lines.add(border);
        return lines;
    }

    private TableBorders() {}

    /** A separator line with {@code padding} spaces' worth of fill on each side of every column. */
    public static String separator(final int[] widths, final int padding) {
        return separator(widths, padding, COLUMN_SEPARATOR);
    }

    public static String separator(final int[] widths, final int padding, final char columnSeparator) {
        final StringBuilder builder = new StringBuilder().append(columnSeparator);
        for (final int width : widths) {
            // With width 5 and padding 1 each column gets 7 fill characters, so the line is 1 +
            // the sum of (width + 2 * padding + 1).
            builder.append(StringUtils.repeat(FILL, width + 2 * padding)).append(columnSeparator);
        }
        return builder.toString();
    }

    /** A data row with {@code padding} spaces on each side of every cell; missing cells are blank. */
    public static String row(final List<String> cells, final int[] widths, final int padding) {
        return row(cells, widths, padding, COLUMN_SEPARATOR);
    }

    public static String row(final List<String> cells, final int[] widths, final int padding, final char columnSeparator) {
        final String spacer = StringUtils.repeat(' ', padding);
        final StringBuilder builder = new StringBuilder().append(columnSeparator);
        for (int column = 0; column < widths.length; column++) {
            // Missing and null cells print as blanks, and cells past the last width are dropped.
            // rightPad never shortens a value, so widths must already fit every cell.
            final String value = (column < cells.size() && cells.get(column) != null) ? cells.get(column) : "";
            builder.append(spacer)
                    .append(StringUtils.rightPad(value, widths[column]))
                    .append(spacer)
                    .append(columnSeparator);
        }
        return builder.toString();
    }

    /**
     * Lays out a table with one space of padding per side of every cell. When the grid is wider
     * than {@code maxWidth}, the widest columns are narrowed and their cells wrap, so nothing is
     * lost; a {@code maxWidth} of zero or less keeps the natural widths.
     */
    public static List<String> paddedTable(final List<String> headers, final List<? extends List<String>> rows, final int maxWidth) {
        // The column count is the widest of the headers and every row, so ragged rows still get
        // all their columns.
        int columns = headers != null ? headers.size() : 0;
        for (final List<String> cells : rows) {
            columns = Math.max(columns, cells.size());
        }
        final int[] widths = new int[columns];
        if (headers != null) {
            fitLines(widths, headers);
        }
        for (final List<String> cells : rows) {
            fitLines(widths, cells);
        }
        // Keeps every width at least 1. With a width of 0, wrap would keep adding empty chunks
        // without consuming text.
        for (int column = 0; column < columns; column++) {
            widths[column] = Math.max(widths[column], 1);
        }
        narrowToFit(widths, maxWidth);

        final String grid = separator(widths, 1);
        final List<String> lines = new ArrayList<>();
        lines.add(grid);
        if (headers != null) {
            lines.addAll(physicalRows(headers, widths));
            lines.add(grid);
        }
        for (final List<String> cells : rows) {
            lines.addAll(physicalRows(cells, widths));
        }
        lines.add(grid);
        return lines;
    }

    private static int paddedLineWidth(final int[] widths) {
        // Widths {3, 5} give 1 + 6 + 8 = 15 characters.
        int length = 1; // the leading separator
        for (final int width : widths) {
            length += width + 3; // one space of padding each way, plus the trailing separator
        }
        return length;
    }

    /**
     * Narrows the widest column step by step until the grid fits in {@code maxWidth}, never below
     * {@link #PADDED_MIN_COLUMN_WIDTH} (or a column's own narrower width). When no column can give
     * more, the grid is left wider than the limit.
     */
    private static void narrowToFit(final int[] widths, final int maxWidth) {
        if (maxWidth <= 0) {
            return;
        }
        final int[] floors = new int[widths.length];
        for (int column = 0; column < widths.length; column++) {
            // A column already narrower than the minimum is never cut. Since widths are at least
            // 1, so are the floors.
            floors[column] = Math.min(widths[column], PADDED_MIN_COLUMN_WIDTH);
        }
        // A positive excess is how many characters the grid must lose.
        int excess = paddedLineWidth(widths) - maxWidth;
        while (excess > 0) {
            int widest = -1;
            for (int column = 0; column < widths.length; column++) {
                if (widths[column] > floors[column] && (widest < 0 || widths[column] > widths[widest])) {
                    widest = column;
                }
            }
            if (widest < 0) {
                return;
            }
            // Cut down to the column's floor or to the next widest column, whichever is wider.
            final int secondBroadest = second(widths, widest);
            // Widths {40, 20, 8}, floors {12, 12, 8}, excess 30: column 0 loses min(30, 40 - 20) =
            // 20, giving {20, 20, 8} with 10 left. Tied columns then give 0 here.
            final int take = Math.min(excess, widths[widest] - Math.max(floors[widest], secondBroadest));
            if (take <= 0) {
                // Always take at least one character so the loop makes progress.
                widths[widest] -= 1;
                excess -= 1;
            } else {
                widths[widest] -= take;
                excess -= take;
            }
        }
    }

    /**
     * Returns 0 when there is one column, so a lone column is cut straight to its floor.
     */
    private static int second(final int[] widths, final int exclude) {
        int best = 0;
        for (int column = 0; column < widths.length; column++) {
            if (column != exclude) {
                best = Math.max(best, widths[column]);
            }
        }
        return best;
    }

    /** One logical row as the physical lines it occupies once its cells wrap at the fitted widths. */
    private static List<String> physicalRows(final List<String> cells, final int[] widths) {
        final List<List<String>> wrapped = new ArrayList<>(widths.length);
        int height = 1;
        for (int column = 0; column < widths.length; column++) {
            // A missing cell wraps to one empty chunk, so it still fills its column with blanks.
            final List<String> chunks = wrap(column < cells.size() ? cells.get(column) : "", widths[column]);
            wrapped.add(chunks);
            // A row is as tall as its most-wrapped cell. Shorter cells are padded with blank lines
            // below.
            height = Math.max(height, chunks.size());
        }
        final List<String> lines = new ArrayList<>(height);
        for (int line = 0; line < height; line++) {
            final List<String> parts = new ArrayList<>(widths.length);
            for (final List<String> chunks : wrapped) {
                parts.add(line < chunks.size() ? chunks.get(line) : "");
            }
            lines.add(row(parts, widths, 1));
        }
        return lines;
    }

    /**
     * Breaks each line of the text to the column width, preferring to break at the last space; a
     * word longer than the column is broken where it stands.
     */
    static List<String> wrap(final String text, final int width) {
        final List<String> chunks = new ArrayList<>();
        // \R splits on any line break. The -1 limit keeps trailing empty strings, so a trailing
        // newline yields a blank line. Null text yields a single empty chunk.
        for (final String line : StringUtils.defaultString(text).split("\\R", -1)) {
            String remaining = line;
            while (remaining.length() > width) {
                // lastIndexOf searches back from index width, so a space exactly at width still
                // gives a full-width chunk. A leading space is treated as no space and the text is
                // cut hard.
                final int space = remaining.lastIndexOf(' ', width);
                if (space <= 0) {
                    chunks.add(remaining.substring(0, width));
                    remaining = remaining.substring(width);
                } else {
                    chunks.add(remaining.substring(0, space));
                    // The space at the break is dropped rather than starting the next chunk.
                    remaining = remaining.substring(space + 1);
                }
            }
            chunks.add(remaining);
        }
        return chunks;
    }

    private static void fitLines(final int[] widths, final List<String> cells) {
        for (int column = 0; column < widths.length && column < cells.size(); column++) {
            // Sizes each column by its longest line, matching how wrap splits the text.
            for (final String line : StringUtils.defaultString(cells.get(column)).split("\\R", -1)) {
                widths[column] = Math.max(widths[column], line.length());
            }
        }
    }
}
