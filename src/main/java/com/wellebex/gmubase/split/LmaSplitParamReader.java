/*
 * Resolves split-screen settings per mini app. initMiniAppGmuSplitConfig copies each entry of
 * config.splitConfig from the mini-app gmu config into a static map keyed by split key.
 * getSplitKey derives that key from a gmu JSON, and the other readers look entries up by it,
 * returning fixed defaults when the key or field is absent. It also keeps the current placeholder
 * path in a static field exposed through a getter and setter.
 */
package com.wellebex.gmubase.split;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.JSONUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LmaSplitParamReader {
    private static final String[] AVAILABLE_BP = {"md_md", "md_lg", "lg_sm", "xl_sm"};
    /**
     * Filled only by initMiniAppGmuSplitConfig; until then every lookup misses and the readers
     * return their defaults.
     */
    private static HashMap<String, JSONObject> miniAppGmuSplitConfigMap = new HashMap<>();
    /**
     * Starts empty, and only the setter below changes it.
     */
    private static String currentPlaceHolderPath = "";
    //初始化GMU站点下配置的splitConfig
    public static void initMiniAppGmuSplitConfig() {
        if (miniAppGmuSplitConfigMap == null) {
            miniAppGmuSplitConfigMap = new HashMap<>();
        }
        JSONObject miniAppJson = GmuManager.getInstance().loadMiniAppGmuConfig();
        if (miniAppJson.has("config")) {
            JSONObject configJson = miniAppJson.optJSONObject("config");
            if (configJson != null && configJson.has("splitConfig")) {
                JSONObject splitConfigJson = configJson.optJSONObject("splitConfig");
                if (splitConfigJson != null) {
                    Iterator<String> iterator = splitConfigJson.keys();
                    while (iterator.hasNext()) {
                        String configKey = iterator.next();
                        JSONObject splitJson = splitConfigJson.optJSONObject(configKey);
                        // The map is never cleared, so a repeated init overwrites keys it sees
                        // again and keeps the old ones. A value that is not an object is stored as
                        // null, which every reader checks for.
                        miniAppGmuSplitConfigMap.put(configKey, splitJson);
                    }
                }
            }
        }
    }

    public static boolean isSplitMode(JSONObject gmuJson) {

        // gmuJson must not be null here, because it is dereferenced before any check.
        String gmuWindowMode = gmuJson.optString("windowMode");
        if (TextUtils.isEmpty(gmuWindowMode)) {
            //校验小程序全局配置
            gmuWindowMode = JSONUtil.getJsonDataWithDefault(gmuJson, "config.windowMode", "");
        }
        //如果是标准或者分屏模式直接返回，不需要在后续获取小程序配置的splitConfig
        if (GmuSplitParamsReader.WINDOW_MODE_SPLIT.equals(gmuWindowMode) || GmuSplitParamsReader.WINDOW_MODE_STANDARD.equals(gmuWindowMode)) {
            // An explicit split or standard decides at once; e.g. "standard" returns false without
            // consulting splitConfig.
            return GmuSplitParamsReader.WINDOW_MODE_SPLIT.equals(gmuWindowMode);
        }
        // Any other value, or none, falls back to the windowMode of this app's splitConfig entry,
        // and to false when there is no entry.
        String splitKey = getSplitKey(gmuJson);
        //如果单小程序路由配置的是default或者异常值，则读取小程序下的配置
        if (miniAppGmuSplitConfigMap.containsKey(splitKey)) {
            JSONObject splitJson = miniAppGmuSplitConfigMap.get(splitKey);
            if (splitJson != null && splitJson.has("windowMode")) {
                String windowMode = splitJson.optString("windowMode");
                return GmuSplitParamsReader.WINDOW_MODE_SPLIT.equals(windowMode);
            }
        }
        return false;
    }

    public static double splitRatio(String splitKey) {
        double splitWidth = 0.5D;
        if (miniAppGmuSplitConfigMap.containsKey(splitKey)) {
            JSONObject splitJson = miniAppGmuSplitConfigMap.get(splitKey);
            if (splitJson != null && splitJson.has("splitWidth")) {
                // optDouble yields 0.5 for a non-numeric value, and a number outside 0.1 to 0.9 is
                // ignored, e.g. 0.05 leaves 0.5.
                double configWidth = splitJson.optDouble("splitWidth", 0.5D);
                if (configWidth >= 0.1 && configWidth <= 0.9) {
                    splitWidth = configWidth;
                }
            }
        }

        return splitWidth;
    }


    public static String[] splitBreakPoints(String splitKey) {
        List<String> rs = new ArrayList<>();
        if (miniAppGmuSplitConfigMap.containsKey(splitKey)) {
            JSONObject splitJson = miniAppGmuSplitConfigMap.get(splitKey);
            // Only names listed in AVAILABLE_BP are kept, e.g. ["lg_sm", "sm_sm"] yields just
            // lg_sm.
            if (splitJson != null && splitJson.optJSONArray("splitBreakpoints") != null) {
                JSONArray jsonArray = splitJson.optJSONArray("splitBreakpoints");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String bp = jsonArray.optString(i);
                    if (isAvailableBp(bp)) {
                        rs.add(bp);
                    }
                }
                // An array holding no valid names falls through to the default set, as does a
                // value that is not an array.
                if (!rs.isEmpty()) {
                    return rs.toArray(new String[0]);
                }
            }
        }
        return new String[]{"md_md", "lg_sm", "xl_sm"};
    }

    private static boolean isAvailableBp(String bp) {
        for (String item : AVAILABLE_BP) {
            if (item.equals(bp)) {
                return true;
            }
        }
        return false;
    }

    public static String tabPath(String splitKey) {
        if (miniAppGmuSplitConfigMap.containsKey(splitKey)) {
            JSONObject splitJson = miniAppGmuSplitConfigMap.get(splitKey);
            if (splitJson != null && splitJson.has("tabSplitPath")) {
                return splitJson.optString("tabSplitPath", "");
            }
        }
        return "";
    }

    public static boolean isTabMode(String splitKey) {
        boolean isSplitWindow = false;
        if (miniAppGmuSplitConfigMap.containsKey(splitKey)) {
            JSONObject splitJson = miniAppGmuSplitConfigMap.get(splitKey);
            if (splitJson != null && splitJson.has("windowMode")) {
                String windowMode = splitJson.optString("windowMode");
                isSplitWindow = GmuSplitParamsReader.WINDOW_MODE_SPLIT.equals(windowMode);
            }
        }
        // Both conditions are needed: a tabSplitPath with windowMode standard, or a split entry
        // without a path, is not tab mode.
        return !TextUtils.isEmpty(tabPath(splitKey)) && isSplitWindow;
    }

    public static String getSplitKey(JSONObject gmuJson) {
        if (gmuJson != null) {
            //如果有appId，直接返回appId
            if (gmuJson.has("id")) {
                return gmuJson.optString("id");
            }
            //没有appId，解析startPage中的appId，拼装后返回
            if (gmuJson.has("startPage")) {
                //用小程序入口地址拼装为splitKey进行区分
                String startPageUrl = gmuJson.optString("startPage");
                //如果是轻应用地址，取第一个"."之前的部分返回
                if (startPageUrl.contains("vhost.light.com")) {
                    // Keeps everything before the first dot, e.g. "demo.vhost.light.com/index"
                    // gives "demo"; the contains check guarantees a dot, so indexOf is never -1.
                    return startPageUrl.substring(0, startPageUrl.indexOf("."));
                }
                //http(s)地址，取url的域名
                if (startPageUrl.startsWith("http://") || startPageUrl.startsWith("https://")) {
                    URI uri = URI.create(startPageUrl);
                    return uri.getAuthority() + "/" +  "app.miniapp.js";
                }
                // Other schemes yield an empty key, as do null input and JSON with neither id nor
                // startPage.
                return "";
            }
        }
        return "";
    }

    public static String getCurrentPlaceHolderPath() {
        return currentPlaceHolderPath;
    }

    public static void setCurrentPlaceHolderPath(String currentPlaceHolderPath) {
        LmaSplitParamReader.currentPlaceHolderPath = currentPlaceHolderPath;
    }

    /**
     * Same mapping as in GmuSplitParamsReader: under 600 gives 750, otherwise 1500.
     */
    public static int getGmuViewPortWidth(int width) {
        return width < 600 ? 750 : 1500;
    }
}
