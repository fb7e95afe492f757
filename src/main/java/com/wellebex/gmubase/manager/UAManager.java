/*
 * Builds a user-agent string that carries device and platform fields, and merges it into an
 * existing user agent together with an optional extra tag and a stored custom suffix.
 * getDefaultLightUA assembles the device segment from the device model, the Android release, the
 * device id from GMUServiceHelper and the screen size from HybridCore's context. getLightUA either
 * rewrites a LightOS marker that is already in the input or appends that segment. getCustomUA and
 * setCustomUA share a single preference key.
 */
package com.wellebex.gmubase.manager;

import android.os.Build;
import android.text.TextUtils;

import com.wellebex.gmubase.network.GMUServiceHelper;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

/**
 * UA 管理器
 */
public class UAManager {

    /**
     * 获取Light的默认UA
     */
    public static String getDefaultLightUA() {
        // Every field starts with a space, so the result can be appended straight onto an existing
        // user agent, giving " dev/<model> sys/android sysv/<release> ... LightOS/web".
        StringBuffer stringBuffer = new StringBuffer("");
        stringBuffer.append(" dev/");
        stringBuffer.append(Build.MODEL);
        stringBuffer.append(" sys/android");
        stringBuffer.append(" sysv/");
        stringBuffer.append(Build.VERSION.RELEASE);
        // The did field is left out when the id is null or empty; getDeviceUUID returns null on
        // the privacy page.
        if (!TextUtils.isEmpty(GMUServiceHelper.getInstance().getDeviceUUID())) {
            stringBuffer.append(" did/");
            stringBuffer.append(GMUServiceHelper.getInstance().getDeviceUUID());
        }
        stringBuffer.append(" fwv/1.0.0");
        stringBuffer.append(" rt/");
        // Screen size is written as width*height in pixels, for example 1080*2340, so HybridCore
        // must already hold a context.
        stringBuffer.append(HybridCore.getInstance().getContext().getResources().getDisplayMetrics().widthPixels + "*" + HybridCore.getInstance().getContext().getResources().getDisplayMetrics().heightPixels);
        stringBuffer.append(" LightOS/web");
        return stringBuffer.toString();
    }

    /**
     * 修改userAgent,添加小程序UA字段
     */
    public static String getLightUA(String userAgent, String extraUA) {
        // A null or empty user agent is returned unchanged.
        if (TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }

        try {
            String customUA = getCustomUA();
            // When a LightOS marker is already present, only the marker is edited and neither the
            // default segment nor the custom UA is added again, so repeated calls do not stack
            // fields.
            if (userAgent.contains("LightOS/web") || userAgent.contains("LightOS/native")) {//如果UA里存在LightOS/web 则进行替换,否则追加
                if (userAgent.contains("LightOS/web(")) {
                    // Takes the text from the marker up to the first ")" after it, e.g.
                    // "LightOS/web(old)". It is replaced by the new tag, or removed entirely when
                    // extraUA is empty.
                    String hasDefineStr = userAgent.substring(userAgent.indexOf("LightOS/web("), userAgent.indexOf(")", userAgent.indexOf("LightOS/web(")) + 1);
                    if (TextUtils.isEmpty(extraUA)) {
                        return userAgent.replace(hasDefineStr, "");
                    }
                    return userAgent.replace(hasDefineStr, "LightOS/web(" + extraUA + ")");
                } else if (userAgent.contains("LightOS/native(")) {
                    String hasDefineStr = userAgent.substring(userAgent.indexOf("LightOS/native("), userAgent.indexOf(")", userAgent.indexOf("LightOS/native(")) + 1);
                    if (TextUtils.isEmpty(extraUA)) {
                        return userAgent.replace(hasDefineStr, "");
                    }
                    return userAgent.replace(hasDefineStr, "LightOS/native(" + extraUA + ")");
                } else if (userAgent.contains("LightOS/web")) {
                    // A bare marker gets the extra tag appended in parentheses.
                    return userAgent.replace("LightOS/web", "LightOS/web(" + extraUA + ")");
                } else if (userAgent.contains("LightOS/native")) {
                    return userAgent.replace("LightOS/native", "LightOS/native(" + extraUA + ")");
                }
                return userAgent;
            }

            String defaultUA = getDefaultLightUA();
            if (TextUtils.isEmpty(extraUA)) {
                // With no extraUA the result is the input, then the device segment, a space and
                // the custom UA.
                return userAgent + defaultUA + " " + customUA;
            }

            // With extraUA "abc" the segment ends in "LightOS/web(abc) ", which is the
            // parenthesised form the replace branches match on a later call.
            return userAgent + defaultUA + "(" + extraUA + ") " + customUA;
        } catch (Exception e) {
            // Any exception, such as a missing context, falls through to returning the input
            // unchanged.
            e.printStackTrace();
        }

        return userAgent;
    }

    public static String getCustomUA() {
        return SharedPreferencesManager.getStringPreferenceSaveValue("light_custom_user_agent");
    }

    public static void setCustomUA(String customUA) {
        SharedPreferencesManager.setPreferenceValue("light_custom_user_agent", customUA);
    }

}
