/*
 * Tells whether a client app is installed by asking the package manager for its package info. Four
 * checks use the context held by HybridCore and one takes the caller's context; all of them go
 * through isInstalled with a fixed package name.
 */
package com.wellebex.share.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Asks the package manager whether a share/login client app is installed.
 */
public class CheckClientUtil {

    private static final String PACKAGE_WECOM = "com.tencent.wework";
    private static final String PACKAGE_QQ = "com.tencent.mobileqq";
    private static final String PACKAGE_WEIXIN = "com.tencent.mm";
    private static final String PACKAGE_WEIBO = "com.sina.weibo";
    private static final String PACKAGE_DINGTALK = "com.alibaba.android.rimet";

    public static boolean isWecomInstall() {
        return isInstalled(HybridCore.getInstance().getContext(), PACKAGE_WECOM);
    }

    public static boolean isQQInstall() {
        return isInstalled(HybridCore.getInstance().getContext(), PACKAGE_QQ);
    }

    public static boolean isWxInstall() {
        return isInstalled(HybridCore.getInstance().getContext(), PACKAGE_WEIXIN);
    }

    public static boolean isWeiboInstall() {
        return isInstalled(HybridCore.getInstance().getContext(), PACKAGE_WEIBO);
    }

    public static boolean isDingdingInstall(Context context) {
        return isInstalled(context, PACKAGE_DINGTALK);
    }

    /**
     * A null context counts as not installed, and a lookup that throws NameNotFoundException gives
     * false. Flag 0 asks for no extra package details, since only the lookup's success matters.
     */
    private static boolean isInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
