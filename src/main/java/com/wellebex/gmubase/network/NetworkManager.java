/*
 * Reports connectivity through a lazily created singleton by asking the system ConnectivityManager
 * for the active network. Lookup failures or a missing service inside getActiveNetworkInfo are
 * logged and give null, which both checks treat as not connected.
 */
package com.wellebex.gmubase.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;

/**
 * 网络状态
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static NetworkManager mInstance;

    private NetworkManager() {
    }

    public static synchronized NetworkManager getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 当前是否有可用网络
     */
    public boolean isNetworkConnected() {
        // Uses the framework's stored context, whereas isWifi uses the context the caller passes.
        NetworkInfo info = getActiveNetworkInfo(HybridCore.getInstance().getContext());
        return info != null && info.isConnected();
    }

    /**
     * 当前网络是否为 wifi
     */
    public boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Requires a connected network as well as the wifi type, so a wifi network that is still
        // connecting counts as false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
