/*
 * Shows a toast on the main thread, directly when already there and by posting otherwise, because
 * Toast.makeText needs a looper thread.
 */
package com.yy.base.utils;

import android.content.Context;
import android.widget.Toast;

import com.yy.base.taskexecutor.YYTaskExecutor;

public class ToastUtils {

    public static void showToast(Context context, String text, int duration) {
        if (YYTaskExecutor.isMainThread()) {
            Toast.makeText(context, text, duration).show();
        } else {
            YYTaskExecutor.postToMainThread(() -> Toast.makeText(context, text, duration).show());
        }
    }
}
