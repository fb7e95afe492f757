/*
 * Persists string maps in shared preferences under fixed keys, and gives access to the offline
 * widget cache, the per-app version cache, jsapi permissions and three gmu config-pack records.
 * readMap and saveMap convert between the stored string and a ConcurrentHashMap through GmuUtils.
 * Every read-modify-write holds the class lock, so two of these updates cannot lose each other's
 * entry. Widget writes also push the new map to GmuOfflinePackManager, while config-pack maps are
 * cached in static fields and updated in place.
 */
package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.update.GmuOfflinePackManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线包与 gmu 配置包的本地缓存记录，保存在首选项中（key'value^key'value 格式）：
 * 离线包（widget）缓存 offline_widgets_map（key 为虚拟域），版本缓存 offline_version_map（key 为 h5AppId），
 * 配置包记录 remote_config_map / local_cached_config_map / local_uesd_config_map。
 */
public class OfflineLocalCacheUtils {

    private static final String TAG = "servicegmu-OfflineLocalCacheUtils";

    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
    private static final String OFFLINE_VERSION_MAP = "offline_version_map";
    private static final String REMOTE_CONFIG_MAP = "remote_config_map";
    private static final String LOCAL_CACHED_CONFIG_MAP = "local_cached_config_map";
    // 名称沿用 HLAppTabBarManager 与 GMUActivity 读取的拼写
    private static final String LOCAL_USED_CONFIG_MAP = "local_uesd_config_map";
    private static final String JSAPI_PERMISSION_MAP = "light_jsapiPermission_map";

    /**
     * Each call parses the stored string again and returns a new map, so edits to the result
     * persist only through saveMap. Null keys or values are dropped, since ConcurrentHashMap
     * rejects nulls.
     */
    private static synchronized ConcurrentHashMap<String, String> readMap(String key) {
        ConcurrentHashMap<String, String> result = new ConcurrentHashMap<>();
        String mapString = SharedPreferencesManager.getStringPreferenceSaveValue(key);
        // A key that was never saved, or was saved empty, yields an empty map, not null.
        if (TextUtils.isEmpty(mapString)) {
            return result;
        }
        Map map = GmuUtils.transStringToMap(mapString);
        for (Object entryObj : map.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (entry.getKey() != null && entry.getValue() != null) {
                result.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return result;
    }

    private static synchronized void saveMap(String key, Map<String, String> map) {
        // A null map is stored as an empty string, which readMap reads back as an empty map.
        SharedPreferencesManager.setPreferenceValue(key, map == null ? "" : GmuUtils.transMapToString(map));
    }

    // ---------- 离线包（widget）缓存 ----------

    public static ConcurrentHashMap<String, String> getAllOfflineWidgetCache() {
        // Returns a freshly parsed map, so changing it does not touch the stored cache.
        return readMap(OFFLINE_WIDGETS_MAP);
    }

    /**
     * @return 该虚拟域缓存的离线包信息，没有时返回 null
     */
    public static JSONObject getOfflineWidgetCache(String virtualDomain) {
        if (TextUtils.isEmpty(virtualDomain)) {
            return null;
        }
        String value = readMap(OFFLINE_WIDGETS_MAP).get(virtualDomain);
        // A missing entry and an entry whose stored text is not valid JSON both give null; only
        // the parse failure is logged.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "离线包缓存解析失败: " + virtualDomain);
            return null;
        }
    }

    public static synchronized void updateOfflineWidgetCache(String virtualDomain, String packJson) {
        // An empty domain or null JSON is ignored, but an empty JSON string is stored. An existing
        // entry for the same domain is replaced.
        if (TextUtils.isEmpty(virtualDomain) || packJson == null) {
            return;
        }
        ConcurrentHashMap<String, String> widgets = readMap(OFFLINE_WIDGETS_MAP);
        widgets.put(virtualDomain, packJson);
        saveWidgets(widgets);
    }

    public static synchronized void clearOfflineWidgetCache() {
        // Clearing also hands an empty table to GmuOfflinePackManager through saveWidgets.
        saveWidgets(new ConcurrentHashMap<String, String>());
    }

    /**
     * 与服务器列表对齐：删除服务器上已不存在的离线包缓存
     */
    public static synchronized void alignOfflineWidgetOfTheServer(Set<String> serverVirtualDomains) {
        ConcurrentHashMap<String, String> widgets = readMap(OFFLINE_WIDGETS_MAP);
        Iterator<String> iterator = widgets.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A null set removes every cached widget. Example: a cache of {a, b} with server set
            // {b, c} leaves {b}; c is not added here.
            if (serverVirtualDomains == null || !serverVirtualDomains.contains(key)) {
                iterator.remove();
            }
        }
        saveWidgets(widgets);
    }

