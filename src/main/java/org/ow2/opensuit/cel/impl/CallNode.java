/*
 * Holds a call resolved at compile time: either an instance method of the base value's class,
 * looked up by name, or one overload of a context function. Both factories pass the candidate
 * methods to Types.select, which returns the chosen index and a varargs flag. The constructor
 * keeps that method, its parameter types resolved against the base's generic type, and the
 * argument nodes. On invocation the target and the argument values are computed, then converted
 * through Types.arguments and passed to the method.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.ow2.opensuit.cel.ICompilationContext.IFunctionContext;
import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.cel.IExpression;
import org.ow2.opensuit.cel.ITypeConverter;
import org.ow2.opensuit.cel.util.NullType;

/**
 * A method called on a base value, or a function called on its provider.
 */
class CallNode extends Node {

    /**
     * The base of a method call, null for a function.
     */
    private final Node base;

    /**
     * The function, null for a method call.
     */
    private final IFunctionContext function;

    private final Method method;

    private final Class<?>[] params;

    private final boolean varargs;

    private final List<Node> args;

    private final ITypeConverter converter;

    private CallNode(int position, Node base, IFunctionContext function, Method method,
            int[] choice, List<Node> args, ITypeConverter converter) {
        // The result type is the method's generic return type resolved against the base's generic
        // type; a function has no base, so null is passed.
        super(position, Types.resolve(base == null ? null : base.getGenericType(),
                method.getGenericReturnType()));
        this.base = base;
        this.function = function;
        this.method = Types.accessible(method);
        this.params = Types.parameterTypes(method, base == null ? null : base.getGenericType());
        // choice[0] is the index of the selected method in the candidate list; choice[1] is 1 when
        // the method was matched in its varargs form.
        this.varargs = choice[1] == 1;
        this.args = args;
        this.converter = converter;
    }

    static CallNode method(int position, Node base, String name, List<Node> args,
            ITypeConverter converter) throws CompileError {
        Class<?> c = base.getType();
        List<Method> methods = new ArrayList<Method>();
        // A primitive base or the null literal's type has no methods to search, so no candidates
        // reach the selection.
        if (!c.isPrimitive() && c != NullType.class) {
            for (Method m : c.getMethods()) {
                // Bridge methods are skipped so that a generic override is not offered twice, and
                // static methods are left out because the call is made on a value.
                if (m.getName().equals(name) && !m.isBridge()
                        && !Modifier.isStatic(m.getModifiers())) {
                    methods.add(m);
                }
            }
        }
        int[] choice = Types.select(methods, base.getGenericType(), args, converter);
        if (choice == null) {
            throw new CompileError(position, "Unknown method '" + name + Types.names(args)
                    + "' on type " + Types.name(base.getGenericType()) + ".");
        }
        return new CallNode(position, base, null, methods.get(choice[0]), choice, args, converter);
    }

    static CallNode function(int position, String name, List<IFunctionContext> functions,
            List<Node> args, ITypeConverter converter) throws CompileError {
        // A null list is how the compilation context reports an unknown name, so null and empty
        // both give the unknown-function error.
        if (functions == null || functions.isEmpty()) {
            throw new CompileError(position, "Unknown function '" + name + "'.");
        }
        List<Method> methods = new ArrayList<Method>();
        for (IFunctionContext f : functions) {
            methods.add(f.getMethod());
        }
        int[] choice = Types.select(methods, null, args, converter);
        if (choice == null) {
            throw new CompileError(position, "No function '" + name + "' accepts arguments "
                    + Types.names(args) + ".");
        }
        // The method list was built in the same order as the functions, so the selected index also
        // picks the matching function context.
        IFunctionContext f = functions.get(choice[0]);
        return new CallNode(position, null, f, f.getMethod(), choice, args, converter);
    }

    IFunctionContext getFunction() {
        return function;
    }

    List<IExpression> getArguments() {
        // Returns a copy, so a function's compile check or value pattern cannot change this call's
        // argument list.
        return new ArrayList<IExpression>(args);
    }

    public Object invoke(IEvaluationContext context) throws Exception {
        Object target;
        if (function != null) {
            target = function.getProvider();
        } else {
            target = base.invoke(context);
            // A method call on a null base throws, unlike IndexNode, which yields null for a null
            // base.
            if (target == null) {
                throw new NullPointerException("Cannot call method '" + method.getName()
                        + "' on a null value.");
            }
        }
        // Arguments are evaluated left to right, after the target, on every invocation.
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.get(i).invoke(context);
        }
        return Types.call(method, target, Types.arguments(params, varargs, values, converter));
    }

    @Override
    public String getValuePattern() {
        // Only a function can supply a pattern; a method call, or a function returning null,
        // matches any value with ".*".
        String pattern = function == null ? null : function.getValuePattern(getArguments());
        return pattern == null ? ".*" : pattern;
    }
}
