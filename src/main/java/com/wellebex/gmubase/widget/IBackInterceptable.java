package com.wellebex.gmubase.widget;

/**
 * 可拦截返回键事件的接口
 */
public interface IBackInterceptable {

    /**
     * 接收返回键事件
     * @param backCount 请求后退的页数
     * @return 页面自己处理掉的后退页数
     */
    int onInterceptBackRequest(int backCount);


}
