package com.telrovio.broadsql.controller.shell.output;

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
}
