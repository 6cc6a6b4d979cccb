package com.telrovio.broadsql.controller.shell.scripts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A script line turned into a bindable JDBC statement: the original text, the JDBC text, the values to
 * bind in placeholder order, and the variables the statement referenced.
 * <p>
 * Valid even for a statement with no substitution (no binds, empty referenced set) - the JDBC text then
 * equals the source.
 */
public final class PreparedSql {

    private final String originalText;
    private final String jdbcText;
    private final List<ScriptValue> binds;
    private final Map<String, ScriptValue> referenced;

    PreparedSql(String originalText, String jdbcText, List<ScriptValue> binds,
            LinkedHashMap<String, ScriptValue> referenced) {
        this.originalText = originalText;
        this.jdbcText = jdbcText;
        // These are unmodifiable views, not copies. Callers cannot change them through the
        // getters, but later changes to the passed collections still show through.
        this.binds = Collections.unmodifiableList(binds);
        this.referenced = Collections.unmodifiableMap(referenced);
    }

    /**
     * Wrap a line that needs no binding - the input is returned as the statement with no binds and an empty
     * referenced set.
     */
    public static PreparedSql unbound(String text) {
        // Original and JDBC text are the same string, with no placeholders and no binds.
        return new PreparedSql(text, text, List.of(), new LinkedHashMap<>());
    }

    /** The script line as written. */
    public String getOriginalText() {
        return originalText;
    }

    /** The statement as sent to JDBC. */
    public String getJdbcText() {
        return jdbcText;
    }

    /** The bound values, in placeholder order. */
    public List<ScriptValue> getBinds() {
        return binds;
    }

    /** The variables referenced by the statement. */
    public Map<String, ScriptValue> getReferenced() {
        return referenced;
    }
}
