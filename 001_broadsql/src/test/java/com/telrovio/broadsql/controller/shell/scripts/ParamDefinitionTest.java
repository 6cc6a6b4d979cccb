/*
 * Covers the two steps of a script parameter: ParamDefinition.parse turns the text of a -- @param
 * line into a definition, or into a Problem carrying a message, and ParamConverter turns a parsed
 * literal argument into a value of the declared type or refuses it. The second argument of parse
 * is a line number, kept in the definition.
 */
package com.telrovio.broadsql.controller.shell.scripts;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

class ParamDefinitionTest {

    private static String problem(String declaration) {
        // Casts without checking, so it suits only declarations that must fail; a valid one would
        // throw ClassCastException.
        return ((ParamDefinition.Problem) ParamDefinition.parse(declaration, 1)).message();
    }

    private static ScriptValue literal(String text) {
        // Wraps the text in parentheses so tryParseList reads one bare literal, and returns its
        // only value.
        return ScriptLiterals.tryParseList("(" + text + ")").get(0);
    }

    @Test
    void parsesParamLines() {
        // Shows the layout: name, a type with optional LIST OF, an optional default kept as
        // written, then an optional double-quoted description whose doubled quotes become one; a )
        // inside the quoted default does not end the list.
        assertEquals(new ParamDefinition("codes", ParamType.TEXT, true, "('a)', 'b')", "The \"codes\"", 3),
                ParamDefinition.parse(" codes list of text = ('a)', 'b') \"The \"\"codes\"\"\"", 3));
        ParamDefinition since = (ParamDefinition) ParamDefinition.parse("since DATE = '2024-01-01'", 4);
        assertEquals("'2024-01-01'", since.defaultText());
        assertTrue(((ParamDefinition) ParamDefinition.parse("n INTEGER", 5)).isRequired());
    }

    @Test
    void reportsMalformedParamLines() {
        assertEquals("Invalid parameter name 'my-id': use letters, digits and _", problem("my-id INTEGER"));
        assertTrue(problem("null TEXT").contains("reserved"));
        assertTrue(problem("f LIST OF BOOLEAN").startsWith("LIST OF BOOLEAN is not supported"));
        assertEquals("the default of s is not terminated", problem("s TEXT = 'it''s"));
        // A second description is refused as unexpected text.
        assertTrue(problem("n INTEGER = 1 \"a\" \"b\"").startsWith("unexpected text '\"b\"'"));
    }

    @Test
    void convertsArgumentsToTheDeclaredType() throws BroadSQLException {
        assertEquals(7L, ParamConverter.convert("n", ParamType.INTEGER, literal("7")).getValue());
        assertEquals(new BigDecimal("7"), ParamConverter.convert("d", ParamType.DECIMAL, literal("7")).getValue());
        // 2024 is a leap year, so 29 February converts, while 2023-02-29 is refused below.
        assertEquals(LocalDate.of(2024, 2, 29),
                ParamConverter.convert("d", ParamType.DATE, literal("'2024-02-29'")).getValue());
        // The fraction .6 becomes 600,000,000 nanoseconds.
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5, 600_000_000),
                ParamConverter.convert("t", ParamType.TIMESTAMP, literal("'2024-01-02T03:04:05.6'")).getValue());
        ScriptValue nullDate = ParamConverter.convert("d", ParamType.DATE, literal("NULL"));
        assertTrue(nullDate.isNull());
        // A NULL argument stays typed: it carries the JDBC type of the declared parameter type.
        assertEquals(ParamType.DATE.jdbcType(), nullDate.getJdbcType());
    }

    @Test
    void refusesArgumentsOfAnotherType() {
        BroadSQLException e = assertThrows(BroadSQLException.class,
                () -> ParamConverter.convert("n", ParamType.INTEGER, literal("99999999999999999999")));
        assertEquals("argument n is declared INTEGER: 99999999999999999999 is out of the INTEGER range",
                e.getMessage());
        assertEquals("42 is a number: write it as a quoted string ('42')",
                ParamConverter.problem(ParamType.TEXT, literal("42")));
        assertEquals("'2023-02-29' is not a date (expected 'yyyy-MM-dd')",
                ParamConverter.problem(ParamType.DATE, literal("'2023-02-29'")));
        assertEquals("1.5 is a decimal number", ParamConverter.problem(ParamType.INTEGER, literal("1.5")));
    }
}
