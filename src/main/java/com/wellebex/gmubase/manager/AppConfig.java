/*
 * Holds process-wide settings in static fields. init(Context) derives the sandbox paths and the
 * app id from the context, so anything read before init sees "" or null. Besides the paths, it
 * keeps an in-memory string config map, a device UUID persisted through SharedPreferencesManager,
 * version strings and a SHA-256 helper.
 */
package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 应用全局配置：沙盒路径、应用标识、内存配置。
 * 路径由 {@link #init(Context)} 设定，它必须在 JSAPIManager、GmuUtils 等读取路径的类加载之前运行
 * （SingletonManagerApplication 启动时最先调用）。所有路径以 "/" 结尾，且互相一致：
 * QII__LOCAL_FILEPATH_TRANSFER = QII_LOCAL_FILE_PATH + "light/"，www、gmu、stream 都在它下面。
 */
public class AppConfig {
    private static final String TAG = "AppConfig";

    /** 应用私有文件目录，以 / 结尾 */
    public static String QII_LOCAL_FILE_PATH = "";
    /** 沙盒根目录，以 / 结尾 */
    public static String QII__LOCAL_FILEPATH_TRANSFER = "";
    /** www 资源目录 */
    public static String QII_LOCAL_PATH = "";
    /** gmu 配置目录 */
    public static String QII_LOCAL_GMU_PATH = "";
    /** 离线包目录 */
    public static String QII_LOCAL_STREAM_PATH = "";
    /** assets 下存放 www/gmu/stream 的子目录，空表示 assets 根目录 */
    public static String QII_LIGHT_RESOURCE_PATH = "";

    private static String sAppId = "";
    private static Context sContext;
    private static JSONObject sSchemeExtras;
    private static Map<String, String> sConfigMap = new HashMap<>();

    /**
     * 设定沙盒路径与应用标识
     */
    public static void init(Context context) {
        // Keeps the application context when there is one, so the static field does not hold on to
        // an activity; getServiceAppVersion() uses it later.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sAppId = sContext.getPackageName();
        // getFilesDir has no trailing separator, so one is added: /x/files becomes /x/files/, then
        // /x/files/light/, and from that /x/files/light/www/, gmu/ and stream/.
        QII_LOCAL_FILE_PATH = sContext.getFilesDir().getAbsolutePath() + File.separator;
        QII__LOCAL_FILEPATH_TRANSFER = QII_LOCAL_FILE_PATH + "light/";
        QII_LOCAL_PATH = QII__LOCAL_FILEPATH_TRANSFER + "www/";
        QII_LOCAL_GMU_PATH = QII__LOCAL_FILEPATH_TRANSFER + "gmu/";
        QII_LOCAL_STREAM_PATH = QII__LOCAL_FILEPATH_TRANSFER + "stream/";
        // Only light/ is created here; the www/, gmu/ and stream/ folders are not made by init.
        new File(QII__LOCAL_FILEPATH_TRANSFER).mkdirs();
        LogUtils.d(TAG, "沙盒路径: " + QII__LOCAL_FILEPATH_TRANSFER);
    }

    /**
     * 应用标识（包名）
     */
    public static String getAppId() {
        return sAppId;
    }

    /**
     * 内存中的全局字符串配置
     */
    public static String getConfig(String key) {
        // Returns null for a key that was never set; the map is a plain HashMap with no locking.
        return sConfigMap.get(key);
    }

    public static void setConfig(String key, String value) {
        sConfigMap.put(key, value);
    }

    /**
     * 通过 scheme 启动时带入的附加参数（无则为 null）
     */
    public static JSONObject getSchemeExtras() {
        return sSchemeExtras;
    }

    /**
     * 是否正在显示隐私协议页（此时不获取设备标识）。本应用不带隐私协议页。
     */
    public static boolean isPrivacyPage() {
        return false;
    }

    /**
     * 设备标识：首次生成后保存在首选项中
     */
    public static String getDeviceUUID() {
        // The first call with nothing stored creates a random UUID and saves it under
        // light_device_uuid; later calls return that saved value.
        String uuid = SharedPreferencesManager.getStringPreferenceSaveValue("light_device_uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferencesManager.setPreferenceValue("light_device_uuid", uuid);
        }
        return uuid;
    }

    public static String getServiceAppVersion() {
        // Before init, sContext is null, so this returns "".
        return getServiceAppVersion(sContext);
    }

    /**
     * 应用版本名
     */
    public static String getServiceAppVersion(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null in the package info; both that case and a lookup failure
            // become "".
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * 系统版本信息
     */
    public static String getSysVersionInfo() {
        return "android " + Build.VERSION.RELEASE;
    }

    /**
     * SHA-256 摘要，小写十六进制（64 个字符）
     */
    public static String sha(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null text is hashed as the empty string, and any exception makes the method return
            // "".
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff and the %02x width give two lowercase digits per byte, so byte
                // -1 becomes "ff"; the 32 digest bytes make 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
            return "";
        }
    }
}
