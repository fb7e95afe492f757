package com.wellebex.gmubase.Interface;

import org.json.JSONObject;

/**
 * Global JS handlers: named handlers a running page registers, which native code calls.
 */
public interface IGMUGlobalJSBridge {

    /**
     * @return true if a page has registered a handler under this name
     */
    boolean isRegistered(String name);

    /**
     * Calls the handler; its answer comes to callback.onResult.
     *
     * @param keepCallback true keeps the callback for further answers of the handler
     */
    void execute(String name, JSONObject params, boolean keepCallback, IGMUGlobalJSCallback callback);
}
