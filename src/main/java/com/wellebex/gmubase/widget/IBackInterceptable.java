package com.wellebex.gmubase.widget;

/**
 * 可拦截返回键事件的接口
 */
public interface IBackInterceptable {

    /**
     * 接收返回键事件
     * @param errorCode 错误码
     * @return 拦截标志
     */
    int onInterceptBackRequest(int errorCode);


}
