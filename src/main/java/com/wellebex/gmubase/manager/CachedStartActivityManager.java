package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.os.Bundle;

import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps pages asked for while the app is in the background (a push, a link) and opens them when
 * the app comes back to the foreground.
 */
public class CachedStartActivityManager {
    private static final String TAG = "CachedStartActivityManager";

    private static CachedStartActivityManager mInstance;

    private final ArrayList<Object[]> mPendingPages = new ArrayList<>();

    private CachedStartActivityManager() {
        HybridCore.getInstance().registerAppStateCallbacks(new HybridCore.IAppStateCallback() {
            @Override
            public void onActivated() {
                // posted, so the activity coming to the front is resumed when the pages open
                HybridCore.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openPendingPages();
                    }
                });
            }

            @Override
            public void onDeactivated() {
            }
        });
    }

    public static synchronized CachedStartActivityManager getInstance() {
        if (mInstance == null) {
            mInstance = new CachedStartActivityManager();
        }
        return mInstance;
    }

    /**
     * Queues a gmu URL with openGmu's data and bundle.
     */
    public synchronized void addPushOpenParams(String url, JSONObject data, Bundle bundle) {
        mPendingPages.add(new Object[]{url, data, bundle});
    }

    private void openPendingPages() {
        ArrayList<Object[]> pages;
        synchronized (this) {
            if (mPendingPages.isEmpty()) {
                return;
            }
            pages = new ArrayList<>(mPendingPages);
            mPendingPages.clear();
        }
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        for (Object[] page : pages) {
            LogUtils.d(TAG, "打开后台时缓存的页面: " + page[0]);
            GmuManager.getInstance().openGmu(activity, (String) page[0], (JSONObject) page[1], (Bundle) page[2]);
        }
    }
}
