/*
 * Checks how JSAPIManager.requestAction decides, from a page URL and a module name, whether a page
 * may call that JS API. Checks stay off unless the stored "jsapiPerSwitch" preference or main.gmu
 * turns them on. With checks on, an empty URL passes whitelisted modules, an ordinary web page
 * passes unless main.gmu sets disableH5JSAPI, and offline-package pages (files under the local
 * stream path, or URLs on a fallback host) are held to the jsapi_permission list in the package's
 * manifest.json, or to a stored permission map, which takes priority. The helpers build package
 * URLs and write manifests where requestAction looks for them.
 */
package com.wellebex.gmubase.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.utils.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Job 4: JSAPIManager.requestAction decides whether a page may call a JS API module. */
@RunWith(RobolectricTestRunner.class)
public class JSAPIManagerTest {

    /**
     * The singleton under test; the preferences and config files that steer it are written by each
     * test.
     */
    private final JSAPIManager manager = JSAPIManager.getInstance();

    /**
     * A stored "1" turns checks on without touching main.gmu; the last test shows that a stored
     * "0" turns them off even when main.gmu turns them on.
     */
    private void checksOn() {
        SharedPreferencesManager.setPreferenceValue("jsapiPerSwitch", "1");
    }

    private String streamPage(String app, String version) {
        return "file://" + AppConfig.QII_LOCAL_STREAM_PATH + app + "/" + version + "/index.html";
    }

    /**
     * The manifest goes to <stream path>/<app>/<module>/manifest.json, the location requestAction
     * derives from a package page's URL.
     */
    private void manifest(String app, String module, String json) throws Exception {
        CoreTestSupport.write(AppConfig.QII_LOCAL_STREAM_PATH + app + "/" + module + "/manifest.json", json);
    }

    @Test
    public void shippedMainConfigLeavesChecksOffSoEveryPageMayCall() {
        // With the shipped config and no stored switch, checks are off, so a package with no
        // manifest and a page with no URL are both allowed.
        assertFalse(manager.getPermissionSwitch());
        assertTrue(manager.requestAction(streamPage("nomanifest", "m"), "push"));
        assertTrue(manager.requestAction("", "social"));
    }

    @Test
    public void whitelistAndEmptyPathWithChecksOn() {
        checksOn();
        // With an empty URL, "NATIVE" passes the whitelist and "push" does not.
        assertTrue(manager.requestAction("", "NATIVE"));
        assertFalse(manager.requestAction("", "push"));
        // an ordinary web page is allowed unless the main config disables H5 JS APIs
        assertTrue(manager.requestAction("https://example.com/a.html", "push"));
    }

    @Test
    public void offlinePackagePageUsesItsManifestAllowList() throws Exception {
        checksOn();
        manifest("app1", "1.0.0", "{\"config\":{\"jsapi_permission\":[\"push\",\"social\"]}}");
        // Only "push" and "social" are listed, so "camera" is refused on the same page.
        assertTrue(manager.requestAction(streamPage("app1", "1.0.0"), "push"));
        assertFalse(manager.requestAction(streamPage("app1", "1.0.0"), "camera"));
        // a package without a manifest allows nothing
        assertFalse(manager.requestAction(streamPage("app9", "2.0.0"), "push"));
        // a fallback URL names app and module in path segments 2 and 3, the module cut at "_"
        manifest("app2", "modB", "{\"config\":{\"jsapi_permission\":[\"system\"]}}");
        // Example: the path /light/app2/modB_1.0.0/index.html gives app "app2" and "modB_1.0.0",
        // which is cut to "modB", so the manifest at app2/modB applies and allows "system" but not
        // "push".
        assertTrue(manager.requestAction("https://fallback.lightyy.com/light/app2/modB_1.0.0/index.html", "system"));
        assertFalse(manager.requestAction("https://fallback.lightyy.com/light/app2/modB_1.0.0/index.html", "push"));
    }

    @Test
    public void onlyAStreamFileOrAFallbackHostMakesAnOfflinePage() throws Exception {
        // main.gmu turns checks on and disables H5 JS APIs, so any URL that is not recognised as a
        // package page is refused.
        CoreTestSupport.write(AppConfig.QII_LOCAL_GMU_PATH + "main.gmu",
                "{\"config\":{\"jsapiPerSwitch\":true,\"disableH5JSAPI\":true}}");
        manifest("app1", "1.0.0", "{\"config\":{\"jsapi_permission\":[\"push\"]}}");
        manifest("app2", "modB", "{\"config\":{\"jsapi_permission\":[\"system\"]}}");
        // package paths in another site's query or path, or a host that only contains "fallback"
        assertFalse(manager.requestAction("https://example.com/a.html?from=" + streamPage("app1", "1.0.0"), "push"));
        assertFalse(manager.requestAction("https://example.com/light/fallback/L1/app2/modB/index.html", "system"));
        // A host that merely starts with "fallback" is not treated as a fallback host.
        assertFalse(manager.requestAction("https://fallback.example.com/light/app2/modB_1.0.0/index.html", "system"));
        // too few path segments, or no host: refused, not thrown
        assertFalse(manager.requestAction("https://fallback.lightyy.com/index.html", "system"));
        assertFalse(manager.requestAction("fallback/light/app2/modB_1.0.0", "system"));
        // the service config's fallback server serves packages too
        CoreTestSupport.write(AppConfig.QII_LOCAL_GMU_PATH + "service.gmu", "{\"config\":{\"fallbackServer\":\"https://example.com/\"}}");
        assertTrue(manager.requestAction("https://example.com/light/fallback/L1/app2/modB/index.html", "system"));
    }

    @Test
    public void storedPermissionMapWinsOverTheManifest() throws Exception {
        checksOn();
        manifest("app3", "3.0.0", "{\"config\":{\"jsapi_permission\":[\"push\"]}}");
        HashMap<String, List> map = new HashMap<>();
        // Map key format is "<app>.vhost.light.com_<version>"; its list for app3 (social) is used
        // instead of the manifest's (push).
        map.put("app3.vhost.light.com_3.0.0", Arrays.asList("social"));
        new SharedPreferencesManager(RuntimeEnvironment.getApplication())
                .saveListMapDataToSharePreference("light_jsapiPermission_map", map);
        assertTrue(manager.requestAction(streamPage("app3", "3.0.0"), "social"));
        assertFalse(manager.requestAction(streamPage("app3", "3.0.0"), "push"));
    }

    @Test
    public void mainConfigSwitchesChecksOnAndDisablesH5Apis() throws Exception {
        CoreTestSupport.write(AppConfig.QII_LOCAL_GMU_PATH + "main.gmu",
                "{\"config\":{\"jsapiPerSwitch\":true,\"disableH5JSAPI\":true}}");
        // getPermissionSwitch now reads true from main.gmu, and disableH5JSAPI makes the ordinary
        // page fail.
        assertTrue(manager.getPermissionSwitch());
        assertFalse(manager.requestAction("https://example.com/a.html", "push"));
        // the stored switch wins over the main config
        SharedPreferencesManager.setPreferenceValue("jsapiPerSwitch", "0");
        assertTrue(manager.requestAction("https://example.com/a.html", "push"));
    }
}
