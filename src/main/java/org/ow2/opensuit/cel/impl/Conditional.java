/*
 * Checks at compile time that the condition is boolean and picks one result type that fits both
 * branches; at run time it evaluates the condition and then only the chosen branch. The cases are
 * tried in order: a null branch, equal generic types, two numeric types, the same class, the same
 * boxed class, an assignable boxed type, and finally a common superclass. When the branches have
 * different numeric types, the chosen value is converted to the promoted type, so the declared
 * type holds whichever branch ran.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Type;

import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.cel.util.NullType;
import org.ow2.opensuit.cel.util.StrictTypeConverter;

/**
 * The c ? a : b operator. The branches must agree: same type, numeric types (promoted), or
 * reference types with a common supertype other than Object; a null branch takes the other's
 * (boxed) type.
 */
class Conditional extends Node {

    private final Node condition;

    private final Node whenTrue;

    private final Node whenFalse;

    /**
     * The promoted type of numeric branches, null for other branches.
     */
    private final Class<?> numeric;

    private Conditional(int position, Node condition, Node whenTrue, Node whenFalse, Type type,
            Class<?> numeric) {
        super(position, type);
        this.condition = condition;
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
        this.numeric = numeric;
    }

    static Conditional create(int position, Node condition, Node whenTrue, Node whenFalse)
            throws CompileError {
        if (!Types.isBoolean(condition.getType())) {
            throw new CompileError(position, "Condition of type "
                    + Types.name(condition.getGenericType()) + " is not a boolean.");
        }
        Class<?> a = whenTrue.getType();
        Class<?> b = whenFalse.getType();
        Type type = null;
        Class<?> numeric = null;
        // For example, "c ? null : 1" has type Integer, since a primitive int cannot hold null.
        if (a == NullType.class) {
            type = b.isPrimitive() ? StrictTypeConverter.box(b) : whenFalse.getGenericType();
        } else if (b == NullType.class) {
            type = a.isPrimitive() ? StrictTypeConverter.box(a) : whenTrue.getGenericType();
        } else if (whenTrue.getGenericType().equals(whenFalse.getGenericType())) {
            // Equal generic types keep their type arguments, so two List<String> branches give
            // List<String>.
            type = whenTrue.getGenericType();
        } else if (Types.isNumeric(a) && Types.isNumeric(b)) {
            // Types.promote decides the common numeric type, which is kept in numeric so that
            // values can be converted at run time.
            numeric = Types.promote(a, b);
            type = numeric;
        } else if (a == b) {
            // Reached by the same class with different generic types, such as List<String> and
            // List<Integer>, which give the raw class.
            type = a;
        } else if (StrictTypeConverter.box(a) == StrictTypeConverter.box(b)) {
            // A primitive and its own wrapper agree, and the result is the unboxed form of the
            // true branch's class.
            type = StrictTypeConverter.unbox(a);
        } else {
            Class<?> x = StrictTypeConverter.box(a);
            Class<?> y = StrictTypeConverter.box(b);
            if (x.isAssignableFrom(y)) {
                // When one boxed type is a supertype of the other, that branch's type is used,
                // boxed if it is primitive; CharSequence and String give CharSequence.
                type = a.isPrimitive() ? x : whenTrue.getGenericType();
            } else if (y.isAssignableFrom(x)) {
                type = b.isPrimitive() ? y : whenFalse.getGenericType();
            } else {
                // Walks only the superclasses of the true branch's boxed type and stops before
                // Object, so classes that share only an interface, such as String and
                // StringBuilder, do not agree.
                for (Class<?> c = x.getSuperclass(); c != null && c != Object.class; c = c
                        .getSuperclass()) {
                    if (c.isAssignableFrom(y)) {
                        type = c;
                        break;
                    }
                }
            }
        }
        if (type == null) {
            throw new CompileError(position, "Branches of types "
                    + Types.name(whenTrue.getGenericType()) + " and "
                    + Types.name(whenFalse.getGenericType()) + " do not agree.");
        }
        return new Conditional(position, condition, whenTrue, whenFalse, type, numeric);
    }

    public Object invoke(IEvaluationContext context) throws Exception {
        Object value = bool(condition.invoke(context), "?") ? whenTrue.invoke(context)
                : whenFalse.invoke(context);
        // A null result is returned as it is; values of numeric branches are converted, so an int
        // branch's value takes the promoted type.
        return numeric == null || value == null ? value : Types.toPromoted(value, numeric);
    }

    @Override
    public boolean isStaticValue() {
        return condition.isStaticValue() && whenTrue.isStaticValue()
                && whenFalse.isStaticValue();
    }
}
