package org.ow2.opensuit.cel.util;

import org.ow2.opensuit.cel.ITypeConverter;

/**
 * Converter following Java assignment conversion only: identity, widening primitive, boxing
 * (then widening reference), unboxing (then widening primitive) and widening reference. There is
 * no conversion to or from String besides identity.
 */
public class StrictTypeConverter implements ITypeConverter {

    /**
     * BOXES[i] is the wrapper of PRIMITIVES[i], so box and unbox depend on both arrays keeping the
     * same order.
     */
    private static final Class<?>[] PRIMITIVES = { boolean.class, byte.class, short.class,
            char.class, int.class, long.class, float.class, double.class, void.class };

    private static final Class<?>[] BOXES = { Boolean.class, Byte.class, Short.class,
            Character.class, Integer.class, Long.class, Float.class, Double.class, Void.class };

    public StrictTypeConverter() {
    }

    /**
     * A null from, like NullType, stands for the null type.
     */
    public boolean isConvertible(Class<?> from, Class<?> to) {
        // A null target accepts nothing, not even the null type.
        if (to == null) {
            return false;
        }
        if (from == null || from == NullType.class) {
            return !to.isPrimitive();
        }
        // This is checked before the void test, so void converts only to itself.
        if (from == to) {
            return true;
        }
        if (from == void.class || to == void.class) {
            return false;
        }
        if (from.isPrimitive()) {
            // A primitive source is boxed first and then widened by reference. For example, int
            // converts to Integer, Number and Object, but not to Long.
            return to.isPrimitive() ? isWidening(from, to) : to.isAssignableFrom(box(from));
        }
        if (to.isPrimitive()) {
            // This is unboxing followed by optional widening, so Integer converts to int, long or
            // double. A class that is not a wrapper unboxes to null and fails.
            Class<?> p = unbox(from);
            return p != null && (p == to || isWidening(p, to));
        }
        return to.isAssignableFrom(from);
    }

    public Object convert(Object value, Class<?> to) {
        if (to == null) {
            throw new IllegalArgumentException("No target type to convert to.");
        }
        if (value == null) {
            if (to.isPrimitive()) {
                throw new IllegalArgumentException("Cannot convert null to primitive type " + to
                        + ".");
            }
            return null;
        }
        // Values arrive boxed, so a primitive target is matched through its wrapper. An Integer is
        // returned unchanged for int.
        if (box(to).isInstance(value)) {
            return value;
        }
        Class<?> p = unbox(value.getClass());
        // Only widening to a primitive target converts. A wrapper target such as Long, given an
        // Integer, falls through to the exception, as isConvertible also rejects it.
        if (p != null && to.isPrimitive() && isWidening(p, to)) {
            // Character is not a Number, so its char code is taken first. For example, 'A' becomes
            // 65, and then 65L for a long target.
            Number n = value instanceof Character ? Integer.valueOf((Character) value)
                    : (Number) value;
            // byte is never a widening target, so the chain starts at short, and the last branch
            // can only be double.
            if (to == short.class) {
                return Short.valueOf(n.shortValue());
            } else if (to == int.class) {
                return Integer.valueOf(n.intValue());
            } else if (to == long.class) {
                return Long.valueOf(n.longValue());
            } else if (to == float.class) {
                return Float.valueOf(n.floatValue());
            } else {
                return Double.valueOf(n.doubleValue());
            }
        }
        throw new IllegalArgumentException("Cannot convert a value of type "
                + value.getClass().getName() + " to " + to.getName() + ".");
    }

    /**
     * Returns the wrapper of a primitive class, or the class itself.
     */
    public static Class<?> box(Class<?> c) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i] == c) {
                return BOXES[i];
            }
        }
        return c;
    }

    /**
     * Returns the primitive class of a wrapper or primitive class, or null for any other class.
     */
    public static Class<?> unbox(Class<?> c) {
        if (c != null && c.isPrimitive()) {
            return c;
        }
        for (int i = 0; i < BOXES.length; i++) {
            if (BOXES[i] == c) {
                return PRIMITIVES[i];
            }
        }
        return null;
    }

    /**
     * True for a widening primitive conversion (JLS 5.1.2) between two distinct primitive types.
     */
    public static boolean isWidening(Class<?> from, Class<?> to) {
        int f = rank(from);
        int t = rank(to);
        // Non-numeric types rank 0. char is never a widening target, not even from byte, although
        // byte ranks lower.
        if (f == 0 || t == 0 || to == char.class) {
            return false;
        }
        // char widens to int and beyond, but not to short.
        return from == char.class ? t >= 3 : f < t;
    }

    /**
     * Numeric rank: byte 1, short and char 2, int 3, long 4, float 5, double 6, others 0.
     */
    private static int rank(Class<?> c) {
        if (c == byte.class) {
            return 1;
        } else if (c == short.class || c == char.class) {
            return 2;
        } else if (c == int.class) {
            return 3;
        } else if (c == long.class) {
            return 4;
        } else if (c == float.class) {
            return 5;
        } else if (c == double.class) {
            return 6;
        }
        return 0;
    }
}
