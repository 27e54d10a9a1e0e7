/*
 * Reads RuntimeContext's debuggable flag on each call, so it follows runtime changes to that flag.
 */
package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;

public class SystemUtils {

    /**
     * Env settings are shown in debuggable builds.
     */
    public static boolean isShowEnvSetting() {
        return RuntimeContext.sIsDebuggable;
    }
}
