/*
 * hasInited reports whether RuntimeContext's application context is set, and getBoolean reads
 * through that context, so callers check hasInited first, as enableSvg does.
 */
package com.yy.base.utils;

import android.preference.PreferenceManager;

import com.yy.base.env.RuntimeContext;

/**
 * Boolean flags kept in the application's default SharedPreferences.
 */
public class SettingFlags {

    public static boolean hasInited() {
        return RuntimeContext.sApplicationContext != null;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeContext.sApplicationContext).getBoolean(key, defaultValue);
    }
}
