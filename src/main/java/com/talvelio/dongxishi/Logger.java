/*
 * Thin static wrappers that send debug and error messages to Android's log.
 */
package com.talvelio.dongxishi;

import android.util.Log;

//日志
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
