/*
 * Holds the state of one command run. Identity fields are fixed at creation, text output is
 * appended while the command runs, and finish() records the outcome, grid and context. Mutable
 * state is read and written under the block's own lock, so appends from the running command and
 * reads for the browser do not interleave. save() turns a block into a map of plain values.
 * restored() rebuilds a kept block from that map with its text but no grids, tables or exports,
 * and describe() builds the fuller map the browser reads.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.shell.commands.core.export.ExportRecords;

import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One executed command and everything it produced: its text, its status, and the
 * structured grid when the command returned rows.
 *
 * <p>The console renders its {@link #getText()} as lines, the browser renders its
 * {@link #getGrid()} and status as a card.</p>
 */
public final class ResultBlock {

    /** Cap on the retained text. */
    public static final int MAX_TEXT_CHARS = 1_000_000;

    /** Outcome of a block once its command has finished. */
    public enum Status { RUNNING, OK, ERROR, CANCELLED, REFUSED }

    private final int id;
    private final String command;
    /** Where the command came from; {@code typed} when a saved block does not say. */
    private final String origin;
    /** When this block re-ran an earlier result, that block's id. */
    private final Integer rerunOf;
    private final WorkspaceContextView contextAtStart;
    private final Instant startedAt;

    private final StringBuilder text = new StringBuilder();
    /**
     * Once this is set, append() keeps nothing more, even if later chunks would fit.
     */
    private boolean textTruncated;
    private Instant endedAt;
    private Status status = Status.RUNNING;
    private String message;
    private WorkspaceContextView contextAtEnd;
    private BlockGrid grid;
    /**
     * Set only when evictGrid() actually drops rows, so the browser can tell an evicted grid from
     * a command that never had one.
     */
    private boolean gridEvicted;
    private String scriptStatus;
    private String runId;
    private boolean kept;
    /** When this block re-ran an earlier result, the SQL that actually ran. */
    private String queryRun;
    /** Where a re-run executed, when set. */
    private WorkspaceContextView ranOn;
    /** When set, a SELECT's rows render as a labelled list rather than a grid. */
    private boolean listMode;
    /** Tables captured for the browser. */
    private final List<BlockGrid> tables = new ArrayList<>();
    /**
     * True once addTable() has turned away a table beyond its cap.
     */
    private boolean tablesTruncated;
    private final List<ExportRecords.ExportRecord> exports = new ArrayList<>();
    private boolean removed;
    private boolean restored;

    ResultBlock(int id, String command, String origin, Integer rerunOf,
                WorkspaceContextView contextAtStart) {
        this(id, command, origin, rerunOf, contextAtStart, Instant.now());
    }

    private ResultBlock(int id, String command, String origin, Integer rerunOf,
                        WorkspaceContextView contextAtStart, Instant startedAt) {
        this.id = id;
        this.command = command;
        this.origin = origin;
        this.rerunOf = rerunOf;
        this.contextAtStart = contextAtStart;
        // A saved entry whose start time is absent or unparseable gets the restore time instead.
        this.startedAt = startedAt == null ? Instant.now() : startedAt;
    }

