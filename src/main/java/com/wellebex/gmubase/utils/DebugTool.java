/*
 * Answers debug-only questions: whether the app is built debuggable, and two preference-driven
 * switches that also require a debuggable build.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 调试开关。isDebug 为应用的 debuggable 标志；另两个开关只在调试包中生效，
 * 由偏好 "light_debug_jsapi_permission" / "light_debug_update_sandbox" 为 "true" 打开。
 */
public class DebugTool {

    public static boolean isDebug() {
        HybridCore core = HybridCore.getInstance();
        // Until the core has a context, isDebug is false, and that also turns both switches off.
        Context context = core == null ? null : core.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugGlobalJSAPIPermissionSwitch() {
        // The debuggable check runs first, so release builds never read the preference. Comparing
        // from the literal accepts a null value.
        return isDebug() && "true".equals(SharedPreferencesManager.getStringPreferenceSaveValue("light_debug_jsapi_permission"));
    }

    public static boolean isDebugUpdateLightSandboxResource() {
        return isDebug() && "true".equals(SharedPreferencesManager.getStringPreferenceSaveValue("light_debug_update_sandbox"));
    }
}
