/*
 * Reads and writes values in org.json objects by dot-separated key paths, and offers typed
 * single-key getters that fall back to a default. The path readers split on '.', step through
 * nested objects with optJSONObject for every segment but the last, and apply their read or test
 * to the last segment. A missing or non-object step ends the walk with null, false or the default.
 * The opt getters return the default when a value is absent or of the wrong type, and widen or
 * narrow Number values for Integer, Long and Double. putJsonData creates missing intermediate
 * objects, and optArrayStringFromJsonArray collects one field from every element of a nested
 * array.
 */
package com.wellebex.gmubase.utils;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * For {"a":{"b":{"c":1}}} the path "a.b.c" returns 1. If "a" is not an object, optJSONObject
     * yields null and the next iteration returns null. Keys that contain '.' cannot be addressed,
     * and a null path throws.
     */
    public static Object getJsonData(JSONObject jsonObject, String path) {
        String[] patterns = path.split("\\.");
        for (int i = 0; i < patterns.length; i++) {
            String arg = patterns[i];
            if (jsonObject == null) {
                return null;
            }
            if (i == patterns.length - 1) {
                return jsonObject.opt(arg);
            }
            jsonObject = jsonObject.optJSONObject(arg);
        }
        return null;
    }

    /**
     * Only a Java null result is swapped for defaultValue. An explicit JSON null comes back as
     * JSONObject.NULL, which is not null, so it is returned as is.
     */
    public static Object getJsonData(JSONObject jsonObject, String path, Object defaultValue) {
        String[] patterns = path.split("\\.");
        for (int i = 0; i < patterns.length; i++) {
            String arg = patterns[i];
            if (jsonObject == null) {
                return defaultValue;
            }
            if (i == patterns.length - 1) {
                Object result = jsonObject.opt(arg);
                return result == null ? defaultValue : result;
            }
            jsonObject = jsonObject.optJSONObject(arg);
        }
        return defaultValue;
    }

    /**
     * Returns null unless the final segment is itself a JSONObject.
     */
    public static JSONObject getJsonObjectData(JSONObject jsonObject, String path) {
        String[] patterns = path.split("\\.");
        for (int i = 0; i < patterns.length; i++) {
            String arg = patterns[i];
            if (jsonObject == null) {
                return null;
            }
            if (i == patterns.length - 1) {
                return jsonObject.optJSONObject(arg);
            }
            jsonObject = jsonObject.optJSONObject(arg);
        }
        return null;
    }

    /**
     * The stored value must be an instance of defaultValue's runtime class, so defaultValue must
     * be non-null whenever the path exists. With default 0 (Integer) and a stored 5L (Long), the
     * check fails and 0 is returned. A null object or an empty path returns the default at once.
     */
    public static <T> T getJsonDataWithDefault(JSONObject jsonObject, String path, T defaultValue) {
        if (jsonObject != null && !TextUtils.isEmpty(path)) {
            String[] patterns = path.split("\\.");
            for (int i = 0; i < patterns.length; i++) {
                String arg = patterns[i];
                if (jsonObject == null) {
                    return defaultValue;
                }
                if (i == patterns.length - 1) {
                    Object result = jsonObject.opt(arg);
                    if (result == null) {
                        return defaultValue;
                    }
                    if (defaultValue.getClass().isInstance(result)) {
                        return (T) result;
                    } else {
                        return defaultValue;
                    }
                }
                jsonObject = jsonObject.optJSONObject(arg);
            }
        }
        return defaultValue;
    }

    /**
     * has() is also true for keys mapped to an explicit JSON null.
     */
    public static boolean checkJsonHasKey(JSONObject jsonObject, String path) {
        String[] patterns = path.split("\\.");
        for (int i = 0; i < patterns.length; i++) {
            String arg = patterns[i];
            if (jsonObject == null) {
                return false;
            }
            if (i == patterns.length - 1) {
                return jsonObject.has(arg);
            }
            jsonObject = jsonObject.optJSONObject(arg);
        }
        return false;
    }

    // path 形如 "a.b[].c.d": "[]." 前为数组路径, 后为数组元素内的字段路径
    public static ArrayList<String> optArrayStringFromJsonArray(JSONObject jsonObject, String path) {
        // The path must contain "[]." or segments has one element and segments[1] throws.
        // "a.b[].c.d" splits into "a.b", the array location, and "c.d", the field read from each
        // element.
        String[] segments = path.split("\\[\\]\\.");
        String[] arrayPathFields = segments[0].split("\\.");
        String[] selectFields = segments[1].split("\\.");
        ArrayList<String> result = new ArrayList<>();
        JSONArray target = null;
        JSONObject targetJSONObj = jsonObject;
        for(int i = 0; i < arrayPathFields.length; i ++){
            if(targetJSONObj == null){
                return result;
            }
            // Only the last array-path segment is read as an array. Earlier segments must be
            // objects, otherwise the walk stops and an empty list is returned.
            if(i == arrayPathFields.length - 1){
                target = targetJSONObj.optJSONArray(arrayPathFields[i]);
            }else{
                targetJSONObj = targetJSONObj.optJSONObject(arrayPathFields[i]);
            }
        }
        if(target != null) {
            for (int j = 0; j < target.length(); j++) {
                // Non-object elements and broken intermediate paths are skipped by the break. The
                // final read uses optString, so an element that lacks the last field adds "", and
                // a number such as 3 is added as "3".
                JSONObject arrayObj = target.optJSONObject(j);
                for (int i = 0; i < selectFields.length; i++) {
                    if (arrayObj == null) {
                        break;
                    }
                    if (i == selectFields.length - 1) {
                        result.add(arrayObj.optString(selectFields[i]));
                    } else {
                        arrayObj = arrayObj.optJSONObject(selectFields[i]);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only genuine String values are returned, unlike JSONObject.optString. Numbers, booleans and
     * JSONObject.NULL all yield defaultValue.
     */
    public static String optString(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            Object result = jsonObject.opt(key);
            if (result == null) {
                return defaultValue;
            } else if (result instanceof String) {
                return (String) result;
            }
        }

        return defaultValue;
    }

    public static String optString(JSONObject jsonObject, String key) {
        return optString(jsonObject, key, "");
    }

    /**
     * Returns null for any value that is not a String, including a missing key.
     */
    public static String toString(JSONObject jsonObject, String key) {
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            Object result = jsonObject.opt(key);
            if (result == null) {
                return null;
            } else if (result instanceof String) {
                return (String) result;
            }
        }

        return null;
    }

    /**
     * Only a real Boolean is accepted. The string "true" returns the default.
     */
    public static Boolean optBoolean(JSONObject jsonObject, String key, Boolean defaultValue) {
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            Object result = jsonObject.opt(key);
            if (result == null) {
                return defaultValue;
            } else if (result instanceof Boolean) {
                return (Boolean) result;
            }
        }

        return defaultValue;
    }

    public static Boolean optBoolean(JSONObject jsonObject, String key) {
        return optBoolean(jsonObject, key, null);
    }

    /**
     * Other Number types are converted with intValue, so 3.9 gives 3 and an out-of-range long
     * wraps. Numeric strings such as "5" are not parsed and return the default.
     */
    public static Integer optInteger(JSONObject jsonObject, String key, Integer defaultValue) {
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            Object result = jsonObject.opt(key);
            if (result == null) {
                return defaultValue;
            } else if (result instanceof Integer) {
                return (Integer) result;
            } else if (result instanceof Number) {
                return ((Number) result).intValue();
            }
        }

        return defaultValue;
    }

    public static Integer optInteger(JSONObject jsonObject, String key) {
        return optInteger(jsonObject, key, null);
    }

    /**
     * A Double such as 2.5 is truncated to 2 by longValue.
     */
    public static Long optLong(JSONObject jsonObject, String key, Long defaultValue) {
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            Object result = jsonObject.opt(key);
            if (result == null) {
                return defaultValue;
            } else if (result instanceof Long) {
                return (Long) result;
            } else if (result instanceof Number) {
                return ((Number) result).longValue();
            }
        }

        return defaultValue;
    }

    public static Long optLong(JSONObject jsonObject, String key) {
        return optLong(jsonObject, key, null);
    }

    public static JSONArray optJSONArray(JSONObject jsonObject, String key, JSONArray def) {
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            Object result = jsonObject.opt(key);
            if (result == null) {
                return def;
            } else if (result instanceof JSONArray) {
                return (JSONArray) result;
            }
        }

        return def;
    }

    public static JSONArray toJSONArray(JSONObject jsonObject, String key) {
        return optJSONArray(jsonObject, key, null);
    }


    /**
     * Integer and Long values are widened, so 3 becomes 3.0.
     */
    public static Double optDouble(JSONObject jsonObject, String key, Double defaultValue) {
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            Object result = jsonObject.opt(key);
            if (result == null) {
                return defaultValue;
            } else if (result instanceof Double) {
                return (Double) result;
            } else if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
        }

        return defaultValue;
    }

    /**
     * A single-segment path is put directly and the loop does nothing. For "a.b.c", objects "a"
     * and "a.b" are reused or created, then "c" is set. An existing non-object value at an
     * intermediate key, such as "a":5, is replaced by an empty object. A JSONException is only
     * logged, and any objects already created stay in place.
     */
    public static void putJsonData(JSONObject jsonObject, Object object, String path) {
        if (jsonObject != null && !TextUtils.isEmpty(path)) {
            String[] patterns = path.split("\\.");
            try {
                if (patterns.length == 1) {
                    jsonObject.put(path, object);
                }
                for (int i = 0; i < patterns.length - 1; i++) {
                    JSONObject childJsonObject = jsonObject.optJSONObject(patterns[i]);
                    if (childJsonObject == null) {
                        childJsonObject = new JSONObject();
                        jsonObject.put(patterns[i], childJsonObject);
                    }
                    jsonObject = childJsonObject;
                    if (i == patterns.length - 2) {
                        jsonObject.put(patterns[i + 1], object);
                    }
                }
            } catch (JSONException jsonException) {
                LogUtils.d("JSONUtil", "putJsonData error " + jsonException.getMessage());
            }

        }
    }

    public static Double optDouble(JSONObject jsonObject, String key) {
        return optDouble(jsonObject, key, null);
    }

    /**
     * Returns true only for JSON object text, so array text such as "[1]" returns false.
     */
    public static boolean isJSONString(String src) {
        try {
            new JSONObject(src);
            return true;
        } catch (JSONException e) {
            LogUtils.d("gmubase", e.getMessage());
            return false;
        }
    }
}
