/*
 * Stores and reads values in one private preferences file through static methods. When no context
 * is available they return "", 0 or false instead of failing. The context comes from HybridCore
 * when it has one, otherwise from the one saved by the latest constructor call. Instance methods
 * add a map stored as Base64 of Java serialization, and a migration flag kept in the same file.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 框架的键值存储（SharedPreferences 文件 light_gmu_preferences）。
 * 字符串键不存在时返回 ""。
 */
public class SharedPreferencesManager {
    private static final String PREFERENCE_NAME = "light_gmu_preferences";
    private static final String KEY_MIGRATED = "light_sp_migrated";
    private static Context sContext;

    public SharedPreferencesManager(Context context) {
        if (context != null) {
            // The context is saved statically, so constructing any instance makes storage usable
            // before HybridCore has a context; the application context is preferred.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static SharedPreferences getPreferences() {
        HybridCore core = HybridCore.getInstance();
        Context context = core != null && core.getContext() != null ? core.getContext() : sContext;
        if (context == null) {
            LogUtils.e("SharedPreferencesManager", "no context, preference not available");
            return null;
        }
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void setPreferenceValue(String key, String value) {
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            // commit writes synchronously; its result is discarded here.
            sp.edit().putString(key, value).commit();
        }
    }

    public static String getStringPreferenceSaveValue(String key) {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return "";
        }
        // The value is read through getAll, so a stored non-string value comes back as its text
        // instead of throwing; an int 5 becomes "5".
        Object value = sp.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static int getIntegerPreferenceSaveValue(String key) {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return 0;
        }
        // Numbers are narrowed with intValue, which keeps the low 32 bits. Strings are trimmed and
        // parsed, so " 42 " gives 42 and "abc" gives 0.
        Object value = sp.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean containsKey(String key) {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.contains(key);
    }

    public static boolean deletePreferenceValue(String key) {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.edit().remove(key).commit();
    }

    /**
     * 读取以 Java 序列化保存的 Map，不存在时返回空 Map
     */
    public HashMap<String, List> getListMapDataFromSharePreference(String key) throws IOException, ClassNotFoundException {
        String data = getStringPreferenceSaveValue(key);
        if (data.length() == 0) {
            return new HashMap<String, List>();
        }
        // Must decode with the same NO_WRAP flag used when saving; text that is not valid Base64
        // makes decode throw IllegalArgumentException.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
        try {
            return (HashMap<String, List>) in.readObject();
        } finally {
            in.close();
        }
    }

    public void saveListMapDataToSharePreference(String key, HashMap<String, List> map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        // Closing flushes the stream's buffered block data; reading the bytes before this could
        // return a truncated stream.
        out.close();
        setPreferenceValue(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * 数据是否已迁移到存储模块
     */
    public boolean hasMigrated() {
        return "true".equals(getStringPreferenceSaveValue(KEY_MIGRATED));
    }

    /**
     * 数据仍保存在本文件中，由存储模块按同名键读取；这里只记录迁移已完成
     */
    public void doMigrate() {
        setPreferenceValue(KEY_MIGRATED, "true");
    }
}
