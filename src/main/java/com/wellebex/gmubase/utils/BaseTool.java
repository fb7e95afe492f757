/*
 * Reads version values from the app's package info, compares dotted version strings, and reports
 * the device brand and whether su binaries exist. Package lookups that fail are logged and turned
 * into empty strings.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;

/**
 * 应用版本、设备信息与版本号比较
 */
public class BaseTool {

    public static String getAppVersionNumber(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LogUtils.e("BaseTool", e.getMessage());
            return null;
        }
    }

    /**
     * 比较版本号 a 与 b：a 大返回 1，相等返回 0，a 小返回 -1。
     * 按 "." 分段比较，数字段按数值，其他按文本；缺少的段视为 0；null 最小。
     */
    public static int compareVersion(String a, String b) {
        if (a == null || b == null) {
            // Example: (null, "1.0") returns -1, ("1.0", null) returns 1, and two nulls return 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        int len = Math.max(as.length, bs.length);
        for (int i = 0; i < len; i++) {
            // Padding missing parts with "0" makes "1.2" and "1.2.0" compare equal.
            String pa = i < as.length ? as[i] : "0";
            String pb = i < bs.length ? bs[i] : "0";
            int result;
            try {
                // Numeric parts compare by value, so "1.10" is greater than "1.9". If either part
                // is not a number, the pair compares as text. For example, "1.2a" against "1.10"
                // compares "2a" with "10", and "2a" is greater.
                result = Long.compare(Long.parseLong(pa), Long.parseLong(pb));
            } catch (NumberFormatException e) {
                result = pa.compareTo(pb);
            }
            if (result != 0) {
                return result > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * 设备是否已 root（存在 su 可执行文件）
     */
    public static boolean isDeviceRoot() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
        // Returns true on the first of these paths that exists; only the file's presence is
        // checked.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
