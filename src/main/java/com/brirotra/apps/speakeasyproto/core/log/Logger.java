/*
 * Logs every message under one tag: plain messages at debug level with a trace, failures at error
 * level with the given throwable.
 */
package com.brirotra.apps.speakeasyproto.core.log;

import android.util.Log;

import com.brirotra.apps.speakeasyproto.util.FilteredException;

/**
 * The app's logger. A line without a throwable carries a FilteredException, so its trace starts at
 * the caller.
 */
public class Logger {
    private static final String TAG = "speakeasyproto";

    public static void log(String message) {
        Log.d(TAG, message, new FilteredException(message));
    }

    public static void log(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
