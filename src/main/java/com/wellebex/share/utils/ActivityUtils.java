package com.wellebex.share.utils;

import android.app.Activity;
import android.content.Context;

public class ActivityUtils {

    /**
     * @return true if the context is an Activity that is finishing or destroyed
     */
    public static boolean isActivityFinished(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}
