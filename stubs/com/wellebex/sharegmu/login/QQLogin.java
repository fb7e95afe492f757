package com.wellebex.sharegmu.login;

/*
 * Stand-in for QQ sign-in: not the QQ SDK. It checks whether QQ is installed, as CheckClientUtil
 * does, and never signs anyone in: login answers the page with a failure.
 */

import android.app.Activity;
import android.content.Intent;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.share.utils.CheckClientUtil;

public class QQLogin {

    public QQLogin(Activity activity) {
    }

    public boolean isQQInstalled(Activity activity) {
        return CheckClientUtil.isQQInstall();
    }

    public void login(Activity activity, IPluginCallback callback) {
        if (callback != null) {
            callback.sendFailInfoJavascript(null, "10000", "QQ登录不可用:未集成登录服务");
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("QQLogin", "handleOnActivityResult: stand-in, no sign-in service");
    }
}
