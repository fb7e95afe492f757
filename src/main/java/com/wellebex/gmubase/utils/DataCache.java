/*
 * Holds process-wide objects in two static maps: a flat key-value map and a map of named sets,
 * each set being a nested key-value map. All methods synchronize on the class, so the nested maps
 * are only touched under that lock. Nothing is persisted: values last until they are overwritten,
 * their set is removed, or the process ends.
 */
package com.wellebex.gmubase.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的应用数据缓存：单个键值，以及按数据集名分组的键值
 */
public class DataCache {
    private static final Map<String, Object> sAppData = new HashMap<>();
    private static final Map<String, Map<String, Object>> sDataSets = new HashMap<>();

    public static synchronized Object readAppDataForKey(String key) {
        return sAppData.get(key);
    }

    public static synchronized void writeAppDataForKey(String key, Object obj) {
        sAppData.put(key, obj);
    }

    public static synchronized Object readDataSetWithSet(String dataName, String key) {
        Map<String, Object> set = sDataSets.get(dataName);
        // A missing set and a missing key both give null, as does a key stored with a null value.
        return set == null ? null : set.get(key);
    }

    public static synchronized void writeDataSet(String dataName, String key, Object obj) {
        Map<String, Object> set = sDataSets.get(dataName);
        if (set == null) {
            set = new HashMap<>();
            // The nested map for a set name is created on the first write to it.
            sDataSets.put(dataName, set);
        }
        set.put(key, obj);
    }

    public static synchronized void removeDataSet(String dataName) {
        // Drops the whole set with every key in it; unknown names are ignored.
        sDataSets.remove(dataName);
    }
}