    /**
     * 保存后同步给 GmuOfflinePackManager 的离线包表，使其读到最新的缓存
     */
    private static void saveWidgets(ConcurrentHashMap<String, String> widgets) {
        saveMap(OFFLINE_WIDGETS_MAP, widgets);
        // The map is persisted first and then given to GmuOfflinePackManager, so both hold the
        // same contents after every widget write.
        GmuOfflinePackManager.setCurrentOfflineWidgetMap(widgets);
    }

    // ---------- 离线包版本缓存 ----------

    public static Map<String, String> getOfflineVersionCacheMap() {
        // Returns a freshly parsed map, so edits to it are not saved.
        return readMap(OFFLINE_VERSION_MAP);
    }

    public static String getOfflineVersionCache(String h5AppId) {
        if (TextUtils.isEmpty(h5AppId)) {
            return null;
        }
        return readMap(OFFLINE_VERSION_MAP).get(h5AppId);
    }

    public static synchronized void updateOfflineVersionCache(String h5AppId, String version) {
        // An empty app id or null version is ignored. An existing version for the same app is
        // overwritten.
        if (TextUtils.isEmpty(h5AppId) || version == null) {
            return;
        }
        ConcurrentHashMap<String, String> versions = readMap(OFFLINE_VERSION_MAP);
        versions.put(h5AppId, version);
        saveMap(OFFLINE_VERSION_MAP, versions);
    }

    // ---------- jsapi 权限 ----------

    /**
     * 与离线包列表处理相同：key 为 虚拟域_版本
     */
    public static synchronized void updateJsApiPermissionMap(String virtualDomain, String version, String[] permissions) {
        try {
            // The permission map is reloaded from preferences into JSAPIManager's static field
            // before the entry is added, replacing what that field held in memory. Example: domain
            // "d" with version "2" stores the key "d_2". Null permissions become an empty list,
            // and any exception is only logged, leaving the map unsaved.
            SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
            JSAPIManager.offlineVersionJsApiMap = sharedPreferencesManager.getListMapDataFromSharePreference(JSAPI_PERMISSION_MAP);
            JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + version,
                    Arrays.asList(permissions == null ? new String[0] : permissions));
            sharedPreferencesManager.saveListMapDataToSharePreference(JSAPI_PERMISSION_MAP, JSAPIManager.offlineVersionJsApiMap);
        } catch (Exception e) {
            LogUtils.e(TAG, "保存jsapi权限失败: " + e.getMessage());
        }
    }

    // ---------- gmu 配置包记录 ----------
    // 每种记录在内存中只有一份，get 返回这份记录，update 把传入内容写入这份记录并保存，持有者都看到最新内容

    private static ConcurrentHashMap<String, String> localCachedConfigMap;
    private static ConcurrentHashMap<String, String> remoteConfigMap;
    private static ConcurrentHashMap<String, String> localUsedConfigMap;

    public static synchronized ConcurrentHashMap<String, String> getLocalCachedConfigMap() {
        // The map is read from preferences only on first access, and the same instance is returned
        // afterwards. A preference write that bypasses these update methods is therefore not seen
        // here.
        if (localCachedConfigMap == null) {
            localCachedConfigMap = readMap(LOCAL_CACHED_CONFIG_MAP);
        }
        return localCachedConfigMap;
    }

    public static synchronized ConcurrentHashMap<String, String> getRemoteConfigMap() {
        if (remoteConfigMap == null) {
            remoteConfigMap = readMap(REMOTE_CONFIG_MAP);
        }
        return remoteConfigMap;
    }

    public static synchronized ConcurrentHashMap<String, String> getLocalUsedConfigMap() {
        if (localUsedConfigMap == null) {
            localUsedConfigMap = readMap(LOCAL_USED_CONFIG_MAP);
        }
        return localUsedConfigMap;
    }

    public static synchronized void updateLocalCachedConfigMap(ConcurrentHashMap<String, String> map) {
        // Passing the map returned by getLocalCachedConfigMap saves it as it is. Any other map
        // replaces the live contents with its entries, and null empties them.
        saveConfigMap(LOCAL_CACHED_CONFIG_MAP, getLocalCachedConfigMap(), map);
    }

    public static synchronized void updateRemoteConfigMap(ConcurrentHashMap<String, String> map) {
        saveConfigMap(REMOTE_CONFIG_MAP, getRemoteConfigMap(), map);
    }

    public static synchronized void updateLocalUsedMap(ConcurrentHashMap<String, String> map) {
        saveConfigMap(LOCAL_USED_CONFIG_MAP, getLocalUsedConfigMap(), map);
    }

    private static void saveConfigMap(String key, ConcurrentHashMap<String, String> live, ConcurrentHashMap<String, String> map) {
        // Reference comparison is needed because clearing the live map when it is also the
        // argument would erase the data before it is copied back.
        if (map != live) {
            live.clear();
            if (map != null) {
                live.putAll(map);
            }
        }
        // The live map is always what gets saved, not the argument, so the memory copy and the
        // stored copy match.
        saveMap(key, live);
    }
}
