package com.wellebex.sharegmu.login;

/*
 * Stand-in for Weibo sign-in: not the Weibo SDK. It checks whether Weibo is installed, as
 * CheckClientUtil does, and never signs anyone in: login answers the page with a failure.
 */

import android.app.Activity;
import android.content.Intent;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.share.utils.CheckClientUtil;

public class WeiboLogin {

    public WeiboLogin(Activity activity) {
    }

    public boolean isWeiboInstalled(Activity activity) {
        return CheckClientUtil.isWeiboInstall();
    }

    public void login(IPluginCallback callback) {
        if (callback != null) {
            callback.sendFailInfoJavascript(null, "10000", "微博登录不可用:未集成登录服务");
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("WeiboLogin", "handleOnActivityResult: stand-in, no sign-in service");
    }
}
