package com.wellebex.sharegmu.login;

/*
 * Stand-in for WeChat sign-in: not the WeChat SDK. It checks whether WeChat is installed, as
 * CheckClientUtil does, and never signs anyone in: login answers the page with a failure.
 */

import android.app.Activity;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.share.utils.CheckClientUtil;

public class WeiXinLogin {

    public WeiXinLogin(Activity activity) {
    }

    public boolean isWXAppInstalled() {
        return CheckClientUtil.isWxInstall();
    }

    public void login(Activity activity, IPluginCallback callback) {
        if (callback != null) {
            callback.sendFailInfoJavascript(null, "10000", "微信登录不可用:未集成登录服务");
        }
    }
}
