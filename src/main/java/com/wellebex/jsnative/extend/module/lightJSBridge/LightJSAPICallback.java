/*
 * Adapts IPluginCallback to a Weex JSCallback. Success results pass through, with null turned into
 * an empty object. Failures are built by HSJSSyncResult.generateFailInfo. Both paths end in send,
 * which picks invoke or invokeAndKeepAlive.
 */
package com.wellebex.jsnative.extend.module.lightJSBridge;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;
import org.json.JSONObject;

/**
 * Sends a JS API result to a Weex page's callback.
 */
public class LightJSAPICallback implements IPluginCallback {

    private final JSCallback mCallback;
    private final WXSDKInstance mInstance;

    public LightJSAPICallback(JSCallback callback, WXSDKInstance instance) {
        this.mCallback = callback;
        this.mInstance = instance;
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject result) {
        sendSuccessInfoJavascript(result, false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject result, boolean keepAlive) {
        // A null result reaches the page as an empty object.
        send(result == null ? new JSONObject() : result, keepAlive);
    }

    @Override
    public void sendFailInfoJavascript(JSONObject data, String errorNo, String errorInfo) {
        // Failures always use the one-shot invoke, never keep-alive.
        send(new HSJSSyncResult().generateFailInfo(data, errorNo, errorInfo), false);
    }

    private void send(JSONObject result, boolean keepAlive) {
        if (mCallback == null) {
            // The instance is used only here, to name the page's bundle URL in the log.
            LogUtils.e("LightJSAPICallback", "no callback for " + (mInstance == null ? "" : mInstance.getBundleUrl()) + ": " + result);
            return;
        }
        if (keepAlive) {
            // invokeAndKeepAlive leaves the Weex callback usable for further results; invoke is
            // the one-shot call.
            mCallback.invokeAndKeepAlive(result);
        } else {
            mCallback.invoke(result);
        }
    }
}
