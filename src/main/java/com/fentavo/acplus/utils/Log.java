/*
 * Forwards each message to android.util.Log at the matching level (verbose, debug, info, warn,
 * error or wtf) under the fixed LOG_TAG, so all of the app's logcat output can be filtered by that
 * one tag.
 */
package com.fentavo.acplus.utils;

/**
 * The app's logger: android.util.Log under one tag, so callers pass only the message.
 */
public class Log {
    public static final String LOG_TAG = "ACPlus";

    public static void v(String message) {
        android.util.Log.v(LOG_TAG, message);
    }

    public static void d(String message) {
        android.util.Log.d(LOG_TAG, message);
    }

    public static void i(String message) {
        android.util.Log.i(LOG_TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(LOG_TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(LOG_TAG, message);
    }

    /**
     * The throwable goes to android.util.Log as well, so its stack trace is logged under the
     * message.
     */
    public static void e(String message, Throwable e) {
        android.util.Log.e(LOG_TAG, message, e);
    }

    public static void wtf(String message) {
        android.util.Log.wtf(LOG_TAG, message);
    }
}
