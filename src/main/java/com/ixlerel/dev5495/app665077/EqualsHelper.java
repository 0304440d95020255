/*
 * Null-safe equality: two nulls are equal, and null equals nothing else.
 */
package com.ixlerel.dev5495.app665077;

public class EqualsHelper {

    /** Null-safe equals. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
