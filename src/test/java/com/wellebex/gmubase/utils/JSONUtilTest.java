/*
 * Pins down JSONUtil's path rules. A dotted path walks nested objects one key per step, and a
 * missing or non-object step gives null or the given default. put creates the missing intermediate
 * objects. "[]" after a step applies the rest of the path to each array element. The typed getters
 * are checked for which JSON types they accept and how they convert.
 */
package com.wellebex.gmubase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * JSONUtil: reads and writes by dotted paths, typed reads with defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void dottedPathReads() throws Exception {
        JSONObject o = json("{\"config\":{\"server\":{\"url\":\"http://h\",\"port\":80}},\"flat\":1}");
        assertEquals("http://h", JSONUtil.getJsonData(o, "config.server.url"));
        // A single-step path returns the parsed value itself, here Integer 1.
        assertEquals(1, JSONUtil.getJsonData(o, "flat"));
        // A missing middle step ends the walk with null rather than an exception.
        assertNull("a missing step gives null", JSONUtil.getJsonData(o, "config.none.url"));
        // The default applies whether the last step or a middle step is missing.
        assertEquals("def", JSONUtil.getJsonData(o, "config.server.none", "def"));
        assertEquals("def", JSONUtil.getJsonData(o, "config.none.url", "def"));
        assertEquals(80, JSONUtil.getJsonObjectData(o, "config.server").getInt("port"));
        // A path ending at a string rather than an object gives null.
        assertNull(JSONUtil.getJsonObjectData(o, "config.server.url"));
        assertTrue(JSONUtil.checkJsonHasKey(o, "config.server.port"));
        // Keys match only at their exact depth: port sits under server, not under config.
        assertFalse(JSONUtil.checkJsonHasKey(o, "config.port"));
        assertNull(JSONUtil.getJsonData(null, "a.b"));
    }

    @Test
    public void typedDefaultNeedsTheSameType() throws Exception {
        JSONObject o = json("{\"config\":{\"splitEnabled\":true,\"splitWidth\":1,\"ratio\":0.3,\"mode\":\"split\"}}");
        // getJsonDataWithDefault returns the found value only when its type matches the default's,
        // so the default sets the expected type.
        assertEquals(true, JSONUtil.getJsonDataWithDefault(o, "config.splitEnabled", false));
        assertEquals("split", JSONUtil.getJsonDataWithDefault(o, "config.mode", ""));
        assertEquals(0.3D, JSONUtil.getJsonDataWithDefault(o, "config.ratio", 0.5D), 0);
        // an Integer where a Double is expected is not taken
        assertEquals(0.5D, JSONUtil.getJsonDataWithDefault(o, "config.splitWidth", 0.5D), 0);
        // A Boolean where a String default is given is not taken; the default comes back.
        assertEquals("", JSONUtil.getJsonDataWithDefault(o, "config.splitEnabled", ""));
        // A null object falls back to the default, returned here as Integer 7.
        assertEquals(7, (int) JSONUtil.getJsonDataWithDefault(null, "config.x", 7));
    }

    @Test
    public void putCreatesTheMissingObjects() throws Exception {
        JSONObject o = json("{\"a\":{\"keep\":1}}");
        // The value comes before the path. a already exists, so b is created inside it and keep
        // survives.
        JSONUtil.putJsonData(o, "v", "a.b.c");
        JSONUtil.putJsonData(o, 2, "top");
        assertEquals("v", o.getJSONObject("a").getJSONObject("b").getString("c"));
        assertEquals(1, o.getJSONObject("a").getInt("keep"));
        assertEquals(2, o.getInt("top"));
    }

    @Test
    public void arrayProjection() throws Exception {
        JSONObject o = json("{\"data\":{\"list\":[{\"item\":{\"id\":\"x\"}},{\"item\":{\"id\":\"y\"}}]}}");
        // "[]" marks the array step, and each element continues with item.id; results keep array
        // order.
        assertEquals(Arrays.asList("x", "y"), JSONUtil.optArrayStringFromJsonArray(o, "data.list[].item.id"));
        // A missing array or a missing earlier step gives an empty list, not null.
        assertTrue(JSONUtil.optArrayStringFromJsonArray(o, "data.none[].id").isEmpty());
        assertTrue(JSONUtil.optArrayStringFromJsonArray(o, "none.list[].id").isEmpty());
        // elements that are not objects or lack a step are skipped
        o.getJSONObject("data").getJSONArray("list").put(3).put(new JSONObject());
        // The appended number 3 and empty object are skipped, leaving the result unchanged.
        assertEquals(Arrays.asList("x", "y"), JSONUtil.optArrayStringFromJsonArray(o, "data.list[].item.id"));
    }

    @Test
    public void typedGetters() throws Exception {
        JSONObject o = json("{\"s\":\"t\",\"b\":true,\"i\":3,\"l\":5000000000,\"d\":1.5,\"arr\":[1],\"n\":2}");
        assertEquals("t", JSONUtil.optString(o, "s"));
        // optString doesn't convert numbers and gives "" for one; toString gives null for a
        // boolean.
        assertEquals("", JSONUtil.optString(o, "i"));
        assertNull(JSONUtil.toString(o, "b"));
        assertEquals(Boolean.TRUE, JSONUtil.optBoolean(o, "b"));
        // A string where a boolean is wanted gives the default.
        assertEquals(Boolean.FALSE, JSONUtil.optBoolean(o, "s", false));
        // optInteger truncates 1.5 to 1; a string gives the default -1.
        assertEquals(Integer.valueOf(1), JSONUtil.optInteger(o, "d"));
        assertEquals(Integer.valueOf(-1), JSONUtil.optInteger(o, "s", -1));
        assertEquals(Long.valueOf(5000000000L), JSONUtil.optLong(o, "l"));
        // An int value is widened to Long.
        assertEquals(Long.valueOf(3), JSONUtil.optLong(o, "i"));
        assertEquals(1.5D, JSONUtil.optDouble(o, "d"), 0);
        // a whole number is a double too, as optInteger and optLong take any number
        assertEquals(2D, JSONUtil.optDouble(o, "n"), 0);
        // 5000000000 is beyond int range and parsed as a long, yet still reads as a double.
        assertEquals(5000000000D, JSONUtil.optDouble(o, "l"), 0);
        assertEquals(1, JSONUtil.toJSONArray(o, "arr").length());
        JSONArray def = new JSONArray();
        // The default is returned as the same instance, checked with ==.
        assertTrue(def == JSONUtil.optJSONArray(o, "s", def));
        assertTrue(JSONUtil.isJSONString("{\"a\":1}"));
        // Only object text counts as a JSON string; array text does not.
        assertFalse(JSONUtil.isJSONString("[1]"));
    }
}
