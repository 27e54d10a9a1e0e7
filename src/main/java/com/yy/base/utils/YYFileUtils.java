/*
 * A null or empty path gives false without touching the file system.
 */
package com.yy.base.utils;

import java.io.File;

public class YYFileUtils {

    public static boolean isPathExist(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }
}
