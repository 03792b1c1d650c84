/*
 * Writes error lines to the Android log; the overload that takes a throwable prefixes the method
 * name to the message.
 */
package com.pelnenix.util;

import android.util.Log;

public class CCLogger {

    public static void error(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
