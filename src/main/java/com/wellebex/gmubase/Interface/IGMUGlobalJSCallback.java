package com.wellebex.gmubase.Interface;

import org.json.JSONObject;

/**
 * The answer of a global JS handler; may come on any thread.
 */
public interface IGMUGlobalJSCallback {
    void onResult(JSONObject result);
}
