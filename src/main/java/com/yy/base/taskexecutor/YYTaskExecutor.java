/*
 * Two shared runners: a cached thread pool for background work and a handler on the main looper
 * for UI work. isMainThread lets callers choose between running directly and posting.
 */
package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YYTaskExecutor {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        // Always queues, even when called from the main thread, so the runnable runs after the
        // current message finishes.
        sMainHandler.post(runnable);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
