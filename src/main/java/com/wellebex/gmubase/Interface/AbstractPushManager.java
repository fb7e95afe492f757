/*
 * Finds the push module once through ServiceLoader, caches it, and gives subclasses the push type
 * and receive callback.
 */
package com.wellebex.gmubase.Interface;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 推送模块的入口。推送模块通过 META-INF/services 注册自己的实现，
 * 没有集成推送模块时 getInstance() 返回 null。
 */
public abstract class AbstractPushManager {

    private static final String TAG = "AbstractPushManager";

    private static AbstractPushManager sInstance;
    /**
     * Set before the lookup, so a failed or empty lookup is never retried, and later calls return
     * the cached result, possibly null.
     */
    private static boolean sLoaded = false;

    /**
     * 推送类型：1 表示应用在后台时也处理推送点击
     */
    protected int mPushType = 0;

    protected HLPushReceiveCallBack mReceivePushCallBack;

    /**
     * synchronized so that concurrent first calls run the lookup only once.
     */
    public static synchronized AbstractPushManager getInstance() {
        if (!sLoaded) {
            sLoaded = true;
            try {
                Iterator<AbstractPushManager> iterator = ServiceLoader.load(AbstractPushManager.class).iterator();
                if (iterator.hasNext()) {
                    // Only the first registered provider is used.
                    sInstance = iterator.next();
                }
            } catch (Throwable e) {
                LogUtils.e(TAG, "load push module fail: " + e.getMessage());
            }
            if (sInstance == null) {
                LogUtils.d(TAG, "no push module");
            }
        }
        return sInstance;
    }

    public static int getType() {
        AbstractPushManager manager = getInstance();
        // Without a module the type is 0.
        return manager == null ? 0 : manager.mPushType;
    }

    public abstract void registerPush(HLPushRegisterCallBack callBack);

    public void setReceivePushCallBack(HLPushReceiveCallBack callBack) {
        mReceivePushCallBack = callBack;
    }
}
