/*
 * Tokenizes on demand: the compiler sets position to the start of an expression part and calls
 * next repeatedly, and each call skips whitespace and returns one token whose offsets refer to the
 * whole text. Identifiers that are EL words become OPERATOR tokens carrying their symbol, so the
 * parser tests symbols only. Numbers become Integer, Long or Double values, and quoted strings
 * become their unescaped text. A part ends at its '}' operator, and the compiler resumes literal
 * scanning at that token's end; the compiler also moves position past a prefixed function name.
 */
package org.ow2.opensuit.cel.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tokens of an expression part, on demand, from an offset of the whole text. Word
 * operators become operator tokens with the symbol of their symbolic form.
 */
class Lexer {

    /**
     * Token kinds. END is returned at or past the end of the text, with start and end both equal
     * to the text length.
     */
    static final int END = 0, OPERATOR = 1, IDENTIFIER = 2, LITERAL = 3;

    private static final Map<String, String> WORDS = new HashMap<String, String>();

    static {
        // Pairs of word and symbol. Words with no symbolic form, such as empty, true, false, null
        // and instanceof, map to themselves, so they also become operator tokens.
        String[] words = { "and", "&&", "or", "||", "not", "!", "eq", "==", "ne", "!=", "lt", "<",
                "gt", ">", "le", "<=", "ge", ">=", "div", "/", "mod", "%", "empty", "empty",
                "true", "true", "false", "false", "null", "null", "instanceof", "instanceof" };
        for (int i = 0; i < words.length; i += 2) {
            WORDS.put(words[i], words[i + 1]);
        }
    }

    /**
     * Each longer operator is listed before its one-character prefix, so "<=" matches before "<"
     * and "!=" before "!".
     */
    private static final String[] OPERATORS = { "<=", ">=", "==", "!=", "&&", "||", "+", "-",
            "*", "/", "%", "<", ">", "!", "?", ":", ".", ",", "(", ")", "[", "]", "}" };

    /**
     * A token: its kind, its text (the symbol for operators), its value (the original word of an
     * identifier or word operator, the value of a literal) and its offsets in the whole text.
     */
    static class Token {

        final int kind;

        /**
         * Holds the word itself for an identifier and the source text, quotes included, for a
         * literal.
         */
        final String text;

        /**
         * Null for symbolic operators, which lets isWord tell word operators apart from symbols.
         */
        final Object value;

        final int start;

        final int end;

        Token(int kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }

        boolean is(String operator) {
            return kind == OPERATOR && text.equals(operator);
        }

        /**
         * True for an identifier or a word operator, which can name a property after a dot.
         */
        boolean isWord() {
            // The word "div" gives an operator token "/" with the value "div", which isWord
            // accepts, while a typed "/" has a null value and is rejected.
            return kind == IDENTIFIER || kind == OPERATOR && value != null;
        }
    }

    private final String text;

    /**
     * Offset of the next character to read.
     */
    int position;

    Lexer(String text) {
        this.text = text;
    }

    Token next() throws CompileError {
        int n = text.length();
        while (position < n && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        int start = position;
        // Repeated calls at the end keep returning END tokens.
        if (start >= n) {
            return new Token(END, "end of expression", null, n, n);
        }
        char c = text.charAt(start);
        // Identifiers follow Java's rules, so '$' and '_' can start one inside an expression part.
        if (Character.isJavaIdentifierStart(c)) {
            position = identifierEnd(start);
            String word = text.substring(start, position);
            String operator = WORDS.get(word);
            return new Token(operator == null ? IDENTIFIER : OPERATOR,
                    operator == null ? word : operator, word, start, position);
        } else if (c >= '0' && c <= '9') {
            // A number starts only with a digit, so ".5" lexes as '.' followed by 5.
            return number(start);
        } else if (c == '\'' || c == '"') {
            return string(start, c);
        }
        // Operators are tried in array order, and the first match wins.
        for (String operator : OPERATORS) {
            if (text.startsWith(operator, start)) {
                position = start + operator.length();
                return new Token(OPERATOR, operator, null, start, position);
            }
        }
        // Any other character, such as '{' or a lone '&', stops compilation.
        throw new CompileError(start, "Unexpected character '" + c + "'.");
    }

    int identifierEnd(int start) {
        // The first character was already checked as an identifier start, so counting begins after
        // it.
        int i = start + 1;
        while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private Token number(int start) throws CompileError {
        int i = digits(start);
        boolean decimal = false;
        // A fraction needs a digit after the dot, so "1.foo" lexes as 1, then '.', then "foo".
        if (i + 1 < text.length() && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
            i = digits(i + 1);
            decimal = true;
        }
        // An exponent makes the literal a Double even without a dot, so "2e3" gives 2000.0; an "e"
        // with no digits is left for the next token, so "2e" gives 2 and then the identifier "e".
        if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < text.length() && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
                j++;
            }
            if (j < text.length() && Character.isDigit(text.charAt(j))) {
                i = digits(j);
                decimal = true;
            }
        }
        position = i;
        String s = text.substring(start, i);
        Object value;
        if (decimal) {
            value = Double.valueOf(s);
        } else {
            try {
                // Values that fit an int become Integer and larger ones Long, so 3000000000 gives
                // a Long; beyond the long range parseLong throws and compilation stops.
                long l = Long.parseLong(s);
                value = l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            } catch (NumberFormatException e) {
                throw new CompileError(start, "Integer literal " + s + " is too large.");
            }
        }
        return new Token(LITERAL, s, value, start, i);
    }

    private int digits(int i) {
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private Token string(int start, char quote) throws CompileError {
        StringBuilder sb = new StringBuilder();
        // Either quote can delimit a string, and the other quote character inside it is kept as it
        // is.
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == quote) {
                position = i + 1;
                return new Token(LITERAL, text.substring(start, position), sb.toString(), start,
                        position);
            }
            // A backslash takes the next character, mapping n, t and r to control characters and
            // keeping any other character, such as a quote, unchanged; a backslash that is the
            // last character of the text is appended as it is.
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        // Reaching the end of the text without the closing quote stops compilation, even when a
        // '}' came first.
        throw new CompileError(start, "Unterminated string literal.");
    }
}
