/*
 * A lazily created singleton holding the interceptor list. Callers add and remove interceptors
 * directly on the list that the getter returns.
 */
package com.wellebex.plugin;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * App-wide list of custom JS API interceptors, run before every bridge call.
 */
public class JsBridgeInterceptorManger {

    private static JsBridgeInterceptorManger mInstance;
    /**
     * This is the live list itself; changes made through the getter are seen by every caller, and
     * the list is not synchronized.
     */
    private final ArrayList<CustomJsBridgeInterceptor> interceptorArrayList = new ArrayList<>();

    public static synchronized JsBridgeInterceptorManger getInstance() {
        if (mInstance == null) {
            mInstance = new JsBridgeInterceptorManger();
        }
        return mInstance;
    }

    public ArrayList<CustomJsBridgeInterceptor> getInterceptorArrayList() {
        return interceptorArrayList;
    }

    public interface CustomJsBridgeInterceptor {
        /**
         * 返回true代表拦截该次调用
         */
        boolean intercept(String action, JSONObject params);
    }
}
