package com.telrovio.broadsql.controller.shell.output;

import java.util.ArrayList;
import java.util.List;

/** Prints tables on its console, offering each one to an open {@link TableCapture}. */
public class ConsolePrinter {

    /** Where the tables are printed. */
    public ShellConsole shellConsole;

    public ConsolePrinter() {
    }

    /** Prints a listing; {@code dataResult} tells a capture whether it is a query result. */
    public void printTable(List<String> headers, List<? extends List<String>> rows, boolean dataResult) {
        TableCapture.offer(headers, rows, dataResult);
        TableBorders.paddedTable(headers, rows, 0).forEach(shellConsole::println);
    }

    /**
     * Prints a query result held column by column: {@code display[column][0]} is the header and
     * rows 1 to {@code size} the values.
     */
    public void printResult(String[][] display, int size, int maxCol) {
        TableCapture.offer(display, size, maxCol, true);
        List<String> headers = new ArrayList<>(maxCol);
        List<List<String>> rows = new ArrayList<>(size);
        for (int col = 0; col < maxCol; col++) {
            headers.add(display[col][0]);
        }
        for (int row = 1; row <= size; row++) {
            List<String> cells = new ArrayList<>(maxCol);
            for (int col = 0; col < maxCol; col++) {
                cells.add(display[col][row]);
            }
            rows.add(cells);
        }
        TableBorders.paddedTable(headers, rows, 0).forEach(shellConsole::println);
    }
}
