package org.ow2.opensuit.cel.util;

/**
 * Compile-time type of the null literal: convertible to any reference type. It has no instances.
 */
public final class NullType {

    /**
     * No instances exist; only NullType.class is used, as a type marker.
     */
    private NullType() {
    }
}
