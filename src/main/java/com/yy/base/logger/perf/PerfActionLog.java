/*
 * Logs performance notes through MLog.info under a fixed tag, so they appear in every build.
 */
package com.yy.base.logger.perf;

import com.yy.base.logger.MLog;

public class PerfActionLog {

    private static final String TAG = "PerfActionLog";

    public static void add(String format, Object... args) {
        MLog.info(TAG, format, args);
    }
}
