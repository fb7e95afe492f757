/*
 * Hooks offline-pack housekeeping into app startup. parseServiceGMU runs synchronously on the
 * calling thread. A pool task then runs only in the main process: it unzips leftover zips,
 * requests a full pack update, and finally prunes old version directories for each cached pack.
 * Pruning runs after unzipping, so versions just extracted count when the server version is
 * checked.
 */
package com.wellebex.servicegmu;

import android.app.Application;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceGmuInit extends DefaultAppInitializerImpl {

    private HSThreadPool pool = HSThreadPool.getInstance();
    @Override
    public boolean initOnApplicationCreate(Application application) {
        LightRequestHelper.getInstance().parseServiceGMU();
        // 在主进程中异步清理非服务器版本的离线包文件夹
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String currentProcessName = GmuUtils.getCurrentProcessName(HybridCore.getInstance().getContext());
                // Android names the main process after the package, so secondary processes skip
                // this file work.
                if(HybridCore.getInstance().getContext().getPackageName().equals(currentProcessName)){
                    // 解压上次遗留的离线包 zip
                    OfflineUpdateManager.getInstance().checkAndUnzipAllTempFile();
                    // 向部署网关全量更新离线包（无 license 时不发请求）
                    OfflineUpdateManager.getInstance().fullPackUpdate(HybridCore.getInstance().getContext());
                    // 清理离线包
                    // 读取离线包缓存
                    ConcurrentHashMap<String, String> offlineCache = OfflineLocalCacheUtils.getAllOfflineWidgetCache();
                    if (offlineCache != null && !offlineCache.isEmpty()) {
                        for (Map.Entry<String, String> entry : offlineCache.entrySet()) {
                            // The pack name is the cache key up to its first dot, e.g. "demo.x"
                            // gives "demo". Only JSONException is caught, so a malformed value
                            // skips that entry alone.
                            try {
                                // 离线包名
                                String vHostName = entry.getKey().substring(0, entry.getKey().indexOf("."));
                                // 缓存中记录的服务器版本号
                                String version = (new JSONObject(entry.getValue())).optString("version");
                                // 获得服务器版本的文件
                                File worthFile = OfflineFileUtils.getOfflineSourceFile(vHostName, version);
                                // 服务器版本已经成功读取，清理其它旧版本
                                if (!TextUtils.isEmpty(version) && worthFile.exists() && GmuUtils.checkFolderIntegrity(vHostName, version)) {
                                    LogUtils.d("servicegmu", "离线包：" + vHostName + " 开始删除非【服务器版本：" + version + "】 的文件夹");
                                    // Pruning requires a non-empty version, an existing directory
                                    // for it and a passing integrity check. The server version is
                                    // always excluded from deletion, and a pack whose server
                                    // version is missing or incomplete is left untouched.
                                    OfflineFileUtils.deleteOtherVersionDir(vHostName, version);
                                    LogUtils.d("ServiceGmuInit", vHostName + "删除完成");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean initAfterPrivacy() {
        // Does no work after privacy consent and reports success.
        return true;
    }
}
