/*
 * Robolectric tests that open the web fragment through the WebPages helpers and check what it
 * does: header buttons and titles, replies to the page, event-channel broadcasts, the error page
 * with history clearing, and a document link that is saved instead of loaded. Each test opens its
 * own page and drives it. It then runs the main looper before asserting on header views, on the
 * WebView's Robolectric shadow or on EventChannelManager's lists.
 */
package com.wellebex.webgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.gmubase.widget.NavBarLayout;
import com.wellebex.gmubase.widget.WebPages;
import com.wellebex.webgmu.JSAPI.HeadJSAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The rules the web page's jobs rest on, with the slips mended in place.
 */
@RunWith(RobolectricTestRunner.class)
public class WebGMURulesTest {

    /**
     * The config is written before the page opens, so showCloseButton true is already in place
     * when the page starts. titleRulesAndCloseButton expects the close button that follows from
     * it. Every test passes an empty query.
     */
    private static WebGMUFragment open(String query) throws Exception {
        FragmentActivity app = WebPages.startApp();
        WebPages.writeWebConfig(new JSONObject().put("showCloseButton", true));
        return WebPages.open(app, "gmu://web?startPage=home.html" + query);
    }

    @Test
    public void removingLeftButtonTwoKeepsButtonOnesAction() throws Exception {
        WebGMUFragment page = open("");
        NavBarLayout header = page.getHeader();
        HeadJSAPI api = new HeadJSAPI();
        api.setPluginCallback(WebGMUFragmentTest.recorder(new ArrayList<String>()));
        // The first left button, tagged m1, is expected in slot 1. The second, titled 二 and with
        // no tag, is expected in slot 2.
        api.addButton(new JSONObject().put("action", "javascript:one()").put("title", "一").put("tag", "m1")
                .put("position", "left").put("pageid", page.getPageId()));
        api.addButton(new JSONObject().put("action", "javascript:two()").put("title", "二")
                .put("position", "left").put("pageid", page.getPageId()));
        ShadowLooper.idleMainLooper();
        assertEquals("二", header.getLeftBtn2().getText().toString());
        // A remove that names only the left side is expected to hide slot 2 and leave slot 1 with
        // its own action. The click below must therefore load javascript:one(), not two().
        api.removeButton(new JSONObject().put("position", "left"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, header.getLeftBtn2().getVisibility());
        header.getLeftBtn1().performClick();
        assertEquals("javascript:one()", WebPages.shadow(page).getLastLoadedUrl());
    }

    @Test
    public void headActionsTurnDownNullParamsAndChangeNothing() throws Exception {
        WebGMUFragment page = open("");
        List<String> replies = new ArrayList<>();
        HeadJSAPI api = new HeadJSAPI();
        api.setPluginCallback(WebGMUFragmentTest.recorder(replies));
        // A null search view is expected to answer 10002, and a navigation-bar style whose color
        // is JSON null is expected to answer ok, in that order. JSONObject.NULL is a present key
        // holding the null sentinel, not a missing key.
        api.setSearchView(null);
        api.setNavigationBarStyle(new JSONObject().put("show", true).put("bottomNavigationBarBackgroundColor", JSONObject.NULL));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("10002", "ok"), replies);
        assertNull(WebPages.find(page.getHeader(), EditText.class));
    }

    @Test
    public void titleRulesAndCloseButton() throws Exception {
        WebGMUFragment page = open("");
        NavBarLayout header = page.getHeader();
        page.setTitle("页面一");
        assertEquals("页面一", header.getTitle().toString());
        page.setTitle("满100减50%");
        assertEquals("满100减50%", header.getTitle().toString());
        page.setTitle("页面一");
        // After a valid title, neither 找不到网页 nor a bare https URL may replace it, so the header
        // keeps 页面一.
        page.setTitle("找不到网页");
        page.setTitle("https://www.example.com/x.html");
        assertEquals("页面一", header.getTitle().toString());

        // With back history available and showCloseButton set by open, reapplying the title-bar
        // config is expected to show left slot 1 as the 关闭 button.
        WebPages.shadow(page).setCanGoBack(true);
        page.applyGmuConfigForTitleBar();
        assertEquals(View.VISIBLE, header.getLeftBtn1().getVisibility());
        assertEquals("关闭", header.getLeftBtn1().getText().toString());
    }

