package com.wellebex.hotfix;

/*
 * Stand-in for the hotfix service: not the real hotfix/patch SDK. queryAndPatch() only logs;
 * no patch is queried or applied.
 */

import com.wellebex.gmubase.utils.LogUtils;

public class HotfixManager {

    private static HotfixManager sInstance;

    public static synchronized HotfixManager getInstance() {
        if (sInstance == null) {
            sInstance = new HotfixManager();
        }
        return sInstance;
    }

    public void queryAndPatch() {
        LogUtils.d("HotfixManager", "queryAndPatch: stand-in, no hotfix service");
    }
}
