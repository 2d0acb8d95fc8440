/*
 * Checks StrictTypeConverter against assignment-style conversion: primitive widening, unboxing
 * before widening, and widening references, with conversions it refuses throwing
 * IllegalArgumentException.
 */
package org.ow2.opensuit.cel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.ow2.opensuit.cel.util.NullType;
import org.ow2.opensuit.cel.util.StrictTypeConverter;

public class StrictTypeConverterTest {

    private final ITypeConverter converter = new StrictTypeConverter();

    @Test
    public void convertibility() {
        assertTrue(converter.isConvertible(int.class, long.class));
        assertFalse(converter.isConvertible(long.class, int.class));
        assertTrue(converter.isConvertible(Integer.class, int.class));
        assertTrue(converter.isConvertible(Integer.class, long.class));
        assertTrue(converter.isConvertible(int.class, Object.class));
        // int boxes only to Integer, so Long is refused even though int widens to long.
        assertFalse(converter.isConvertible(int.class, Long.class));
        assertTrue(converter.isConvertible(ArrayList.class, List.class));
        assertTrue(converter.isConvertible(String.class, String.class));
        assertFalse(converter.isConvertible(int.class, String.class));
        // Object to String would narrow a reference, so it is refused.
        assertFalse(converter.isConvertible(Object.class, String.class));
        // NullType converts to a reference type such as String but not to a primitive such as int.
        assertTrue(converter.isConvertible(NullType.class, String.class));
        assertFalse(converter.isConvertible(NullType.class, int.class));
    }

    @Test
    public void conversion() {
        assertEquals(5L, converter.convert(5, long.class));
        String s = "s";
        assertSame(s, converter.convert(s, Object.class));
        assertNull(converter.convert(null, String.class));
        // Each pair is a value and a target type: null to int, an Integer to Long and an Integer
        // to String must all throw, and fail is reached only if convert returns.
        for (Object[] c : new Object[][] { { null, int.class }, { 5, Long.class }, { 5, String.class } }) {
            try {
                converter.convert(c[0], (Class<?>) c[1]);
                fail(c[0] + " to " + c[1]);
            } catch (IllegalArgumentException expected) {
                // not an assignment conversion
            }
        }
    }
}
