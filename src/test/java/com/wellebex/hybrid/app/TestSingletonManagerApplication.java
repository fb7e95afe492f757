package com.wellebex.hybrid.app;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.network.GMUServiceHelper;
import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.split.SplitFragmentWrapperActivity;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.plugin.GMUGlobalJSBridge;
import com.wellebex.update.GmuOfflinePackManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric uses this "Test" + manifest application class in place of SingletonManagerApplication.
 * Robolectric creates a new Application (with a new sandbox folder) for every test but keeps the
 * classes loaded, so the process-wide state of the start is reset here first, as a new process would
 * have it: the framework singletons, the context kept by the preference store and the values read
 * once from the sandbox path. It then waits for the start's deployment of the bundled files.
 */
public class TestSingletonManagerApplication extends SingletonManagerApplication {

    @Override
    public void onCreate() {
        set(HybridCore.class, "instance", null);
        ((Map<?, ?>) get(HybridCore.class, "mMemoryConfig")).clear();
        ((Map<?, ?>) get(GmuOfflinePackManager.class, "LOAD_OFFLINE_URL_MAP")).clear();
        ((Map<?, ?>) get(GmuOfflinePackManager.class, "LOAD_OFFLINE_COUNT_MAP")).clear();
        ((Map<?, ?>) get(GMUGlobalJSBridge.class, "HANDLERS")).clear();
        ((Map<?, ?>) get(GMUGlobalJSBridge.class, "WAITING")).clear();
        set(GMUServiceHelper.class, "mInstance", null);
        set(GMULicenseManager.class, "mInstance", null);
        set(GmuManager.class, "mInstance", null);
        set(JSAPIManager.class, "mInstance", null);
        set(JSAPIManager.class, "StreamDirectory", AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream");
        JSAPIManager.preset_offlineVersionJsApiMap.clear();
        JSAPIManager.offlineVersionJsApiMap.clear();
        set(GmuUtils.class, "mRootPath", AppConfig.QII_LOCAL_FILE_PATH);
        set(GmuUtils.class, "mRootPathLength", AppConfig.QII_LOCAL_FILE_PATH.length());
        set(SharedPreferencesManager.class, "sContext", null);
        set(GmuSplitParamsReader.class, "mainGmuJson", null);
        set(SplitRuleRegister.class, "INSTANCE", null);
        SplitRuleRegister.foldState = SplitRuleRegister.FOLD_STATE_UNKNOWN;
        SplitFragmentWrapperActivity.SPLIT_ACTIVITY_COUNT.set(0);
        super.onCreate();
        // the first run's copy of www/gmu/stream runs on pool threads: wait for it, so every test starts
        // on a deployed sandbox and no copy of this start runs on into the next test's sandbox
        long end = System.currentTimeMillis() + 20000;
        while (!"false".equals(HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING"))
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Class<?> cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
