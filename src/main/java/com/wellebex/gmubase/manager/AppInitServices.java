/*
 * Finds the module initializers registered through ServiceLoader, sorts them by priority from high
 * to low and calls initOnApplicationCreate on each in turn. Each call of
 * invokeInitOnApplicationCreate loads fresh instances. A failure to load or run one initializer is
 * logged and skipped.
 */
package com.wellebex.gmubase.manager;

import android.app.Application;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 找到各模块的初始化器（DefaultAppInitializerImpl 的子类，经 java.util.ServiceLoader 登记）并执行
 */
public class AppInitServices {
    private static final String TAG = "AppInitServices";
    private static AppInitServices mInstance;

    private AppInitServices() {
    }

    public static synchronized AppInitServices getInstance() {
        if (mInstance == null) {
            mInstance = new AppInitServices();
        }
        return mInstance;
    }

    private List<DefaultAppInitializerImpl> loadInitializers() {
        List<DefaultAppInitializerImpl> initializers = new ArrayList<>();
        Iterator<DefaultAppInitializerImpl> iterator = ServiceLoader.load(DefaultAppInitializerImpl.class,
                DefaultAppInitializerImpl.class.getClassLoader()).iterator();
        while (iterator.hasNext()) {
            // A registered class that cannot be loaded fails inside next(), so the failure is
            // caught for that entry alone and is not caught around the whole loop.
            try {
                initializers.add(iterator.next());
            } catch (Throwable e) {
                // 登记了但不在本包中的模块
                LogUtils.e(TAG, "初始化器加载失败: " + e.getMessage());
            }
        }
        Collections.sort(initializers, new Comparator<DefaultAppInitializerImpl>() {
            @Override
            public int compare(DefaultAppInitializerImpl o1, DefaultAppInitializerImpl o2) {
                // The reversed arguments give descending order: priorities 0, 10, 5 run as 10, 5,
                // 0. Collections.sort is stable, so equal priorities keep ServiceLoader order.
                return Integer.compare(o2.priority(), o1.priority());
            }
        });
        return initializers;
    }

    /**
     * 按优先级执行各模块的 initOnApplicationCreate；一个模块出错不影响其它模块
     */
    public void invokeInitOnApplicationCreate(Application app) {
        for (DefaultAppInitializerImpl initializer : loadInitializers()) {
            try {
                // The returned flag is only logged; it does not change which initializers run
                // next.
                boolean done = initializer.initOnApplicationCreate(app);
                LogUtils.d(TAG, initializer.getClass().getName() + " 初始化: " + done);
            } catch (Throwable e) {
                LogUtils.e(TAG, initializer.getClass().getName() + " 初始化失败: " + e.getMessage());
            }
        }
    }
}
