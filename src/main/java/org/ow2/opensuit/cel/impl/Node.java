/*
 * Supplies the defaults shared by compiled expression nodes: the source offset for error messages,
 * the declared generic type with its erased class, and default answers for static, read-only, set
 * and value pattern that subclasses override. The bool and operand helpers let operators reject a
 * null operand at evaluation time with a message naming the operator.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Type;

import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.cel.IExpression;

/**
 * Base of the compiled expression nodes: a typed, read-only, non-static expression by default.
 */
abstract class Node implements IExpression {

    protected final int position;

    private final Type genericType;

    private final Class<?> type;

    Node(int position, Type genericType) {
        this.position = position;
        this.genericType = genericType;
        // Erasure is done once here so getType costs nothing per call; e.g. List<String> is stored
        // as List.
        this.type = Types.erasure(genericType);
    }

    public Class<?> getType() {
        return type;
    }

    public Type getGenericType() {
        return genericType;
    }

    public boolean isStaticValue() {
        return false;
    }

    public boolean isReadOnly() {
        return true;
    }

    public void set(IEvaluationContext context, Object value) throws Exception {
        // The offset tells the caller where the read-only expression starts in its source.
        throw new IllegalStateException("Expression at offset " + position + " is read-only.");
    }

    public String getValuePattern() {
        return ".*";
    }

    /**
     * Evaluates a boolean operand; null is refused.
     */
    static boolean bool(Object value, String operator) {
        // The cast throws ClassCastException if a non-boolean value reaches a boolean operator.
        return (Boolean) operand(value, operator);
    }

    /**
     * Refuses a null operand with a clear message.
     */
    static Object operand(Object value, String operator) {
        if (value == null) {
            throw new NullPointerException("Null operand for operator '" + operator + "'.");
        }
        return value;
    }
}
