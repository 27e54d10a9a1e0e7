/*
 * Thin static wrapper over android.util.Log: each call resolves the tag, formats the message only
 * when args are given, and passes a trailing Throwable on as the stack. Debug output is dropped
 * unless RuntimeContext marks the build debuggable, while info and error always go out.
 */
package com.yy.base.logger;

import android.util.Log;

import com.yy.base.env.RuntimeContext;

/**
 * Writes to android.util.Log. A String tag is used as is, any other object by its class's simple
 * name. A trailing Throwable among the args is logged with its stack.
 */
public class MLog {

    public static boolean isLogLevelAboveDebug() {
        // Read on each call, so changing sIsDebuggable at runtime takes effect at once.
        return !RuntimeContext.sIsDebuggable;
    }

    public static void debug(Object tag, String format, Object... args) {
        if (!isLogLevelAboveDebug()) {
            Log.d(tagOf(tag), format(format, args), throwableOf(args));
        }
    }

    public static void info(Object tag, String format, Object... args) {
        Log.i(tagOf(tag), format(format, args), throwableOf(args));
    }

    public static void error(Object tag, String format, Object... args) {
        Log.e(tagOf(tag), format(format, args), throwableOf(args));
    }

    public static void error(Object tag, Throwable throwable) {
        Log.e(tagOf(tag), "", throwable);
    }

    private static String tagOf(Object tag) {
        return tag instanceof String ? (String) tag : tag == null ? "null" : tag.getClass().getSimpleName();
    }

    private static String format(String format, Object... args) {
        // With no args the text is used verbatim, so a literal % is harmless. With args, a
        // trailing Throwable is also passed to String.format, which ignores surplus arguments.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    private static Throwable throwableOf(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
