package com.telrovio.broadsql.controller.shell.scripts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The literals a script writes: {@code 'strings'} (a doubled {@code ''} is one quote), numbers,
 * {@code TRUE}, {@code FALSE} and {@code NULL}, and parenthesised lists of them.
 */
public final class ScriptLiterals {

    /** A query keyword as the first word: SELECT, WITH or VALUES. */
    private static final Pattern QUERY = Pattern.compile("(?i)(SELECT|WITH|VALUES)\\b.*", Pattern.DOTALL);

    /** A bare element: a number, or a word such as TRUE. */
    private static final Pattern TOKEN =
            Pattern.compile("\\G\\s*([-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?|[A-Za-z]+)");

    private ScriptLiterals() {
    }

    /**
     * Where the string literal opened at {@code quoteIndex} ends.
     *
     * @return the index just past the closing {@code '}, or -1 when the literal is not terminated
     */
    public static int stringLiteralEnd(String text, int quoteIndex) {
        int p = quoteIndex + 1;
        while (p < text.length()) {
            if (text.charAt(p) == '\'') {
                // A doubled quote is one quote inside the literal.
                if (p + 1 < text.length() && text.charAt(p + 1) == '\'') {
                    p += 2;
                    continue;
                }
                return p + 1;
            }
            p++;
        }
        return -1;
    }

    /** Does the text start with a query keyword? {@code (SELECT ...)} does not. */
    public static boolean startsQuery(String text) {
        return text != null && QUERY.matcher(text).matches();
    }

    /**
     * Parse a parenthesised list of literals: {@code ('FRA', 'DEU')}, {@code (2974, 3068)}, {@code ()}.
     *
     * @return the elements, marked as literals, or {@code null} when the text is not such a list
     */
    public static List<ScriptValue> tryParseList(String text) {
        String t = text.strip();
        if (!t.startsWith("(") || !t.endsWith(")")) {
            return null;
        }
        List<ScriptValue> items = new ArrayList<>();
        String body = t.substring(1, t.length() - 1);
        if (body.isBlank()) {
            return items;
        }
        int p = 0;
        while (true) {
            p = ParamDefinition.skipBlanks(body, p);
            ScriptValue item;
            if (p < body.length() && body.charAt(p) == '\'') {
                int end = stringLiteralEnd(body, p);
                if (end < 0) {
                    return null;
                }
                item = ScriptValue.ofText(body.substring(p + 1, end - 1).replace("''", "'"));
                p = end;
            } else {
                Matcher m = TOKEN.matcher(body);
                if (!m.find(p)) {
                    return null;
                }
                item = element(m.group(1));
                if (item == null) {
                    return null;
                }
                p = m.end();
            }
            items.add(item.withOrigin(ScriptValue.LITERAL));
            p = ParamDefinition.skipBlanks(body, p);
            if (p == body.length()) {
                return items;
            }
            // Anything but a comma between two elements (a nested list, a second word) is no list.
            if (body.charAt(p) != ',') {
                return null;
            }
            p++;
        }
    }

    /** A bare element: a number (a Long when it fits, else a BigDecimal), TRUE, FALSE or NULL. */
    private static ScriptValue element(String token) {
        switch (token.toUpperCase(Locale.ROOT)) {
            case "TRUE":
                return ScriptValue.ofBoolean(true);
            case "FALSE":
                return ScriptValue.ofBoolean(false);
            case "NULL":
                return ScriptValue.NULL;
            default:
                break;
        }
        if (!Character.isLetter(token.charAt(0))) {
            BigDecimal number = new BigDecimal(token);
            try {
                return number.scale() <= 0
                        ? ScriptValue.ofLong(number.longValueExact())
                        : ScriptValue.ofDecimal(number);
            } catch (ArithmeticException tooLarge) {
                // An integer beyond the long range stays a BigDecimal of scale 0.
                return ScriptValue.ofDecimal(number);
            }
        }
        return null;
    }
}
