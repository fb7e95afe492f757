package com.wellebex.webgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UAManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.widget.GmuGifView;
import com.wellebex.gmubase.widget.NavBarLayout;
import com.wellebex.gmubase.widget.WebPages;
import com.wellebex.plugin.WellebexJSBridge;
import com.wellebex.servicegmu.OfflineLocalCacheUtils;
import com.wellebex.webgmu.JSAPI.HeadJSAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 13, 15 and 16: a web page opened by gmu URL from the running app; the WebView's callbacks
 * are played through the clients it holds, the page's script through "callnativemethod".
 */
@RunWith(RobolectricTestRunner.class)
public class WebGMUFragmentTest {

    /**
     * The app's first activity, started before each test; WebPages.open starts pages from it.
     */
    private FragmentActivity app;

    @Before
    public void setUp() {
        app = WebPages.startApp();
    }

    private static String lastScript(WebGMUFragment page) {
        return WebPages.shadow(page).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds (an offline answer may come from a worker), 20 s at most. */
    private static void awaitOnMainLooper(BooleanSupplier condition) throws InterruptedException {
        // Checks at most 200 times with 100 ms sleeps, 20 s in all, idling the main looper after
        // each sleep. On timeout it returns without failing and leaves the caller's assertion to
        // report it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String lastUrl(WebGMUFragment page) {
        return WebPages.shadow(page).getLastLoadedUrl();
    }

    // Job 13: the start page loads in its own wrapper activity, with the loading animation
    @Test
    public void opensTheStartPageWithLoadingAnimation() {
        WebGMUFragment page = WebPages.open(app, "gmu://web?startPage=home.html");
        WebView web = WebPages.web(page);
        assertTrue(WebPages.url(page), WebPages.url(page).matches("file://.*www/home\\.html"));
        assertTrue(page.getActivity() instanceof FragmentWrapperActivity);
        assertSame(page, HybridCore.getInstance().getPageManager().getCurrentPage());
        // The page registers itself as the "callnativemethod" interface and tags its WebView with
        // its page id.
        assertSame(page, WebPages.shadow(page).getJavascriptInterface("callnativemethod"));
        assertEquals(page.getPageId(), web.getTag());
        assertTrue(page.isLoading());

        // The child count before the page starts: onPageStarted adds the GmuGifView at exactly
        // that index, and finishing the load removes it, bringing the count back.
        int children = WebPages.pullView(page).getChildCount();
        WebPages.viewClient(page).onPageStarted(web, WebPages.url(page), null);
        assertTrue(WebPages.pullView(page).getChildAt(children) instanceof GmuGifView);
        assertTrue(lastScript(page).startsWith("window.gmuViewportWidth="));
        WebPages.finishLoading(page);
        assertEquals(children, WebPages.pullView(page).getChildCount());
        assertFalse(page.isLoading());
        assertEquals("try{LightJSBridge.onPageAppear();}catch(e){}", lastScript(page));
    }

    // Job 13: a virtual-host page without a local package ends on the code's error page
    @Test
    public void virtualHostWithoutPackageShowsTheErrorPageAndReloadRetries() throws Exception {
        WebGMUFragment page = WebPages.open(app, "gmu://web?startPage=demo.vhost.light.com/index.html");
        // the offline manager may answer from a worker thread
        awaitOnMainLooper(() -> WebPages.errorPage(page) != null);
        WebView error = WebPages.errorPage(page);
        assertNotNull(error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The error WebView gets its content through loadDataWithBaseURL, and that data carries
        // the code 20010201; it exposes the same "callnativemethod" interface as the page.
        assertTrue(shadowOf(error).getLastLoadDataWithBaseURL().data.contains("20010201"));
        assertSame(page, shadowOf(error).getJavascriptInterface("callnativemethod"));

        // Reloading clears the WebView's history before it tries again.
        page.reloadCurrentPage();
        ShadowLooper.idleMainLooper();
        assertTrue(WebPages.shadow(page).wasClearHistoryCalled());
    }

    /** The page finishes loading again: the last script it is given is the one of page finished. */
    private static String scriptOnPageFinished(WebGMUFragment page) {
        WebPages.finishLoading(page);
        WebPages.finishLoading(page);
        return lastScript(page);
    }

    // Jobs 13 and 18: pages the app opens get the bridge script when they finish, unless their config turns it off
    @Test
    public void finishedPagesGetTheBridgeScriptThatTakesTheBridgeAnswers() throws Exception {
        // After startApp the current page is a WebGMUFragment tab, so the start page gets the
        // bridge script too.
        WebGMUFragment tab = (WebGMUFragment) HybridCore.getInstance().getPageManager().getCurrentPage();
        assertTrue(scriptOnPageFinished(tab).contains("window.LightJSBridge={call:call,callSync:callSync,callbackFromNative:callbackFromNative"));
        WebGMUFragment page = WebPages.open(app, "gmu://web?startPage=news.html");
        assertTrue(scriptOnPageFinished(page).contains("function callbackFromNative(callbackid,result,keepalive)"));
        ((WellebexJSBridge) WebPages.shadow(page).getJavascriptInterface("hsbridge"))
                .exec(WebPages.url(page), "head.setTitle", "hsbcb_1", "{\"title\":\"t\"}");
        // The hsbridge call's answer reaches the page through LightJSBridge.callbackFromNative,
        // with the call's id as the first argument.
        assertTrue(lastScript(page).startsWith("LightJSBridge.callbackFromNative(\"hsbcb_1\","));

        // The config is written after the first two pages were opened, so only the page opened
        // next goes without the bridge script.
        WebPages.writeWebConfig(new JSONObject().put("injectHybridJs", false));
        WebGMUFragment off = WebPages.open(app, "gmu://web?startPage=news.html");
        // String.valueOf turns a null last script into "null", so the check also holds when no
        // script was evaluated at all.
        assertFalse(String.valueOf(scriptOnPageFinished(off)).contains("window.LightJSBridge="));
    }

    // Job 4: the page WebView's user agent carries the framework's parts and the custom part
    @Test
    public void pageUserAgentIsTheFrameworks() {
        // The custom part is set before the page opens and is appended after " LightOS/web"; the
        // assertion checks the framework parts around it.
        UAManager.setCustomUA("Custom/2");
        String ua = WebPages.web(WebPages.open(app, "gmu://web?startPage=news.html")).getSettings().getUserAgentString();
        assertTrue(ua, ua.contains(" sys/android sysv/") && ua.contains(" LightOS/web Custom/2"));
    }

    // Job 13: an https virtual-host page whose package folder is gone loads from its cached fallback address
    @Test
    public void virtualHostFallsBackToTheCachedFallbackAddress() throws Exception {
        // The cache entry gives version 2.0.0 and a fallback url ending in index.html; no package
        // folder exists for this host.
        OfflineLocalCacheUtils.updateOfflineWidgetCache("shop.vhost.light.com",
                "{\"version\":\"2.0.0\",\"isSync\":false,\"failbackUrl\":\"https://static-one.example/shop/2.0.0/index.html\"}");
        WebGMUFragment page = WebPages.open(app, "gmu://web?startPage=https://shop.vhost.light.com/list.html");
        // The fallback keeps the requested file: list.html on the virtual host becomes the
        // fallback url with its last segment replaced by list.html.
        String expected = "https://static-one.example/shop/2.0.0/list.html";
        awaitOnMainLooper(() -> expected.equals(lastUrl(page)));
        assertEquals(expected, lastUrl(page));
    }

    // Job 15: title from the input, share button, HeadJSAPI actions as the bridge calls them
    @Test
    public void headerFollowsConfigAndHeadActions() throws Exception {
        // The title and showshare come from the gmu url's query; the first left button is visible
        // and has a background.
        WebGMUFragment page = WebPages.open(app, "gmu://web?startPage=home.html&title=我的标题&showshare=true");
        NavBarLayout header = page.getHeader();
        assertEquals("我的标题", header.getTitle().toString());
        assertEquals(View.VISIBLE, header.getLeftBtn1().getVisibility());
        assertNotNull(header.getLeftBtn1().getBackground());

        List<String> replies = new ArrayList<>();
        // HeadJSAPI is called directly with a recorder as its callback, as the bridge would call
        // it; pageid picks the page whose header changes.
        HeadJSAPI api = new HeadJSAPI();
        api.setPluginCallback(recorder(replies));
        // A button with no position lands on the right as rightBtn1; both calls reply with a null
        // result, which the recorder writes as "ok".
        api.addButton(new JSONObject().put("action", "javascript:more()").put("title", "更多").put("pageid", page.getPageId()));
        api.setSubtitle(new JSONObject().put("title", "新标题").put("subtitle", "副标题"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("ok", "ok"), replies);
        assertEquals("更多", header.getRightBtn1().getText().toString());
        assertEquals("新标题", header.getTitle().toString());
        assertEquals("副标题", ((TextView) header.findViewById(R.id.hlgb_nav_second_title)).getText().toString());
        // Clicking the right button loads its javascript: action into the page's WebView.
        header.getRightBtn1().performClick();
        assertEquals("javascript:more()", lastUrl(page));

        api.addButton(new JSONObject().put("action", "gmu://web?startPage=home.html").put("title", "左").put("position", "left")
                .put("pageid", page.getPageId()));
        ShadowLooper.idleMainLooper();
        assertEquals("左", header.getLeftBtn2().getText().toString());
        header.getLeftBtn2().performClick();
        assertEquals(FragmentWrapperActivity.class.getName(),
                shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
        // Removing the left button hides only the added leftBtn2, while leftBtn1 stays visible.
        api.removeButton(new JSONObject().put("position", "left"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, header.getLeftBtn2().getVisibility());
        assertEquals(View.VISIBLE, header.getLeftBtn1().getVisibility());

        api.setSearchView(new JSONObject().put("placeholder", "搜索内容"));
        ShadowLooper.idleMainLooper();
        EditText search = WebPages.find(header, EditText.class);
        assertEquals("搜索内容", search.getHint().toString());
        search.setText("天气");
        // Submitting the search replies through the keep-alive variant, recorded with " kept",
        // carrying the typed text and status "click".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("{\"result\":\"天气\",\"status\":\"click\"} kept", replies.get(replies.size() - 1));
    }

    // Job 16: back decided by the page, pull-down refresh and the events the page receives
    @Test
    public void pageDecidesBackRefreshesAndReceivesEvents() throws Exception {
        WebGMUFragment page = WebPages.open(app, "gmu://web?startPage=home.html");
        WebPages.finishLoading(page);
        // Back does not close the page at once: it asks the page's script, and the answer comes
        // back through handleBackButtonEvent, where "false" keeps the page current.
        page.getActivity().onBackPressed();
        assertTrue(lastScript(page).contains("handleBackButtonEvent(LightJSBridge.pageShouldBack())"));
        page.handleBackButtonEvent("false");
        ShadowLooper.idleMainLooper();
        assertSame(page, HybridCore.getInstance().getPageManager().getCurrentPage());

        page.enablePulldownRefresh("true");
        ShadowLooper.idleMainLooper();
        // A drag from y 10 to 600 starts a refresh, which first asks the page through
        // handlePulldownRefreshEvent. An answer of "true" then runs onPulldownRefresh in the page,
        // and "false" reloads the WebView once.
        drag(WebPages.pullView(page), 10, 600);
        assertTrue(lastUrl(page).contains("handlePulldownRefreshEvent(\"true\")"));
        page.handlePulldownRefreshEvent("true");
        ShadowLooper.idleMainLooper();
        assertTrue(lastUrl(page).contains("LightJSBridge.onPulldownRefresh("));
        page.handlePulldownRefreshEvent("false");
        ShadowLooper.idleMainLooper();
        assertEquals(1, WebPages.shadow(page).getReloadInvocations());

        // Disappear is sent by loadUrl with a javascript: prefix and appear by evaluation, so each
        // is read from a different shadow record.
        page.onInVisible();
        assertEquals("javascript:try{LightJSBridge.onPageDisappear();}catch(e){}", lastUrl(page));
        page.onVisible();
        assertEquals("try{LightJSBridge.onPageAppear();}catch(e){}", lastScript(page));
        // beforeTabChange(2, 0) passes index 2 on to the page.
        page.mTabBarCallback.beforeTabChange(2, 0);
        assertEquals("javascript:try{LightJSBridge.onTabBarChange({\"index\":2});}catch(e){}", lastScript(page));
        // A configuration change tells the page that the breakpoint changed.
        page.onConfigurationChanged(new Configuration(page.getResources().getConfiguration()));
        assertTrue(lastScript(page).contains("LightJSBridge.onBreakpointChange("));

        String scope = WebPages.web(page).getUrl();
        // There are two listeners for "evt". Only cb1, whose scope is this page's current url,
        // appears in the emitted list, with the broadcast's args merged in.
        EventChannelManager.getInstance().updateGlobalEventMap("evt",
                new ArrayList<>(Arrays.asList(new EventBean(scope, "cb1"), new EventBean("other", "cb2"))));
        LocalBroadcastManager.getInstance(page.getActivity()).sendBroadcast(new Intent("EVENTCHANNEL_EMIT")
                .putExtra("eventName", "evt").putExtra("result", "{\"args\":\"x\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals("try{LightJSBridge.onEventchannelEmit({\"emits\":[{\"callbackId\":\"cb1\",\"args\":\"x\"}],\"eventName\":\"evt\"});}catch(e){}",
                lastScript(page));

        // Answering "true" to back lets it go through and finishes the wrapper activity.
        page.handleBackButtonEvent("true");
        ShadowLooper.idleMainLooper();
        assertTrue(page.getActivity().isFinishing());
    }

    /**
     * Collects replies as strings: a null result becomes "ok", the keep-alive variant appends "
     * kept" when keepAlive is true, and a failure records only its errorNo.
     */
    static IPluginCallback recorder(final List<String> replies) {
        return new IPluginCallback() {
            @Override
            public void sendSuccessInfoJavascript(JSONObject result) {
                replies.add(result == null ? "ok" : result.toString());
            }

            @Override
            public void sendSuccessInfoJavascript(JSONObject result, boolean keepAlive) {
                replies.add(result + (keepAlive ? " kept" : ""));
            }

            @Override
            public void sendFailInfoJavascript(JSONObject result, String errorNo, String errorInfo) {
                replies.add(errorNo);
            }
        };
    }

    /**
     * Plays a vertical drag at x 50: a down at fromY, a move to toY 50 ms later and the up 50 ms
     * after that, all with meta state 0.
     */
    static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
    }
}
