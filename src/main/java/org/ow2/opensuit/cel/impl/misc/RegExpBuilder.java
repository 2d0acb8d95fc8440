package org.ow2.opensuit.cel.impl.misc;

/**
 * Builds regular expressions out of literal text.
 */
public class RegExpBuilder {

    /**
     * Characters with a meaning in a regular expression outside a character class.
     */
    private static final String META = "\\^$.|?*+()[]{}";

    private RegExpBuilder() {
    }

    /**
     * Appends the text as a regular expression that matches it literally, prefixing each
     * metacharacter with a backslash. '%' and '#' are left as they are, because callers pass the
     * result through String.format or MessageFormat afterwards. A null text appends nothing.
     */
    public static void appendString(StringBuilder sb, String text) {
        if (text == null) {
            return;
        }
        // Each metacharacter gets a backslash, e.g. a.b becomes a\.b; characters outside META, '-'
        // included, are copied unchanged.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (META.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
    }
}
