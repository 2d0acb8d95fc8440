/*
 * Builds the String value of a text with several parts by joining each part's value in order. It
 * is static only when every part is, and its value pattern is the parts' patterns joined in the
 * same order.
 */
package org.ow2.opensuit.cel.impl;

import java.util.List;

import org.ow2.opensuit.cel.IEvaluationContext;

/**
 * A text mixing literal parts and expressions: the String made of the parts' values, with null
 * values giving an empty string.
 */
class Composite extends Node {

    private final List<Node> parts;

    Composite(List<Node> parts) {
        super(0, String.class);
        this.parts = parts;
    }

    public Object invoke(IEvaluationContext context) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Node part : parts) {
            Object value = part.invoke(context);
            // A null value adds nothing, so "a${x}b" with x null gives "ab".
            if (value != null) {
                sb.append(String.valueOf(value));
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isStaticValue() {
        for (Node part : parts) {
            if (!part.isStaticValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getValuePattern() {
        StringBuilder sb = new StringBuilder();
        for (Node part : parts) {
            // Patterns are appended in part order with nothing added between them, so the result
            // describes the parts' values placed side by side.
            sb.append(part.getValuePattern());
        }
        return sb.toString();
    }
}
