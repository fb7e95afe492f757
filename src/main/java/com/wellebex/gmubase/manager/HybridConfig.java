/*
 * Stores framework settings in private SharedPreferences files, one file per storage scope and
 * optional scope name. Strings are saved as they are. Object values are wrapped in a one-key JSON
 * object under "v", optionally 3DES-encrypted and marked with an "enc:" prefix, and reading
 * reverses those steps. A separate state file holds only the migration flag, which doMigrate sets
 * and hasMigrated reads.
 */
package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.ILightStorageManager.Scope_type;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

/**
 * 框架的持久化配置：按存储作用域（Scope_type）和作用域名称分文件保存的键值。
 * 对象值以 JSON 保存（字符串、数字、布尔、JSONObject、JSONArray），可选 3DES 加密
 * （密钥与向量为 HybridCore.setEncryptKey2/setEncryptKey1 所设）。
 */
public class HybridConfig {
    private static final String TAG = "HybridConfig";
    private static final String PREF_PREFIX = "hybrid_config_";
    private static final String KEY_MIGRATED = "hybrid_config_migrated";
    private static final String OBJECT_VALUE = "v";
    private static final String ENCRYPT_PREFIX = "enc:";

    private final Context mContext;

    public HybridConfig(Context appContext) {
        mContext = appContext;
    }

    /**
     * Builds the file name from the prefix, the scope name and an optional scope name. For
     * example, App_lightgmu with scope name "demo" maps to hybrid_config_App_lightgmu_demo. A null
     * scope falls back to App_lightgmu and an empty scope name is left off, so both read and write
     * the default file.
     */
    private SharedPreferences getPreferences(Scope_type scope, String scopeName) {
        if (scope == null) {
            scope = Scope_type.App_lightgmu;
        }
        String name = PREF_PREFIX + scope.name();
        if (!TextUtils.isEmpty(scopeName)) {
            name = name + "_" + scopeName;
        }
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 相对路径的根：沙盒 www 目录
     */
    public String getDocBase() {
        return "file://" + AppConfig.QII_LOCAL_PATH;
    }

    /**
     * 默认作用域中是否有 key
     */
    public boolean containKey(String key) {
        return getPreferences(Scope_type.App_lightgmu, null).contains(key);
    }

    /**
     * 没有时为 null
     */
    public String getStringConfig(String key, Scope_type scope, String scopeName) {
        return getPreferences(scope, scopeName).getString(key, null);
    }

    public void setStringConfig(String key, String value, Scope_type scope, String scopeName) {
        getPreferences(scope, scopeName).edit().putString(key, value).apply();
    }

    /**
     * 没有或无法读出时为 null
     */
    public Object getObjectConfig(String key, Scope_type scope, String scopeName) {
        String stored = getPreferences(scope, scopeName).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // Only values carrying the prefix are decrypted, so plain and encrypted entries can
            // sit in the same file. Any decryption or JSON failure lands in the catch and yields
            // null.
            if (stored.startsWith(ENCRYPT_PREFIX)) {
                stored = Encrypt3Des.decrypt(stored.substring(ENCRYPT_PREFIX.length()), Encrypt3Des.sEncryptKey2);
            }
            // Setting a null value writes "{}", so opt finds no "v" here and the caller gets null,
            // the same as for a missing key.
            return new JSONObject(stored).opt(OBJECT_VALUE);
        } catch (Exception e) {
            LogUtils.e(TAG, "读取对象配置失败: " + key + ", " + e.getMessage());
            return null;
        }
    }

    public void setObjectConfig(String key, Object value, boolean encrypt, Scope_type scope, String scopeName) {
        try {
            // Wrapping in a JSON object lets numbers, booleans, arrays and objects round-trip
            // through one string. put throws for NaN or infinite doubles; the catch only logs
            // that, and nothing is saved.
            String stored = new JSONObject().put(OBJECT_VALUE, value).toString();
            if (encrypt) {
                // Encryption uses the same key field that getObjectConfig decrypts with. Values
                // encrypted under a different key fail to decrypt and read back as null.
                stored = ENCRYPT_PREFIX + Encrypt3Des.encrypt(stored, Encrypt3Des.sEncryptKey2);
            }
            getPreferences(scope, scopeName).edit().putString(key, stored).apply();
        } catch (Exception e) {
            LogUtils.e(TAG, "保存对象配置失败: " + key + ", " + e.getMessage());
        }
    }

    public void setObjectConfig(String key, Object value, Scope_type scope, String scopeName) {
        setObjectConfig(key, value, false, scope, scopeName);
    }

    public void deleteConfig(String key, Scope_type scope, String scopeName) {
        getPreferences(scope, scopeName).edit().remove(key).apply();
    }

    /**
     * 页面打开动画
     */
    public int getAnimIn() {
        return android.R.anim.fade_in;
    }

    /**
     * 页面关闭动画
     */
    public int getAnimOut() {
        return android.R.anim.fade_out;
    }

    public boolean hasMigrated() {
        // Reads the flag from the separate hybrid_config_state file; it is false until doMigrate
        // has run.
        return mContext.getSharedPreferences(PREF_PREFIX + "state", Context.MODE_PRIVATE).getBoolean(KEY_MIGRATED, false);
    }

    /**
     * 交给存储模块：配置仍在这些首选项文件中，存储模块按作用域读取它们，这里只记下已迁移
     */
    public void doMigrate() {
        mContext.getSharedPreferences(PREF_PREFIX + "state", Context.MODE_PRIVATE).edit().putBoolean(KEY_MIGRATED, true).apply();
    }
}
