/*
 * Routes a Weex page's call(action, param, callback) to a native plugin chosen from the action
 * string, then invokes the plugin method named by the action's last segment. The plugin class is
 * resolved through ClassManager and given an IPluginCallback through setPluginCallback. It then
 * receives the parsed parameters with the current page id added. Before the method runs, the
 * action's first segment is checked with JSAPIManager against the page's bundle URL. Failures
 * reach the page through LightJSAPICallback with 10000 (unsupported API), 10005 (no permission) or
 * 10004 (internal error).
 */
package com.wellebex.jsnative.extend.module;

import android.content.Context;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.jsnative.extend.module.lightJSBridge.LightJSAPICallback;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import java.lang.reflect.Method;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.utils.WXLogUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSBridge extends WXModule{
    private String mTag = "LightJSBridge";


    /**
     * Runs off the UI thread and returns nothing, so results reach JavaScript only through the
     * callback injected into the plugin or the failure messages below.
     */
    @JSMethod(uiThread = false)
    public void call(String action, String param, JSCallback callback) {
        // An empty action is only logged; the callback is never called, so the page gets no
        // answer.
        if (TextUtils.isEmpty(action)) {
            WXLogUtils.e(mTag, "param action is null");
            return;
        }
        String className = null;
        // Actions starting with head. skip the ClassUtil lookup and go to HeadModule, e.g.
        // head.setTitle calls setTitle on it.
        if(action.startsWith("head.")){
            className = "com.wellebex.jsnative.extend.module.HeadModule";
        }else {
            className = ClassUtil.getClassFromName(action);
        }
        // If no class is mapped for the action, the page is answered 10000.
        if (className != null) {
            Class cls = ClassManager.getClass(className);

            if (cls != null) {
                String pageId = AppConfig.getConfig("jsnPageId");
                Object o = ClassManager.newInstance(cls);
                // Text after the last dot, e.g. push.addEventListener gives addEventListener.
                String methodName = action.substring(action.lastIndexOf(".") + 1);
                // Listener APIs keep a stored callback per page; all others get a one-shot callback
                if (action.equals("system.addSchemeListener") || action.equals("push.addEventListener")) {
                    ClassManager.invoke(o, "setPluginCallback", new Object[]{LightJSCallbackManager.getInstance().getJSCallback(pageId, methodName, callback, mWXSDKInstance)}, new Class[]{IPluginCallback.class});
                } else {
                    ClassManager.invoke(o, "setPluginCallback", new Object[]{new LightJSAPICallback(callback, mWXSDKInstance)}, new Class[]{IPluginCallback.class});
                }

                JSONObject jsonParams;
                try {

                    // A missing param or the literal text null becomes an empty object, so the
                    // plugin always receives a JSONObject.
                    if(TextUtils.isEmpty(param)||param.equals("null")){
                        param = "{}";
                    }

                    jsonParams = new JSONObject(param);
                    // The page id from AppConfig is written as pageid, replacing any pageid the
                    // page sent; nothing is added when it is empty.
                    if (!TextUtils.isEmpty(pageId)) {
                        jsonParams.put("pageid", pageId);
                    }
                    Method m = null;
                    if (o != null && methodName != null) {

                        m = getMethod(o, methodName);

                        if (m == null) {
                            new LightJSAPICallback(callback, mWXSDKInstance).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
                            return;
                        }
                        // The permission key is the text before the first dot, e.g. system for
                        // system.addSchemeListener; a refusal answers 10005 before the plugin
                        // runs.
                        if (!JSAPIManager.getInstance().requestAction(mWXSDKInstance.getBundleUrl(), action.substring(0, action.indexOf(".")))) {
                            new LightJSAPICallback(callback, mWXSDKInstance).sendFailInfoJavascript(null, "10005", "无权限的API:[" + action + "]");
                            return;
                        }
                        //前面已经判断过 m的类型 context或非context
                        if (m.getParameterTypes().length == 2) {
                            // Two-parameter methods get the page's UI context first, matching the
                            // (Context, JSONObject) form that getMethod prefers.
                            m.invoke(o, mWXSDKInstance.getUIContext(), jsonParams);
                        } else {
                            m.invoke(o, jsonParams);
                        }
                    } else {
                        new LightJSAPICallback(callback, mWXSDKInstance).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
                    }
                } catch (JSONException e) {
                    new LightJSAPICallback(callback, mWXSDKInstance).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + e.getMessage());
                } catch (Exception e) {
                    new LightJSAPICallback(callback, mWXSDKInstance).sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            } else {
                new LightJSAPICallback(callback, mWXSDKInstance).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
            }

        } else {
            new LightJSAPICallback(callback, mWXSDKInstance).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
        }
    }


    /**
     * Prefers a public (Context, JSONObject) method and falls back to (JSONObject); returns null
     * when neither exists, which call answers with 10000.
     */
    private static Method getMethod(Object o, String methodName) {
        Class c = o.getClass();
        boolean isContextType = false;
        Method m = null;
        try {
            m = c.getMethod(methodName, Context.class, JSONObject.class);
            isContextType = true;
        } catch (NoSuchMethodException e) {
        }
        if (!isContextType) {
            try {
                m = c.getMethod(methodName, JSONObject.class);
            } catch (NoSuchMethodException e) {
            }
        }
        return m;
    }
}
