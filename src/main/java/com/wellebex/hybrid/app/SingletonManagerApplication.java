/*
 * Holds objects for the process lifetime and starts the app's hybrid framework. attachBaseContext
 * sets up AppConfig. onCreate then creates the framework, hands the license path to the service
 * helper, lists deployed gmu files and copies bundled assets into the sandbox. A shared counter in
 * the copy callback writes the version config once the three first-run copies report back.
 */
package com.wellebex.hybrid.app;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.ICopyAssetsResource;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.network.GMUServiceHelper;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 应用的 Application：持有框架单例，启动时创建框架、加载 license、把随包资源部署到沙盒。
 */
public class SingletonManagerApplication extends Application {
    private static final String TAG = "SingletonManagerApp";
    /** 首次运行时 www、gmu、stream 各回调一次 copyFirstRun */
    private static final int FIRST_RUN_COPY_COUNT = 3;

    /**
     * Strong references that keep each added object reachable as long as this Application lives.
     */
    private final List<Object> mSingletons = new ArrayList<>();

    /**
     * 由 Application 持有单例，使其与进程同生命周期
     */
    public void addSingleton(Object singleton) {
        // contains() compares with equals, so an equal object is skipped, and null is ignored.
        if (singleton != null && !mSingletons.contains(singleton)) {
            mSingletons.add(singleton);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // super runs first so the base context exists before AppConfig.init uses this Application.
        super.attachBaseContext(base);
        // 沙盒路径须在任何读取它的类（JSAPIManager、GmuUtils ...）加载前设定
        AppConfig.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 1.创建框架（其中执行各模块的初始化器）
        HybridCore.initHybridFramework(this);

        // 2.license 与网络业务
        GMUServiceHelper.getInstance().init(GMULicenseManager.getInstance().getLicensePath());
        // A missing light id is only logged; startup continues and only license-dependent requests
        // fail.
        if (TextUtils.isEmpty(GMULicenseManager.getInstance().getLightId())) {
            LogUtils.e(TAG, "LIGHT_LICENSE 无效或不存在, 依赖 license 的服务请求不可用");
        }

        // 3.部署随包资源到沙盒
        final Context context = getApplicationContext();
        final HybridCore core = HybridCore.getInstance();
        // The anonymous callback cannot change a local int, so the count lives in an
        // AtomicInteger, which also stays correct if copy callbacks arrive on different threads.
        final AtomicInteger firstRunCopies = new AtomicInteger(0);
        // 沙盒中已部署的 gmu 文件列表（GmuUtils.checkFile 查找社交分享配置用）
        GmuUtils.listGmu(new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER));
        GmuUtils.copyFilesFromAssets(new ICopyAssetsResource() {
            @Override
            public void copyFirstRun() {
                // 三类资源都拷贝完成后记下已运行过以及当前版本，下次启动走版本检查
                if (firstRunCopies.incrementAndGet() == FIRST_RUN_COPY_COUNT) {
                    GmuUtils.listGmu(new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER));
                    core.writeConfig("APP_VERSION", BaseTool.getAppVersionNumber(context));
                    core.writeConfig("APP_VERSION_CODE", BaseTool.getVersionCode(context));
                    // Stored as the string "false", not a boolean.
                    core.writeConfig("APP_IS_FIRST_RUNNING", "false");
                    LogUtils.i(TAG, "资源已部署到沙盒: " + AppConfig.QII__LOCAL_FILEPATH_TRANSFER);
                }
            }

            @Override
            public void copyStreamResource() {
                LogUtils.d(TAG, "离线包资源已部署");
                // Once stream resources are in place, the offline pack manager records the preset
                // stream hashes.
                GmuOfflinePackManager.getInstance().storePresetStreamHashJSON(context);
            }

            @Override
            public void copyCoverage() {
                LogUtils.d(TAG, "资源已更新");
            }
        });
    }
}
