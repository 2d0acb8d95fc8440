/*
 * Holds a constant expression node that always returns the value fixed at compile time, reports
 * itself static, and turns the value's text into a regular expression that matches it literally.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Type;

import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.cel.impl.misc.RegExpBuilder;

/**
 * A constant: string, number, boolean or null. Its value pattern is its text, escaped.
 */
class Literal extends Node {

    private final Object value;

    Literal(int position, Type type, Object value) {
        super(position, type);
        this.value = value;
    }

    public Object invoke(IEvaluationContext context) {
        return value;
    }

    @Override
    public boolean isStaticValue() {
        return true;
    }

    @Override
    public String getValuePattern() {
        // A null literal has no text to match, so it keeps the match-anything pattern that Node
        // also uses.
        if (value == null) {
            return ".*";
        }
        StringBuilder sb = new StringBuilder();
        // String.valueOf gives the text of numbers and booleans before escaping, e.g. the number
        // 1.5 comes out as 1\.5.
        RegExpBuilder.appendString(sb, String.valueOf(value));
        return sb.toString();
    }
}
