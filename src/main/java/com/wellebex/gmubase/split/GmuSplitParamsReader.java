/*
 * Reads the host app's split-screen settings from the config of the gmu named main, which is
 * loaded once and cached in mainGmuJson. Every getter falls back to a fixed default when its key
 * is missing or invalid. isSplitMode lets a single gmu's own windowMode override the app-wide one.
 */
package com.wellebex.gmubase.split;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GmuSplitParamsReader {
    public static final String WINDOW_MODE_STANDARD = "standard";
    public static final String WINDOW_MODE_SPLIT = "split";
    private static final String[] AVAILABLE_BP = {"md_md", "md_lg", "lg_sm", "xl_sm"};
    private static JSONObject mainGmuJson = null;

    private static JSONObject readMainGmuConfig() {
        if (mainGmuJson == null) {
            mainGmuJson = GmuManager.getInstance().loadGmuConfig("main");
        }
        // A failed load is replaced by an empty object and cached, so later calls do not retry and
        // every getter returns its default.
        if (mainGmuJson == null) {
            mainGmuJson = new JSONObject();
        }
        return mainGmuJson;
    }

    public static boolean splitEnable() {
        JSONObject config = readMainGmuConfig();
        return JSONUtil.getJsonDataWithDefault(config, "config.splitEnabled", false);
    }

    public static boolean isSplitMode(JSONObject gmuJson) {

        String gmuWindowMode = gmuJson == null ? "" : gmuJson.optString("windowMode");

        // Only "split" or "standard" on the gmu itself wins; any other value, including none,
        // defers to config.windowMode of main. For example, windowMode "" with main set to "split"
        // gives true.
        String splitWindowMode = WINDOW_MODE_SPLIT.equals(gmuWindowMode) || WINDOW_MODE_STANDARD.equals(gmuWindowMode) ?
                gmuWindowMode : JSONUtil.getJsonDataWithDefault(readMainGmuConfig(), "config.windowMode", "");
        return WINDOW_MODE_SPLIT.equals(splitWindowMode);
    }

    public static double splitRatio() {
        JSONObject jsonObject = readMainGmuConfig();
        double splitWidth = JSONUtil.getJsonDataWithDefault(jsonObject, "config.splitWidth", 0.5D);
        // Values outside 0.1 to 0.9 reset to half, e.g. 0.95 becomes 0.5.
        if (splitWidth < 0.1 || splitWidth > 0.9) {
            splitWidth = 0.5D;
        }
        return splitWidth;
    }


    public static String[] splitBreakPoints() {
        JSONObject jsonObject = readMainGmuConfig();
        JSONArray jsonArray = JSONUtil.getJsonDataWithDefault(jsonObject, "config.splitBreakpoints", new JSONArray());
        List<String> rs = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String bp = jsonArray.optString(i);
            if (isAvailableBp(bp)) {
                rs.add(bp);
            }
        }
        // Unknown names are dropped; if none remain, the default set is used, and that set omits
        // md_lg.
        if (rs.isEmpty()) {
            return new String[]{"md_md", "lg_sm", "xl_sm"};
        }
        return rs.toArray(new String[0]);
    }

    private static boolean isAvailableBp(String bp) {
        for (String item : AVAILABLE_BP) {
            if (item.equals(bp)) {
                return true;
            }
        }
        return false;
    }

    public static String tabAction() {
        return JSONUtil.getJsonDataWithDefault(readMainGmuConfig(), "config.tabSplitAction", "");
    }

    public static boolean isTabMode() {
        return !TextUtils.isEmpty(tabAction());
    }

    /**
     * Widths under 600 map to 750 and all others to 1500, e.g. 599 gives 750 and 600 gives 1500.
     */
    public static int getGmuViewPortWidth(int width) {
        return width < 600 ? 750 : 1500;
    }
}
