/*
 * Drives the app's share and social bridge actions from an open web page. Each test sends an
 * action through the page's hsbridge with the fixed callback id "hsbcb_s" and runs the main
 * looper. It then checks the last script the page was given and what the action left behind: the
 * share sheet's grid, the clipboard, the chooser intent, a toast or the Weibo widget's static
 * fields. Config files are written under AppConfig.QII_LOCAL_GMU_PATH before a test's first share,
 * after setUp has cleared the share manager's singleton.
 */
package com.wellebex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.plugin.HsBridgePage;
import com.wellebex.share.manager.ShareManager;
import com.wellebex.sharegmu.widget.SinaWeiboShareWidget;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Jobs 21-22: sharing and the social APIs, played from a web page of the running app through
 * "hsbridge" (share apps, their SDKs and login modules are absent: their own paths run).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private HsBridgePage page;

    /**
     * Runs before each test. The page opens first, then static state that outlives a test in one
     * JVM is reset, so no share config, file provider path or recorded Weibo share leaks in from
     * an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        page = HsBridgePage.open();
        // a new process starts without the share manager and its configs, and without the file
        // provider's paths (those of an earlier test's sandbox)
        ReflectionHelpers.setStaticField(ShareManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Both widget fields are static, so without this a url or a null asserted later could come
        // from an earlier test's share.
        SinaWeiboShareWidget.sharedUrl = null;
        SinaWeiboShareWidget.sharedMpId = null;
    }

    /**
     * Sends one bridge action and returns the answer the page was given: exec hands over the
     * action and its JSON params, idle runs what they posted to the main looper, and the last
     * evaluated script is the answer. Every call uses the same callback id, so only the latest
     * answer can be read.
     */
    private String call(String action, String params) throws Exception {
        page.hsbridge.exec(page.url, action, "hsbcb_s", params);
        page.idle();
        return page.lastScript();
    }

    /** Taps the title bar's share button and returns the sheet it opens. */
    private GridView titleBarSheet() {
        // the page's size on a screen (Robolectric's WebView takes no frame): the button draws it
        ReflectionHelpers.setField(page.webView, "mRight", 720);
        ReflectionHelpers.setField(page.webView, "mBottom", 1232);
        // The tap goes straight to the fragment's right-button handler; idle then lets the sheet's
        // dialog show before sheet() reads it.
        page.fragment.onRight1ButtonClicked(new View(page.activity));
        page.idle();
        return sheet();
    }

    /** The sheet's grid: item names by position. */
    private GridView sheet() {
        // The newest dialog Robolectric recorded; the assertion fails the test if it has been
        // dismissed, so the grid comes from a sheet still on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.share_gridView);
    }

    @SuppressWarnings("unchecked")
    private static String itemName(GridView grid, int position) {
        // Each adapter item is a Map whose "itemText" entry holds the label at that position; an
        // item of any other type fails the cast.
        return (String) ((Map<String, Object>) grid.getAdapter().getItem(position)).get("itemText");
    }

    private Intent sharedIntent() {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call consumes one start. The share must have gone through a chooser, whose wrapped send
        // intent is EXTRA_INTENT.
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareOpensTheSheetAndCopyPutsTheLinkOnTheClipboard() throws Exception {
        String webpage = "{\"title\":\"标题\",\"content\":\"内容\",\"url\":\"https://example.com/a\",\"type\":\"webpage\"}";
        // Opening the sheet answers at once with status 0, built with true as the helper's third
        // argument; the copy below answers again with status 1 and false.
        assertEquals(HsBridgePage.callback("hsbcb_s", "{\"status\":0}", true), call("social.share", webpage));
        GridView grid = sheet();
        // With no social config the sheet holds two items: position 0 copies the link, and
        // position 1 opens the system chooser, as the next test shows.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("复制", itemName(grid, 0));
        assertEquals("更多", itemName(grid, 1));
        // A null view is enough for performItemClick to reach the grid's item listener at position
        // 0.
        grid.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(HsBridgePage.callback("hsbcb_s", "{\"status\":1}", false), page.lastScript());
    }

    @Test
    public void sheetTargetsAndDefaultsComeFromTheSocialConfig() throws Exception {
        // socialsystem.gmu keeps the copy item, turns system sharing off and gives a default url
        // for shares that carry none.
        try (FileWriter writer = new FileWriter(AppConfig.QII_LOCAL_GMU_PATH + "socialsystem.gmu")) {
            writer.write("{\"config\":{\"showCopyUrl\":true,\"disableSystemShare\":true},"
                    + "\"inputParams\":{\"url\":\"https://example.com/default\"}}");
        }
        call("social.share", "{\"title\":\"无链接\",\"type\":\"webpage\"}");
        GridView grid = sheet();
        // Only the copy item is left, because disableSystemShare drops the chooser item; copying
        // puts the config's default url on the clipboard, since the share's params have no url.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/default", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void moreStartsTheSystemChooserWithTheContent() throws Exception {
        call("social.share", "{\"content\":\"一段文字\",\"type\":\"text\"}");
        // Position 1 starts the chooser; a text share sends text/plain with the content as
        // EXTRA_TEXT.
        sheet().performItemClick(null, 1, 1);
        Intent send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("一段文字", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void channelSystemSharesThroughTheSystem() throws Exception {
        // also when it is the first share and a DingTalk config checks that app's installation
        try (FileWriter writer = new FileWriter(AppConfig.QII_LOCAL_GMU_PATH + "socialdingtalk.gmu")) {
            writer.write("{\"config\":{\"dingtalk_appKey\":\"d1\",\"judgeAppIsInstalled\":true}}");
        }
        // The channel " system " has spaces on both sides and still shares through the system
        // without a sheet; with no content, title and url become the shared text, joined by one
        // newline.
        call("social.share", "{\"title\":\"标题\",\"url\":\"https://example.com/b\",\"channel\":\" system \"}");
        assertEquals("标题\nhttps://example.com/b", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileShareUsesTheFileProviderUri() throws Exception {
        // The file lies in external storage's download folder, which the share url "/report.txt"
        // below is resolved against.
        File file = new File(Environment.getExternalStorageDirectory(), "download/report.txt");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("report");
        }
        call("social.share", "{\"type\":\"file\",\"url\":\"/report.txt\",\"channel\":\"system\"}");
        Uri uri = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content Uri from the app's own file provider, whose authority is the
        // package name plus ".share.fileprovider".
        assertEquals(page.activity.getPackageName() + ".share.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/download/report.txt"));
    }

    @Test
    public void missingOrBadParameters() throws Exception {
        // A text share with no content answers 10001; an unknown channel answers 10002, and so
        // does a file url that climbs out of the download folder with "..".
        assertTrue(call("social.share", "{\"type\":\"text\"}").contains("\"errorNo\":\"10001\""));
        assertTrue(call("social.share", "{\"url\":\"x\",\"channel\":\"foo\"}").contains("\"errorNo\":\"10002\""));
        assertTrue(call("social.share", "{\"type\":\"file\",\"url\":\"../../secret\",\"channel\":\"system\"}").contains("\"errorNo\":\"10002\""));
    }

    @Test
    public void aNetworkImageLoadsAfterTheTapReturnsThenShares() throws Exception {
        // The server's handler waits on this latch, for at most 3 s, before it answers, so the
        // test decides when the image arrives; served records that it was sent.
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean served = new AtomicBoolean();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which getAddress() reads back when the image
        // url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            try {
                release.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            served.set(true);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            call("social.share", "{\"type\":\"image\",\"image\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/a.png\"}");
            sheet().performItemClick(null, 1, 1);
            // The tap has returned while the server still holds back the image, so the click did
            // not wait for the download.
            assertFalse(served.get());
            release.countDown();
            // Polls for the chooser for up to 10 s, idling the main looper after each 10 ms sleep
            // so the start posted once the download ends can run; peek leaves the intent for
            // sharedIntent to take.
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(page.activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                page.idle();
            }
            assertEquals("image/png", sharedIntent().getType());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void weiboConfigSharesByChannelAndTheTitleBarSheetDropsAnEarlierMiniProgram() throws Exception {
        try (FileWriter writer = new FileWriter(AppConfig.QII_LOCAL_GMU_PATH + "socialweibo.gmu")) {
            writer.write("{\"config\":{\"weibo_appKey\":\"wb1\"}}");
        }
        // With a Weibo app key configured, the weibo channel shares straight through the widget,
        // which records the url.
        call("social.share", "{\"url\":\"https://example.com/w\",\"channel\":\"weibo\"}");
        assertEquals("https://example.com/w", SinaWeiboShareWidget.sharedUrl);
        // A mini-program share with id gh_1 comes first. The title bar sheet that follows shares
        // the page's own url with no mini-program id, so nothing from the earlier share carries
        // over.
        call("social.share", "{\"type\":\"wxminiprogram\",\"mpId\":\"gh_1\",\"url\":\"https://example.com/mp\"}");
        GridView grid = titleBarSheet();
        assertEquals("微博", itemName(grid, 0));
        grid.performItemClick(null, 0, 0);
        assertEquals(page.url, SinaWeiboShareWidget.sharedUrl);
        assertNull(SinaWeiboShareWidget.sharedMpId);
    }

    @Test
    public void channelOfAnAbsentShareAppFails() throws Exception {
        // No QQ app is installed, and the qq channel ends in the toast checked below rather than
        // in a share.
        call("social.share", "{\"url\":\"https://example.com/c\",\"channel\":\"qq\"}");
        assertEquals("错误的分享渠道名", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isAppInstalledAsksThePackageManager() throws Exception {
        // Installing com.tencent.mm in the shadow package manager makes type "weixin" answer true;
        // "QQ" has no installed package and answers false, and a missing type answers 10001.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(page.activity.getPackageManager()).installPackage(weixin);
        assertEquals(HsBridgePage.callback("hsbcb_s", "{\"status\":true}", false), call("social.isAppInstalled", "{\"type\":\"weixin\"}"));
        assertEquals(HsBridgePage.callback("hsbcb_s", "{\"status\":false}", false), call("social.isAppInstalled", "{\"type\":\"QQ\"}"));
        assertTrue(call("social.isAppInstalled", "{}").contains("\"errorNo\":\"10001\""));
    }

    @Test
    public void loginAnswersOrToastsAndMiniProgramWithoutItsModule() throws Exception {
        String before = call("social.login", "{\"type\":\"wechat\"}");
        assertTrue(before.contains("\"errorNo\":\"10002\""));
        // sign-in is a stand-in: an absent app gets the code's toast, an installed one a failure answer
        assertEquals(before, call("social.login", "{\"type\":\"qq\"}"));
        assertEquals("请确认您手机上已安装QQ", ShadowToast.getTextOfLatestToast());
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(page.activity.getPackageManager()).installPackage(weibo);
        assertTrue(call("social.login", "{\"type\":\"weibo\"}").contains("\"errorNo\":\"10000\""));
        // launchMiniProgram with an id answers 10004 here; without the id it answers 10001.
        assertTrue(call("social.launchMiniProgram", "{\"id\":\"gh_123\",\"path\":\"pages/index\"}").contains("\"errorNo\":\"10004\""));
        assertTrue(call("social.launchMiniProgram", "{\"path\":\"pages/index\"}").contains("\"errorNo\":\"10001\""));
    }

    @Test
    public void titleBarShareOpensTheSheetWithThePage() throws Exception {
        // The title bar sheet opens without any earlier social.share call, and its copy item puts
        // the page's own url on the clipboard.
        GridView grid = titleBarSheet();
        assertEquals("复制", itemName(grid, 0));
        grid.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
