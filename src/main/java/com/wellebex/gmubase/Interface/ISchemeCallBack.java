/*
 * Gets a command with its JSON extras from a scheme launch.
 */
package com.wellebex.gmubase.Interface;

import org.json.JSONObject;

/**
 * 通过URL Scheme打开应用时的回调
 */
public interface ISchemeCallBack {
    void onResult(String command, JSONObject extras);
}
