/*
 * Robolectric tests that drive offline-package installing, resolving, downloading, diff merging,
 * config activation and pruning inside a sandbox that OfflineTestBase prepares for each test. Each
 * test writes zips, version folders, cache entries or config files under the sandbox root, calls
 * the manager, DiffManager, OfflineFileUtils or the initialiser, and then checks the files on disk
 * and the returned data. Asynchronous calls report through callbacks that store into the one-slot
 * result array. A test clears that slot first and then polls it with waitFor, which idles the main
 * looper between checks, so results posted there can arrive.
 */
package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HLAppTabBarManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offline packages on the device (issue 7): install, resolve, download, diff, config activation, pruning.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePackageTest extends OfflineTestBase {

    /**
     * A one-element array lets the anonymous callback and the lambdas assign the result. It must
     * be cleared before each call, or a value left by an earlier call would satisfy waitFor at
     * once.
     */
    private final OfflineResultData[] result = new OfflineResultData[1];

    private IOfflineUpdateManager manager() {
        return GmuManager.getInstance().getOfflineUpdateManager();
    }

    /**
     * Clears the slot, asks the manager about the virtual host with a freshly created Activity,
     * and blocks until the callback fires. It throws AssertionError if nothing arrives within
     * waitFor's 15-second limit.
     */
    private OfflineResultData request(String vHostUrl) throws Exception {
        result[0] = null;
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        manager().requestOfflineData(activity, vHostUrl, new IOfflineUpdateManager.Callback() {
            @Override
            public void result(OfflineResultData data) {
                result[0] = data;
            }
        });
        // The callback may come from a worker or from a main-looper post; waitFor covers both
        // because it idles the looper between polls.
        waitFor("offline result", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void zipInStreamzipIsUnzippedAndResolvesAsLocalPackage() throws Exception {
        // The name follows <id>-<version>.zip, so this zip installs as package a, version 1.0.0,
        // and its js/app.js entry checks that sub-folders survive.
        zip(new File(root + "/streamzip/a-1.0.0.zip"), "index.html", "<h1>a</h1>", "js/app.js", "1");
        // the start's initialisers (ServiceGmuInit) unzip leftover package zips
        com.wellebex.gmubase.manager.AppInitServices.getInstance().invokeInitOnApplicationCreate(org.robolectric.RuntimeEnvironment.getApplication());
        // The leftover zip is deleted once it is unpacked, so its absence is the signal that the
        // initialiser's background unzip has finished.
        waitFor("leftover zip unzipped", () -> !new File(root + "/streamzip/a-1.0.0.zip").exists());

        assertEquals("<h1>a</h1>", read(new File(streamDir("a", "1.0.0"), "index.html")));
        assertTrue(GmuUtils.checkFolderIntegrity("a", "1.0.0"));
        assertFalse(new File(root + "/streamzip/a-1.0.0.zip").exists());
        // The first label of the host, "a", selects the package; getWidgetId in urlClassification
        // shows this mapping.
        OfflineResultData data = request("a.vhost.light.com");
        assertEquals(1000, data.getErrorCode());
        assertEquals(streamDir("a", "1.0.0").getCanonicalPath(), data.getOfflineFileRootPath());
    }

    @Test
    public void webPageOfVirtualHostLoadsFromThePackage() throws Exception {
        zip(new File(root + "/streamzip/w-1.0.0.zip"), "index.html", "<h1>w</h1>");
        // The unzip is triggered directly here instead of through the initialisers.
        manager().checkAndUnzipAllTempFile();
        com.wellebex.webgmu.WebGMUFragment page = com.wellebex.gmubase.widget.WebPages.open(
                com.wellebex.gmubase.widget.WebPages.startApp(), "gmu://web?startPage=http://w.vhost.light.com/index.html");
        String expected = "file://" + streamDir("w", "1.0.0").getCanonicalPath() + "/index.html";
        waitFor("package page loaded", () -> expected.equals(com.wellebex.gmubase.widget.WebPages.shadow(page).getLastLoadedUrl()));
    }

    @Test
    public void vhostWithoutPackageFailsOrFallsBack() throws Exception {
        // nothing on disk, no cache, no licence: the sync request stops at the licence check and fails
        assertEquals(1001, request("none.vhost.light.com").getErrorCode());

        // a cached package whose folder is gone answers with its fallback URL
        String fallback = "http://static-one.example/light/b/2.0.0/index.html";
        // Only a cache entry exists; there is no stream/b/2.0.0 folder, so resolving cannot find
        // local files and has to take the failbackUrl branch.
        OfflineLocalCacheUtils.updateOfflineWidgetCache("b.vhost.light.com",
                "{\"version\":\"2.0.0\",\"isSync\":false,\"failbackUrl\":\"" + fallback + "\"}");
        OfflineResultData data = request("b.vhost.light.com");
        assertEquals(1002, data.getErrorCode());
        assertEquals(fallback, data.getFallbackPath());
    }

    @Test
    public void downloadPackWithSpecifiedUrlInstallsFromHttpServer() throws Exception {
        // The stub serves stubDir under /files/, so this file is reachable at
        // /files/dl/c-1.0.0.zip once the stub starts.
        zip(new File(stubDir, "dl/c-1.0.0.zip"), "index.html", "c page");
        startStub();
        result[0] = null;
        manager().downloadPackWithSpecifiedUrl(stub.getBaseUrl() + "/files/dl/c-1.0.0.zip", "c", "1.0.0",
                data -> result[0] = data);
        waitFor("download", () -> result[0] != null);

        assertEquals(1000, result[0].getErrorCode());
        assertEquals("c page", read(new File(streamDir("c", "1.0.0"), "index.html")));

        // a download cut off halfway does not unzip: the caller gets a failure
        write(new File(stubDir, "dl/e-1.0.0.zip"), cutZip());
        result[0] = null;
        // cutZip keeps only the first half of a valid zip's bytes, so the download itself succeeds
        // but unpacking the file cannot.
        manager().downloadPackWithSpecifiedUrl(stub.getBaseUrl() + "/files/dl/e-1.0.0.zip", "e", "1.0.0",
                data -> result[0] = data);
        waitFor("cut download", () -> result[0] != null);
        assertEquals(1001, result[0].getErrorCode());
        assertFalse(streamDir("e", "1.0.0").exists());
    }

    @Test
    public void diffActionMergesDiffAndRefusesBadCrcOrCounts() throws Exception {
        // Builds an installed 1.0.0 with three files, its check file and a version cache entry,
        // which is the base the diff is merged onto.
        File old = streamDir("d", "1.0.0");
        write(new File(old, "index.html"), "v1");
        write(new File(old, "old.js"), "x");
        write(new File(old, "keep.css"), "k");
        GmuUtils.createFolderCheckFile("d", "1.0.0");
        OfflineLocalCacheUtils.updateOfflineVersionCache("d", "1.0.0");

        // Changes index.html to "v2", adds new.js and deletes old.js. The merged tree is
        // index.html (2 bytes), keep.css (1) and new.js (1): 3 files and 4 bytes, matching the
        // metadata values passed here.
        byte[] diff = diffPackage(new String[]{"index.html", "v2", "new.js", "n"}, new String[]{"old.js"}, 3, 4);
        File zip = new File(root + "/lightstream/streamdiffzip/d-1.1.0.zip");
        write(zip, diff);
        // The encrypted CRC is computed over the exact bytes written to the zip, so the check
        // passes and the merge goes into a new 1.1.0 folder.
        assertTrue(DiffManager.getInstance().diffAction("d", "1.1.0", encryptedCrc(diff, "key1"), "key1", zip.getPath()));
        File merged = streamDir("d", "1.1.0");
        assertEquals("v2", read(new File(merged, "index.html")));
        assertEquals("k", read(new File(merged, "keep.css")));
        assertTrue(new File(merged, "new.js").exists());
        assertFalse(new File(merged, "old.js").exists());

        File bad = new File(root + "/lightstream/streamdiffzip/d-1.2.0.zip");
        write(bad, diff);
        // The CRC is computed over other bytes, so it cannot match the zip, and the call returns
        // false without creating the 1.2.0 folder.
        assertFalse(DiffManager.getInstance().diffAction("d", "1.2.0", encryptedCrc("other".getBytes(), "key1"), "key1", bad.getPath()));
        assertFalse(streamDir("d", "1.2.0").exists());
        // merged file count or size other than patchMetadata says: refused
        byte[] wrongCount = diffPackage(new String[]{"index.html", "v3"}, new String[0], 9, 4);
        File third = new File(root + "/lightstream/streamdiffzip/d-1.3.0.zip");
        write(third, wrongCount);
        assertFalse(DiffManager.getInstance().diffAction("d", "1.3.0", encryptedCrc(wrongCount, "k"), "k", third.getPath()));
        assertFalse(streamDir("d", "1.3.0").exists());
    }

    @Test
    public void localMaxVersionAndFallbackPath() throws Exception {
        streamDir("m", "1.2.0").mkdirs();
        streamDir("m", "1.10.0").mkdirs();
        // A folder named "x" that is not a version, used to check that the maximum-version lookup
        // skips it.
        new File(streamDir("m", "x"), "").mkdirs();
        // versions are ordered by number, so "1.10.0" is the highest; a non-version folder is ignored
        assertEquals(streamDir("m", "1.10.0").getCanonicalPath(), manager().getLocalMaxVersionFilePath("m"));
        // An id with no folder yields an empty string, not null.
        assertEquals("", manager().getLocalMaxVersionFilePath("absent"));

        OfflineLocalCacheUtils.updateOfflineWidgetCache("m.vhost.light.com", "{\"version\":\"1.2.0\",\"failbackUrl\":\"http://f/m/index.html\"}");
        assertEquals("http://f/m/index.html", manager().getFallbackPath("m"));
        write(new File(root + "/gmu/service.gmu"), "{\"config\":{\"fallbackServer\":\"http://fb.example\"}}");
        licence("L1");
        assertEquals("http://fb.example/light/fallback/L1/n/latest/index.html", manager().getFallbackPath("n"));
    }

    @Test
    public void checkLocalConfigUpdateActivatesDownloadedConfig() throws Exception {
        // The live main.gmu is the old config, and the downloaded 2.0.0 waits under
        // gmucache/nonAging/2.0.0 until the remote map names that version with confLifeTimeSwitch
        // 0.
        write(new File(root + "/gmu/main.gmu"), "{\"old\":true}");
        write(new File(root + "/gmucache/nonAging/2.0.0/main.gmu"), "{\"new\":true}");
        ConcurrentHashMap<String, String> remote = new ConcurrentHashMap<>();
        remote.put("nonAging", "{\"gmuConfVersion\":\"2.0.0\",\"confLifeTimeSwitch\":0}");
        OfflineLocalCacheUtils.updateRemoteConfigMap(remote);

        assertTrue(manager().checkLocalConfigUpdate());
        assertEquals("{\"new\":true}", read(new File(root + "/gmu/main.gmu")));
        // The replaced live config is kept under the nonAging/0.0.0 cache folder.
        assertEquals("{\"old\":true}", read(new File(root + "/gmucache/nonAging/0.0.0/main.gmu")));
        // the used config is what the tab bar and the main screen read
        Map used = HLAppTabBarManager.transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue("local_uesd_config_map"));
        assertEquals("2.0.0", new JSONObject((String) used.get("usedConfig")).optString("gmuConfVersion"));
        // Once 2.0.0 is in use, a second check finds nothing newer and reports false.
        assertFalse(manager().checkLocalConfigUpdate());
    }

    @Test
    public void expiredAgingConfigRevertsToCachedNonAging() throws Exception {
        write(new File(root + "/gmucache/nonAging/1.0.0/main.gmu"), "{\"plain\":true}");
        ConcurrentHashMap<String, String> cached = new ConcurrentHashMap<>();
        cached.put("nonAging1.0.0", "{\"gmuConfVersion\":\"1.0.0\",\"confLifeTimeSwitch\":0}");
        OfflineLocalCacheUtils.updateLocalCachedConfigMap(cached);
        ConcurrentHashMap<String, String> used = new ConcurrentHashMap<>();
        // The used config is an aging one (switch 1) with a start/end window of 1000 to 2000,
        // which the test expects the check to treat as expired.
        used.put("usedConfig", "{\"gmuConfVersion\":\"3.0.0\",\"confLifeTimeSwitch\":1,\"startTime\":\"1000\",\"endTime\":\"2000\"}");
        OfflineLocalCacheUtils.updateLocalUsedMap(used);

        assertTrue(manager().checkLocalConfigUpdate());
        assertEquals("{\"plain\":true}", read(new File(root + "/gmu/main.gmu")));
        assertEquals("1.0.0", new JSONObject(OfflineLocalCacheUtils.getLocalUsedConfigMap().get("usedConfig")).optString("gmuConfVersion"));
        // After reverting, the cached entry has been consumed, so the cached map is left empty.
        assertTrue(OfflineLocalCacheUtils.getLocalCachedConfigMap().isEmpty());
    }

    @Test
    public void startPrunesVersionsOtherThanTheCachedServerVersion() throws Exception {
        boolean registered = false;
        for (DefaultAppInitializerImpl init : ServiceLoader.load(DefaultAppInitializerImpl.class)) {
            // The |= keeps the flag true once any loaded initialiser is a ServiceGmuInit.
            registered |= init instanceof ServiceGmuInit;
        }
        assertTrue("ServiceGmuInit registered as an initialiser", registered);

        write(new File(streamDir("p", "1.0.0"), "index.html"), "old");
        write(new File(streamDir("p", "2.0.0"), "index.html"), "new");
        // q's cached version 1.0.0 has no check file, so for q the prune step must leave both
        // 1.0.0 and 0.9.0 in place.
        write(new File(streamDir("q", "1.0.0"), "index.html"), "incomplete");
        write(new File(streamDir("q", "0.9.0"), "index.html"), "kept");
        GmuUtils.createFolderCheckFile("p", "2.0.0");
        OfflineLocalCacheUtils.updateOfflineWidgetCache("p.vhost.light.com", "{\"version\":\"2.0.0\"}");
        OfflineLocalCacheUtils.updateOfflineWidgetCache("q.vhost.light.com", "{\"version\":\"1.0.0\"}");

        new ServiceGmuInit().initOnApplicationCreate(RuntimeEnvironment.getApplication());
        // Pruning runs in the background, so the test waits until p's older version folder has
        // been deleted.
        waitFor("prune", () -> !streamDir("p", "1.0.0").exists());
        assertTrue(streamDir("p", "2.0.0").exists());
        // a cached version without its check file prunes nothing
        assertTrue(streamDir("q", "0.9.0").exists());
    }

    @Test
    public void zipNamesAndLayouts() throws Exception {
        // a zip whose name is not <id>-<version>.zip is refused
        File badName = zip(new File(root + "/streamzip/noversion.zip"), "index.html", "x");
        // A name without the -<version> part is rejected, and unzipStream returns false.
        assertFalse(OfflineFileUtils.unzipStream(badName.getPath()));
        // sub folders of the zip are kept under the version folder
        assertTrue(OfflineFileUtils.unzipStream(zip(new File(root + "/streamzip/h-1.0.0.zip"), "js/app.js", "1").getPath()));
        assertEquals("1", read(new File(streamDir("h", "1.0.0"), "js/app.js")));
    }

    @Test
    public void urlClassification() throws Exception {
        com.wellebex.update.GmuOfflinePackManager pm = com.wellebex.update.GmuOfflinePackManager.getInstance();
        // The expected results set the rules: https passes as is, while http passes only with a
        // /fallback/<lightId>/<id>/<version>/ path. A shorter fallback path is refused, and so is
        // the file scheme.
        assertTrue(pm.checkVhostFallbackUrl("https://static-two.example/a/index.html"));
        assertTrue(pm.checkVhostFallbackUrl("http://cdn.host/x/fallback/L/a/1.0.0/index.html"));
        assertFalse(pm.checkVhostFallbackUrl("http://cdn.host/fallback/a/index.html"));
        assertFalse(pm.checkVhostFallbackUrl("file:///x/fallback/L/a/1.0.0/index.html"));
        assertTrue(pm.isLocalOfflinePack(streamDir("a", "1.0.0").getPath() + "/index.html"));
        // The id is the first host label, and it is found whether or not the URL has a scheme.
        assertEquals("a", pm.getWidgetId("a.vhost.light.com/index.html"));
        assertEquals("a", pm.getWidgetId("http://a.vhost.light.com/index.html"));
        assertEquals("a.vhost.light.com", pm.getVirtualDomain("a.vhost.light.com/index.html"));
        // an http fallback URL outside the fallback rule is handed back as a local result, as the code does
        OfflineLocalCacheUtils.updateOfflineWidgetCache("g.vhost.light.com",
                "{\"version\":\"1.0.0\",\"failbackUrl\":\"http://other.example/g/index.html\"}");
        OfflineResultData data = request("g.vhost.light.com");
        assertEquals(1000, data.getErrorCode());
        assertEquals("http://other.example/g/index.html", data.getOfflineFileRootPath());
        // A host that was never cached yields null from the widget cache.
        assertNull(OfflineLocalCacheUtils.getOfflineWidgetCache("none.vhost.light.com"));
    }
}
