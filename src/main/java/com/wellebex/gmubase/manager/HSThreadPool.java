/*
 * Runs background work on a cached thread pool, which creates threads on demand and reuses idle
 * ones. getInstance lazily builds one shared pool under a class lock, while each constructor call
 * creates a separate pool with its own threads.
 */
package com.wellebex.gmubase.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 后台任务线程池。getInstance() 为共享池；new HSThreadPool() 得到一个独立的池。
 */
public class HSThreadPool {
    private static HSThreadPool mInstance;

    private final ExecutorService mExecutor;

    public HSThreadPool() {
        mExecutor = Executors.newCachedThreadPool();
    }

    public static synchronized HSThreadPool getInstance() {
        if (mInstance == null) {
            mInstance = new HSThreadPool();
        }
        return mInstance;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    public Future<?> submit(Runnable runnable) {
        return mExecutor.submit(runnable);
    }
}
