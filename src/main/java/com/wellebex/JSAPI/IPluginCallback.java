/*
 * Hands a JS API's result back to the calling page, either as success with optional keep-alive or
 * as failure with code and message.
 */
package com.wellebex.JSAPI;

import org.json.JSONObject;

/**
 * JS API把结果回给调用它的页面
 */
public interface IPluginCallback {

    void sendSuccessInfoJavascript(JSONObject result);

    /**
     * @param keepAlive true时页面的回调保留，可再次收到结果
     */
    void sendSuccessInfoJavascript(JSONObject result, boolean keepAlive);

    void sendFailInfoJavascript(JSONObject result, String errorNo, String errorInfo);
}
