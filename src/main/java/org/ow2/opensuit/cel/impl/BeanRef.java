/*
 * Reads a bean's value by name from the evaluation context on each invocation, with the bean's
 * type fixed at compile time.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Type;

import org.ow2.opensuit.cel.IEvaluationContext;

/**
 * A bean named in the expression, read from the evaluation context.
 */
class BeanRef extends Node {

    private final String name;

    BeanRef(int position, String name, Type type) {
        super(position, type);
        this.name = name;
    }

    public Object invoke(IEvaluationContext context) throws Exception {
        // A null context throws IllegalStateException naming the bean, so a bean-dependent
        // expression invoked as static fails with a clear message.
        if (context == null) {
            throw new IllegalStateException("No evaluation context to get bean '" + name + "'.");
        }
        return context.getBeanValue(name);
    }
}
