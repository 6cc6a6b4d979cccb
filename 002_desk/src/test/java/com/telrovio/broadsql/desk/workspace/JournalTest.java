/*
 * Tests the journal of result blocks: how many it keeps, that ids keep rising across dropped and
 * restored blocks, and how grid rows are evicted over a total bound, oldest block first.
 */
package com.telrovio.broadsql.desk.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JournalTest {

    /**
     * Opens a block and finishes it at once with a one-column grid of gridRows identical rows; the
     * limit equals the count, so every row is kept.
     */
    private static ResultBlock open(Journal journal, int gridRows) {
        ResultBlock block = journal.open("SELECT 1", "typed", null, WorkspaceContextView.DISCONNECTED);
        List<String[]> rows = Collections.nCopies(gridRows, new String[] {"1"});
        block.finish(ResultBlock.Status.OK, null, WorkspaceContextView.DISCONNECTED,
                BlockGrid.ofTable(List.of("N"), rows, gridRows), null, null);
        return block;
    }

    @Test
    void keepsTheLastBlocksAndNeverReusesAnId() {
        Journal journal = new Journal();
        // MAX_BLOCKS + 5 blocks get ids 1 to MAX_BLOCKS + 5; the oldest five drop, so id 5 is gone
        // and the first kept is 6.
        for (int i = 0; i < Journal.MAX_BLOCKS + 5; i++) {
            open(journal, 0);
        }
        assertEquals(Journal.MAX_BLOCKS, journal.all().size());
        assertNull(journal.get(5));
        assertEquals(6, journal.all().get(0).getId());

        Journal restored = new Journal();
        // Both restored blocks carry id 9, once as an Integer and once as a Long; one is kept, and
        // the next opened block gets 10.
        restored.restore(List.of(ResultBlock.restored(Map.of("id", 9, "command", "VERSION")),
                ResultBlock.restored(Map.of("id", 9L, "command", "again"))));
        assertEquals(1, restored.all().size());
        assertEquals(10, open(restored, 0).getId());
    }

    @Test
    void gridRowsAreDroppedOldestFirstButNeverFromTheNewestBlock() {
        Journal journal = new Journal();
        ResultBlock first = open(journal, 60_000);
        ResultBlock second = open(journal, 30_000);
        ResultBlock newest = open(journal, 50_000);
        // Eviction happens here, so 60,000 + 30,000 + 50,000 rows exceed the bound; the oldest
        // grid goes first and reports gridEvicted, while the second keeps all 30,000.
        journal.enforceGridBound();
        assertNull(first.getGrid());
        assertTrue((Boolean) first.describe(false).get("gridEvicted"));
        assertEquals(30_000, second.getGrid().getRowCount());

        // A newest block over the bound on its own clears every older grid but keeps its own, not
        // marked as evicted.
        ResultBlock huge = open(journal, Journal.MAX_GRID_ROWS + 1);
        journal.enforceGridBound();
        assertNull(second.getGrid());
        assertNull(newest.getGrid());
        assertFalse((Boolean) huge.describe(false).get("gridEvicted"));
        assertEquals(Journal.MAX_GRID_ROWS + 1, huge.getGrid().getRowCount());
    }
}
