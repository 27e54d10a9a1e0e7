/*
 * Reads strings through RuntimeContext's application context, which must be set first.
 */
package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;

public class ResourceUtils {

    public static String getString(int resId) {
        return RuntimeContext.sApplicationContext.getString(resId);
    }
}
