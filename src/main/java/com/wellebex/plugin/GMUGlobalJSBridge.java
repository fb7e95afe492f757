/*
 * A singleton whose handler and waiting tables are static, so they are shared across every caller.
 * registerHandler and handlerResult answer through mPluginCallback, which must be set with
 * setPluginCallback for each page call before they run. execute numbers each request from a shared
 * counter and parks the native callback under that number until the page answers.
 */
package com.wellebex.plugin;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Global JS handlers, and the "gmu" JS API module the page uses for them:
 * gmu.registerHandler {name} keeps the call's callback as the handler; native execute sends it
 * {"name","params","resultId"}; the page answers with gmu.handlerResult {resultId, result}.
 */
public class GMUGlobalJSBridge implements IGMUGlobalJSBridge {

    private static GMUGlobalJSBridge mInstance;
    /**
     * Handler name maps to the page callback that registered it; registering the same name again
     * replaces the entry.
     */
    private static final Map<String, IPluginCallback> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Request id maps to the native callback still waiting; entries made with keep stay after an
     * answer.
     */
    private static final Map<String, Waiting> WAITING = new ConcurrentHashMap<>();
    /**
     * Ids start at "1" and increase for each execute in this process.
     */
    private static final AtomicInteger RESULT_ID = new AtomicInteger();

    /**
     * It must be non-null when registerHandler runs with a name, because ConcurrentHashMap rejects
     * null values.
     */
    private IPluginCallback mPluginCallback;

    private static class Waiting {
        final IGMUGlobalJSCallback callback;
        final boolean keep;

        Waiting(IGMUGlobalJSCallback callback, boolean keep) {
            this.callback = callback;
            this.keep = keep;
        }
    }

    public static synchronized GMUGlobalJSBridge getInstance() {
        if (mInstance == null) {
            mInstance = new GMUGlobalJSBridge();
        }
        return mInstance;
    }

    public void setPluginCallback(IPluginCallback callback) {
        mPluginCallback = callback;
    }

    public void registerHandler(JSONObject params) {
        String name = params.optString("name");
        if (TextUtils.isEmpty(name)) {
            if (mPluginCallback != null) {
                // An empty name is reported as failure 10001 and nothing is registered.
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[name]");
            }
            return;
        }
        HANDLERS.put(name, mPluginCallback);
    }

    public void handlerResult(JSONObject params) {
        String resultId = params.optString("resultId");
        // A missing resultId becomes an empty string, which never matches, because ids come from
        // the counter as positive numbers.
        Waiting waiting = WAITING.get(resultId);
        if (waiting == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[resultId]");
            }
            return;
        }
        // One-shot waiters are removed before their callback runs; keep waiters can be answered
        // again and again.
        if (!waiting.keep) {
            WAITING.remove(resultId);
        }
        // The result is null when the page sends none.
        waiting.callback.onResult(params.optJSONObject("result"));
        if (mPluginCallback != null) {
            // The page's handlerResult call itself is acknowledged with an empty success object.
            mPluginCallback.sendSuccessInfoJavascript(null);
        }
    }

    @Override
    public boolean isRegistered(String name) {
        return name != null && HANDLERS.containsKey(name);
    }

    @Override
    public void execute(String name, JSONObject params, boolean keepCallback, IGMUGlobalJSCallback callback) {
        // For an unknown or null name, the callback gets null at once and the page is never asked.
        IPluginCallback handler = name == null ? null : HANDLERS.get(name);
        if (handler == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        String resultId = String.valueOf(RESULT_ID.incrementAndGet());
        // Without a callback, nothing waits, so a later answer for this id gets failure 10002.
        if (callback != null) {
            WAITING.put(resultId, new Waiting(callback, keepCallback));
        }
        JSONObject request = new JSONObject();
        try {
            request.put("name", name);
            request.put("params", params == null ? new JSONObject() : params);
            request.put("resultId", resultId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request goes out keep-alive, so the handler's page callback can carry later requests
        // too.
        handler.sendSuccessInfoJavascript(request, true);
    }
}
