/*
 * Null-safe string helpers: null counts as empty, and two nulls count as equal.
 */
package com.yy.base.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
