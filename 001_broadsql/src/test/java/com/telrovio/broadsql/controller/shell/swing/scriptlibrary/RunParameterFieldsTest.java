/*
 * Checks the form built from a script's @param header lines. It covers which fields the form
 * offers, what each field shows first, how typed texts are checked against the declared types, and
 * how valid texts become an argument string that ScriptParameters.arguments parses back. The form
 * is built with of, and withSession supplies current variable values. validate, argumentText and
 * errorMessage each work on a list of texts given in field order.
 */
package com.telrovio.broadsql.controller.shell.swing.scriptlibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.scripts.ScriptParameters;
import com.telrovio.broadsql.controller.shell.scripts.ScriptValue;
import com.telrovio.broadsql.controller.shell.scripts.ScriptVariables;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RunParameterFieldsTest {

    /**
     * Four declarations: one with no default, a DATE and a LIST OF TEXT with defaults, and a LIST
     * OF BOOLEAN that the form rejects, which leaves three fields.
     */
    private static final String SCRIPT = """
            -- @param customer INTEGER "the id"
            -- @param since DATE = '2024-01-01'
            -- @param codes LIST OF TEXT = ('FRA')
            -- @param flags LIST OF BOOLEAN
            SELECT 1;
            """;

    @Test
    void fieldsStartWithTheSessionValueElseTheDefault() {
        ScriptVariables session = new ScriptVariables();
        // The variable is assigned as CODES in upper case, yet it fills the codes field. Its text
        // O'K comes back quoted, with the quote doubled.
        session.assign("CODES", ScriptValue.ofList(List.of(ScriptValue.ofText("O'K")), "LIST OF TEXT", "LIST"));
        RunParameterFields form = RunParameterFields.of(SCRIPT).withSession(session);
        // customer has no default and stays empty, and since shows its declared default. codes
        // takes the session value instead of its default.
        assertEquals(List.of("", "'2024-01-01'", "('O''K')"), form.initialTexts());
        assertEquals(new RunParameterFields.Field("customer", "customer", "INTEGER", true, null, "the id", false),
                form.fields().get(0));
        assertEquals(3, form.fields().size());
        assertTrue(form.declarationProblems().get(0).startsWith("line 4: LIST OF BOOLEAN is not supported"));
    }

    @Test
    void validatesByTheDeclaredTypesAndWritesTheArgumentsTheCommandReads() throws BroadSQLException {
        RunParameterFields form = RunParameterFields.of(SCRIPT);
        // A blank text for a required INTEGER fails, and so does an impossible date, whose message
        // gives the expected pattern. An unquoted number in a TEXT list fails too. The messages
        // are joined by newlines in field order.
        assertEquals("argument customer (INTEGER) is required\n"
                + "argument since is declared DATE: '2024-02-30' is not a date (expected 'yyyy-MM-dd')\n"
                + "argument codes is declared TEXT: 5 is a number: write it as a quoted string ('5')",
                RunParameterFields.errorMessage(form.validate(List.of(" ", "'2024-02-30'", "'FRA', 5"))));
        List<String> texts = List.of("42", "", "'FRA', 'D E'");
        assertEquals(List.of(), form.validate(texts));
        // The empty since is left out of the argument text, and the list is written inside
        // parentheses.
        assertEquals("customer=42 codes=('FRA', 'D E')", form.argumentText(texts));
        assertEquals(Map.of("customer", "42", "codes", "('FRA', 'D E')"),
                ScriptParameters.arguments(form.argumentText(texts)));
    }
}
