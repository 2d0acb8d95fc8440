package org.ow2.opensuit.cel;

/**
 * Converts values between types.
 */
public interface ITypeConverter {

    /**
     * Compile-time check: keys and indexes are accepted only when this returns true.
     */
    public boolean isConvertible(Class<?> from, Class<?> to);

    /**
     * Converts the value to the type; throws IllegalArgumentException when it cannot.
     */
    public Object convert(Object value, Class<?> to);
}
