/*
 * Thin wrappers over android.util.Log that accept null messages and format varargs messages
 * without ever throwing.
 */
package com.wellebex.gmubase.utils;

import android.util.Log;

/**
 * 框架日志输出，消息可为 null
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        // String.valueOf logs a null msg as "null".
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * A call with just a tag and one String resolves to d(String, String), not this varargs form,
     * so a "%" in it prints literally.
     */
    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        try {
            return String.format(String.valueOf(format), args);
        } catch (Exception e) {
            // A pattern that does not fit its arguments, such as "%d" with a string, falls back to
            // the raw pattern instead of throwing.
            return String.valueOf(format);
        }
    }
}
