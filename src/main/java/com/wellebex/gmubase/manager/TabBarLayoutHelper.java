/*
 * Decides, from the main config and the current window, whether the tab bar goes on the left. The
 * current screen width must reach the smallest positive breakpoint. Then the device type, derived
 * from the fold check and the smallest screen width, must match a listed entry, unless that list
 * is missing or empty.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.res.Configuration;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 决定TabBar放在左侧还是底部。main配置(config)中：
 * leftBreakpoints：宽度断点(dp)数组，当前窗口宽度达到其中最小的断点时使用左侧TabBar，未配置则始终在底部；
 * leftSupportedDevices：允许左侧TabBar的设备类型("phone"、"tablet"、"foldable")，未配置或为空表示不限。
 */
public class TabBarLayoutHelper {

    private static final String TAG = "TabBarLayoutHelper";

    public static boolean shouldUseLeftTabBar(Activity activity, JSONObject mainConfig) {
        if (activity == null || mainConfig == null) {
            return false;
        }
        JSONArray breakPoints = mainConfig.optJSONArray("leftBreakpoints");
        if (breakPoints == null || breakPoints.length() == 0) {
            return false;
        }
        int minBreakPoint = Integer.MAX_VALUE;
        for (int i = 0; i < breakPoints.length(); i++) {
            // Non-numeric and non-positive entries are ignored. If none is positive, minBreakPoint
            // stays Integer.MAX_VALUE and the width check below returns false. Example: [900, 600,
            // 0] gives 600.
            int value = breakPoints.optInt(i, Integer.MAX_VALUE);
            if (value > 0 && value < minBreakPoint) {
                minBreakPoint = value;
            }
        }
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.screenWidthDp < minBreakPoint) {
            return false;
        }
        JSONArray supportDevices = mainConfig.optJSONArray("leftSupportedDevices");
        if (supportDevices == null || supportDevices.length() == 0) {
            return true;
        }
        String deviceType = getDeviceType(configuration);
        for (int i = 0; i < supportDevices.length(); i++) {
            // Matching ignores case, so "Tablet" in the config matches "tablet".
            if (deviceType.equalsIgnoreCase(supportDevices.optString(i))) {
                return true;
            }
        }
        LogUtils.d(TAG, "[LeftTabBar] device type " + deviceType + " not in leftSupportedDevices");
        return false;
    }

    /**
     * 折叠屏为"foldable"，最小宽度达到600dp为"tablet"，其余为"phone"
     */
    private static String getDeviceType(Configuration configuration) {
        if (GmuUtils.isFoldingScreen()) {
            return "foldable";
        }
        // A foldable is reported as "foldable" even when its smallest width is 600 dp or more,
        // because that check runs first.
        if (configuration.smallestScreenWidthDp >= 600) {
            return "tablet";
        }
        return "phone";
    }
}
