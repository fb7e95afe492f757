/*
 * Receives the outcome of a mini program launch: a result or failure.
 */
package com.wellebex.share.widget;

import org.json.JSONObject;

/**
 * 打开小程序结果回调
 */
public interface ILaunchCallback {
    void launchSuccess(JSONObject result);

    void launchFailed();
}
