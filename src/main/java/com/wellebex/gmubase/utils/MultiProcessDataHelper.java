/*
 * Stores string pairs in one named preferences file, obtained from HybridCore's context on every
 * call. Until that context exists, reads give "" and writes and deletes report false. Each method
 * is synchronized on the singleton, which orders calls within this process only.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 多进程共享的键值存储（MODE_MULTI_PROCESS 的 SharedPreferences，每次读取都重新加载文件）。
 * 键不存在时返回 ""。
 */
public class MultiProcessDataHelper {
    private static final String NAME = "light_multi_process_data";
    private static final MultiProcessDataHelper INSTANCE = new MultiProcessDataHelper();

    public static MultiProcessDataHelper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences getPreferences() {
        HybridCore core = HybridCore.getInstance();
        Context context = core == null ? null : core.getContext();
        if (context == null) {
            return null;
        }
        // The preferences are fetched on each call rather than cached, so a context that appears
        // later is picked up.
        return context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }

    public synchronized String get(String key) {
        SharedPreferences sp = getPreferences();
        return sp == null ? "" : sp.getString(key, "");
    }

    public synchronized boolean set(String key, String value) {
        SharedPreferences sp = getPreferences();
        // commit writes synchronously and reports the result; false means there is no context or
        // the write failed.
        return sp != null && sp.edit().putString(key, value).commit();
    }

    public synchronized boolean delete(String key) {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.edit().remove(key).commit();
    }
}
