package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.ow2.opensuit.cel.ITypeConverter;
import org.ow2.opensuit.cel.util.StrictTypeConverter;

/**
 * Type helpers of the compiler: numeric promotion, generic type resolution, overload choice and
 * reflective calls.
 */
final class Types {

    private Types() {
    }

    /**
     * True for numeric primitive types and their wrappers, char included.
     */
    static boolean isNumeric(Class<?> c) {
        // A char operand counts as numeric: it promotes to int and number reads it as its code
        // value.
        Class<?> p = StrictTypeConverter.unbox(c);
        return p != null && p != boolean.class && p != void.class;
    }

    static boolean isBoolean(Class<?> c) {
        return c == boolean.class || c == Boolean.class;
    }

    /**
     * Binary numeric promotion of two numeric types: double, float, long or int.
     */
    static Class<?> promote(Class<?> a, Class<?> b) {
        // Same order as Java: double wins over float, float over long; anything narrower, char and
        // short included, becomes int.
        Class<?> x = StrictTypeConverter.unbox(a);
        Class<?> y = StrictTypeConverter.unbox(b);
        if (x == double.class || y == double.class) {
            return double.class;
        } else if (x == float.class || y == float.class) {
            return float.class;
        } else if (x == long.class || y == long.class) {
            return long.class;
        }
        return int.class;
    }

    static Number number(Object value) {
        // Character is not a Number, so it is widened to its int value first.
        return value instanceof Character ? Integer.valueOf((Character) value) : (Number) value;
    }

    /**
     * Converts a numeric value to the wrapper of a promoted type (int, long, float or double).
     */
    static Object toPromoted(Object value, Class<?> promoted) {
        Number n = number(value);
        if (promoted == int.class) {
            return n.intValue();
        } else if (promoted == long.class) {
            return n.longValue();
        } else if (promoted == float.class) {
            return n.floatValue();
        }
        return n.doubleValue();
    }

