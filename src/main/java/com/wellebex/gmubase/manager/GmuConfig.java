/*
 * Wraps one gmu JSON document and reads parts of it: top-level blocks by key, and colors and
 * values under style or under a named style section. Missing parts give null, "" or
 * Integer.MIN_VALUE instead of throwing. setMainMenus and setStringValue change the wrapped
 * JSONObject in place, so every holder of that object sees the change. For Serializable, the
 * JSONObject is transient and travels as its JSON string.
 */
package com.wellebex.gmubase.manager;

import android.graphics.Color;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个 GMU 的配置，即 gmu 文件的 JSON（原始值 rawValue）：
 * <pre>
 * { "template": "web", "pageid": "...",
 *   "config": {...},          页面/模块配置
 *   "inputParams": {...},     输入参数（startPage 等）
 *   "style": { "backgroundColor": "#FFFFFF", "navigationbar": {...}, "menu": {...}, "content": {...} },
 *   "menus": [...],           主配置的 tab 菜单
 *   "slidemenu": {...} }      其它按键取的配置块
 * </pre>
 * 按 section 取值的方法（getStyleColor/getStyleValue/getJsonValue/getStringValue/setStringValue）
 * 都在 style 的该 section 下取值。可序列化，以便放入 Intent。
 */
public class GmuConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "GmuConfig";

    /**
     * Never null after construction or deserialization, since every path that creates an instance
     * assigns it.
     */
    private transient JSONObject mRawValue;

    /**
     * 由一个模块的 config 部分构造：getConfig() 返回的就是传入的对象
     */
    public GmuConfig(JSONObject config) {
        mRawValue = new JSONObject();
        try {
            mRawValue.put("config", config);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    private GmuConfig() {
    }

    /**
     * 由整个 gmu 文件的 JSON 构造
     */
    public static GmuConfig fromRawValue(JSONObject rawValue) {
        GmuConfig gmuConfig = new GmuConfig();
        // A null document becomes an empty object, so the getters return null or defaults instead
        // of failing; a non-null one is wrapped as given, not copied.
        gmuConfig.mRawValue = rawValue == null ? new JSONObject() : rawValue;
        return gmuConfig;
    }

    public JSONObject getRawValue() {
        return mRawValue;
    }

    public JSONObject getConfig() {
        return mRawValue.optJSONObject("config");
    }

    public JSONObject getInputParams() {
        return mRawValue.optJSONObject("inputParams");
    }

    public JSONObject getStyle() {
        return mRawValue.optJSONObject("style");
    }

    public JSONObject getByKey(String key) {
        return mRawValue.optJSONObject(key);
    }

    public JSONArray getMainMenus() {
        return mRawValue.optJSONArray("menus");
    }

    public void setMainMenus(JSONArray menus) {
        try {
            mRawValue.put("menus", menus);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * style 下 key 的颜色，没有配置或无法解析时返回 Integer.MIN_VALUE
     */
    public int getStyleColor(String key) {
        return parseColor(getStyle() == null ? null : getStyle().opt(key));
    }

    public int getStyleColor(String key, int defaultColor) {
        int color = getStyleColor(key);
        // Falls back only on the MIN_VALUE marker: "#FF0000" gives 0xFFFF0000, while a missing key
        // or "#GG0000" gives defaultColor.
        return color == Integer.MIN_VALUE ? defaultColor : color;
    }

    /**
     * style.section 下 key 的颜色，没有配置或无法解析时返回 Integer.MIN_VALUE
     */
    public int getStyleColor(String section, String key) {
        JSONObject sectionObject = getSection(section);
        return parseColor(sectionObject == null ? null : sectionObject.opt(key));
    }

    /**
     * style.section 下 key 的字符串值，没有时为 ""
     */
    public String getStyleValue(String section, String key) {
        JSONObject sectionObject = getSection(section);
        return sectionObject == null ? "" : sectionObject.optString(key, "");
    }

    public JSONObject getJsonValue(String section, String key) {
        JSONObject sectionObject = getSection(section);
        return sectionObject == null ? null : sectionObject.optJSONObject(key);
    }

    /**
     * style.section 下 key 的值，没有时为 null
     */
    public String getStringValue(String section, String key) {
        JSONObject sectionObject = getSection(section);
        // opt returns null for a missing key. Other values, numbers and nested objects included,
        // come back as their toString() text, so 12 gives "12".
        if (sectionObject == null || sectionObject.opt(key) == null) {
            return null;
        }
        return sectionObject.opt(key).toString();
    }

    /**
     * 写入 style.section 下 key 的值；value 为 null 时删除该键
     */
    public void setStringValue(String section, String key, Object value) throws JSONException {
        // Missing style and section objects are created and linked in before the write, so the
        // first write to an empty config builds style.section.key.
        JSONObject style = getStyle();
        if (style == null) {
            style = new JSONObject();
            mRawValue.put("style", style);
        }
        JSONObject sectionObject = style.optJSONObject(section);
        if (sectionObject == null) {
            sectionObject = new JSONObject();
            style.put(section, sectionObject);
        }
        sectionObject.put(key, value);
    }

    private JSONObject getSection(String section) {
        JSONObject style = getStyle();
        return style == null ? null : style.optJSONObject(section);
    }

    private static int parseColor(Object value) {
        // A number is taken as an already packed ARGB int and returned unchanged.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            try {
                // Surrounding spaces are trimmed first, so " #FFFFFF " parses to 0xFFFFFFFF (-1 as
                // an int). Text that Color.parseColor rejects is logged and falls through to
                // MIN_VALUE.
                return Color.parseColor(((String) value).trim());
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, "颜色无法解析: " + value);
            }
        }
        return Integer.MIN_VALUE;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the default fields and then the JSON text; readObject reads them in this same
        // order, so the two methods must change together.
        out.defaultWriteObject();
        out.writeObject(mRawValue.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // Rebuilds a new JSONObject from the text. Malformed text surfaces as an IOException,
            // so deserialization fails instead of leaving mRawValue null.
            mRawValue = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
