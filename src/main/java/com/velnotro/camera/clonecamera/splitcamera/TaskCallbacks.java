/*
 * Static helpers that any thread can call to queue work for the main thread, at once or after a
 * delay; notifyCompletion queues a completion callback the same way.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, through a Handler on the main Looper.
 */
public class TaskCallbacks {
    /**
     * Bound to the main Looper when the class loads, so a calling thread needs no Looper of its
     * own.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void notifyCompletion(AsyncExecutor.TaskCompletion callback) {
        mainHandler.post(callback);
    }
}
