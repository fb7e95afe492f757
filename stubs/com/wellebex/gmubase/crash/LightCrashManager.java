package com.wellebex.gmubase.crash;

import android.content.Context;

import com.wellebex.gmubase.utils.LogUtils;

/**
 * Stand-in for the crash reporting service: not the real LightCrashManager.
 * It only logs the calls the app makes.
 */
public class LightCrashManager {
    private static final LightCrashManager INSTANCE = new LightCrashManager();

    public static LightCrashManager getInstance() {
        return INSTANCE;
    }

    public void resetServiceWithAppkey(Context context, String appKey, String appSecret) {
        LogUtils.d("LightCrashManager", "resetServiceWithAppkey appKey=" + appKey);
    }
}
