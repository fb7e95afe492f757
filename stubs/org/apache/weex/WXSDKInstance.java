package org.apache.weex;

import android.content.Context;

/**
 * Stand-in for the Apache Weex SDK: not the real Weex engine. Only the members the app's Weex
 * module (LightJSBridge) uses: the page's bundle URL and its Context.
 */
public class WXSDKInstance {

    private final Context mContext;
    private String mBundleUrl;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public void setBundleUrl(String url) {
        mBundleUrl = url;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public Context getUIContext() {
        return mContext;
    }
}
