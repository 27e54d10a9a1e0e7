/*
 * Assertion helper that reads RuntimeContext's debuggable flag on each call. In release builds the
 * AssertionError is logged through MLog with its stack, and execution continues.
 */
package com.yy.framework.core;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

/**
 * Assertions: they throw in debuggable builds and only log an error otherwise.
 */
public class Should {

    private static final String TAG = "Should";

    public static void notNull(Object object) {
        notNull(object, "object is null");
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            if (RuntimeContext.sIsDebuggable) {
                throw new AssertionError(message);
            }
            MLog.error(TAG, new AssertionError(message));
        }
    }
}
