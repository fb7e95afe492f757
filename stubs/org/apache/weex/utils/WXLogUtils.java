package org.apache.weex.utils;

import android.util.Log;

/**
 * Stand-in for the Apache Weex SDK: not the real Weex engine. Weex's log helper.
 */
public class WXLogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
