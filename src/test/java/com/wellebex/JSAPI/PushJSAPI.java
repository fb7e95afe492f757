package com.wellebex.JSAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test module in place of a "push" JS API module (the app ships none; ClassUtil names it): a
 * listener API whose callback the bridge keeps per page, and a sync API.
 */
public class PushJSAPI {
    public void setPluginCallback(IPluginCallback callback) {
    }

    public void addEventListener(JSONObject params) {
    }

    public JSONObject getClientId(JSONObject params) throws JSONException {
        return new JSONObject().put("clientId", "cid-" + params.optString("pageid"));
    }
}
