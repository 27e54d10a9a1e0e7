/*
 * Null-safe list emptiness check in which null counts as empty.
 */
package com.yy.base.utils;

import java.util.List;

public class FP {

    public static boolean empty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
