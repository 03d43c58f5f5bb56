/*
 * Logging contract with one method per level, each with and without a Throwable and each returning
 * an int, matching the shape of android.util.Log's static methods.
 */
package com.nordavex.log;

public interface Logger {

    public int i(String tag, String msg);

    public int e(String tag, String msg);

    public int d(String tag, String msg);

    public int v(String tag, String msg);

    public int w(String tag, String msg);

    public int i(String tag, String msg, Throwable tr);

    public int w(String tag, String msg, Throwable tr);

    public int e(String tag, String msg, Throwable tr);

    public int d(String tag, String msg, Throwable tr);

    public int v(String tag, String msg, Throwable tr);
}
