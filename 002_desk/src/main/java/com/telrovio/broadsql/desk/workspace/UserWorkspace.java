/*
 * Bundles one user's workspace state: the journal of blocks, the event stream, a bounded command
 * history and a bounded list of export records. The constructor picks a store and reloads history,
 * exports and kept blocks from it before any command runs. With a directory the store is
 * directory-backed; otherwise it is a none-store that carries the problem. History and export
 * changes are written through to the store as they happen, while saveKept() and flush() persist
 * the journal's kept blocks.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.core.export.ExportRecords;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One user's workspace: the {@link Journal}, the live event stream, the command
 * history and the export records, loaded from the user's store when they have one.
 */
final class UserWorkspace {

    private final WorkspaceOwner owner;
    private final Journal journal = new Journal();
    private final WorkspaceEvents events = new WorkspaceEvents();
    private final List<String> history = new ArrayList<>();
    /** Export records across this user's blocks, oldest first. */
    private final List<Map<String, Object>> exports = new ArrayList<>();
    private final WorkspaceStore store;

    UserWorkspace(WorkspaceOwner owner) {
        this.owner = owner;
        // With no directory the workspace still works in memory, and storeProblem() reports why
        // nothing is saved.
        this.store = owner.directory() == null
                ? WorkspaceStore.none(owner.problem())
                : WorkspaceStore.in(owner.directory());
        events.notePoll();
        // Reload what the store kept from earlier sessions.
        history.addAll(store.readHistory());
        exports.addAll(store.readExports());
        // Entries that restored() rejects are dropped before the journal adopts the rest.
        List<ResultBlock> restored = new ArrayList<>();
        for (Map<String, Object> saved : store.readKept()) {
            ResultBlock block = ResultBlock.restored(saved);
            if (block != null) {
                restored.add(block);
            }
        }
        journal.restore(restored);
        // A new block never takes the id of an earlier Desk's export, so an entry names one block.
        for (Map<String, Object> entry : exports) {
            if (entry.get("block") instanceof Number id) {
                journal.reserveThrough(id.intValue());
            }
        }
    }

    WorkspaceOwner owner() {
        return owner;
    }

    String key() {
        return owner.key();
    }

    Journal journal() {
        return journal;
    }

    WorkspaceEvents events() {
        return events;
    }

    /** Why persistence is off for this user, or null when it is on. */
    String storeProblem() {
        return store.problem();
    }

    /** Records a script for the command-history tray, skipping immediate repeats. */
    synchronized void remember(String text) {
        // Only the previous entry is compared. With history [a, b], remembering b is skipped,
        // while remembering a gives [a, b, a].
        if (!history.isEmpty() && history.get(history.size() - 1).equals(text)) {
            return;
        }
        history.add(text);
        // Bound the tray.
        while (history.size() > WorkspaceSession.HISTORY_SIZE) {
            history.remove(0);
        }
        // The store gets a copy, so later changes to the list do not reach it.
        store.writeHistory(new ArrayList<>(history));
    }

    synchronized List<String> history() {
        return new ArrayList<>(history);
    }

    /**
     * Persists the user's kept, finished blocks (their text included), so they
     * come back after a restart.
     */
    void saveKept() {
        if (!store.keeps()) {
            return;
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        for (ResultBlock block : journal.all()) {
            // Removed blocks and blocks still running are skipped, so a restart brings back only
            // finished blocks the user kept.
            if (block.isKept() && !block.isRemoved() && !block.isRunning()) {
                kept.add(block.save());
            }
        }
        store.writeKept(kept);
    }

    /** Records one finished export and persists the list. */
    synchronized void addExport(ResultBlock block, ExportRecords.ExportRecord export) {
        // The index is taken as the block's last export position, so the block must already hold
        // this record when this runs.
        Map<String, Object> entry = new LinkedHashMap<>(
                block.describeExport(block.getExports().size() - 1, export));
        entry.put("command", block.getCommand());
        entry.put("blockRemoved", block.isRemoved());
        exports.add(entry);
        // Keeps at most 200 records, dropping the oldest first.
        while (exports.size() > 200) {
            exports.remove(0);
        }
        store.writeExports(new ArrayList<>(exports));
    }

    /** Exports this user has run, newest first; survives blocks being removed. */
    synchronized List<Map<String, Object>> exports() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> entry : exports) {
            Map<String, Object> copy = new LinkedHashMap<>(entry);
            ResultBlock block = blockOf(entry);
            // blockRemoved is recomputed from the live journal. A block that has left the
            // journal reads as removed.
            copy.put("blockRemoved", block == null || block.isRemoved());
            result.add(copy);
        }
        Collections.reverse(result);
        return result;
    }

    private ResultBlock blockOf(Map<String, Object> entry) {
        Object id = entry.get("block");
        return id instanceof Number n ? journal.get(n.intValue()) : null;
    }

    /**
     * The path behind an exports-tab open action.
     *
     * @throws BroadSQLException when there is no file: an unknown entry, or a
     *     database-table export that never wrote one
     */
    synchronized String exportFile(int blockId, int index) throws BroadSQLException {
        for (Map<String, Object> entry : exports) {
            // Entries are matched on block id and per-block index, and a null path marks an export
            // that went to a database table.
            if (entry.get("block") instanceof Number block && block.intValue() == blockId
                    && entry.get("index") instanceof Number at && at.intValue() == index) {
                Object path = entry.get("path");
                if (path == null) {
                    throw new BroadSQLException(
                            "This export went to a database table, not to a file: there is nothing to open.");
                }
                return Objects.toString(path);
            }
        }
        throw new BroadSQLException("No such export.");
    }

    /** Writes kept blocks, history and exports to the store. */
    void flush() {
        saveKept();
        if (store.keeps()) {
            store.writeHistory(history());
            // The exports list is copied under the workspace lock because addExport() changes it
            // under the same lock.
            synchronized (this) {
                store.writeExports(new ArrayList<>(exports));
            }
        }
    }
}
