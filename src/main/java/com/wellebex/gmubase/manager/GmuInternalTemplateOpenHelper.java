package com.wellebex.gmubase.manager;

import android.app.Activity;

import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the framework's own pages that the app configures by gmu config.
 */
public class GmuInternalTemplateOpenHelper {
    private static final String TAG = "GmuInternalTemplateOpenHelper";

    /**
     * Opens the start-up ad page, gmu://ad, when the app ships an "ad" gmu config.
     *
     * @return true when the ad page opened
     */
    public static boolean openAd(Activity activity) {
        if (GmuManager.getInstance().loadGmuConfig("ad") == null) {
            return false;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("animated", false);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage());
        }
        return GmuManager.getInstance().openGmu(activity, "gmu://ad", data, null) == 0;
    }
}
