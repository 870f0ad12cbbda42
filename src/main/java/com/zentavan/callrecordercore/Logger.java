/*
 * Static wrappers over android.util.Log at debug, info, warn and error levels, each with and
 * without a Throwable. Every method first checks isLoggingEnabled, which returns false, so no call
 * writes anything.
 */
package com.zentavan.callrecordercore;

import android.util.Log;

public class Logger {
    /**
     * The single switch for all methods of this class; changing its return value turns output on
     * for every level at once.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    public static void logDebug(String tag, String text) {
        if (isLoggingEnabled()) {
            Log.d(tag, text);
        }
    }

    public static void logDebug(String tag, String text, Throwable throwable) {
        if (isLoggingEnabled()) {
            Log.d(tag, text, throwable);
        }
    }

    public static void logInfo(String tag, String text) {
        if (isLoggingEnabled()) {
            Log.i(tag, text);
        }
    }

    public static void logInfo(String tag, String text, Throwable throwable) {
        if (isLoggingEnabled()) {
            Log.i(tag, text, throwable);
        }
    }

    public static void warn(String tag, String text, Throwable throwable) {
        if (isLoggingEnabled()) {
            Log.w(tag, text, throwable);
        }
    }

    public static void logError(String tag, String text) {
        if (isLoggingEnabled()) {
            Log.e(tag, text);
        }
    }

    public static void logError(String tag, String text, Throwable throwable) {
        if (isLoggingEnabled()) {
            Log.e(tag, text, throwable);
        }
    }
}
