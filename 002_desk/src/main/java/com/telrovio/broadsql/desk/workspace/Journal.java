/*
 * Keeps result blocks in arrival order under one lock and gives each new block the next id. Once
 * more than MAX_BLOCKS are held, it drops the oldest ones. enforceGridBound() separately frees
 * rows held by older blocks, while get(), all() and last() only read the list.
 */
package com.telrovio.broadsql.desk.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * A bounded journal of {@link ResultBlock}s in arrival order.
 * Keeping a block is an attribute of the block and does not change its place.
 */
public final class Journal {

    /** Cap on how many results are kept; the oldest blocks leave the history. */
    public static final int MAX_BLOCKS = 200;

    /** Cap on the rows the journal keeps across blocks; grids are evicted oldest-first. */
    public static final int MAX_GRID_ROWS = 100_000;

    private final List<ResultBlock> blocks = new ArrayList<>();
    private int nextId = 1;

    /** Adopts restored blocks, skipping nulls and ids already present. */
    synchronized void restore(List<ResultBlock> restored) {
        for (ResultBlock block : restored) {
            // Nulls and duplicate ids are skipped. nextId is raised past every adopted id, so
            // later blocks never reuse a restored id: restoring ids 4 and 9 makes the next opened
            // block 10.
            if (block == null || get(block.getId()) != null) {
                continue;
            }
            blocks.add(block);
            reserveThrough(block.getId());
        }
        // Restoring more than MAX_BLOCKS keeps only the last ones in the given order.
        while (blocks.size() > MAX_BLOCKS) {
            blocks.remove(0);
        }
    }

    /** Raises the next id past {@code id}, so that no new block takes it. */
    synchronized void reserveThrough(int id) {
        nextId = Math.max(nextId, id + 1);
    }

    synchronized ResultBlock open(String command, String origin, Integer rerunOf,
                                  WorkspaceContextView context) {
        ResultBlock block = new ResultBlock(nextId++, command, origin, rerunOf, context);
        blocks.add(block);
        while (blocks.size() > MAX_BLOCKS) {
            blocks.remove(0);
        }
        return block;
    }

    /** Evicts retained rows oldest-first, never touching the newest block. */
    synchronized void enforceGridBound() {
        int total = 0;
        for (ResultBlock block : blocks) {
            total += block.gridRows();
        }
        // Skips the last block and stops once the total is within bound; each eviction drops a
        // whole block's rows. Blocks of 60,000, 30,000 and 50,000 rows total 140,000, and evicting
        // the first leaves 80,000, which ends the loop.
        for (int i = 0; i < blocks.size() - 1 && total > MAX_GRID_ROWS; i++) {
            ResultBlock block = blocks.get(i);
            int rows = block.gridRows();
            if (rows > 0) {
                block.evictGrid();
                total -= rows;
            }
        }
    }

    public synchronized ResultBlock get(int id) {
        for (ResultBlock block : blocks) {
            if (block.getId() == id) {
                return block;
            }
        }
        return null;
    }

    public synchronized List<ResultBlock> all() {
        // Returns a copy, so callers can iterate without holding the journal's lock.
        return new ArrayList<>(blocks);
    }

    public synchronized ResultBlock last() {
        return blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
    }
}
