package com.nordavex.apputils;

import com.nordavex.log.LogManager;

/**
 * Short logging calls through LogManager's logger. The tag names the calling class and method, so
 * an empty message works as a trace mark.
 */
public class L {

    public static void e(String msg) {
        LogManager.getLogger().e(tag(), msg);
    }

    public static void i(String msg) {
        LogManager.getLogger().i(tag(), msg);
    }

    private static String tag() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }
}
