/*
 * Compiles and evaluates [] access. create picks the kind from the base's class, checks that the
 * index converts to the map key type or to int, and takes the result type from the map value type,
 * the array component type or the list element type. Reading returns null for a null base, while
 * writing throws on a null base and converts the value to the element type before storing it. Map
 * is tested first, so a class that is both a Map and a List is indexed as a Map.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.cel.ITypeConverter;

/**
 * The [] access on an array, a List (int index) or a Map (key). As in EL, an element of a null
 * base is null.
 */
class IndexNode extends Node {

    /**
     * Kind codes, chosen once in create and stored in kind.
     */
    private static final int ARRAY = 0, LIST = 1, MAP = 2;

    private final int kind;

    private final Node base;

    private final Node index;

    private final ITypeConverter converter;

    private IndexNode(int position, int kind, Node base, Node index, Type type,
            ITypeConverter converter) {
        super(position, type);
        this.kind = kind;
        this.base = base;
        this.index = index;
        this.converter = converter;
    }

    /**
     * True when the type can be indexed with [].
     */
    static boolean accepts(Class<?> c) {
        return c.isArray() || List.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c);
    }

    static IndexNode create(int position, Node base, Node index, ITypeConverter converter)
            throws CompileError {
        Class<?> c = base.getType();
        Type generic = base.getGenericType();
        if (Map.class.isAssignableFrom(c)) {
            // The key type is Map's first type argument as seen from the base's generic type; its
            // erasure is what the converter checks.
            Class<?> key = Types.erasure(Types.typeParameter(generic, Map.class, 0));
            if (!converter.isConvertible(index.getType(), key)) {
                throw new CompileError(position, "Key of type " + Types.name(index.getGenericType())
                        + " does not fit map " + Types.name(generic) + ".");
            }
            // The result type is Map's second type argument, the value type.
            return new IndexNode(position, MAP, base, index,
                    Types.typeParameter(generic, Map.class, 1), converter);
        }
        // Arrays and Lists both need an index that the factory's converter can turn into an int.
        if (!converter.isConvertible(index.getType(), int.class)) {
            throw new CompileError(position, "Index of type " + Types.name(index.getGenericType())
                    + " is not an int.");
        }
        if (c.isArray()) {
            // A generic array such as T[] has its component type resolved; a plain array class
            // uses its component class.
            Type element = generic instanceof GenericArrayType
                    ? Types.resolve(null, ((GenericArrayType) generic).getGenericComponentType())
                    : c.getComponentType();
            return new IndexNode(position, ARRAY, base, index, element, converter);
        }
        return new IndexNode(position, LIST, base, index,
                Types.typeParameter(generic, List.class, 0), converter);
    }

    @SuppressWarnings("rawtypes")
    public Object invoke(IEvaluationContext context) throws Exception {
        Object target = base.invoke(context);
        if (target == null) {
            return null;
        }
        // The index is evaluated only when the base is not null.
        Object key = index.invoke(context);
        if (kind == MAP) {
            // The key is passed to get just as it was evaluated.
            return ((Map) target).get(key);
        }
        int i = toInt(key);
        // An index outside the array or list makes Array.get or List.get throw.
        return kind == ARRAY ? Array.get(target, i) : ((List) target).get(i);
    }

    @Override
    public boolean isReadOnly() {
        // Every index access counts as writable, whatever the base.
        return false;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void set(IEvaluationContext context, Object value) throws Exception {
        Object target = base.invoke(context);
        if (target == null) {
            throw new NullPointerException("Cannot set an element of a null value.");
        }
        Object key = index.invoke(context);
        // The value is converted to the element type before anything is stored, so a value the
        // converter rejects raises IllegalArgumentException and leaves the target unchanged.
        value = converter.convert(value, getType());
        if (kind == MAP) {
            ((Map) target).put(key, value);
        } else if (kind == ARRAY) {
            Array.set(target, toInt(key), value);
        } else {
            ((List) target).set(toInt(key), value);
        }
    }

    private static int toInt(Object key) {
        // Turns the evaluated index into an int through Types.toPromoted, the same promotion that
        // Conditional uses.
        return (Integer) Types.toPromoted(operand(key, "[]"), int.class);
    }
}
