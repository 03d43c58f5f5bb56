/*
 * Implements Logger by passing each call, with its tag, message and optional Throwable, to the
 * matching android.util.Log level, and returns Log's own result, the number of bytes written.
 */
package com.nordavex.log;

import android.util.Log;

/**
 * The Logger that writes to android.util.Log.
 */
public class LoggerDefault implements Logger {

    public int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    /**
     * The three-argument forms also print the Throwable's stack trace after the message.
     */
    public int i(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }

    public int w(String tag, String msg, Throwable tr) {
        return Log.w(tag, msg, tr);
    }

    public int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    public int d(String tag, String msg, Throwable tr) {
        return Log.d(tag, msg, tr);
    }

    public int v(String tag, String msg, Throwable tr) {
        return Log.v(tag, msg, tr);
    }
}
