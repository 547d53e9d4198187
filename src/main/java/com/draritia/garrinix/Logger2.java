/*
 * Writes to android.util.Log at each level. The one-argument forms use the tag "GarriNix".
 * Messages go through String.valueOf, so a null message is logged as the text "null".
 */
package com.draritia.garrinix;

import android.util.Log;

/**
 * The app's log. Callers guard their debug lines with App.isDebug(); errors are always written.
 */
public final class Logger2 {
    private static final String TAG = "GarriNix";

    private Logger2() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String message) {
        info(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        // With no message given, the throwable's own text is the message, and the stack trace
        // follows it.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
