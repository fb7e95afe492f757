/*
 * stopService only writes a debug log; it touches neither the context nor any service.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;

/**
 * 多进程配置服务。本工程的多进程数据由 {@link MultiProcessDataHelper} 直接读写文件，
 * 不启动服务，所以退出时没有服务要停止。
 */
public class MultiProcessConfigHelper {

    public static void stopService(Context context) {
        LogUtils.d("MultiProcessConfigHelper", "stopService: no config service running");
    }
}
