/*
 * Runs the offline-package manager against a local HTTP server (stub) that serves whatever the
 * test writes under stubDir: package zips with JSON metadata, diff packs, config packs, error
 * envelopes and a notice. Each test lays out the server files first, then calls startStub and,
 * except in the gate test, licence. It then drives one manager call and waits with waitFor or
 * settle for its asynchronous outcome. Outcomes are read from the arrays filled by recorder(),
 * from the version and widget caches, from the folders given by streamDir, from the dialogs
 * Robolectric tracks, and from the request lines and bodies the server logged.
 */
package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * Gateway requests (issue 8) against the stand-in server: licence gate, full/check/do update, diff,
 * config packs, error envelope, notice.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRequestTest extends OfflineTestBase {

    /**
     * One-element arrays, so the anonymous callback can write to them. Each holds only the latest
     * array delivered, and calls counts deliveries of both kinds.
     */
    private final JSONArray[] success = new JSONArray[1];
    private final JSONArray[] failure = new JSONArray[1];
    private final int[] calls = new int[1];

    private IOfflineUpdateManager manager() {
        return GmuManager.getInstance().getOfflineUpdateManager();
    }

    private IPkgUpdateCallback recorder() {
        return new IPkgUpdateCallback() {
            @Override
            public void onPkgSuccess(JSONArray array) {
                success[0] = array;
                calls[0]++;
            }

            @Override
            public void onPkgFailure(JSONArray array) {
                failure[0] = array;
                calls[0]++;
            }
        };
    }

    /**
     * The varargs are name/content pairs: ("index.html", "a1") gives a zip whose index.html reads
     * a1. The packages/<id>/<version>.zip path matches the GET /files/packages/... requests the
     * server logs.
     */
    private void serverHolds(String id, String version, String... files) throws Exception {
        zip(new File(stubDir, "packages/" + id + "/" + version + ".zip"), files);
    }

    /**
     * Joins the h5AppId of each entry with commas. A null array gives the empty string, so ids can
     * be compared even when nothing arrived.
     */
    private static String ids(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; array != null && i < array.length(); i++) {
            sb.append(i == 0 ? "" : ",").append(array.optJSONObject(i).optString("h5AppId"));
        }
        return sb.toString();
    }

    @Test
    public void withoutLicenceRequestsStopAtTheCheck() throws Exception {
        serverHolds("a", "1.0.0", "index.html", "a");
        startStub();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // No licence has been set. All four calls, config packs included, stop before sending
        // anything, so the request log stays empty, no callback fires and nothing is unpacked.
        manager().fullPackUpdate(activity);
        manager().checkPkgUpdate(activity, null, recorder());
        manager().doPkgUpdate(activity, Arrays.asList("a"), recorder());
        manager().configPackUpdate(activity);
        settle(300);
        assertTrue(stub.getRequests().isEmpty());
        assertEquals(0, calls[0]);
        assertFalse(streamDir("a", "1.0.0").exists());
    }

    @Test
    public void fullPackUpdateInstallsServerPackagesAndCachesThem() throws Exception {
        serverHolds("a", "1.0.0", "index.html", "a1");
        serverHolds("b", "1.0.0", "index.html", "b1");
        serverHolds("b", "2.0.0", "index.html", "b2");
        startStub();
        // L1 opens the gate, and the same value is later sent as bizAppId in request bodies.
        licence("L1");
        manager().fullPackUpdate(RuntimeEnvironment.getApplication());
        // b exists on the server as 1.0.0 and 2.0.0, and only the newer one is recorded and
        // unpacked.
        waitFor("both installed", () -> "1.0.0".equals(OfflineLocalCacheUtils.getOfflineVersionCache("a"))
                && "2.0.0".equals(OfflineLocalCacheUtils.getOfflineVersionCache("b")));

        assertEquals("b2", read(new File(streamDir("b", "2.0.0"), "index.html")));
        assertTrue(GmuUtils.checkFolderIntegrity("a", "1.0.0"));
        // The widget cache is keyed by <id>.vhost.light.com, the same host that requestOfflineData
        // resolves below.
        assertEquals("2.0.0", OfflineLocalCacheUtils.getOfflineWidgetCache("b.vhost.light.com").optString("version"));
        assertTrue(stub.getRequests().contains("POST /deploygw/Apppkg"));

        // the page of a virtual host now resolves to the installed package
        final OfflineResultData[] result = new OfflineResultData[1];
        manager().requestOfflineData(Robolectric.buildActivity(Activity.class).create().get(), "b.vhost.light.com",
                data -> result[0] = data);
        waitFor("resolve", () -> result[0] != null);
        assertEquals(streamDir("b", "2.0.0").getCanonicalPath(), result[0].getOfflineFileRootPath());
    }

    @Test
    public void checkPkgUpdateReportsPackagesNewerThanLocal() throws Exception {
        serverHolds("a", "1.0.0", "index.html", "a1");
        serverHolds("b", "2.0.0", "index.html", "b2");
        // A local 1.0.0 folder for a exists, so only b is reported as newer.
        streamDir("a", "1.0.0").mkdirs();
        startStub();
        licence("L1");
        manager().checkPkgUpdate(RuntimeEnvironment.getApplication(), null, recorder());
        // Waits for two callback deliveries.
        waitFor("all", () -> calls[0] == 2);
        assertEquals("b", ids(success[0]));
        assertNull(failure[0]);

        calls[0] = 0;
        // With an explicit list, a is current and b is newer. x, unknown to the server, comes back
        // as a failure with its pkgID. This path posts to ApppkgList, not Apppkg.
        manager().checkPkgUpdate(RuntimeEnvironment.getApplication(), Arrays.asList("a", "b", "x"), recorder());
        waitFor("list", () -> calls[0] == 2);
        assertEquals("b", ids(success[0]));
        assertEquals("x", failure[0].getJSONObject(0).getString("pkgID"));
        assertTrue(stub.getRequests().contains("POST /deploygw/ApppkgList"));
    }

    @Test
    public void doPkgUpdateInstallsAndReports() throws Exception {
        serverHolds("a", "1.0.0", "index.html", "a1");
        serverHolds("b", "2.0.0", "index.html", "b2");
        startStub();
        licence("L1");
        // The named packages are installed and reported together in one success array.
        manager().doPkgUpdate(RuntimeEnvironment.getApplication(), Arrays.asList("a", "b"), recorder());
        waitFor("reported", () -> success[0] != null);
        // Gives a late failure callback time to arrive before the test checks that it stayed null.
        settle(100);
        assertEquals(2, success[0].length());
        assertTrue(ids(success[0]).contains("a") && ids(success[0]).contains("b"));
        assertNull(failure[0]);
        assertEquals("a1", read(new File(streamDir("a", "1.0.0"), "index.html")));
        assertTrue(GmuUtils.checkFolderIntegrity("b", "2.0.0"));
    }

    @Test
    public void packageWithDiffIsUpdatedThroughItsDiff() throws Exception {
        // Local d 1.0.0 is set up as installed: files, folder check file and version cache.
        File old = streamDir("d", "1.0.0");
        write(new File(old, "index.html"), "v1");
        write(new File(old, "old.js"), "x");
        GmuUtils.createFolderCheckFile("d", "1.0.0");
        OfflineLocalCacheUtils.updateOfflineVersionCache("d", "1.0.0");
        serverHolds("d", "1.1.0", "index.html", "v2");
        // The diff replaces index.html with v2 and removes old.js. Its JSON carries the encrypted
        // CRC of the diff zip.
        byte[] diff = diffPackage(new String[]{"index.html", "v2"}, new String[]{"old.js"}, 1, 2);
        write(new File(stubDir, "diffs/d/1.0.0-1.1.0.zip"), diff);
        write(new File(stubDir, "diffs/d/1.0.0-1.1.0.json"),
                "{\"diff_content_crc32\":\"" + encryptedCrc(diff, "diffs/d/1.0.0-1.1.0.zip").trim() + "\"}");
        startStub();
        licence("L1");

        // fullPackUpdate fetches the diff, not the full 1.1.0 zip, and applies it on top of the
        // 1.0.0 folder.
        manager().fullPackUpdate(RuntimeEnvironment.getApplication());
        waitFor("diff applied", () -> "1.1.0".equals(OfflineLocalCacheUtils.getOfflineVersionCache("d")));
        assertTrue(GmuUtils.checkFolderIntegrity("d", "1.1.0"));
        assertEquals("v2", read(new File(streamDir("d", "1.1.0"), "index.html")));
        assertFalse(new File(streamDir("d", "1.1.0"), "old.js").exists());
        assertTrue(stub.getRequests().contains("GET /files/diffs/d/1.0.0-1.1.0.zip"));
        assertFalse(stub.getRequests().contains("GET /files/packages/d/1.1.0.zip"));
    }

    @Test
    public void configPackUpdateDownloadsShowsDialogsAndActivates() throws Exception {
        // updateStrategy 3 shows a progress dialog during the download and then the install
        // prompt.
        zip(new File(stubDir, "configs/nonAging-2.0.0.zip"), "gmu/main.gmu", "{\"v\":2}");
        write(new File(stubDir, "configs/nonAging-2.0.0.json"), "{\"updateStrategy\":3}");
        startStub();
        licence("L1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HybridCore.getInstance().setCurrentActivity(activity);

        manager().configPackUpdate(activity);
        waitFor("install dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        boolean progressShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof ProgressDialog;
        }
        assertTrue("strategy 3 shows the download progress", progressShown);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("配置文件下载完成", String.valueOf(org.robolectric.Shadows.shadowOf(install).getMessage()));
        assertEquals("立即安装", install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The downloaded pack is unpacked under gmucache/<name>/<version>. gmu/ receives it only
        // once the install button is pressed.
        assertEquals("{\"v\":2}", read(new File(root + "/gmucache/nonAging/2.0.0/main.gmu")));
        assertTrue(stub.getRequests().contains("POST /gmuconfgw/Appconfig"));

        // 立即安装 activates the pack and reopens the app's first page
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("{\"v\":2}", read(new File(root + "/gmu/main.gmu")));
    }

    @Test
    public void errorEnvelopeTakesTheFailurePath() throws Exception {
        // An err_no of 500 in the Apppkg envelope sends checkPkgUpdate to the failure callback
        // with a fixed errorinfo, and fullPackUpdate installs nothing.
        write(new File(stubDir, "errors/Apppkg.json"), "{\"err_no\":500,\"err_info\":\"busy\"}");
        serverHolds("a", "1.0.0", "index.html", "a1");
        startStub();
        licence("L1");
        manager().checkPkgUpdate(RuntimeEnvironment.getApplication(), null, recorder());
        waitFor("failure", () -> calls[0] == 2);
        assertNull(success[0]);
        assertEquals("获取服务器离线包信息出错", failure[0].getJSONObject(0).getString("errorinfo"));

        manager().fullPackUpdate(RuntimeEnvironment.getApplication());
        settle(300);
        assertFalse(streamDir("a", "1.0.0").exists());
    }

    @Test
    public void mainScreenShowsTheNoticeFromTheFlowGateway() throws Exception {
        write(new File(stubDir, "notice.json"),
                "{\"id\":\"n1\",\"mode\":\"0\",\"title\":\"维护通知\",\"content\":\"今晚维护\",\"href\":\"https://example.com/n\"}");
        startStub();
        // Launched as a launcher intent, so GMUActivity builds its tabs.
        android.content.Intent launch = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), com.wellebex.frameworkgmu.GMUActivity.class.getName());
        androidx.fragment.app.FragmentActivity main =
                Robolectric.buildActivity(com.wellebex.frameworkgmu.GMUActivity.class, launch).setup().get();
        // the notice is asked for once the first tab's page has loaded
        for (androidx.fragment.app.Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof com.wellebex.gmubase.widget.CommonWebFragment && tab.isVisible()) {
                com.wellebex.gmubase.widget.WebPages.finishLoading((com.wellebex.gmubase.widget.CommonWebFragment) tab);
            }
        }
        waitFor("notice dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("维护通知", String.valueOf(org.robolectric.Shadows.shadowOf(notice).getTitle()));
        assertEquals("今晚维护", String.valueOf(org.robolectric.Shadows.shadowOf(notice).getMessage()));
        assertTrue(stub.getRequests().contains("POST /flowgw/notice/notice.json"));
        // The positive button opens the notice's href. The started intent may be recorded on the
        // activity or on the application, so both are checked.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        if (opened == null) {
            opened = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("去看看 opens the notice's page", opened);
        assertEquals("https://example.com/n", opened.getStringExtra("bundle_key_gmu_url"));
    }

    @Test
    public void requestBodiesCarryAppDeviceAndOldVersions() throws Exception {
        // The cached version makes fullPackUpdate send a in oldVList. The list request for x
        // carries h5AppIds and no oldVList.
        OfflineLocalCacheUtils.updateOfflineVersionCache("a", "1.0.0");
        startStub();
        licence("L1");
        manager().fullPackUpdate(RuntimeEnvironment.getApplication());
        manager().checkPkgUpdate(RuntimeEnvironment.getApplication(), Arrays.asList("x"), recorder());
        // Waits for both the full-update body and the two list callbacks.
        waitFor("both answered", () -> stub.getLastBody("/deploygw/Apppkg") != null && calls[0] == 2);
        JSONObject full = stub.getLastBody("/deploygw/Apppkg");
        assertEquals("android", full.getString("platform"));
        assertEquals("L1", full.getString("bizAppId"));
        assertEquals(com.wellebex.gmubase.manager.AppConfig.getAppId(), full.getString("appId"));
        JSONObject old = full.getJSONArray("oldVList").getJSONObject(0);
        assertEquals("app_offline", old.getString("businessType"));
        assertEquals("a", old.getString("businessIdentity"));
        assertEquals("1.0.0", old.getString("oldV"));
        assertTrue(full.has("customTag"));
        JSONObject list = stub.getLastBody("/deploygw/ApppkgList");
        assertEquals("x", list.getJSONArray("h5AppIds").getString(0));
        assertFalse(list.has("oldVList"));
    }

    @Test
    public void syncDownloadRetriesOnceAfter416() throws Exception {
        serverHolds("r", "3.0.0", "index.html", "r3");
        // update_strategy 1 together with isSync in the widget cache makes requestOfflineData
        // download the package before answering.
        write(new File(stubDir, "packages/r/3.0.0.json"), "{\"update_strategy\":\"1\"}");
        // a leftover part longer than the package: resuming it is answered with 416
        write(new File(root + "/streamzip/r-3.0.0.zip"), new byte[4096]);
        OfflineLocalCacheUtils.updateOfflineWidgetCache("r.vhost.light.com", "{\"version\":\"3.0.0\",\"isSync\":true}");
        startStub();
        licence("L1");
        final OfflineResultData[] result = new OfflineResultData[1];
        manager().requestOfflineData(Robolectric.buildActivity(Activity.class).create().get(), "r.vhost.light.com",
                data -> result[0] = data);
        // After the 416 the part is dropped and the zip is fetched again, so it is requested
        // twice. The install answers with 1000.
        waitFor("installed after retry", () -> result[0] != null);
        assertEquals(1000, result[0].getErrorCode());
        assertEquals("r3", read(new File(streamDir("r", "3.0.0"), "index.html")));
        int gets = 0;
        for (String request : stub.getRequests()) {
            gets += request.equals("GET /files/packages/r/3.0.0.zip") ? 1 : 0;
        }
        assertEquals(2, gets);
    }

    @Test
    public void agingConfigInItsPeriodMakesTheUpdateSilent() throws Exception {
        // The aging pack's window runs from a minute ago to an hour ahead, so the current time
        // falls inside it.
        long now = System.currentTimeMillis();
        zip(new File(stubDir, "configs/aging-2.0.0.zip"), "main.gmu", "{\"aging\":true}");
        write(new File(stubDir, "configs/aging-2.0.0.json"),
                "{\"updateStrategy\":1,\"startTime\":\"" + (now - 60000) + "\",\"endTime\":\"" + (now + 3600000) + "\"}");
        zip(new File(stubDir, "configs/nonAging-3.0.0.zip"), "main.gmu", "{\"plain\":true}");
        write(new File(stubDir, "configs/nonAging-3.0.0.json"), "{\"updateStrategy\":3}");
        startStub();
        licence("L1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HybridCore.getInstance().setCurrentActivity(activity);
        manager().configPackUpdate(activity);
        waitFor("both cached", () -> new File(root + "/gmucache/aging/2.0.0/main.gmu").exists()
                && new File(root + "/gmucache/nonAging/3.0.0/main.gmu").exists());
        // Waits after both packs are cached, to show that no dialog follows. The nonAging pack's
        // strategy 3 would otherwise prompt.
        settle(200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the aging config inside its period wins the activation
        assertTrue(manager().checkLocalConfigUpdate());
        assertEquals("{\"aging\":true}", read(new File(root + "/gmu/main.gmu")));
    }

    /**
     * Asks for the package behind a virtual host, blocks until the answer arrives, then returns
     * it.
     */
    private OfflineResultData resolve(String vHostUrl) throws Exception {
        final OfflineResultData[] result = new OfflineResultData[1];
        manager().requestOfflineData(Robolectric.buildActivity(Activity.class).create().get(), vHostUrl,
                data -> result[0] = data);
        waitFor("answer for " + vHostUrl, () -> result[0] != null);
        return result[0];
    }

    @Test
    public void streamDownloadInstallsOnlyACheckedWholePackage() throws Exception {
        // no source_url: the packages come over the stream URL
        serverHolds("g", "1.0.0", "index.html", "g1");
        write(new File(stubDir, "packages/g/1.0.0.json"), "{\"source_url\":\"\"}");
        serverHolds("t", "1.0.0", "index.html", "t1");
        // g is a plain package. t carries a fixed source_digest, and k's zip comes from cutZip.
        write(new File(stubDir, "packages/t/1.0.0.json"), "{\"source_url\":\"\",\"source_digest\":\"bm90IHRoaXMgemlw\"}");
        write(new File(stubDir, "packages/k/1.0.0.zip"), cutZip());
        write(new File(stubDir, "packages/k/1.0.0.json"), "{\"source_url\":\"\"}");
        startStub();
        licence("L1");
        manager().fullPackUpdate(RuntimeEnvironment.getApplication());
        waitFor("all fetched", () -> "1.0.0".equals(OfflineLocalCacheUtils.getOfflineVersionCache("g"))
                && stub.getRequests().contains("GET /files/packages/t/1.0.0.zip")
                && stub.getRequests().contains("GET /files/packages/k/1.0.0.zip"));
        // Lets the refusals finish after the requests are logged, before checking that nothing was
        // left behind.
        settle(500);
        assertEquals("g1", read(new File(streamDir("g", "1.0.0"), "index.html")));
        // a download whose digest does not match is refused and not kept for the next start
        assertFalse(streamDir("t", "1.0.0").exists());
        assertFalse(new File(root + "/streamzip/t-1.0.0.zip").exists());
        assertNull(OfflineLocalCacheUtils.getOfflineVersionCache("t"));
        // a cut-off download is not recorded as installed
        assertFalse(streamDir("k", "1.0.0").exists());
        assertNull(OfflineLocalCacheUtils.getOfflineVersionCache("k"));
    }

    @Test
    public void syncRequestAnswersEveryPackage() throws Exception {
        for (String id : new String[]{"s", "t"}) {
            serverHolds(id, "1.0.0", "index.html", id + "1");
            // Each host is marked isSync, so resolving it waits for its download.
            OfflineLocalCacheUtils.updateOfflineWidgetCache(id + ".vhost.light.com", "{\"version\":\"1.0.0\",\"isSync\":true}");
        }
        write(new File(stubDir, "packages/s/1.0.0.json"), "{\"update_strategy\":\"1\",\"source_url\":\"\"}");
        write(new File(stubDir, "packages/t/1.0.0.json"),
                "{\"update_strategy\":\"1\",\"source_url\":\"\",\"source_digest\":\"bm90IHRoaXMgemlw\"}");
        serverHolds("o", "1.0.0", "index.html", "o1");
        // o's metadata carries type 2, unlike s and t.
        write(new File(stubDir, "packages/o/1.0.0.json"), "{\"type\":\"2\"}");
        startStub();
        licence("L1");

        // An installed package answers with 1000. The refused or mismatched ones below answer with
        // 1001.
        assertEquals(1000, resolve("s.vhost.light.com").getErrorCode());
        assertEquals("s1", read(new File(streamDir("s", "1.0.0"), "index.html")));
        // the stream download is checked against its digest, as the source_url download is
        assertEquals(1001, resolve("t.vhost.light.com").getErrorCode());
        assertFalse(streamDir("t", "1.0.0").exists());
        // a package of another type is no answer for the page: it fails instead of waiting forever
        assertEquals(1001, resolve("o.vhost.light.com").getErrorCode());
    }

    @Test
    public void doPkgUpdateReportsRefusedAndCutPackagesAsFailures() throws Exception {
        serverHolds("a", "1.0.0", "index.html", "a1");
        serverHolds("t", "1.0.0", "index.html", "t1");
        // t's digest refuses its zip and k's zip is cut. Only a ends up in success, and failure
        // holds both others.
        write(new File(stubDir, "packages/t/1.0.0.json"), "{\"source_digest\":\"bm90IHRoaXMgemlw\"}");
        write(new File(stubDir, "packages/k/1.0.0.zip"), cutZip());
        startStub();
        licence("L1");
        manager().doPkgUpdate(RuntimeEnvironment.getApplication(), Arrays.asList("a", "t", "k"), recorder());
        waitFor("reported", () -> failure[0] != null);
        assertEquals("a", ids(success[0]));
        assertEquals(2, failure[0].length());
        assertFalse(streamDir("t", "1.0.0").exists());
        assertNull(OfflineLocalCacheUtils.getOfflineVersionCache("t"));
        assertNull(OfflineLocalCacheUtils.getOfflineVersionCache("k"));
    }

    @Test
    public void configPromptShowsOnTheActivityInFront() throws Exception {
        zip(new File(stubDir, "configs/nonAging-2.0.0.zip"), "main.gmu", "{\"v\":2}");
        // updateStrategy 2 prompts with a dialog that has a negative button. Pressing it dismisses
        // the first prompt before its activity is destroyed.
        write(new File(stubDir, "configs/nonAging-2.0.0.json"), "{\"updateStrategy\":2}");
        startStub();
        licence("L1");
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        HybridCore.getInstance().setCurrentActivity(first.get());
        manager().configPackUpdate(first.get());
        waitFor("first prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        first.pause().stop().destroy();

        // a later pack is announced on the activity now in front, not on the destroyed one
        zip(new File(stubDir, "configs/nonAging-3.0.0.zip"), "main.gmu", "{\"v\":3}");
        write(new File(stubDir, "configs/nonAging-3.0.0.json"), "{\"updateStrategy\":2}");
        // A second activity becomes the current one before the next configPackUpdate.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        HybridCore.getInstance().setCurrentActivity(second);
        manager().configPackUpdate(second);
        waitFor("second prompt", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's context wraps the second activity. getBaseContext is compared because the
        // dialog does not use the activity as its context directly.
        assertTrue(prompt.getContext() instanceof ContextWrapper);
        assertEquals(second, ((ContextWrapper) prompt.getContext()).getBaseContext());
    }
}
