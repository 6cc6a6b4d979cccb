package com.telrovio.broadsql.controller.shell.scripts;

/**
 * One declared parameter: the name, the {@link ParamType}, whether the type is a {@link #list LIST OF},
 * the optional default (verbatim directive text), the optional description, and the line that declared it.
 * <p>
 * Parsing is <b>syntactic only</b>: a parse error reads as a shape demand, not as a value judgment.
 * <pre>{@code
 *     @param <name> <type> [= <default>] ["<description>"]
 * }</pre>
 * A parameter with no default is <b>required</b>. A string default still carries its quotes
 * ({@code 'x'}, {@code ''}, {@code 'o''k'}); a list default is parenthesized ({@code ()},
 * {@code (1,2,3)}); any other default is one token, taken as written.
 */
public record ParamDefinition(String name, ParamType type, boolean list,
                              String defaultText, String description, int line) {

    /** One parse finding: the line, its text, the message. */
    public record Problem(int line, String text, String message) {
    }

    /** Does the parameter declare a default? */
    public boolean hasDefault() {
        return defaultText != null;
    }

    /** Must the argument be passed? True when no default is declared. */
    public boolean isRequired() {
        return defaultText == null;
    }

    /** The type as the listing shows it - {@code INTEGER}, or {@code LIST OF INTEGER} for a list. */
    public String typeDisplay() {
        return list ? "LIST OF " + type.name() : type.name();
    }

    /**
     * Parse the text after {@code @param} into a declaration - or a {@link Problem} naming the shape demand.
     *
     * @param value the directive text after {@code @param}
     * @param line  the script line that declared it
     * @return the definition, or the problem
     */
    public static Object parse(String value, int line) {
        // A null value parses as empty and reports the missing name.
        String text = value == null ? "" : value.strip();
        int n = text.length();
        int i = 0;
        int nameEnd = i;
        // The name stops at '=' too, so x=1 reports a missing type rather than an odd name.
        while (nameEnd < n && !Character.isWhitespace(text.charAt(nameEnd)) && text.charAt(nameEnd) != '=') {
            nameEnd++;
        }
        String name = text.substring(i, nameEnd);
        if (name.isEmpty()) {
            return new Problem(line, text, "a parameter name is required: "
                    + "@param <name> <type> [= <default>] [\"<description>\"]");
        }
        String nameProblem = VariableNames.problem(name, "parameter name");
        if (nameProblem != null) {
            return new Problem(line, text, nameProblem);
        }
        i = skipBlanks(text, nameEnd);
        // The type - optionally behind a LIST OF wrapper around one listed type
        String word = nextWord(text, i);
        if (word.isEmpty()) {
            return new Problem(line, text, "the type of " + name
                    + " is missing (types: " + ParamType.NAMES + ")");
        }
        boolean list = false;
        if ("LIST".equalsIgnoreCase(word)) {
            i = skipBlanks(text, i + word.length());
            String of = nextWord(text, i);
            // LISTOF written as one word is not a wrapper; it fails later as an unknown type.
            if (!"OF".equalsIgnoreCase(of)) {
                return new Problem(line, text, "LIST must be followed by OF and an element type: LIST OF INTEGER");
            }
            i = skipBlanks(text, i + of.length());
            word = nextWord(text, i);
            // This is checked before the type lookup, so a nested list gets its own message rather
            // than "unknown type LIST".
            if ("LIST".equalsIgnoreCase(word)) {
                return new Problem(line, text, "a list of lists is not supported");
            }
            list = true;
        }
        ParamType type = ParamType.of(word);
        if (type == null) {
            // An empty word, as after a bare LIST OF, is shown as (none).
            return new Problem(line, text, "unknown type " + (word.isEmpty() ? "(none)" : word)
                    + " (types: " + ParamType.NAMES + ")");
        }
        if (list && type == ParamType.BOOLEAN) {
            return new Problem(line, text, "LIST OF BOOLEAN is not supported "
                    + "(element types: TEXT, INTEGER, DECIMAL, DATE, TIMESTAMP)");
        }
        i = skipBlanks(text, i + word.length());
        // The default - string literal, list literal (parens with quoted elements), or single token
        String defaultText = null;
        // A default is recognized only after the type.
        if (i < n && text.charAt(i) == '=') {
            i = skipBlanks(text, i + 1);
            // At end of text, defaultEnd returns the start itself, which yields the "missing after
            // =" problem below.
            int end = defaultEnd(text, i);
            if (end < 0) {
                return new Problem(line, text, "the default of " + name + " is not terminated");
            }
            defaultText = text.substring(i, end);
            if (defaultText.isEmpty()) {
                return new Problem(line, text, "the default of " + name + " is missing after =");
            }
            i = skipBlanks(text, end);
        }
        // The description - one double-quoted string
        String description = null;
        if (i < n && text.charAt(i) == '"') {
            StringBuilder d = new StringBuilder();
            int p = i + 1;
            boolean closed = false;
            while (p < n) {
                char c = text.charAt(p);
                if (c == '"') {
                    if (p + 1 < n && text.charAt(p + 1) == '"') { // "" is one quote
                        d.append('"');
                        p += 2;
                        continue;
                    }
                    // A lone quote closes the description, and only blanks may follow it.
                    closed = true;
                    p++;
                    break;
                }
                d.append(c);
                p++;
            }
            if (!closed) {
                return new Problem(line, text, "the description of " + name
                        + " is not terminated: write it between double quotes, \"\" for one quote");
            }
            description = d.toString();
            i = skipBlanks(text, p);
        }
        // Anything left over, such as a second description, is rejected instead of ignored.
        if (i < n) {
            return new Problem(line, text, "unexpected text '" + text.substring(i) + "' after the declaration of "
                    + name + ": @param <name> <type> [= <default>] [\"<description>\"]");
        }
        return new ParamDefinition(name, type, list, defaultText, description, line);
    }

    /**
     * Where the default literal ends - quote-aware for a string, up to the closing parenthesis for a list,
     * token-bounded otherwise (a default is one token without quotes: {@code x = abc "desc"} is default
     * {@code abc}). Returns -1 when a string or list is not terminated.
     */
    private static int defaultEnd(String text, int start) {
        int n = text.length();
        if (start >= n) {
            return start;
        }
        char first = text.charAt(start);
        if (first == '\'') {
            return ScriptLiterals.stringLiteralEnd(text, start);
        }
        if (first == '(') {
            int p = start + 1;
            while (p < n) {
                char c = text.charAt(p);
                // Quoted elements are skipped whole, so a ')' inside one does not close the list:
                // ('a)', 'b').
                if (c == '\'') {
                    int end = ScriptLiterals.stringLiteralEnd(text, p);
                    if (end < 0) {
                        return -1;
                    }
                    p = end;
                    continue;
                }
                // Parentheses do not nest. In ((1)) the first ')' ends the default, and the
                // remaining ')' is unexpected text.
                if (c == ')') {
                    return p + 1;
                }
                p++;
            }
            return -1;
        }
        int p = start;
        // A bare token also stops at '"', so a description may follow with no blank: = 5"desc".
        while (p < n && !Character.isWhitespace(text.charAt(p)) && text.charAt(p) != '"') {
            p++;
        }
        return p;
    }

    static int skipBlanks(String text, int p) {
        while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
            p++;
        }
        return p;
    }

    private static String nextWord(String text, int p) {
        int e = p;
        // Only letters and digits count, so INTEGER, leaves the comma as unexpected text.
        while (e < text.length() && Character.isLetterOrDigit(text.charAt(e))) {
            e++;
        }
        return text.substring(p, e);
    }
}
