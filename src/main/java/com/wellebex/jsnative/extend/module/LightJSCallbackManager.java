/*
 * A lazily created singleton that keeps one callback per page id and method name for Weex listener
 * APIs. getJSCallback wraps the page's JSCallback in a LightJSAPICallback, stores it in place of
 * any earlier one for that pair, and returns it. Both methods synchronize on the class or the
 * instance.
 */
package com.wellebex.jsnative.extend.module;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.jsnative.extend.module.lightJSBridge.LightJSAPICallback;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;

import java.util.HashMap;

/**
 * Weex pages' kept callbacks of the listener APIs, per page id and method name; a new listener
 * replaces the page's earlier one.
 */
public class LightJSCallbackManager {

    private static LightJSCallbackManager mInstance;
    /**
     * Page id maps to method name, which maps to the latest callback.
     */
    private final HashMap<String, HashMap<String, IPluginCallback>> mCallbackTable = new HashMap<>();

    public static synchronized LightJSCallbackManager getInstance() {
        if (mInstance == null) {
            mInstance = new LightJSCallbackManager();
        }
        return mInstance;
    }

    public synchronized IPluginCallback getJSCallback(String pageId, String methodName, JSCallback callback, WXSDKInstance instance) {
        HashMap<String, IPluginCallback> pageCallbacks = mCallbackTable.get(pageId);
        // A page's map is created on its first callback.
        if (pageCallbacks == null) {
            pageCallbacks = new HashMap<>();
            mCallbackTable.put(pageId, pageCallbacks);
        }
        IPluginCallback pluginCallback = new LightJSAPICallback(callback, instance);
        // put() replaces the page's previous callback for this method.
        pageCallbacks.put(methodName, pluginCallback);
        return pluginCallback;
    }
}
