/*
 * Delivers a JS API result into a web page by building a LightJSBridge.callbackFromNative call as
 * script text. The script is evaluated on the main thread, either directly or by posting to the
 * main looper. Success results pass through, with null turned into an empty object; failures come
 * from HSJSSyncResult.generateFailInfo and are never kept alive.
 */
package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;

import org.json.JSONObject;

/**
 * Sends a JS API result into the page: LightJSBridge.callbackFromNative(callbackId, result,
 * keepalive) of the injected hsbridge script.
 */
public class WellebexJSBridgeCallback implements IPluginCallback {

    private static final String TAG = "WellebexJSBridgeCallback";
    private final String mCallbackId;
    private final IWebviewInterface mWebView;

    public WellebexJSBridgeCallback(String callbackId, IWebviewInterface webView) {
        this.mCallbackId = callbackId;
        this.mWebView = webView;
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject result) {
        sendSuccessInfoJavascript(result, false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject result, boolean keepAlive) {
        // A null result reaches the page as an empty object.
        callbackFromNative(result == null ? new JSONObject() : result, keepAlive);
    }

    @Override
    public void sendFailInfoJavascript(JSONObject data, String errorNo, String errorInfo) {
        callbackFromNative(new HSJSSyncResult().generateFailInfo(data, errorNo, errorInfo), false);
    }

    private void callbackFromNative(JSONObject result, boolean keepAlive) {
        // Without a web view or a callback id, the result is only logged and dropped.
        if (mWebView == null || TextUtils.isEmpty(mCallbackId)) {
            LogUtils.e(TAG, "no page to call back: " + result);
            return;
        }
        // quote() turns the id into a JS string literal, and the JSON text is inlined as an object
        // literal; for example, id cb1, {"a":1} and false give
        // LightJSBridge.callbackFromNative("cb1",{"a":1},false).
        final String script = "LightJSBridge.callbackFromNative(" + JSONObject.quote(mCallbackId) + ","
                + result + "," + keepAlive + ")";
        // On the main thread the script runs at once. From any other thread, a new Handler posts
        // the already-built script to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mWebView.evaluateJavascript(script, null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> mWebView.evaluateJavascript(script, null));
        }
    }
}
