/*
 * Global holders the app fills at start-up: the application context and the debuggable flag.
 */
package com.yy.base.env;

import android.content.Context;

/**
 * Set by the app at start-up.
 */
public class RuntimeContext {

    public static Context sApplicationContext;

    public static boolean sIsDebuggable;
}
