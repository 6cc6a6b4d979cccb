/*
 * Checks that a table grid built from more rows than its limit keeps only the limit and marks
 * itself truncated. It also checks that the grid types its columns and clamps any page offset or
 * size into the kept rows.
 */
package com.telrovio.broadsql.desk.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BlockGridTest {

    @Test
    void pagesAreClampedToTheRows() {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // The second column alternates "x" and empty text, so it is not numeric, while the
            // first holds only digits.
            rows.add(new String[] {String.valueOf(i), i % 2 == 0 ? "x" : ""});
        }
        BlockGrid grid = BlockGrid.ofTable(List.of("N", "T"), rows, 5);
        assertTrue(grid.isTruncated());
        assertEquals(5, grid.getRowCount());
        assertTrue(grid.getColumns().get(0).numeric());
        assertFalse(grid.getColumns().get(1).numeric());

        // Offset 3 with size 500 gives rows 3 and 4, the two left of five. Offset -3 starts at 0,
        // offset 9 is pulled back to 5 with no rows, and size -1 gives an empty page.
        assertPage(grid.page(3, 500), 3, 2);
        assertPage(grid.page(-3, 2), 0, 2);
        assertPage(grid.page(9, 2), 5, 0);
        assertPage(grid.page(1, -1), 1, 0);
        assertEquals("3", ((List<?>) grid.page(3, 1).get("rows")).stream().map(r -> ((String[]) r)[0]).findFirst().get());
    }

    private static void assertPage(Map<String, Object> page, int offset, int size) {
        assertEquals(offset, page.get("offset"));
        assertEquals(size, ((List<?>) page.get("rows")).size());
        assertEquals(5, page.get("rowCount"));
    }
}
