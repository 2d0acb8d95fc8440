package org.ow2.opensuit.cel;

import java.lang.reflect.Type;

/**
 * A compiled, typed expression.
 */
public interface IExpression {

    /**
     * Evaluates the expression. A static expression may be invoked with a null context.
     */
    public Object invoke(IEvaluationContext context) throws Exception;

    /**
     * Assigns a value through the expression; fails when it is read-only.
     */
    public void set(IEvaluationContext context, Object value) throws Exception;

    /**
     * Erasure of getGenericType; it can be a primitive class such as int.class.
     */
    public Class<?> getType();

    public Type getGenericType();

    /**
     * True when the value does not depend on any bean, so it can be invoked with a null context.
     */
    public boolean isStaticValue();

    /**
     * When false, set can assign through this expression, as for [] elements.
     */
    public boolean isReadOnly();

    /**
     * A regular expression that matches every value this expression can produce.
     */
    public String getValuePattern();
}
