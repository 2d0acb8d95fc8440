/*
 * Resolves a named bean property at compile time into its public getter and, if one exists, a
 * setter taking exactly the getter's return type, then uses them at evaluation time. The node's
 * type is the getter's generic return type resolved against the base's type, so a getter returning
 * T on a base typed Box<String> gives String. Writes convert the value to the setter's parameter
 * type with the stored converter.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.cel.ITypeConverter;
import org.ow2.opensuit.cel.util.NullType;

/**
 * A bean property read through its public getter, and written through its setter when it has
 * one. As in EL, the property of a null base is null.
 */
class PropertyNode extends Node {

    private final Node base;

    private final String name;

    private final Method getter;

    private final Method setter;

    private final ITypeConverter converter;

    private PropertyNode(int position, Node base, String name, Method getter, Method setter,
            ITypeConverter converter) {
        super(position, Types.resolve(base.getGenericType(), getter.getGenericReturnType()));
        this.base = base;
        this.name = name;
        // Methods of non-public classes are made accessible when possible so the reflective call
        // does not fail on access.
        this.getter = Types.accessible(getter);
        this.setter = setter == null ? null : Types.accessible(setter);
        this.converter = converter;
    }

    static PropertyNode create(int position, Node base, String name, ITypeConverter converter)
            throws CompileError {
        Class<?> c = base.getType();
        Method getter = null;
        // Empty names, primitive bases and the null literal's type have no properties and fall
        // through to the error.
        if (name.length() > 0 && !c.isPrimitive() && c != NullType.class) {
            // E.g. the name size gives the suffix Size, looked up as getSize, then isSize.
            String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            getter = method(c, "get" + suffix);
            // A void getX is no getter, so isX is tried instead.
            if (getter == null || getter.getReturnType() == void.class) {
                getter = method(c, "is" + suffix);
                // isX counts only when it returns boolean or Boolean.
                if (getter != null && !Types.isBoolean(getter.getReturnType())) {
                    getter = null;
                }
            }
            if (getter != null) {
                return new PropertyNode(position, base, name, getter,
                        method(c, "set" + suffix, getter.getReturnType()), converter);
            }
        }
        throw new CompileError(position, "Unknown property '" + name + "' on type "
                + Types.name(base.getGenericType()) + ".");
    }

    /**
     * A public instance method of the class, or null.
     */
    private static Method method(Class<?> c, String name, Class<?>... params) {
        try {
            Method m = c.getMethod(name, params);
            // getMethod also finds inherited public methods; static ones are refused because the
            // base value is the call target.
            return Modifier.isStatic(m.getModifiers()) ? null : m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public Object invoke(IEvaluationContext context) throws Exception {
        Object target = base.invoke(context);
        // A null base yields null rather than an error.
        return target == null ? null : Types.call(getter, target);
    }

    @Override
    public boolean isReadOnly() {
        return setter == null;
    }

    @Override
    public void set(IEvaluationContext context, Object value) throws Exception {
        if (setter == null) {
            super.set(context, value);
        }
        Object target = base.invoke(context);
        // Unlike reading, writing through a null base is an error.
        if (target == null) {
            throw new NullPointerException("Cannot set property '" + name + "' of a null value.");
        }
        Types.call(setter, target, converter.convert(value, setter.getParameterTypes()[0]));
    }
}
