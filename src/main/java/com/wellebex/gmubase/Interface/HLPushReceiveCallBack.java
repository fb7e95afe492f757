package com.wellebex.gmubase.Interface;

import android.os.Bundle;

/**
 * 推送消息接收回调
 */
public interface HLPushReceiveCallBack {

    /**
     * 收到推送消息
     */
    void onResult(String key, Bundle params);

    /**
     * 用户点击推送消息
     */
    void onAction(String action, Bundle params);
}
