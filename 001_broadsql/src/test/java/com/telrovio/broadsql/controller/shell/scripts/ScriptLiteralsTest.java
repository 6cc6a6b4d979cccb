/*
 * Pins down ScriptLiterals: tryParseList reads a whole parenthesised list of text, number, boolean
 * and NULL literals and returns null for anything else, stringLiteralEnd finds where a quoted
 * string closes, and startsQuery tells whether a text opens with a query keyword.
 */
package com.telrovio.broadsql.controller.shell.scripts;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ScriptLiteralsTest {

    private static List<Object> values(String text) {
        return ScriptLiterals.tryParseList(text).stream().map(ScriptValue::getValue).toList();
    }

    @Test
    void parsesParenthesisedListsOfEachKind() {
        // A doubled quote gives one quote, and spaces around the list and the commas are ignored.
        assertEquals(List.of("FRA", "it's", "a)"), values(" ('FRA','it''s' , 'a)') "));
        // Whole numbers that fit come back as Long; others, a too large integer included, come
        // back as BigDecimal with their scale kept, as in 1.50.
        assertEquals(List.of(2974L, new BigDecimal("1.50"), new BigDecimal("99999999999999999999"), -3L),
                values("(2974, 1.50, 99999999999999999999, -3)"));
        assertEquals(Arrays.asList(true, false, null), values("(true, FALSE, Null)"));
        // Mixed kinds parse; refusing them is LIST's rule.
        assertEquals(List.of("FRA", 2L), values("('FRA', 2)"));
        assertEquals(List.of(), values("()"));
        assertEquals("literal", ScriptLiterals.tryParseList("(1)").get(0).getOrigin());
    }

    @Test
    void refusesWhatIsNoList() {
        // Bare values: LIST retries them wrapped in parentheses.
        assertNull(ScriptLiterals.tryParseList("'FRA', 'DEU'"));
        // Each case breaks one rule: a trailing or missing comma, an unknown character, a nested
        // list, an unclosed string, a bare word, text after the list, or a query.
        for (String bad : List.of("(1,)", "(1 2)", "(1, @2)", "((1))", "('FRA)", "(abc)", "(1) x", "(SELECT 1)")) {
            assertNull(ScriptLiterals.tryParseList(bad), bad);
        }
    }

    @Test
    void findsTheEndOfAStringLiteral() {
        // The result is the index just past the closing quote, 6 for 'o''k', the doubled quote
        // being skipped; an unclosed string gives -1.
        assertEquals(6, ScriptLiterals.stringLiteralEnd("'o''k' x", 0));
        assertEquals(-1, ScriptLiterals.stringLiteralEnd("x 'o''k", 2));
    }

    @Test
    void recognisesQueries() {
        assertTrue(ScriptLiterals.startsQuery("SELECT CODE FROM COUNTRY"));
        assertTrue(ScriptLiterals.startsQuery("with t as (select 1) select * from t"));
        assertTrue(ScriptLiterals.startsQuery("Values\n(1)"));
        // Only a whole first word counts, so a leading parenthesis or SELECTED is not a query.
        assertFalse(ScriptLiterals.startsQuery("(SELECT CODE FROM COUNTRY)"));
        assertFalse(ScriptLiterals.startsQuery("SELECTED, 'x'"));
    }
}
