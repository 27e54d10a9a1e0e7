/*
 * Holds the SVGA setting key and the check built on it.
 */
package com.yy.base.utils;

public class SettingFlagBaseKeys {

    public static final String KEY_ENABLE_SVG = "key_enable_svg";

    /**
     * SVGA loading is on unless its setting flag turns it off.
     */
    public static boolean enableSvg() {
        // Short-circuits to true before init, because getBoolean needs the application context.
        return !SettingFlags.hasInited() || SettingFlags.getBoolean(KEY_ENABLE_SVG, true);
    }
}
