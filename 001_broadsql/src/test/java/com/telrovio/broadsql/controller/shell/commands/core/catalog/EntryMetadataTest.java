/*
 * EntryMetadata.parse reads directive comments from the header of a script and stops at the first
 * SQL line. Description lines are joined, tags are split on commas and spaces, and parameters with
 * a bad type are reported by line. analyzeDirectiveLine decides on its own whether a single line
 * is a directive.
 */
package com.telrovio.broadsql.controller.shell.commands.core.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EntryMetadataTest {

    @Test
    void readsTheDirectivesOfTheHeaderOnly() {
        // The blank line does not end the header, because the @param lines after it are still
        // read. The @tags and @param lines after the SELECT are ignored.
        EntryMetadata metadata = EntryMetadata.parse("""
                -- Orders report
                -- @description Orders of
                --   @description: one customer
                -- @tags orders, customers  daily

                -- @param customer INTEGER "the id"
                -- @param since FLOAT
                -- @owner someone
                SELECT * FROM ORDERS WHERE CUSTOMER = ${customer};
                -- @tags late
                -- @param late TEXT
                """);
        assertEquals("Orders of one customer", metadata.getDescription());
        assertEquals(List.of("orders", "customers", "daily"), metadata.getTags());
        assertEquals(List.of("customer"), metadata.getParameters().stream().map(p -> p.name()).toList());
        assertEquals(7, metadata.getParameterProblems().get(0).line());
        assertTrue(metadata.getParameterProblems().get(0).message().startsWith("unknown type FLOAT"));
        assertEquals(1, metadata.getParameterProblems().size());
        assertEquals("", EntryMetadata.parse("SELECT 1;").getDescription());
    }

    @Test
    void aDirectiveLineIsACommentStartingWithAKey() {
        // @ must start the comment text, and a line that begins with SQL is not a directive.
        assertNull(EntryMetadata.analyzeDirectiveLine("-- a comment about @tags"));
        assertNull(EntryMetadata.analyzeDirectiveLine("SELECT '-- @tags x'"));
        // Spaces after the comment marker are optional, the colon is accepted and recorded, and
        // trailing spaces are trimmed.
        assertEquals(new EntryMetadata.DirectiveLine("tags", "a b", true), EntryMetadata.analyzeDirectiveLine("--@tags: a b "));
        assertFalse(EntryMetadata.analyzeDirectiveLine("-- @description").hasSeparator());
    }
}
