/*
 * Checks ScriptParameters, which splits the argument text of a script call into name-to-value
 * texts and converts one such text to the declared type of a parameter.
 */
package com.telrovio.broadsql.controller.shell.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrovio.broadsql.controller.errors.BroadSQLException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScriptParametersTest {

    @Test
    void argumentsAreNameEqualsValueWithQuotedTextsAndLists() throws BroadSQLException {
        // Values keep their text as written, quotes and parentheses included; spaces around = are
        // allowed, a quote or ) inside quotes does not end a value, and names keep their case.
        assertEquals(Map.of("a", "'x y'", "B", "(1, ')')", "c", "3"),
                ScriptParameters.arguments(" a='x y' B = (1, ')')  c=3 "));
        assertEquals("The value of argument a is not terminated",
                assertThrows(BroadSQLException.class, () -> ScriptParameters.arguments("a='x")).getMessage());
        // An unclosed list and a name without = are refused as well.
        assertThrows(BroadSQLException.class, () -> ScriptParameters.arguments("a=(1, 2"));
        assertThrows(BroadSQLException.class, () -> ScriptParameters.arguments("a=1 b"));
    }

    @Test
    void aValueIsConvertedToTheDeclaredType() throws BroadSQLException {
        ParamDefinition date = (ParamDefinition) ParamDefinition.parse("d DATE", 1);
        ParamDefinition decimals = (ParamDefinition) ParamDefinition.parse("n LIST OF DECIMAL", 2);
        // A list parameter takes its values without parentheses and yields a list of ScriptValues,
        // each converted to DECIMAL.
        assertEquals(List.of(new BigDecimal("1"), new BigDecimal("2.5")), ((List<?>) ScriptParameters.value(decimals, "1, 2.5")
                .getValue()).stream().map(v -> ((ScriptValue) v).getValue()).toList());
        // An unquoted date is not a single literal, so the message explains how to write one.
        assertEquals("argument d is declared DATE: 2024-02-29 is not one value: write 'text', a number, TRUE, FALSE or NULL",
                assertThrows(BroadSQLException.class, () -> ScriptParameters.value(date, "2024-02-29")).getMessage());
    }
}
