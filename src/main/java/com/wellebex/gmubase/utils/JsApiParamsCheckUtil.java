/*
 * Validates one JSON parameter for a JS API call. On failure it reports an error code to the page
 * through the plugin callback before returning false, so callers only need to stop.
 */
package com.wellebex.gmubase.utils;

import com.wellebex.JSAPI.IPluginCallback;

import org.json.JSONObject;

/**
 * JS API 参数校验：不通过时已向页面回复失败（10001 缺少参数，10002 格式不正确）
 */
public class JsApiParamsCheckUtil {

    /**
     * key 存在且为文本（或数字）时返回 true
     */
    public static boolean checkStringParams(JSONObject params, IPluginCallback callback, String key) {
        Object value = params == null ? null : params.opt(key);
        // opt gives null for a missing key and JSONObject.NULL for an explicit null; both count as
        // missing (10001).
        if (value == null || value == JSONObject.NULL) {
            if (callback != null) {
                callback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[" + key + "]");
            }
            return false;
        }
        // Numbers pass because they can be read as text; booleans, objects and arrays fail with
        // 10002.
        if (!(value instanceof String) && !(value instanceof Number)) {
            if (callback != null) {
                callback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + key + "]");
            }
            return false;
        }
        return true;
    }
}
