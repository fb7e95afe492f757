/*
 * Checks small rules other code relies on: preference defaults, version comparison, splitting
 * offline URLs into id, version and relative path, and the JS API string-parameter check with its
 * error codes. It also checks accept-type conversion, supported file types and partial margin
 * updates. Each test is independent. The preference test builds a SharedPreferencesManager with
 * the app context before calling its static accessors.
 */
package com.wellebex.gmubase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.manager.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the jobs rest on: preference defaults, version order, offline URL parts, JS API parameter
 * checks, accept types, margins.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void preferencesGiveEmptyForAbsentKeys() {
        new SharedPreferencesManager(RuntimeEnvironment.getApplication());
        // An absent string key gives "" rather than null.
        assertEquals("", SharedPreferencesManager.getStringPreferenceSaveValue("absent_key"));
        assertFalse(SharedPreferencesManager.containsKey("jsapiPerSwitch"));
        SharedPreferencesManager.setPreferenceValue("jsapiPerSwitch", "1");
        // The value is stored as the string "1" yet read back as the integer 1; after deletion the
        // integer read gives 0.
        assertEquals(1, SharedPreferencesManager.getIntegerPreferenceSaveValue("jsapiPerSwitch"));
        assertTrue(SharedPreferencesManager.deletePreferenceValue("jsapiPerSwitch"));
        assertEquals(0, SharedPreferencesManager.getIntegerPreferenceSaveValue("jsapiPerSwitch"));
    }

    @Test
    public void versionOrder() {
        // Parts compare as numbers, so 10 beats 9 although "1.10" sorts before "1.9" as text.
        assertEquals(1, BaseTool.compareVersion("1.10.0", "1.9.0"));
        assertEquals(-1, BaseTool.compareVersion("1.2", "1.2.1"));
        // Missing trailing parts count as 0, so 1.2 equals 1.2.0 and is below 1.2.1.
        assertEquals(0, BaseTool.compareVersion("1.2", "1.2.0"));
        assertEquals("any version beats none", 1, BaseTool.compareVersion("0.1", null));
        // null ranks below any version, from either side.
        assertEquals(-1, BaseTool.compareVersion(null, "0.1"));
        assertEquals(32, MD5Utils.md5("a").length());
    }

    @Test
    public void offlineUrlParts() {
        // URLs are built on the current stream root, so the test follows wherever it points.
        String root = AppConfig.QII_LOCAL_STREAM_PATH;
        // Local form is root/id/version/relative path. The query is dropped from the relative
        // path, and the offline path is the root plus id and version without a trailing slash.
        GmuStreamPathData local = GmuStreamPathData.generateStreamPathData("file://" + root + "abc/1.0.2/pages/index.html?x=1");
        assertEquals("abc", local.getStreamId());
        assertEquals("1.0.2", local.getStreamVersion());
        assertEquals("pages/index.html", local.getStreamRelativeFilePath());
        assertEquals(root + "abc/1.0.2", local.getOfflinePath());

        // In the fallback form the id and version follow /light/fallback/L1/. The _android suffix
        // is cut from the version but kept in the offline path, and the query is dropped.
        GmuStreamPathData fallback = GmuStreamPathData.generateStreamFallbackPathData(
                "http://h/light/fallback/L1/abc/1.0.2_android/index.html?x=1");
        assertEquals("abc", fallback.getStreamId());
        assertEquals("1.0.2", fallback.getStreamVersion());
        assertEquals("index.html", fallback.getStreamRelativeFilePath());
        assertEquals("http://h/light/fallback/L1/abc/1.0.2_android/index.html", fallback.getOfflinePath());

        // A URL matching neither form gives empty strings, not null.
        GmuStreamPathData none = GmuStreamPathData.generateStreamPathData("http://abc.vhost.light.com/index.html");
        assertEquals("", none.getStreamId());
        assertEquals("", none.getStreamVersion());
    }

    @Test
    public void jsApiStringParams() throws Exception {
        final List<String> codes = new ArrayList<>();
        // Only failures are recorded, as "code info", in call order.
        IPluginCallback callback = new IPluginCallback() {
            @Override
            public void sendSuccessInfoJavascript(JSONObject result) {
            }

            @Override
            public void sendSuccessInfoJavascript(JSONObject result, boolean keepAlive) {
            }

            @Override
            public void sendFailInfoJavascript(JSONObject result, String errorNo, String errorInfo) {
                codes.add(errorNo + " " + errorInfo);
            }
        };
        // One value of each kind: string, number, object and JSON null.
        JSONObject params = new JSONObject("{\"title\":\"t\",\"alpha\":0.5,\"bad\":{},\"nil\":null}");
        assertTrue(JsApiParamsCheckUtil.checkStringParams(params, callback, "title"));
        // A number passes as a string parameter.
        assertTrue(JsApiParamsCheckUtil.checkStringParams(params, callback, "alpha"));
        assertFalse(JsApiParamsCheckUtil.checkStringParams(params, callback, "none"));
        // JSON null counts as missing (10001), while an object is a format error (10002). The list
        // below shows one report per failed check.
        assertFalse(JsApiParamsCheckUtil.checkStringParams(params, callback, "nil"));
        assertFalse(JsApiParamsCheckUtil.checkStringParams(params, callback, "bad"));
        assertEquals("[10001 缺少必要的参数:[none], 10001 缺少必要的参数:[nil], 10002 参数格式不正确:[bad]]", codes.toString());
    }

    @Test
    public void acceptTypesAndMargins() {
        // Each array element may hold comma-separated items. Spaces are trimmed, extensions map to
        // MIME types regardless of case (.PDF gives application/pdf), and order is kept.
        assertEquals("image/*,image/png,application/pdf",
                MimeTypeConverter.convertToAndroidMimeTypes(new String[]{"image/*, .png", ".PDF"}));
        // An empty accept type falls back to any type.
        assertEquals("*/*", MimeTypeConverter.convertToAndroidMimeTypes(new String[]{""}));
        // Extensions match regardless of case; this document type is supported, an image is not.
        assertTrue(FileTool.isSupportFile("/files/report.DOCX"));
        assertFalse(FileTool.isSupportFile("/files/photo.png"));

        View view = new View(RuntimeEnvironment.getApplication());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(10, 10);
        // Margins are left, top, right, bottom: 1, 2, 3, 4.
        params.setMargins(1, 2, 3, 4);
        view.setLayoutParams(params);
        // Integer.MIN_VALUE leaves that side unchanged, so top and right keep 2 and 3 while left
        // and bottom become 20 and 7.
        ConstraintSetUtils.setViewMargin(view, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, 7);
        ViewGroup.MarginLayoutParams set = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(20, set.leftMargin);
        assertEquals(2, set.topMargin);
        assertEquals(3, set.rightMargin);
        assertEquals(7, set.bottomMargin);
    }
}