    /**
     * A type variable or wildcard erases to its first upper bound; an unknown Type kind gives
     * null.
     */
    static Class<?> erasure(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        } else if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        } else if (t instanceof GenericArrayType) {
            Class<?> c = erasure(((GenericArrayType) t).getGenericComponentType());
            // An empty array instance is created only to get the array class of the component.
            return Array.newInstance(c, 0).getClass();
        } else if (t instanceof TypeVariable) {
            return erasure(((TypeVariable<?>) t).getBounds()[0]);
        } else if (t instanceof WildcardType) {
            return erasure(((WildcardType) t).getUpperBounds()[0]);
        }
        return null;
    }

    /**
     * Resolves the type of a member as seen from the owner type: the type variables of the
     * owner's classes are replaced by the owner's type arguments, other variables and wildcards
     * by their bounds. A null owner only erases the variables.
     */
    static Type resolve(Type owner, Type t) {
        return concrete(owner == null ? t : substitute(owner, t));
    }

    /**
     * The i-th type parameter of class target as seen from type, e.g. element type of a list.
     */
    static Type typeParameter(Type type, Class<?> target, int index) {
        return resolve(type, target.getTypeParameters()[index]);
    }

    /**
     * Replaces the class type variables found in t by their value in owner, leaving the
     * unresolved ones.
     */
    private static Type substitute(Type owner, Type t) {
        // Only class type variables can be bound by the owner; method type variables are left for
        // concrete to erase.
        if (t instanceof TypeVariable && ((TypeVariable<?>) t).getGenericDeclaration() instanceof Class) {
            Class<?> decl = (Class<?>) ((TypeVariable<?>) t).getGenericDeclaration();
            // indexOf finds which parameter of decl the variable is; a raw owner leaves the
            // variable unresolved.
            Type r = typeArgument(owner, decl, Arrays.asList(decl.getTypeParameters()).indexOf(t));
            return r != null ? r : t;
        } else if (t instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) t;
            Type[] args = p.getActualTypeArguments().clone();
            for (int i = 0; i < args.length; i++) {
                args[i] = substitute(owner, args[i]);
            }
            return parameterized(p, args);
        } else if (t instanceof GenericArrayType) {
            Type c = substitute(owner, ((GenericArrayType) t).getGenericComponentType());
            // A generic array stays generic unless its component became a plain class.
            return c instanceof Class ? Array.newInstance((Class<?>) c, 0).getClass() : t;
        }
        return t;
    }

    /**
     * The actual type given by type to the index-th parameter of its superclass or interface
     * target, or null when type does not give it (raw type).
     */
    private static Type typeArgument(Type type, Class<?> target, int index) {
        // Walks up from type to target through the interfaces, then the superclass, substituting
        // at each step, e.g. ArrayList<String> seen as List gives String.
        Class<?> raw = erasure(type);
        if (raw == null || !target.isAssignableFrom(raw)) {
            return null;
        }
        if (raw == target) {
            return type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[index] : null;
        }
        List<Type> supers = new ArrayList<Type>(Arrays.asList(raw.getGenericInterfaces()));
        if (raw.getGenericSuperclass() != null) {
            supers.add(raw.getGenericSuperclass());
        }
        for (Type s : supers) {
            Type r = typeArgument(s, target, index);
            if (r != null) {
                return substitute(type, r);
            }
        }
        return null;
    }

    /**
     * Replaces the remaining type variables and wildcards by their (upper) bounds.
     */
    private static Type concrete(Type t) {
        if (t instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) t;
            Type[] args = p.getActualTypeArguments().clone();
            for (int i = 0; i < args.length; i++) {
                args[i] = concrete(args[i]);
            }
            return parameterized(p, args);
        } else if (t instanceof WildcardType) {
            return concrete(((WildcardType) t).getUpperBounds()[0]);
        } else if (t instanceof Class || t == null) {
            return t;
        }
        return erasure(t);
    }

    private static Type parameterized(ParameterizedType p, Type[] args) {
        // Unchanged arguments keep the original instance instead of building a new one.
        if (Arrays.equals(args, p.getActualTypeArguments())) {
            return p;
        }
        return new ParameterizedTypeImpl((Class<?>) p.getRawType(), args, p.getOwnerType());
    }

    /**
     * Chooses among methods the one accepting the argument types, as Java does: first without
     * varargs expansion, then with it; the most specific applicable method wins. Parameter types
     * are resolved against owner. Returns null when none applies, else the chosen method's index
     * and 1 when it is called with varargs expansion (0 otherwise).
     */
    static int[] select(List<Method> methods, Type owner, List<Node> args,
            ITypeConverter converter) {
        // Phase 0 ignores varargs and phase 1 allows expansion, as in Java; any match in phase 0
        // ends the search.
        for (int phase = 0; phase < 2; phase++) {
            int best = -1;
            Class<?>[] bestParams = null;
            for (int i = 0; i < methods.size(); i++) {
                Method m = methods.get(i);
                Class<?>[] params = parameterTypes(m, owner);
                boolean varargs = phase == 1;
                // A later candidate replaces the best one only when each of its parameters
                // converts to the best one's.
                if ((!varargs || m.isVarArgs()) && applies(params, args, varargs, converter)
                        && (best < 0 || moreSpecific(params, bestParams, converter))) {
                    best = i;
                    bestParams = params;
                }
            }
            if (best >= 0) {
                return new int[] { best, phase };
            }
        }
        return null;
    }

    static Class<?>[] parameterTypes(Method m, Type owner) {
        Type[] generic = m.getGenericParameterTypes();
        Class<?>[] params = new Class<?>[generic.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = erasure(resolve(owner, generic[i]));
        }
        return params;
    }

    private static boolean applies(Class<?>[] params, List<Node> args, boolean varargs,
            ITypeConverter converter) {
        // With varargs the last parameter takes zero or more trailing arguments, e.g. (String,
        // Object...) accepts 1, 2 or more arguments.
        int fixed = varargs ? params.length - 1 : params.length;
        if (varargs ? args.size() < fixed : args.size() != fixed) {
            return false;
        }
        for (int i = 0; i < args.size(); i++) {
            Class<?> p = i < fixed ? params[i] : params[fixed].getComponentType();
            if (!converter.isConvertible(args.get(i).getType(), p)) {
                return false;
            }
        }
        return true;
    }

    private static boolean moreSpecific(Class<?>[] a, Class<?>[] b, ITypeConverter converter) {
        // Methods of different arity are never more specific than each other.
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!converter.isConvertible(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the argument array of a call, converting each value to its parameter type and packing
     * the trailing values into an array when varargs is set.
     */
    static Object[] arguments(Class<?>[] params, boolean varargs, Object[] values,
            ITypeConverter converter) {
        Object[] result = new Object[params.length];
        int fixed = varargs ? params.length - 1 : params.length;
        for (int i = 0; i < fixed; i++) {
            result[i] = converter.convert(values[i], params[i]);
        }
        if (varargs) {
            Class<?> component = params[fixed].getComponentType();
            // The trailing values fill a new array of the component type, e.g. 3 values for 2
            // parameters give a 2-element array.
            Object array = Array.newInstance(component, values.length - fixed);
            for (int i = fixed; i < values.length; i++) {
                Array.set(array, i - fixed, converter.convert(values[i], component));
            }
            result[fixed] = array;
        }
        return result;
    }

    /**
     * Makes a public method of a non-public class callable when possible.
     */
    static Method accessible(Method m) {
        if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            // A public method declared in a non-public class cannot be invoked without this; a
            // failure here is ignored and shows when the method is called.
            m.trySetAccessible();
        }
        return m;
    }

    /**
     * Invokes the method, rethrowing the exception thrown by the method itself.
     */
    static Object call(Method m, Object target, Object... args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Callers see the method's own exception instead of the reflection wrapper; a
            // Throwable that is neither Exception nor Error keeps the wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    static String names(List<Node> args) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < args.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(name(args.get(i).getGenericType()));
        }
        return sb.append(')').toString();
    }

    static String name(Type t) {
        return t instanceof Class ? ((Class<?>) t).getSimpleName() : String.valueOf(t);
    }

    /**
     * A parameterized type built by resolution, equal to the JDK's ones with the same parts.
     */
    private static final class ParameterizedTypeImpl implements ParameterizedType {

        private final Class<?> raw;

        private final Type[] args;

        private final Type owner;

        /**
         * args is stored as given; getActualTypeArguments returns a copy so callers cannot change
         * it.
         */
        ParameterizedTypeImpl(Class<?> raw, Type[] args, Type owner) {
            this.raw = raw;
            this.args = args;
            this.owner = owner;
        }

        public Type[] getActualTypeArguments() {
            return args.clone();
        }

        public Type getRawType() {
            return raw;
        }

        public Type getOwnerType() {
            return owner;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ParameterizedType)) {
                return false;
            }
            ParameterizedType p = (ParameterizedType) o;
            return raw.equals(p.getRawType()) && Objects.equals(owner, p.getOwnerType())
                    && Arrays.equals(args, p.getActualTypeArguments());
        }

        @Override
        public int hashCode() {
            // Built from the same parts as equals, so equal instances hash alike.
            return Arrays.hashCode(args) ^ Objects.hashCode(owner) ^ raw.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(raw.getName()).append('<');
            for (int i = 0; i < args.length; i++) {
                sb.append(i > 0 ? ", " : "").append(args[i].getTypeName());
            }
            return sb.append('>').toString();
        }
    }
}
