package com.wellebex.plugin;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Maps the module part of a JS API action ("module.method") to the JS API class that serves it.
 */
public class ClassUtil {

    private static final HashMap<String, String> JSAPI_CLASSES = new HashMap<>();

    static {
        JSAPI_CLASSES.put("head", "com.wellebex.webgmu.JSAPI.HeadJSAPI");
        JSAPI_CLASSES.put("social", "com.wellebex.JSAPI.SocialJSAPI");
        JSAPI_CLASSES.put("window", "com.wellebex.JSAPI.WindowJSAPI");
        JSAPI_CLASSES.put("push", "com.wellebex.JSAPI.PushJSAPI");
        JSAPI_CLASSES.put("system", "com.wellebex.JSAPI.SystemJSAPI");
        JSAPI_CLASSES.put("gmu", "com.wellebex.plugin.GMUGlobalJSBridge");
    }

    /**
     * @return the class name for the module before the first ".", or null for an unknown module
     */
    public static String getClassFromName(String action) {
        if (TextUtils.isEmpty(action) || action.indexOf(".") <= 0) {
            return null;
        }
        return JSAPI_CLASSES.get(action.substring(0, action.indexOf(".")));
    }
}