    @Test
    public void eventChannelOffUpdatesTheEventsListAndAMissingResultIsDropped() throws Exception {
        WebGMUFragment page = open("");
        // Arrays.asList gives a fixed-size list, so the two beans are wrapped in an ArrayList that
        // can be changed.
        String scope = WebPages.web(page).getUrl();
        EventChannelManager.getInstance().updateGlobalEventMap("evt",
                new ArrayList<>(Arrays.asList(new EventBean(scope, "cb1"), new EventBean(scope, "cb2"))));
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the page only
        // handles the broadcast during the idle below.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(page.getActivity());
        broadcasts.sendBroadcast(new Intent("EVENTCHANNEL_OFF").putExtra("eventName", "evt")
                .putExtra("result", "{\"eventBeans\":\"beans-1\",\"callbackId\":\"cb1\"}"));
        ShadowLooper.idleMainLooper();
        // The off result names cb1, so the script is expected to be told that cb1 was taken off
        // evt, and only cb2 should remain listed.
        assertEquals("try{LightJSBridge.onEventchannelOff({\"offId\":\"cb1\",\"eventName\":\"evt\"});}catch(e){}",
                WebPages.shadow(page).getLastEvaluatedJavascript());
        assertEquals(1, EventChannelManager.getInstance().getListData("evt").size());
        assertEquals("cb2", EventChannelManager.getInstance().getListData("evt").get(0).getCallBackId());

        // An emit that carries no result extra is expected to be dropped: the list keeps its one
        // entry.
        broadcasts.sendBroadcast(new Intent("EVENTCHANNEL_EMIT").putExtra("eventName", "evt"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, EventChannelManager.getInstance().getListData("evt").size());
    }

    @Test
    public void failingPageIsReloadedByRefreshAndHistoryIsClearedAfterTheFinish() throws Exception {
        WebGMUFragment page = open("");
        WebView web = WebPages.web(page);
        final String url = WebPages.url(page);
        WebPages.viewClient(page).onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net error"; }
        });
        assertEquals(View.VISIBLE, WebPages.errorPage(page).getVisibility());
        page.onRefresh();
        assertEquals(WebPages.url(page), WebPages.shadow(page).getLastLoadedUrl());

        // myWebViewClient is private and is read by reflection, so renaming that field breaks this
        // test at runtime rather than at compile time.
        Field client = WebGMUFragment.class.getDeclaredField("myWebViewClient");
        client.setAccessible(true);
        ((LightWebViewClient) client.get(page)).clearHistory();
        // Calling clearHistory on the client is only a request here. The WebView's own
        // clearHistory is expected to have run once the load finishes.
        WebPages.finishLoading(page);
        assertTrue(WebPages.shadow(page).wasClearHistoryCalled());
    }

    @Test
    public void linkToADocumentIsDownloadedInsteadOfLoaded() throws Exception {
        WebGMUFragment page = open("");
        File pdf = new File(page.getActivity().getCacheDir(), "report.pdf");
        try (FileWriter writer = new FileWriter(pdf)) {
            writer.write("%PDF-1.4");
        }
        assertTrue(WebPages.viewClient(page).shouldOverrideUrlLoading(WebPages.web(page), "file://" + pdf.getAbsolutePath()));
        File saved = null;
        // The loop polls up to 200 times at 100 ms each, about 20 seconds, and idles the main
        // looper every round. It looks for the copy in the app's external Downloads folder, or in
        // files/Download when that folder is unavailable.
        for (int i = 0; i < 200 && (saved == null || !saved.exists()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            File dir = page.getActivity().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            saved = new File(dir == null ? new File(page.getActivity().getFilesDir(), "Download") : dir, "report.pdf");
        }
        // The written file was the 8 ASCII bytes of %PDF-1.4. A copy that never appeared has
        // length 0, so the test fails here rather than throwing.
        assertEquals(8, saved.length());
    }
}
