/*
 * Callback interface that receives a network request's result as one JSON object.
 */
package com.wellebex.gmubase.network;

import org.json.JSONObject;

/**
 * 网络业务请求结果回调
 */
public interface IGMUServiceCallback {
    void onResult(JSONObject result);
}
