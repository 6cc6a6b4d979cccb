/*
 * Checks VariableSubstitution, which replaces ${name} references in statement text with values
 * held in a ScriptVariables, either inlined as SQL literals for a dialect or as ? placeholders
 * with the values returned as binds. It also checks SqlReferences.prepareAlways, which readies
 * text for JDBC. JUnit creates one instance per test method, so the vars field starts empty in
 * each test.
 */
package com.telrovio.broadsql.controller.shell.scripts;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VariableSubstitutionTest {

    private final ScriptVariables vars = new ScriptVariables();

    private ScriptValue list(String literal) {
        return ScriptValue.ofList(ScriptLiterals.tryParseList(literal), "LIST", "LIST");
    }

    private String inlined(String text, ListSqlDialect dialect) throws Exception {
        return VariableSubstitution.apply(text, vars, false, dialect).text();
    }

    @Test
    void writesAListAsALiteralListThatListReadsBack() throws Exception {
        vars.assign("codes", list("('FRA', 'DEU')"));
        // Names are looked up in any case: Codes finds codes.
        String sql = VariableSubstitution.apply("SELECT * FROM COUNTRY WHERE CODE IN ${Codes}", vars, false).text();
        assertEquals("SELECT * FROM COUNTRY WHERE CODE IN ('FRA', 'DEU')", sql);
        // LIST copy = ${codes} receives the same values.
        String copy = VariableSubstitution.apply("${codes}", vars, false).text();
        assertEquals(List.of("FRA", "DEU"),
                ScriptLiterals.tryParseList(copy).stream().map(ScriptValue::getValue).toList());
    }

    @Test
    void inlinesSingleValuesAsSqlLiterals() throws Exception {
        vars.assign("name", ScriptValue.ofText("O'Re\\ly"));
        vars.assign("n", ScriptValue.ofLong(42));
        vars.assign("flag", ScriptValue.ofBoolean(true));
        vars.assign("none", ScriptValue.typedNull(ParamType.DATE));
        // A reference inside a quoted string stays as written; quotes in text are doubled, and the
        // standard dialect keeps a backslash single.
        assertEquals("x = 'O''Re\\ly' AND n = 42 AND f = TRUE AND d = NULL AND t = '${name}'",
                inlined("x = ${name} AND n = ${n} AND f = ${flag} AND d = ${none} AND t = '${name}'",
                        ListSqlDialect.STANDARD));
        // The MySQL dialect, found from a type name in any case and with surrounding spaces, also
        // doubles the backslash.
        assertEquals("'O''Re\\\\ly'", inlined("${name}", ListSqlDialect.forDatabaseType(" mysql ")));
        // The Oracle dialect writes TRUE as 1.
        assertEquals("1", inlined("${flag}", ListSqlDialect.forDatabaseType("Oracle")));
    }

    @Test
    void bindsValuesAsPlaceholders() throws Exception {
        vars.assign("ids", list("(1, 2)"));
        vars.assign("name", ScriptValue.ofText("x"));
        VariableSubstitution.Result result = VariableSubstitution.apply("ID IN ${ids} AND N = ${name}", vars, true);
        // A list becomes one placeholder per element, and the binds follow the order of the
        // placeholders.
        assertEquals("ID IN (?, ?) AND N = ?", result.text());
        assertEquals(List.of(1L, 2L, "x"), result.binds().stream().map(ScriptValue::getValue).toList());
    }

    @Test
    void refusesUnknownAndMalformedReferences() {
        // An unknown name, a name with a hyphen and an unclosed reference all throw
        // SubstitutionException.
        for (String bad : List.of("SELECT ${nope}", "SELECT ${a-b}", "SELECT ${codes")) {
            assertThrows(VariableSubstitution.SubstitutionException.class,
                    () -> VariableSubstitution.apply(bad, vars, false), bad);
        }
    }

    @Test
    void preparesWithQuestionMarksDoubledOnPostgres() {
        // Question marks inside string literals, quoted identifiers and comments stay single; only
        // those in operators, here ? and ?|, are doubled, and only when the supplier returns true.
        String sql = "SELECT data ? 'k?' FROM t -- why?\nWHERE \"a?\" = 1 /* ? */ AND b ?| c";
        PreparedSql plain = SqlReferences.prepareAlways(sql, () -> false);
        assertEquals(sql, plain.getJdbcText());
        assertTrue(plain.getBinds().isEmpty());
        assertEquals("SELECT data ?? 'k?' FROM t -- why?\nWHERE \"a?\" = 1 /* ? */ AND b ??| c",
                SqlReferences.prepareAlways(sql, () -> true).getJdbcText());
    }
}
