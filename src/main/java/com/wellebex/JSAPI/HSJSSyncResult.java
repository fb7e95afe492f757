/*
 * Builds the failure JSON of a JS API call. data is added only when non-null. A JSONException is
 * printed, and the partly filled object is still returned.
 */
package com.wellebex.JSAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The failure JSON of a JS API call: {"errorNo":code,"errorInfo":message[,"data":data]}.
 */
public class HSJSSyncResult {

    public JSONObject generateFailInfo(JSONObject data, String errorNo, String errorInfo) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorNo", errorNo);
            result.put("errorInfo", errorInfo);
            if (data != null) {
                result.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
