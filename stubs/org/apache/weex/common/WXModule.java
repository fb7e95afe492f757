package org.apache.weex.common;

import org.apache.weex.WXSDKInstance;

/**
 * Stand-in for the Apache Weex SDK: not the real Weex engine. The base of a Weex module, holding
 * the page instance that calls it.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
