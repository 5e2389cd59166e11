package com.fentavo.acplus.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for work that must not run on the main thread, such as receivers that
 * call goAsync. Runnables run one at a time in the order posted.
 */
public class AsyncHandler {
    private static final HandlerThread sHandlerThread = new HandlerThread("AsyncHandler");
    private static final Handler sHandler;

    static {
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    private AsyncHandler() {
    }

    public static void post(Runnable runnable) {
        sHandler.post(runnable);
    }
}
