package com.wellebex.gmubase.manager;

import android.app.Application;

/**
 * 模块初始化器的基类。子类登记在 META-INF/services/com.wellebex.gmubase.manager.DefaultAppInitializerImpl
 * 中，由 AppInitServices 在 Application 创建时按 priority() 从大到小依次调用。
 */
public class DefaultAppInitializerImpl {

    /**
     * Application 创建时调用
     *
     * @return 是否做了初始化
     */
    public boolean initOnApplicationCreate(Application application) {
        return false;
    }

    /**
     * 用户同意隐私协议后调用
     *
     * @return 是否做了初始化
     */
    public boolean initAfterPrivacy() {
        return false;
    }

    /**
     * 优先级，越大越先执行
     */
    public int priority() {
        return 0;
    }
}
