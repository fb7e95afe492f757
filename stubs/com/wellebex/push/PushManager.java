package com.wellebex.push;

/*
 * Stand-in for the push service module: not the real push SDK. AbstractPushManager.getInstance()
 * finds it through META-INF/services; registerPush answers with a fixed token and names the
 * extras key of its payload (config "push_extra"); deliver(url) delivers a push a run hands it.
 */

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.Interface.HLPushRegisterCallBack;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager extends AbstractPushManager {

    private static final String TAG = "PushManager(stand-in)";
    /** The extras key this module puts its JSON payload under. */
    public static final String EXTRA_KEY = "push_extra_data";

    @Override
    public void registerPush(HLPushRegisterCallBack callBack) {
        LogUtils.d(TAG, "registerPush: stand-in, no push service");
        // The push module tells the app which extras key holds its payload.
        if (TextUtils.isEmpty(AppConfig.getConfig("push_extra"))) {
            AppConfig.setConfig("push_extra", EXTRA_KEY);
        }
        if (callBack != null) {
            callBack.onResult("stand-in-token");
        }
    }

    /**
     * Delivers a push whose payload (under the extras key named by config "push_extra") carries
     * the given url, as a tap on the notification would.
     */
    public void deliver(final String url) {
        final Bundle params = new Bundle();
        JSONObject payload = new JSONObject();
        try {
            payload.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.putString(AppConfig.getConfig("push_extra"), payload.toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mReceivePushCallBack != null) {
                    mReceivePushCallBack.onResult("push", params);
                    mReceivePushCallBack.onAction("open", params);
                }
            }
        });
    }
}
