/*
 * Acts as the process-wide hub of a hybrid page framework. initHybridFramework builds one instance
 * bound to the Application, which owns the template parser, the configuration store and the page
 * containers, and registers an activity lifecycle listener. Containers are chosen by mode: with no
 * mini-app key set, or when the current key is flagged as app mode, the single app container is
 * used; otherwise each key gets its own PageManager, created on first use. The lifecycle listener
 * tracks the current activity through a weak reference, counts started activities to raise
 * foreground and background callbacks, and forwards every event to registered activity callbacks.
 * Config, encrypted values and a static in-memory map are thin wrappers over HybridConfig, the
 * storage manager and DataCache, and openPage resolves a template name to an activity class and
 * starts it.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.Interface.IAppPreviewLogManager;
import com.wellebex.gmubase.Interface.ILightStorageManager;
import com.wellebex.gmubase.Interface.ILightStorageManager.Scope_type;
import com.wellebex.gmubase.utils.DataCache;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.hybrid.app.SingletonManagerApplication;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HybridCore {
    private static final String TAG = "HybridCore";
    public final static Pattern SCHEMA_PATTERN = Pattern.compile("^\\w+://", Pattern.CASE_INSENSITIVE);
    /**
     * Bound to the main looper when the class loads, so anything posted to it runs on the UI
     * thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance per process, because the field is static. It is written by the constructor and
     * again by initHybridFramework, and read by getInstance.
     */
    private static HybridCore instance = null;

    private Context mContext;
    private TemplateParser templateParser;
    private HybridConfig mConfig;

    private PageManager mPageManager;
    /**
     * Keys are mini-app keys. The map is created by enterXUIMode or by getPageManager, and each
     * entry is added lazily by getPageManager the first time its key is active.
     */
    private HashMap<String, PageManager> mLMAPageManagers;//小程序管理多容器
    /**
     * Null or empty means app mode. It is set by enterXUIMode and cleared by exitXUIMode, and
     * every getPageManager call reads it.
     */
    private String mMiniAppKey = null;
    /**
     * A key mapped to true shares the app container instead of getting its own entry in
     * mLMAPageManagers. A missing key counts as false.
     */
    private HashMap<String, Boolean> miniappIsAppMode = new HashMap<>();
    private ArrayList<IAppStateCallback> mAppStateCallbacks;
    private ArrayList<IActivityStateCallback> mActivityStateCallbacks;
    private ArrayList<OnApplicationDestroyListener> mAppDestroyListeners;

    /**
     * Static and starts false. Only the lifecycle listener changes it, on the transitions of its
     * started-activity count to and from zero.
     */
    private static boolean isAppBackground = false;
    /**
     * Static and held only in process memory, so values are lost when the process ends. Nothing
     * here persists it.
     */
    private static Map<String, String> mMemoryConfig = new HashMap<>();
    /**
     * Filled by initStorageModule through reflection. It stays null when the class is absent or is
     * not an ILightStorageManager, and storage-dependent methods such as clearScopeData and
     * dataMigrate then do nothing.
     */
    private static ILightStorageManager lightStorageManager = null;
    private static IAppPreviewLogManager mAppPreviewLogManager = null;

    private DialogFragment currentDialogFragment;

    /**
     * Weak so that a finished activity can still be collected. get() may return null after that.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;

    /**
     * Thrown by initHybridFramework when an instance already exists for a different Application.
     */
    public static class InstantiationException extends RuntimeException {
        public InstantiationException(String detailMessage) {
            super(detailMessage, null);
        }
    }

    /**
     * Defaults to DefaultAppReloadService and can be replaced through
     * setAppKillBySystemReopenListener.
     */
    private IAppKillBySystemReopenListener appKillBySystemReopenListener;

    protected HybridCore(Context context) {
        // Assigned first, so getInstance() already returns this object while the rest of the
        // constructor runs.
        instance = this;
        mContext = context.getApplicationContext();
        templateParser = new TemplateParser(mContext);
        mPageManager = new PageManager();
        // Runs before HybridConfig is created, so lightStorageManager is already set, or left
        // null, by the time the config object is built.
        initStorageModule(context);
        initAppPreviewLogManager();
        mConfig = new HybridConfig(mContext);
        mAppStateCallbacks = new ArrayList<>();
        mActivityStateCallbacks = new ArrayList<>();
        mAppDestroyListeners = new ArrayList<>();
        // The cast requires an Application. initHybridFramework always passes one; any other
        // Context would throw ClassCastException here.
        Application app = (Application) context;
        // Java runs field initializers before the constructor body, so mActivityLifecycleCallback
        // is already non-null at this point. The listener is registered once per instance.
        app.registerActivityLifecycleCallbacks(mActivityLifecycleCallback);
        appKillBySystemReopenListener = new DefaultAppReloadService();
    }

    /**
     * Initiate hybrid framework
     *
     * @param context
     */
    public static void initHybridFramework(Context context) {

        if (context == null) {
            LogUtils.e("gmubase", "HybridCore's context shouldn't be null!");
            throw new IllegalArgumentException("HybridCore's context shouldn't be null!");
        }
        Application application = null;
        // An Activity is resolved to its Application, so both kinds of caller bind to the same
        // object. Any other Context type, such as a Service, is rejected.
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        } else {
            LogUtils.e("gmubase", "HybridCore's context need be Application or Activity!");
            throw new IllegalArgumentException("HybridCore's context need be Application or Activity!");
        }

        // 单例类
        if (HybridCore.instance != null) {
            // The stored context is compared by reference. Re-initialising with the same
            // Application is a silent no-op; a different one throws.
            if (HybridCore.instance.getContext() != application)
            {
                LogUtils.e("gmubase", "Error: HybridCore perhaps has already be instanced, it can't be instanced again!");
                throw new InstantiationException("Error: HybridCore perhaps has already be instanced, it can't be instanced again!");
            }
            else
            {
                return;
            }
        }

        // The constructor has already set instance to this same object. This line reassigns it
        // explicitly.
        HybridCore.instance = new HybridCore(application);
        // Runs after the instance exists, so these init services see a non-null getInstance().
        AppInitServices.getInstance().invokeInitOnApplicationCreate(application);

        //这里用单例管理，这样统一管理
        if(application instanceof SingletonManagerApplication)
        ((SingletonManagerApplication) application).addSingleton(instance);

        LogUtils.d("gmubase", "初始化成功");
    }

    /**
     * 对存储模块进行初始化
     * @param context
     */
    public static void initStorageModule(Context context) {
        // Loads the storage manager by class name and calls its static getInstance(Context). If
        // the class is missing, ClassNotFoundException is caught and logged, and the field keeps
        // its previous value. An object of the wrong type sets the field to null.
        Class<?> cls;
        Object obj;
        try {
            cls = Class.forName("com.wellebex.storage.LightStorageManager");
            if (cls != null) {
                Method method = cls.getMethod("getInstance", Context.class);
                obj = method.invoke(null, context);
                if (obj instanceof ILightStorageManager) {
                    lightStorageManager = (ILightStorageManager) obj;
                } else {
                    lightStorageManager = null;
                }
            }

        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }

    }


    /**
     * Same reflective pattern as initStorageModule, but getInstance takes no arguments. Any
     * failure leaves mAppPreviewLogManager unchanged and only logs the message.
     */
    private static void initAppPreviewLogManager() {
        Class<?> cls;
        Object obj;
        try {
            cls = Class.forName("com.wellebex.lightview.apppreview.AppPreviewLogManager");
            if (cls != null) {
                Method method = cls.getMethod("getInstance");
                obj = method.invoke(null);
                if (obj instanceof IAppPreviewLogManager) {
                    mAppPreviewLogManager = (IAppPreviewLogManager) obj;
                } else {
                    mAppPreviewLogManager = null;
                }
            }

        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }

    }

    public static IAppPreviewLogManager getAppPreviewLogManager() {
        return mAppPreviewLogManager;
    }


    public static ILightStorageManager getLightStorageManager() {
        return lightStorageManager;
    }

    /**
     * @param context
     * @param hasCustomPageManager
     */
    public static void initHybridFramework(Context context, boolean hasCustomPageManager) {
        initHybridFramework(context);
        // Applies to whichever container getPageManager returns at call time. Right after a first
        // initialisation no mini-app key is set, so this is the app container.
        HybridCore.getInstance().getPageManager().setHasCustomPageManager(hasCustomPageManager);
    }

    /**
     * Get lightframework instance
     *
     * @return
     */
    public static HybridCore getInstance() {
        // Before initHybridFramework runs this returns null and only logs, so callers of the
        // chained getInstance().x() form would throw NullPointerException.
        if (instance == null) {
            LogUtils.d(TAG, "Error: HybridCore is null, perhaps it be released because GC!");
        }
        return instance;
    }

    public boolean isIsAppBackground() {
        return isAppBackground;
    }

    /**
     * Returns null if no activity was ever recorded or the recorded one has been collected.
     */
    public Activity getCurrentActivity() {
        Activity currentVisibleActivity = null;
        if (sCurrentActivityWeakRef != null) {
            currentVisibleActivity = sCurrentActivityWeakRef.get();
        }

        return currentVisibleActivity;
    }

    /**
     * Each call wraps the activity in a new weak reference, replacing the old one; a null activity
     * is accepted and makes getCurrentActivity return null.
     */
    public void setCurrentActivity(Activity activity) {
        // 维护一个全局的当前activity
        sCurrentActivityWeakRef = new WeakReference<>(activity);
    }

    public DialogFragment getCurrentDialogFragment() {
        return currentDialogFragment;
    }

    public void setCurrentDialogFragment(DialogFragment dialogFragment) {
        currentDialogFragment = dialogFragment;
    }

    public void dismissCurrentDialogFragment() {
        if (currentDialogFragment != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss can
            // throw after state is saved. Clearing the field afterwards makes repeated calls
            // no-ops.
            currentDialogFragment.dismissAllowingStateLoss();
            currentDialogFragment = null;
        }
    }

    /**
     * All mini-app manifests live as one JSON string under "miniappManifest" in
     * MultiProcessDataHelper, keyed by appid. The result is never null: absent data, unparsable
     * data or a missing appid all give an empty JSONObject.
     */
    public JSONObject getMiniManifestConfig(String appid) {
        String miniAppMainfest = MultiProcessDataHelper.getInstance().get("miniappManifest");
        JSONObject ret = null;
        if (!TextUtils.isEmpty(miniAppMainfest)) {
            try {
                ret = new JSONObject(miniAppMainfest).optJSONObject(appid);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (ret == null) return new JSONObject();
        return ret;
    }

    public void setMiniManifestConfig(String appid, JSONObject mainfest) {
        if (TextUtils.isEmpty(appid)) return;

        // A null or JSONObject.NULL manifest removes the entry. For example, stored
        // {"a":{},"b":{}} with ("a", null) becomes {"b":{}}; then ("b", null) leaves an empty
        // object, so the whole key is deleted.
        if (mainfest == null || mainfest == JSONObject.NULL){
            String miniAppMainfest = MultiProcessDataHelper.getInstance().get("miniappManifest");
            if (TextUtils.isEmpty(miniAppMainfest)) return;
            try {
                JSONObject originMainfest = new JSONObject(miniAppMainfest);
                originMainfest.remove(appid);
                if (originMainfest.length() == 0){
                    MultiProcessDataHelper.getInstance().delete("miniappManifest");
                } else {
                    MultiProcessDataHelper.getInstance().set("miniappManifest", originMainfest.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // Otherwise a read-modify-write: the stored object is parsed, the appid entry is replaced,
        // and the whole string is written back.
        String miniAppMainfest = MultiProcessDataHelper.getInstance().get("miniappManifest");
        JSONObject originMainfest = null;
        try {
            // Starts from an empty object when nothing is stored. An unparsable stored string
            // throws JSONException, which is caught, so nothing is written.
            if (TextUtils.isEmpty(miniAppMainfest)){
                originMainfest = new JSONObject();
            }else {
                originMainfest = new JSONObject(miniAppMainfest);
            }

            originMainfest.put(appid, mainfest);
            MultiProcessDataHelper.getInstance().set("miniappManifest", originMainfest.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public IAppKillBySystemReopenListener getAppKillBySystemReopenListener() {
        return appKillBySystemReopenListener;
    }

    public void setAppKillBySystemReopenListener(IAppKillBySystemReopenListener appKillBySystemReopenListener) {
        this.appKillBySystemReopenListener = appKillBySystemReopenListener;
    }

    public Context getContext() {
        return mContext;
    }

    public HybridConfig getConfig() {
        return mConfig;
    }

    public TemplateParser getTemplateParser() {
        // Recreated lazily if the field is null, so callers always get a parser.
        if (templateParser == null) {
            LogUtils.d(TAG, "Error: templateParser is null, perhaps it be released because GC!");
            templateParser = new TemplateParser(mContext);
        }
        return templateParser;
    }

    /**
     * 获取应用类型的容器
     *
     * @return
     */
    public PageManager getAppPageManager() {
        // Ignores the current mode and always returns the single app container, creating it if
        // missing.
        if (mPageManager == null) {
            mPageManager = new PageManager();
        }
        return mPageManager;
    }

    /**
     * 获取生效的容器
     * 小程序模式下按当前小程序key取出其专属容器
     *
     * @return
     */
    public PageManager getPageManager() {
        // Example: with key "mp1" flagged true, the app container is returned. With key "mp2"
        // unflagged, a PageManager("mp2") is created on the first call and the same object is
        // returned on later calls.
        if (!isMiniAppMode() || isMiniProgramAppMode(mMiniAppKey)) {

            if (mPageManager == null) {
                mPageManager = new PageManager();
            }
            return mPageManager;
        }


        if (mLMAPageManagers == null) {
            mLMAPageManagers = new HashMap<String, PageManager>();
        }

        if (!mLMAPageManagers.containsKey(mMiniAppKey)) {
            PageManager mLMAPageManager = new PageManager(mMiniAppKey);
            mLMAPageManagers.put(mMiniAppKey, mLMAPageManager);

        }

        return mLMAPageManagers.get(mMiniAppKey);
    }

    /**
     * App-mode mini apps resolve through getAppPageManager(), so they get the app container, not
     * an entry in the per-key map.
     */
    public PageManager getMiniAppPageManager(String templateName) {
        if (isMiniProgramAppMode(templateName)) return getAppPageManager();

        // Returns null for a key whose container has not yet been created by getPageManager.
        return mLMAPageManagers.get(templateName);
    }

    public HashMap<String, PageManager> getMiniAppPageManagers() {
        return mLMAPageManagers;
    }

    public boolean isMiniAppMode() {
        // An empty string counts the same as null, so it means app mode.
        return !TextUtils.isEmpty(mMiniAppKey);
    }

    public boolean isMiniProgramAppMode(String miniApp) {
        if (miniappIsAppMode == null) return false;

        if (miniappIsAppMode.containsKey(miniApp)) {
            // Only keys explicitly set through setMiniProgramAppMode can return true.
            return miniappIsAppMode.get(miniApp).booleanValue();
        }
        return false;
    }

    public void setMiniProgramAppMode(String miniApp, boolean isAppMode) {
        if (miniappIsAppMode == null) return;

        miniappIsAppMode.put(miniApp, isAppMode);
    }

    public void removeMiniProgramAppMode(String miniApp) {
        if (miniappIsAppMode == null) return;

        miniappIsAppMode.remove(miniApp);
    }

    public boolean isMainProcess() {
        // Finds the entry for this pid among the running processes. It is the main process only if
        // that entry's name equals the package name. A missing entry, or any exception such as a
        // null process list, yields false.
        try {
            int currentPid = Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == currentPid) {
                    return appProcess.processName.equals(getContext().getPackageName());
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 进入XUI模式
     *
     * @param key
     */
    public void enterXUIMode(String key) {
        // Only the map is created here. The container for this key is made on the next
        // getPageManager call.
        if (mLMAPageManagers == null) {
            mLMAPageManagers = new HashMap<String, PageManager>();
        }
        mMiniAppKey = key;
    }

    /**
     * 退出XUI模式
     */
    public void exitXUIMode() {
        // Containers stay in mLMAPageManagers, so entering the same key again reuses its
        // PageManager.
        mMiniAppKey = null;
    }

    public String getCurrentXUIKey() {
        return mMiniAppKey;
    }


    /**
     * To registerApp state collbacks
     *
     * @param cbs
     */
    public void registerAppStateCallbacks(IAppStateCallback cbs) {
        // Duplicates are allowed, and a callback registered twice is called twice.
        // ArrayList.remove in the remove methods drops only the first occurrence.
        mAppStateCallbacks.add(cbs);
    }

    public void removeAppStateCallBacks(IAppStateCallback cbs) { mAppStateCallbacks.remove(cbs); }

    public void registerAppDestroyListener(OnApplicationDestroyListener l) {
        mAppDestroyListeners.add(l);
    }
    public void removeAppDestroyListener(OnApplicationDestroyListener l) {mAppDestroyListeners.remove(l);}
    public void registerActivityStateCallbacks(IActivityStateCallback cbs) {
        mActivityStateCallbacks.add(cbs);
    }

    public void removeActivityStateCallBacks(IActivityStateCallback cbs) {
        mActivityStateCallbacks.remove(cbs);
    }

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
        // Counts activities that have started and not yet stopped. For example, A starts (0→1,
        // onActivated), B starts (2), A stops (1), B stops (1→0, onDeactivated).
        private int mActiveActivityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // A newly created activity becomes current immediately, before it is even resumed.
            setCurrentActivity(activity);

            // The size is re-read on every pass, so callbacks added during delivery are also
            // called in this round.
            for (int i = 0; i < mActivityStateCallbacks.size(); ++i) {
                IActivityStateCallback cbs = mActivityStateCallbacks.get(i);
                if (cbs != null) {
                    cbs.onActivityCreated(activity, savedInstanceState);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The foreground transition is checked before the count increments, so app-level
            // callbacks fire before the per-activity ones.
            if (mActiveActivityCount == 0) {
                isAppBackground = false;
                Log.v(TAG, ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
                for (int i = 0; i < mAppStateCallbacks.size(); ++i) {
                    IAppStateCallback cbs = mAppStateCallbacks.get(i);
                    if (cbs != null) {
                        cbs.onActivated();
                    }
                }
            }
            ++mActiveActivityCount;

            for (int i = 0; i < mActivityStateCallbacks.size(); ++i) {
                IActivityStateCallback cbs = mActivityStateCallbacks.get(i);
                if (cbs != null) {
                    cbs.onActivityStarted(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {


            // Resetting here makes a returning activity current again after another one was on
            // top.
            setCurrentActivity(activity);

            //检测
            try {
                // Looked up by name on every resume. When the class is absent, the exception is
                // caught and logged at debug level, and the callbacks below still run.
                Class<?> clazz = Class.forName("com.wellebex.appsecuritygmu.utils.AntiHijackingUtil");
                if (clazz != null) {
                    Object util = clazz.getDeclaredMethod("getInstance").invoke(null);
                    Method method = util.getClass().getMethod("cancelNotice");
                    method.invoke(util);
                }
            } catch (Exception e) {
                LogUtils.d("HybridCore", e.getMessage());
            }

            for (int i = 0; i < mActivityStateCallbacks.size(); ++i) {
                IActivityStateCallback cbs = mActivityStateCallbacks.get(i);
                if (cbs != null) {
                    cbs.onActivityResumed(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // 延迟触发防劫持提示
            try {
                Class<?> clazz = Class.forName("com.wellebex.appsecuritygmu.utils.AntiHijackingUtil");
                if (clazz != null) {
                    Object util = clazz.getDeclaredMethod("getInstance").invoke(null);
                    // onActivityResumed calls cancelNotice on the same singleton, so each pause's
                    // alert request is followed by a cancel on the next resume.
                    Method method = util.getClass().getMethod("alertNoticeDelayed",Activity.class);
                    method.invoke(util,activity);

                }
            } catch (Exception e) {
                LogUtils.d("HybridCore", e.getMessage());
            }
            for (int i = 0; i < mActivityStateCallbacks.size(); ++i) {
                IActivityStateCallback cbs = mActivityStateCallbacks.get(i);
                if (cbs != null) {
                    cbs.onActivityPaused(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Decremented before the check, so only the last stopping activity triggers
            // onDeactivated.
            --mActiveActivityCount;
            if (mActiveActivityCount == 0) {
                isAppBackground = true;
                Log.v(TAG, ">>>>>>>>>>>>>>>>>>>切到后台  lifecycle");
                for (int i = 0; i < mAppStateCallbacks.size(); ++i) {
                    IAppStateCallback cbs = mAppStateCallbacks.get(i);
                    if (cbs != null) {
                        cbs.onDeactivated();
                    }
                }
            }

            for (int i = 0; i < mActivityStateCallbacks.size(); ++i) {
                IActivityStateCallback cbs = mActivityStateCallbacks.get(i);
                if (cbs != null) {
                    cbs.onActivityStopped(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (int i = 0; i < mActivityStateCallbacks.size(); ++i) {
                IActivityStateCallback cbs = mActivityStateCallbacks.get(i);
                if (cbs != null) {
                    cbs.onActivitySaveInstanceState(activity, outState);
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            for (int i = 0; i < mActivityStateCallbacks.size(); ++i) {
                IActivityStateCallback cbs = mActivityStateCallbacks.get(i);
                if (cbs != null) {
                    cbs.onActivityDestroyed(activity);
                }
            }

            // Fires on each destroy that happens while no activity is started. Two stopped
            // activities finishing in turn therefore call every listener twice. The enhanced for
            // loop throws ConcurrentModificationException if a listener changes the list during
            // the loop.
            if(mActiveActivityCount == 0){

                for (OnApplicationDestroyListener l : mAppDestroyListeners) {

                    l.onDestroy();
                }
             }

            // If the destroyed activity was current, falls back to the active container's current
            // activity, which may itself be null.
            if (activity == getCurrentActivity()) {
                setCurrentActivity(getPageManager().getCurrentActivity());
            }
        }
    };



    /**
     * onActivated fires when the started count goes from 0 to 1, and onDeactivated when it returns
     * to 0.
     */
    public static interface IAppStateCallback {
        void onActivated();

        void onDeactivated();
    }

     /**
      * Called from onActivityDestroyed when no activity is in the started state.
      */
     public static interface OnApplicationDestroyListener {
        public void onDestroy();
    }

    /**
     * GMU全局Activity生命周期监听
     */
    public static interface IActivityStateCallback {
        /**
         * Each method is invoked after the core's own handling of that event, in registration
         * order.
         */
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }

    /**
     * Get Absolute path from relative path
     *
     * @param relativePath
     * @return
     */
    public String getAbsolutePath(String relativePath) {
        if (relativePath != null) {
            while (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            boolean find = SCHEMA_PATTERN.matcher(relativePath).find();
            if (!find) {
                // The strings are joined directly, so any separator must already end the document
                // base.
                return getConfig().getDocBase() + relativePath;
            }
        }
        return relativePath;
    }

    /**
     * 设置解密参数1
     *
     * @param key
     */
    public void setEncryptKey1(String key) {
        // Writes a static field on Encrypt3Des, so the key applies process-wide to every instance.
        Encrypt3Des.sEncryptKey1 = key;
    }

    /**
     * 设置解密参数2
     *
     * @param key
     */
    public void setEncryptKey2(String key) {
        Encrypt3Des.sEncryptKey2 = key;
    }

    /**
     * 获取通过参数2加密的存储值
     *
     * @param key
     * @param encryptKey
     * @return
     * @throws Exception
     */
    public String getEncryptValue(String key, String encryptKey) throws Exception {
        // Returns "" when the key is absent from config. Otherwise it decrypts the stored
        // App_lightgmu string with encryptKey, and any decryption exception propagates to the
        // caller.
        if (!HybridCore.getInstance().getConfig().containKey(key)) {
            return "";
        } else {
            String result = mConfig.getStringConfig(key, Scope_type.App_lightgmu, null);
            String plainText = Encrypt3Des.decrypt(result, encryptKey);
            return plainText;
        }
    }

    /**
     * 存储值
     *
     * @param key
     * @param value
     * @param encryptKey
     * @return
     * @throws Exception
     */
    public String saveEncryptValue(String key, String value, String encryptKey) throws Exception {
        // Stores the ciphertext, not the plaintext, in App_lightgmu scope and returns it. Reading
        // it back needs the same encryptKey in getEncryptValue.
        String result = Encrypt3Des.encrypt(value, encryptKey);
        mConfig.setStringConfig(key, result, Scope_type.App_lightgmu, null);
        return result;
    }

    public Object readAppDataForKey(String key) {
        // These data-cache methods only delegate to DataCache statics; no state is kept in this
        // class.
        return DataCache.readAppDataForKey(key);
    }

    public void writeAppDataForKey(String key, Object obj) {
        DataCache.writeAppDataForKey(key, obj);
    }

    public Object readDataSet(String dataName, String key) {
        return DataCache.readDataSetWithSet(dataName, key);
    }

    public void writeDataSet(String dataName, String key, Object obj) {
        DataCache.writeDataSet(dataName, key, obj);
    }

    public void removeDataSet(String dataName) {
        DataCache.removeDataSet(dataName);
    }

    // ===================== Config begin ============================

    public String readConfig(String key) {
        // The short overloads use App_lightgmu scope with a null scope name.
        return readConfig(key, Scope_type.App_lightgmu, null);
    }

    /**
     * 获取指定存储作用域指定作用域名称中指定键的String value
     *
     * @param key
     * @param scopeType
     * @param scopeName
     * @return
     */
    public String readConfig(String key, Scope_type scopeType, String scopeName) {
        return mConfig.getStringConfig(key, scopeType, scopeName);
    }

    /**
     * 获取指定存储作用域指定作用域名称中指定key的Object value
     *
     * @param key
     * @param scopeType
     * @param scopeName
     * @return
     */
    public Object readObject(String key, Scope_type scopeType, String scopeName) {
        return mConfig.getObjectConfig(key, scopeType, scopeName);
    }

    public void writeConfig(String key, String value) {
        writeConfig(key, value, Scope_type.App_lightgmu, null);
    }

    /**
     * 把String value指定存储作用域指定作用域名称中写入指定键值
     *
     * @param key
     * @param value
     * @param scopeType
     * @param scopeName
     */
    public void writeConfig(String key, String value, Scope_type scopeType, String scopeName) {
        mConfig.setStringConfig(key, value, scopeType, scopeName);
    }

    /**
     * 把Object value指定存储作用域指定作用域名称中写入指定键值
     *
     * @param key
     * @param value
     * @param encrypt   加密标志
     * @param scopeType
     * @param scopeName
     */
    public void writeObject(String key, Object value, boolean encrypt, Scope_type scopeType, String scopeName) {
        mConfig.setObjectConfig(key, value, encrypt, scopeType, scopeName);
    }

    /**
     * 把Object value指定存储作用域指定作用域名称中写入指定键值
     *
     * @param key
     * @param value
     * @param scopeType
     * @param scopeName
     */
    public void writeObject(String key, Object value, Scope_type scopeType, String scopeName) {
        mConfig.setObjectConfig(key, value, scopeType, scopeName);
    }

    public void deleteConfig(String key) {
        deleteConfig(key, Scope_type.App_lightgmu, null);
    }

    /**
     * 删除指定存储作用域指定作用域名称中指定键的所有value
     *
     * @param key
     * @param scopeType
     * @param scopeName
     */
    public void deleteConfig(String key, Scope_type scopeType, String scopeName) {
        mConfig.deleteConfig(key, scopeType, scopeName);
    }

    public boolean clearScopeData(Scope_type scopeType, String scopeName) {
        // Returns false without touching anything when the storage module was not found.
        if (getLightStorageManager() != null) {
            return getLightStorageManager().clearScopeData(scopeType, scopeName);
        }
        return false;
    }


    public JSONObject getScopeData(Scope_type scopeType, String scopeName) {
        // Starts with an empty object, so callers get an empty result rather than null when the
        // storage module was not found.
        JSONObject data = new JSONObject();
        if (getLightStorageManager() != null) {
            return getLightStorageManager().getScopeData(scopeType, scopeName);
        }

        return data;
    }


    public String readMemoryConfig(String key) {
        // Returns null for a key that was never written or was deleted.
        return mMemoryConfig.get(key);
    }

    public void writeMemoryConfig(String key, String value) {
        mMemoryConfig.put(key, value);
    }

    public void deleteMemoryConfig(String key) {
        mMemoryConfig.remove(key);
    }

    // ===================== Config end ============================


    /**
     * switch to tab activity
     *
     * @param id
     */
    public void switchToTab(int id) {
        Activity activity = (Activity) HybridCore.getInstance().getPageManager().getCurrentPage();
    }

    public void clearAllPages() {
        // Clears only the active container; other mini-app containers are left as they are.
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        if (pageManager != null) {
            pageManager.clearAllPages();
        }
    }

    public void openPage(String template, JSONObject initData) {
        openPage(template, initData, null);
    }

    /**
     * To open another page
     *
     * @param templateName     页面模板名字
     * @param templateArgument 页面模板参数
     * @param params           页面启动参数
     */
    public void openPage(String templateName, JSONObject templateArgument, Bundle params) {
        // The active container's current activity launches the page. Without one, the call returns
        // after logging.
        FragmentActivity fragmentActivity = HybridCore.getInstance().getPageManager()
                .getCurrentActivity();
        if (fragmentActivity == null) {
            Log.e(TAG, "Current activity is null!");
            return;
        }
        TemplateItem templateItem = HybridCore.getInstance().getTemplateParser()
                .getTemplate(templateName);

        Intent intent = new Intent();
        if (params == null) {
            // initialize parameter
            params = new Bundle();
        }

        try {
            if (templateItem == null) {
                Log.i(TAG, "undefined template '" + templateName + "'");
                return;
            }
            Class<?> cls = Class.forName(templateItem.getClassname());
            // Fragment classes cannot be started directly, so they are launched inside the
            // "fragment_wrapper" template's activity, which receives the fragment class name in
            // the bundle.
            if (Fragment.class.isAssignableFrom(cls)) {
                // Fragment template will be wrapped in a activity
                TemplateItem template = HybridCore.getInstance().getTemplateParser()
                        .getTemplate("fragment_wrapper");

                if (template == null) {
                    Log.e(TAG, "fragment_wrapper activity is not defined in template.xml!");
                    Log.e(TAG, String.format("can't open template %s class is %s!", templateName,
                            templateItem.getClassname()));
                    return;
                }

                cls = Class.forName(template.getClassname());
                // parameter for fragment
                params.putString("bundle_key_fragment_class", templateItem.getClassname());
                intent.setClass(fragmentActivity, cls);
                // wrapper bundle first, the template's own bundle overrides it below
                params.putAll(template.getBundle());
            } else {
                intent.setClass(fragmentActivity, cls);
            }
            // The template's own bundle is applied last, so it overrides the wrapper's keys and
            // the caller's params. For example, caller hl_key_anim_in=1 with template
            // hl_key_anim_in=2 ends as 2.
            params.putAll(templateItem.getBundle());
        } catch (ClassNotFoundException e) {
            // A missing class for either the template or the wrapper logs and returns without
            // starting anything.
            LogUtils.d(TAG, "ClassNotFoundException: %s", new String[]{templateName + "::"
                    + templateItem.getClassname()});
            return;
        }
        // Written after all bundles, so a template bundle cannot replace the template name.
        params.putString("hl_key_template_name", templateName);
        if (templateArgument != null) {
            // put template argument
            params.putSerializable("hl_key_argument", templateArgument.toString());
        }

        intent.putExtras(params);
        // The presence of the request-code key alone selects startActivityForResult; getInt falls
        // back to 0 if the value is not an int.
        if (params.containsKey("hl_key_request_code") && fragmentActivity != null) {
            fragmentActivity.startActivityForResult(intent,
                    params.getInt("hl_key_request_code", 0));
        } else {
            fragmentActivity.startActivity(intent);
        }
        // Called after startActivity, so the transition applies to this launch. hl_key_anim_in and
        // hl_key_anim_out from params override the config defaults.
        setCustomAnimations(fragmentActivity, params);
    }

    /**
     * To set customAnimations here
     *
     * @param activity
     * @param args
     */
    public void setCustomAnimations(Activity activity, Bundle args) {
        if (activity == null) {
            return;
        }
        // Config defaults are replaced key by key. For example, only hl_key_anim_in present gives
        // that enter animation with the config's exit animation.
        int animIn = HybridCore.getInstance().getConfig().getAnimIn();
        int animOut = HybridCore.getInstance().getConfig().getAnimOut();
        if (args != null && args.containsKey("hl_key_anim_in")) {
            animIn = args.getInt("hl_key_anim_in", animIn);
        }
        if (args != null && args.containsKey("hl_key_anim_out")) {
            animOut = args.getInt("hl_key_anim_out", animOut);
        }
        activity.overridePendingTransition(animIn, animOut);
    }

    /**
     * To back to previous activity
     */
    public void back() {
        PageManager pm = HybridCore.getInstance().getPageManager();
        // Delegates to the active container, so back() acts within the current mini-app or app
        // stack.
        if (pm != null) {
            pm.back();
        }
    }

    public void back(String templateName) {
        PageManager pm = getPageManager();
        if (pm != null) {
            pm.back(templateName);
        }
    }

    /**
     * 迁移存储数据
     *
     */
    public void dataMigrate() {
        // Does nothing without the storage module. The HybridConfig, SharedPreferences and extra
        // storage migrations then run in that order, and the first two are skipped once their
        // hasMigrated reports true.
        if (lightStorageManager == null) return;

        if (mConfig != null && !mConfig.hasMigrated()) {
            mConfig.doMigrate();
        }

        SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(getContext());
        if (!sharedPreferencesManager.hasMigrated()) {
            sharedPreferencesManager.doMigrate();
        }

        wxStorageMigrate(getContext());
    }

    /**
     * 解决缓存兼容问题
     *
     * @param context
     */
    private void wxStorageMigrate(Context context) {
        Class<?> cls;
        Object obj;
        try {
            // Loaded by name and migrated only when the instance implements DataMigrateInterface.
            // A missing class is caught and logged.
            cls = Class.forName("com.taobao.weex.appfram.storage.DefaultWXStorage");
            if (cls != null) {
                Method method = cls.getMethod("getInstance", Context.class);
                obj = method.invoke(null, context);

                if (obj instanceof ILightStorageManager.DataMigrateInterface)
                    ((ILightStorageManager.DataMigrateInterface) obj).doMigrate();

            }

        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * To clear global channel data
     * 外部调用这个方法后，单例的EventChannel 中所有数据被清空
     */
    public void clearGlobalEventData() {
        EventChannelManager.getInstance().clearGlobalData();
    }

    /**
     * 记录进程
     */
    public void storeLastProcessName() {
        // Stored under LAST_PROCESS_NAME, the key getLastProcessName reads. Each call overwrites
        // the previous value.
        String processName = GmuUtils.getCurrentProcessName(mContext);
        MultiProcessDataHelper helper = MultiProcessDataHelper.getInstance();
        helper.set("LAST_PROCESS_NAME", processName);
    }

    /**
     * 获取进程名称
     *
     * @return
     */
    public String getLastProcessName() {
        MultiProcessDataHelper helper = MultiProcessDataHelper.getInstance();
        return helper.get("LAST_PROCESS_NAME");
    }
}
