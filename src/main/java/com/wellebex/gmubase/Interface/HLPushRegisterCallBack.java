package com.wellebex.gmubase.Interface;

/**
 * 推送注册结果回调
 */
public interface HLPushRegisterCallBack {

    /**
     * @param result 推送模块返回的注册结果（如设备token）
     */
    void onResult(String result);
}
