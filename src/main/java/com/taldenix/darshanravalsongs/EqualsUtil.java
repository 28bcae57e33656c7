package com.taldenix.darshanravalsongs;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