    /**
     * Leaves out the grid, the tables, the exports and the kept, removed and gridEvicted flags. A
     * block rebuilt from this map therefore carries only its text and descriptive fields.
     */
    synchronized Map<String, Object> save() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("command", command);
        d.put("origin", origin);
        d.put("rerunOf", rerunOf);
        d.put("contextAtStart", contextAtStart == null ? null : contextAtStart.describe());
        d.put("contextAfter", contextAtEnd == null ? null : contextAtEnd.describe());
        d.put("ranOn", ranOn == null ? null : ranOn.describe());
        d.put("startedAt", startedAt.toString());
        d.put("endedAt", endedAt == null ? null : endedAt.toString());
        d.put("status", status.name());
        d.put("message", message);
        d.put("scriptStatus", scriptStatus);
        d.put("runId", runId);
        d.put("queryRun", queryRun);
        d.put("listMode", listMode);
        d.put("text", text.toString());
        d.put("textTruncated", textTruncated);
        return d;
    }

    /** Rebuilds a kept block from a saved entry, or null when the entry is not a block. */
    static ResultBlock restored(Map<String, Object> saved) {
        if (saved == null) {
            return null;
        }
        // The id may be stored as any Number and is narrowed to int. Entries without a positive id
        // or with a blank command are rejected as not being blocks.
        int id = (int) number(saved, "id", 0);
        String command = text(saved, "command");
        if (id <= 0 || command == null || command.isBlank()) {
            return null;
        }
        // An absent origin defaults to typed, and a non-numeric rerunOf is treated as absent.
        ResultBlock block = new ResultBlock(id, command,
                text(saved, "origin") == null ? "typed" : text(saved, "origin"),
                saved.get("rerunOf") instanceof Number n ? n.intValue() : null,
                WorkspaceContextView.fromDescription(map(saved, "contextAtStart")),
                instant(saved, "startedAt"));
        // Saved text is appended directly rather than through append(), so the text cap is not
        // checked here.
        block.text.append(text(saved, "text") == null ? "" : text(saved, "text"));
        block.textTruncated = Boolean.TRUE.equals(saved.get("textTruncated"));
        block.status = status(text(saved, "status"));
        block.message = text(saved, "message");
        block.contextAtEnd = WorkspaceContextView.fromDescription(map(saved, "contextAfter"));
        block.ranOn = WorkspaceContextView.fromDescription(map(saved, "ranOn"));
        block.scriptStatus = text(saved, "scriptStatus");
        block.runId = text(saved, "runId");
        block.queryRun = text(saved, "queryRun");
        block.listMode = Boolean.TRUE.equals(saved.get("listMode"));
        block.endedAt = instant(saved, "endedAt");
        // Grids, tables and exports are not saved; only the text comes back.
        block.kept = true;
        // kept was just forced to true for every rebuilt block, and this flag lets describe()
        // report that the block came from a saved entry.
        block.restored = true;
        return block;
    }

    private static Status status(String name) {
        for (Status status : Status.values()) {
            if (status.name().equals(name)) {
                // A block saved while still RUNNING comes back as OK, because nothing is running
                // it after a restore. An unknown or null name also gives OK.
                return status == Status.RUNNING ? Status.OK : status;
            }
        }
        return Status.OK;
    }

    private static String text(Map<String, Object> saved, String key) {
        Object value = saved.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Saved numbers may come back as any Number type, so they are read as double; any non-numeric
     * value gives the fallback.
     */
    private static double number(Map<String, Object> saved, String key, double fallback) {
        Object value = saved.get(key);
        return value instanceof Number n ? n.doubleValue() : fallback;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> saved, String key) {
        Object value = saved.get(key);
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    private static Instant instant(Map<String, Object> saved, String key) {
        String value = text(saved, key);
        if (value == null) {
            return null;
        }
        try {
            // An unparseable timestamp yields null instead of failing the whole restore.
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public int getId() {
        return id;
    }

    /** True for blocks rebuilt from a saved entry. */
    public synchronized boolean isRestored() {
        return restored;
    }

    public String getCommand() {
        return command;
    }

    public String getOrigin() {
        return origin;
    }

    WorkspaceContextView getContextAtStart() {
        return contextAtStart;
    }

    // -- output ----------------------------------------------------------------------

    /**
     * Appends output to the block's text, bounded by {@link #MAX_TEXT_CHARS}.
     *
     * @return the portion of {@code chunk} actually kept (empty once truncated)
     */
    synchronized String append(String chunk) {
        if (chunk == null || chunk.isEmpty() || textTruncated) {
            return "";
        }
        // room can be negative when restored text already exceeds the cap, which is why the cut
        // below is clamped at zero. With 999,990 characters held, a 25-character chunk keeps its
        // first 10 and sets textTruncated, and every later chunk returns an empty string.
        int room = MAX_TEXT_CHARS - text.length();
        if (chunk.length() <= room) {
            text.append(chunk);
            return chunk;
        }
        String kept = chunk.substring(0, Math.max(0, room));
        text.append(kept);
        textTruncated = true;
        return kept;
    }

    /**
     * Overwrites all outcome fields in one locked step and stamps endedAt with the current time,
     * which describe() uses for durationMs.
     */
    synchronized void finish(Status status, String message, WorkspaceContextView contextAtEnd,
                             BlockGrid grid, String scriptStatus, String runId) {
        this.status = status;
        this.message = message;
        this.contextAtEnd = contextAtEnd;
        this.grid = grid;
        this.scriptStatus = scriptStatus;
        this.runId = runId;
        this.endedAt = Instant.now();
    }

    // -- reads -----------------------------------------------------------------------

    public synchronized Status getStatus() {
        return status;
    }

    public synchronized boolean isRunning() {
        return status == Status.RUNNING;
    }

    public synchronized String getText() {
        return text.toString();
    }

    public synchronized BlockGrid getGrid() {
        return grid;
    }

    public synchronized String getMessage() {
        return message;
    }

    public synchronized String getScriptStatus() {
        return scriptStatus;
    }

    /** Rows this block retains across its grid and rendered tables. */
    synchronized int gridRows() {
        // Counts the main grid plus every captured table; Journal sums this across blocks to
        // enforce its row bound.
        return (grid == null ? 0 : grid.getRowCount()) + tableRows();
    }

    /** Drops every retained row view; descriptions and exports survive. */
    synchronized void evictGrid() {
        // Marks the block evicted only when there is something to drop, so a repeat call changes
        // nothing.
        if (grid != null || !tables.isEmpty()) {
            grid = null;
            tables.clear();
            gridEvicted = true;
        }
    }

    synchronized void setKept(boolean kept) {
        this.kept = kept;
    }

    public synchronized boolean isKept() {
        return kept;
    }

    synchronized void setRerun(String queryRun, WorkspaceContextView ranOn) {
        this.queryRun = queryRun;
        this.ranOn = ranOn;
    }

    public synchronized String getQueryRun() {
        return queryRun;
    }

    public synchronized WorkspaceContextView getRanOn() {
        // Falls back to the start context when no re-run location was set.
        return ranOn != null ? ranOn : contextAtStart;
    }

    synchronized void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    synchronized void addTable(BlockGrid table, int maxTables) {
        // Tables beyond maxTables are discarded, and only the flag shows that any were lost.
        if (tables.size() < maxTables) {
            tables.add(table);
        } else {
            tablesTruncated = true;
        }
    }

    public synchronized List<BlockGrid> getTables() {
        return new ArrayList<>(tables);
    }

    synchronized int tableRows() {
        int rows = 0;
        for (BlockGrid table : tables) {
            rows += table.getRowCount();
        }
        return rows;
    }

    synchronized void addExport(ExportRecords.ExportRecord export) {
        exports.add(export);
    }

    public synchronized List<ExportRecords.ExportRecord> getExports() {
        return new ArrayList<>(exports);
    }

    synchronized void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public synchronized boolean isRemoved() {
        return removed;
    }

    /**
     * This block as a JSON-friendly map for the browser.
     *
     * @param withText true to include the full rendered text, false for summaries
     */
    public synchronized Map<String, Object> describe(boolean withText) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("command", command);
        d.put("origin", origin);
        d.put("rerunOf", rerunOf);
        // context is where the command effectively ran: ranOn when set, otherwise the start
        // context. ranElsewhere tells the browser which of the two it is.
        d.put("context", getRanOn() == null ? null : getRanOn().describe());
        d.put("contextAtStart", contextAtStart == null ? null : contextAtStart.describe());
        d.put("contextAfter", contextAtEnd == null ? null : contextAtEnd.describe());
        d.put("startedAt", startedAt.toString());
        d.put("endedAt", endedAt == null ? null : endedAt.toString());
        // Null while the block has no end time; otherwise the difference in whole milliseconds
        // between end and start.
        d.put("durationMs", endedAt == null ? null : endedAt.toEpochMilli() - startedAt.toEpochMilli());
        d.put("status", status.name());
        d.put("message", message);
        d.put("grid", grid == null ? null : grid.describe());
        d.put("gridEvicted", gridEvicted);
        d.put("scriptStatus", scriptStatus);
        d.put("runId", runId);
        d.put("kept", kept);
        d.put("textTruncated", textTruncated);
        d.put("queryRun", queryRun);
        d.put("ranElsewhere", ranOn != null);
        d.put("listMode", listMode);
        List<Map<String, Object>> tableList = new ArrayList<>();
        for (BlockGrid table : tables) {
            // Each table's describe() builds a new map, so adding its rows here leaves the table
            // itself unchanged.
            Map<String, Object> t = table.describe();
            t.put("rows", table.getRows());
            tableList.add(t);
        }
        d.put("tables", tableList);
        d.put("tablesTruncated", tablesTruncated);
        List<Map<String, Object>> exportList = new ArrayList<>();
        for (int i = 0; i < exports.size(); i++) {
            exportList.add(describeExport(i, exports.get(i)));
        }
        d.put("exports", exportList);
        d.put("removed", removed);
        d.put("restored", restored);
        if (withText) {
            d.put("text", text.toString());
        }
        return d;
    }

    /**
     * index is the export's position within this block, and UserWorkspace pairs it with the block
     * id to find the entry again. file is the last name element of the path, and openable is false
     * for exports that wrote no file.
     */
    Map<String, Object> describeExport(int index, ExportRecords.ExportRecord export) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("block", id);
        entry.put("index", index);
        entry.put("format", export.format());
        entry.put("location", export.location());
        entry.put("file", export.filePath() == null
                ? null : Path.of(export.filePath()).getFileName().toString());
        entry.put("path", export.filePath());
        entry.put("rows", export.rows());
        entry.put("completedAt", export.completedAt().toString());
        entry.put("openable", export.filePath() != null);
        return entry;
    }
}
