/*
 * Checks local offline-package files with the offline pack manager's safety check and has that
 * manager re-fetch any file that fails. Core resources are checked, and their re-fetch requested,
 * on the calling thread, which then gets the check result. Other resources are checked on the
 * shared background pool, and the outcome of the re-fetch goes only to the listener.
 */
package com.wellebex.gmubase.manager;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.update.GmuOfflinePackManager;

/**
 * 离线包资源防篡改加载：按摘要清单校验本地文件，校验不通过时从兜底地址重新拉取该文件
 */
public class SafeResourceLoader {

    private static final String TAG = "gmubase-SafeResourceLoader";

    private static SafeResourceLoader mInstance;

    private SafeResourceLoader() {
    }

    public static synchronized SafeResourceLoader getInstance() {
        if (mInstance == null) {
            mInstance = new SafeResourceLoader();
        }
        return mInstance;
    }

    /**
     * 核心资源（html、js）：同步校验，不安全时同步重新拉取
     *
     * @param url 本地离线包文件地址（file://...）
     * @return 校验结果
     */
    public LocalResourceInfo loadSafeDataForCoreURLSync(String url) {
        LocalResourceInfo info = GmuOfflinePackManager.getInstance().checkLocalOfflineFileSafe(url);
        if (!info.isSafe()) {
            LogUtils.w(TAG, "离线资源校验失败: code=" + info.getResErrorCode() + ", url=" + url + "，重新拉取");
            GmuOfflinePackManager.getInstance().reCoverOfflineSync(url);
        }
        // The returned info is the result of the check made before the re-fetch, so isSafe() stays
        // false even after recovery was requested.
        return info;
    }

    /**
     * 其他资源：在后台校验，不安全时异步重新拉取，结果交给 listener
     *
     * @param url      本地离线包文件地址（file://...）
     * @param listener 重新拉取结果监听，可为 null
     */
    public void loadSafeDataForURL(final String url, final IInterceptListener listener) {
        HSThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LocalResourceInfo info = GmuOfflinePackManager.getInstance().checkLocalOfflineFileSafe(url);
                // When the file passes the check, nothing is re-fetched and the listener is never
                // called.
                if (!info.isSafe()) {
                    LogUtils.w(TAG, "离线资源校验失败: code=" + info.getResErrorCode() + ", url=" + url + "，重新拉取");
                    GmuOfflinePackManager.getInstance().reCoverOfflineAsync(url, listener);
                }
            }
        });
    }
}
