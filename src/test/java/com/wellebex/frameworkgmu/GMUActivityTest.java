/*
 * Drives GMUActivity under Robolectric through the app's shipped main config. It covers building
 * and switching tabs, edits through HLAppTabBarManager, badges, the wide-screen layout, the slide
 * menu and the assistive button, the splash overlay and the ad, and pushes and stored jumps. A
 * test starts the activity with start() or with its own controller calls, and tearDown destroys
 * whichever controller was kept last. The framework's singletons and stored config outlive a test,
 * so the @Before method waits for the first-run asset copy and puts the menus back before each
 * one.
 */
package com.wellebex.frameworkgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.animationimage.apng.ApngDrawableTest;
import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HLAppTabBarManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.plugin.WellebexJSBridge;
import com.wellebex.push.PushManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen from the app's start: the shipped main config (three tabs, slide menu, splash). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GMUActivityTest {

    /**
     * The Robolectric application, used to read assets, preferences and the activities that were
     * started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tearDown can pause, stop and destroy the started activity; a test that restarts
     * reassigns it.
     */
    private ActivityController<GMUActivity> controller;
    private GMUActivity activity;

    /** The start's asset copy has finished (it runs in the background). */
    private static void awaitDeployed() throws Exception {
        // Polls every 20 ms, at most 1000 times (about 20 s), until the first-run flag reads
        // "false". If it never does, the method returns anyway and the test goes on.
        for (int i = 0; i < 1000 && !"false".equals(HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING")); i++) {
            Thread.sleep(20);
        }
    }

    private GMUActivity start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, GMUActivity.class);
        // setup() runs create, start, postCreate and resume, and visible() attaches the window so
        // the bar and the pages get laid out.
        controller = Robolectric.buildActivity(GMUActivity.class, launch).setup().visible();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Before
    public void resetMenus() throws Exception {
        awaitDeployed();
        // Clears a temporary menu list left by an earlier test and reverts pending bar edits. The
        // main config's menus are then reloaded from main.gmu, so changes made to them do not
        // carry over.
        HLAppTabBarManager.JsApiTempConfig = null;
        HLAppTabBarManager.getInstance().revert(null);
        GmuManager.getInstance().getMainGmuConfig().setMainMenus(GmuManager.getInstance().loadGmuConfig("main").getJSONArray("menus"));
        // The stored tab index is set to the string "null" rather than removed.
        AppConfig.setConfig("switchTabIndex", "null");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private TabBarGroup bar() {
        return activity.getTabBarGroup();
    }

    private TabBarButton tab(int i) {
        View child = bar().getChildAt(i);
        // A tab that got a badge is wrapped in a FrameLayout whose first child is the button, so
        // both forms are unwrapped here.
        return (TabBarButton) (child instanceof FrameLayout ? ((FrameLayout) child).getChildAt(0) : child);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar().getChildCount(); i++) {
            View child = bar().getChildAt(i);
            // An ImageView child of the bar stands for the jutting slot and is listed as
            // <jutting>.
            titles.add(child instanceof ImageView ? "<jutting>" : tab(i).getButtonText().getText().toString());
        }
        return titles;
    }

    private List<Fragment> pages() {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only web pages in the main content container are counted; fragments held in other
            // containers are left out.
            if (fragment instanceof CommonWebFragment && fragment.getId() == activity.getmLayout().getContent().getId()) {
                pages.add(fragment);
            }
        }
        return pages;
    }

    /** The gmu URL of the visible tab page. */
    private String shownPage() {
        for (Fragment page : pages()) {
            // The first page that is not hidden is the shown one. It must already have a WebView,
            // and its gmu url comes from the fragment arguments.
            if (!page.isHidden()) {
                assertNotNull(((CommonWebFragment) page).getWebView());
                return page.getArguments().getString("bundle_key_gmu_url");
            }
        }
        return null;
    }

    private Intent nextStarted() {
        // Takes the next activity start that Robolectric recorded. It returns null when none is
        // queued, which tests use to show that nothing opened.
        return shadowOf(app).getNextStartedActivity();
    }

    private void tap(int i) {
        tab(i).performClick();
        // Idles 400 ms of looper time so that delayed work after the click, such as the page
        // switch, has run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tabsFromTheMainConfigOpenTheirPages() throws Exception {
        start();
        assertEquals("[首页, 资讯, 我的]", titles().toString());
        assertTrue(shownPage(), shownPage().endsWith("home.html"));
        // Checks the selected and unselected text colours that the shipped config gives.
        assertEquals(Color.parseColor("#3F51B5"), tab(0).getButtonText().getCurrentTextColor());
        assertEquals(Color.parseColor("#888888"), tab(1).getButtonText().getCurrentTextColor());
        assertNotNull(tab(0).getButtonImage().getDrawable());
        // the other tabs preload hidden on first focus
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(3, pages().size());
        assertTrue(shownPage().endsWith("home.html"));
        // Switching tabs reuses the preloaded pages, so the count stays 3, and the selected state
        // and colour move to tab 2.
        tap(2);
        assertTrue(shownPage(), shownPage().endsWith("mine.html"));
        assertEquals(3, pages().size());
        assertTrue(bar().getChildAt(2).isSelected());
        assertEquals(Color.parseColor("#3F51B5"), tab(2).getButtonText().getCurrentTextColor());
        // re-tap keeps the page
        tap(2);
        assertEquals(3, pages().size());
        assertTrue(shownPage().endsWith("mine.html"));
    }

    @Test
    public void aStoredTabIndexPastTheFifthTabSelectsTheFirst() throws Exception {
        // Seven menus, only the first of them pointing at home.html, replace the main config for
        // this start.
        JSONArray seven = new JSONArray();
        for (int i = 0; i < 7; i++) {
            seven.put(new JSONObject().put("action", "gmu://web?startPage=" + (i == 0 ? "home" : "news") + ".html").put("title", "t" + i));
        }
        HLAppTabBarManager.JsApiTempConfig = seven;
        // The bar keeps five tabs, indices 0 to 4, so a stored index of 5 is past the end and the
        // bar falls back to tab 0 and home.html.
        AppConfig.setConfig("switchTabIndex", "5");
        start();
        assertEquals(5, bar().getChildCount());
        assertTrue(shownPage(), shownPage().endsWith("home.html"));
    }

    @Test
    public void tabBarStyleItemAndVisibility() throws Exception {
        start();
        // The colours go to unselected text, selected text and background: tab 0 is selected and
        // turns green, tab 1 turns red and the bar blue.
        activity.setTabBarStyle(Color.RED, Color.GREEN, Color.BLUE);
        assertEquals(Color.BLUE, ((ColorDrawable) bar().getBackground()).getColor());
        assertEquals(Color.GREEN, tab(0).getButtonText().getCurrentTextColor());
        assertEquals(Color.RED, tab(1).getButtonText().getCurrentTextColor());

        // showTabBar switches the footer between GONE and VISIBLE.
        activity.showTabBar(false, false);
        assertEquals(View.GONE, activity.getFooter().getVisibility());
        activity.showTabBar(true, false);
        assertEquals(View.VISIBLE, activity.getFooter().getVisibility());

        // icons downloaded from a server
        final byte[] png;
        try (InputStream in = app.getAssets().open("gmu/gmu_icon/tab_news_sel.png")) {
            png = new byte[in.available()];
            in.read(png);
        }
        // Port 0 lets the system pick a free port, read back through getAddress(), and every
        // request gets the same PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            // setTabBarItem finishes asynchronously, so the title change is polled: up to 400
            // rounds of 50 ms, idling the main looper each round so that posted UI updates run.
            activity.setTabBarItem(1, "发现", url, url);
            for (int i = 0; i < 400 && !"发现".equals(tab(1).getButtonText().getText().toString()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // The server is stopped even when the polling throws.
            server.stop(0);
        }
        assertEquals("发现", tab(1).getButtonText().getText().toString());
        String icon = activity.mGmuBundles[1].getString("bundle_key_gmu_icon");
        // The downloaded icon is saved under the transfer directory as
        // lightweb/icon/lwmenu_icon1..., and tab 1's bundle points at that file.
        assertTrue(icon, icon.startsWith(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "lightweb/icon/lwmenu_icon1"));
        assertTrue(new File(icon).isFile());
        assertEquals(View.VISIBLE, tab(1).getButtonImage().getVisibility());
        assertNotNull(tab(1).getButtonImage().getDrawable());
    }

    private void broadcast(String action, int index, String value) {
        // The extras are tabIndex and bageValue; a null value leaves bageValue out, as the remove
        // broadcast does.
        Intent intent = new Intent(action).putExtra("tabIndex", index);
        if (value != null) {
            intent.putExtra("bageValue", value);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so idling runs the receiver
        // before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void badgeBroadcastsAddAndRemoveBadges() throws Exception {
        start();
        broadcast("com.wellebex.add_tabbarBadge", 1, "5");
        // An empty badge value asks for a dot rather than a number.
        broadcast("com.wellebex.add_tabbarBadge", 2, "");
        // Adding a badge wraps the tab in a FrameLayout, with the badge as its second child.
        BadgeRedView number = (BadgeRedView) ((FrameLayout) bar().getChildAt(1)).getChildAt(1);
        BadgeRedView dot = (BadgeRedView) ((FrameLayout) bar().getChildAt(2)).getChildAt(1);
        assertEquals("5", number.getText().toString());
        assertEquals(Color.WHITE, number.getCurrentTextColor());
        assertEquals(View.VISIBLE, number.getVisibility());
        // a dot: "0" in the badge colour
        assertEquals("0", dot.getText().toString());
        assertEquals(Color.parseColor("#d3321b"), dot.getCurrentTextColor());
        // tabs with an icon: badge top centre, right of the icon
        assertEquals(49, ((FrameLayout.LayoutParams) number.getLayoutParams()).gravity);
        // Wrapping does not change the bar's child count.
        assertEquals(3, bar().getChildCount());

        broadcast("com.wellebex.remove_tabbarBadge", 1, null);
        // Removing a badge hides it with GONE but keeps the view in its frame.
        assertEquals(View.GONE, number.getVisibility());
        // the wrapped tab is still found by its index
        tap(1);
        assertTrue(shownPage(), shownPage().endsWith("news.html"));
        // a second add reuses the badge in the frame
        broadcast("com.wellebex.add_tabbarBadge", 1, "7");
        assertSame(number, ((FrameLayout) bar().getChildAt(1)).getChildAt(1));
        assertEquals(View.VISIBLE, number.getVisibility());
    }

    /**
     * Records the manager's answer: "ok" on success, the failure message otherwise, and null if
     * neither was called.
     */
    private static class Result implements HLAppTabBarManager.IAppTabBarCall {
        String value;

        public void success() {
            value = "ok";
        }

        public void fail(String msg) {
            value = msg;
        }
    }

    private String call(HLAppTabBarManager manager, String op, Object arg) throws Exception {
        Result result = new Result();
        // Insert arguments are parsed by org.json, which accepts the single quotes and unquoted
        // keys the tests write.
        if ("insert".equals(op)) {
            manager.insertItem(new JSONObject((String) arg), result);
        } else if ("remove".equals(op)) {
            manager.removeItem((Integer) arg, result);
        } else {
            // update applies the pending edits and rebuilds the bar, and the looper is idled so
            // the rebuild finishes before the caller looks.
            manager.update(true, true, result);
            ShadowLooper.idleMainLooper();
        }
        return result.value;
    }

    @Test
    public void tabBarManagerEditsRebuildTheBar() throws Exception {
        start();
        HLAppTabBarManager manager = HLAppTabBarManager.getInstance();
        // Index -1 appends. After this insert and the jutting one at index 1 the list holds five
        // tabs, so a sixth insert fails at the upper limit.
        assertEquals("ok", call(manager, "insert", "{index:-1,url:'gmu://web?startPage=news.html',text:'四'}"));
        assertEquals("ok", call(manager, "insert", "{index:1,url:'gmu://web?startPage=mine.html',text:'凸',jutting:true}"));
        assertEquals("Tab数量已达上限", call(manager, "insert", "{index:-1,url:'gmu://web?startPage=home.html'}"));
        assertEquals("ok", call(manager, "update", null));
        // The edits show only after update, and the jutting slot at index 1 moves the old tabs to
        // the right.
        assertEquals("[首页, <jutting>, 资讯, 我的, 四]", titles().toString());
        // The jutting button carries its index as its view tag.
        JuttingTabBarButton jutting = (JuttingTabBarButton) activity.getmLayout().findViewWithTag(1);
        assertEquals("凸", jutting.getText().getText().toString());
        activity.showJuttingTab(View.GONE);
        assertEquals(View.GONE, jutting.getVisibility());
        // the jutting button selects its slot
        jutting.performClick();
        ShadowLooper.idleMainLooper();
        // Its slot opens the url given at insert, mine.html.
        assertTrue(shownPage(), shownPage().endsWith("mine.html"));

        // With five tabs the valid indices are 0 to 4, so 5 is out of range.
        assertEquals("[index]超出有效范围", call(manager, "remove", 5));
        // Four removals at the front leave one tab, and removing another fails at the lower limit.
        for (int i = 0; i < 4; i++) {
            assertEquals("ok", call(manager, "remove", 0));
        }
        assertEquals("Tab数量已达下限", call(manager, "remove", -1));
        assertEquals("ok", call(manager, "update", null));
        assertEquals(1, bar().getChildCount());
        // With a single tab the rebuilt bar's footer is hidden.
        assertEquals(View.GONE, activity.getmLayout().getFooter().getVisibility());

        // revert(null) sets the list back to the main menus, which update then shows.
        manager.revert(null);
        assertEquals("ok", call(manager, "update", null));
        assertEquals("[首页, 资讯, 我的]", titles().toString());
        assertEquals(View.VISIBLE, activity.getmLayout().getFooter().getVisibility());

        // a stored bar reads back whole at the next start, whatever its titles hold
        assertEquals("ok", call(manager, "insert", "{index:-1,url:'gmu://web?startPage=news.html',text:\"It's ^4\"}"));
        // This update has no callback. The activity is then destroyed and the restart goes through
        // the same reset as a new test, yet the bar keeps the inserted title with its quote and
        // caret.
        manager.update(false, false, null);
        controller.pause().stop().destroy();
        resetMenus();
        start();
        assertEquals("[首页, 资讯, 我的, It's ^4]", titles().toString());
    }

    @Test
    public void tabBarManagerFallsBackToTheMainMenus() throws Exception {
        // a cached bar that does not parse: the main menus
        SharedPreferencesManager.setPreferenceValue(HLAppTabBarManager.JSAPI_APP_LOCAL_CACHED_CONFIG_MAP, "app-noPck-0.0.0'[{\"title\":\"x");
        // The singleton is cleared through reflection, so the next getInstance builds a manager
        // that reads the stored value, which does not parse.
        java.lang.reflect.Field instance = HLAppTabBarManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        HLAppTabBarManager manager = HLAppTabBarManager.getInstance();
        // Removing a tab succeeds, so the fallback list holds the three main menus and not a
        // single tab.
        assertEquals("ok", call(manager, "remove", -1));
        // no main config: revert leaves an empty bar to build on
        File main = new File(AppConfig.QII_LOCAL_GMU_PATH + "main.gmu");
        // A main.gmu holding only "{" cannot be read, so revert leaves an empty list. One insert
        // then gives a single tab that cannot be removed.
        try (FileOutputStream out = new FileOutputStream(main)) {
            out.write("{".getBytes("UTF-8"));
        }
        manager.revert(null);
        assertEquals("ok", call(manager, "insert", "{index:-1,url:'gmu://web?startPage=news.html',text:'一'}"));
        assertEquals("Tab数量已达下限", call(manager, "remove", -1));
    }

    @Test
    public void wideScreenMovesTheBarLeftAndBack() throws Exception {
        start();
        // The "+" prefix changes only the width and height qualifiers and keeps xhdpi.
        RuntimeEnvironment.setQualifiers("+w900dp-h600dp");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        // The activity handles the configuration change itself, so the controller keeps the same
        // instance.
        assertSame(activity, controller.get());
        // On the wide screen the bar turns vertical and the footer moves into the base layout,
        // with the same tabs.
        assertEquals(LinearLayout.VERTICAL, bar().getOrientation());
        assertSame(activity.getBaseLayout(), ((View) activity.getmLayout().getFooter()).getParent());
        assertEquals("[首页, 资讯, 我的]", titles().toString());

        RuntimeEnvironment.setQualifiers("+w360dp-h640dp");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        // The move back waits for a global layout pass, which is dispatched by hand here.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(LinearLayout.HORIZONTAL, bar().getOrientation());
        assertSame(activity.getmLayout(), ((View) activity.getmLayout().getFooter()).getParent());
        assertEquals("[首页, 资讯, 我的]", titles().toString());
        // Tabs still switch pages after the round trip.
        tap(1);
        assertTrue(shownPage(), shownPage().endsWith("news.html"));
    }

    private void touch(int action, float x) throws InterruptedException {
        // the drawer drops moves that come within one frame step of wall-clock time
        Thread.sleep(activity.FRAM_STEP + 5);
        // Every event has downTime 0 and y at 300; only the action and x change.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 300, 0));
        // Lets the drawer's posted scroll steps run between events.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @Test
    public void slideMenuAndAssistiveTouch() throws Exception {
        // The config is written before start reads it and is deleted afterwards, so later tests
        // find no file.
        File config = new File(AppConfig.QII_LOCAL_GMU_PATH + "assistivetouch.gmu");
        config.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write("{\"config\":{\"onlyShowInMainPage\":true,\"url\":\"gmu://web?startPage=mine.html\"}}".getBytes("UTF-8"));
        }
        start();
        assertTrue(config.delete());
        SlideMenuLayout menu = activity.mSlideLayout;
        // The slide menu is mSlideLayout's first child, a WebView loading the bundled
        // slidemenu.html.
        assertEquals("file:///android_asset/www/slidemenu.html", shadowOf((WebView) menu.getChildAt(0)).getLastLoadedUrl());
        // Open means the content container has scrolled left by 80% of the screen width: 360 dp at
        // xhdpi is 720 px, so open is -576.
        int open = -(int) (0.8f * app.getResources().getDisplayMetrics().widthPixels);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.wellebex.openSlideMenu"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Opening scrolls the container, not the menu, and lays a half-opaque dark mask over the
        // content.
        assertEquals(open, activity.getBaseLayout().getContainer().getScrollX());
        assertEquals(0.5f, activity.mDarkMask.getAlpha(), 0.001f);
        assertEquals(0, menu.getScrollX());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.wellebex.SlideMenu"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, activity.getBaseLayout().getContainer().getScrollX());
        // The SlideMenu broadcast closes the open menu here, and closing also detaches the mask.
        assertNull(activity.mDarkMask.getParent());

        // a quick swipe from the left edge opens it, the close broadcast closes it
        touch(MotionEvent.ACTION_DOWN, 10);
        // x goes from 10 to 200 to 400 px, with each event at least one frame step after the
        // previous one.
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_MOVE, 400);
        touch(MotionEvent.ACTION_UP, 400);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(open, activity.getBaseLayout().getContainer().getScrollX());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.wellebex.closeSlideMenu"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, activity.getBaseLayout().getContainer().getScrollX());

        // the assistive touch button opens its url
        View button = null;
        // The assistive button is the ImageView in the base layout that has a click listener; the
        // last match is kept.
        for (int i = 0; i < activity.getBaseLayout().getChildCount(); i++) {
            View child = activity.getBaseLayout().getChildAt(i);
            if (child instanceof ImageView && child.hasOnClickListeners()) {
                button = child;
            }
        }
        assertNotNull(button);
        shadowOf(app).clearNextStartedActivities();
        button.performClick();
        ShadowLooper.idleMainLooper();
        // It opens the url from its config as a gmu page.
        assertEquals("gmu://web?startPage=mine.html", nextStarted().getStringExtra("bundle_key_gmu_url"));
    }

    private View overlay() {
        for (int i = 0; i < activity.getBaseLayout().getChildCount(); i++) {
            View child = activity.getBaseLayout().getChildAt(i);
            // The splash overlay is told apart from the assistive button by its bitmap and the
            // absence of a click listener.
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
                    && !child.hasOnClickListeners()) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void splashOverlayStaysUntilTheFirstPageLoads() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, GMUActivity.class);
        // Only create runs at first, so the overlay can be checked before the first resume.
        controller = Robolectric.buildActivity(GMUActivity.class, launch).create();
        activity = controller.get();
        assertNotNull(overlay());
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        assertNotNull(overlay());
        WebView web = (WebView) ((CommonWebFragment) pages().get(0)).getWebView();
        // Finishing the first page's load starts the overlay's removal, which is done within 600
        // ms of looper time.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(overlay());
    }

    /** Starts the app with gmu/ad.gmu in the sandbox; the first tab's page finishes loading. */
    private WebView startWithAdConfig(String pageHandler) throws Exception {
        // An ad.gmu in the sandbox makes the start open an ad page; its inputParams carry a
        // startPage.
        File config = new File(AppConfig.QII_LOCAL_GMU_PATH + "ad.gmu");
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write("{\"inputParams\":{\"startPage\":\"news.html\"}}".getBytes("UTF-8"));
        }
        // Earlier starts are cleared so that nextStarted sees only what this start opens.
        shadowOf(app).clearNextStartedActivities();
        controller = Robolectric.buildActivity(GMUActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, GMUActivity.class));
        activity = controller.setup().visible().get();
        ShadowLooper.idleMainLooper();
        WebView web = (WebView) ((CommonWebFragment) pages().get(0)).getWebView();
        // With a handler name, the page registers that handler through the JS bridge before its
        // load finishes, so the framework asks the page before it opens the ad.
        if (pageHandler != null) {
            ((WellebexJSBridge) shadowOf(web).getJavascriptInterface("hsbridge"))
                    .exec(web.getUrl(), "gmu.registerHandler", "hsbcb_1", "{\"name\":\"" + pageHandler + "\"}");
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        ShadowLooper.idleMainLooper();
        return web;
    }

    @Test
    public void configuredAdOpensOverTheSplashUnlessThePageVetoesIt() throws Exception {
        startWithAdConfig(null);
        Intent ad = nextStarted();
        assertEquals("gmu://ad", ad.getStringExtra("bundle_key_gmu_url"));
        assertEquals("ad", ad.getStringExtra("hl_key_template_name"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(overlay());
        // The first activity is destroyed so that the second start begins fresh; tearDown destroys
        // the second one.
        controller.pause().stop().destroy();

        WebView web = startWithAdConfig("gmu.interceptAd");
        String request = shadowOf(web).getLastEvaluatedJavascript();
        // The framework's request is the last script evaluated in the WebView. Its JSON argument
        // lies between the first and the last comma and holds the resultId to answer with.
        String resultId = new JSONObject(request.substring(request.indexOf(",") + 1, request.lastIndexOf(","))).getString("resultId");
        ((WellebexJSBridge) shadowOf(web).getJavascriptInterface("hsbridge")).exec(web.getUrl(),
                "gmu.handlerResult", "hsbcb_2", "{\"resultId\":\"" + resultId + "\",\"result\":{\"intercept\":true}}");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The intercept answer stops the ad from opening, and the overlay still goes away.
        assertNull(nextStarted());
        assertNull(overlay());
    }

    @Test
    public void pushOpensItsTargetPage() throws Exception {
        start();
        assertEquals(PushManager.EXTRA_KEY, AppConfig.getConfig("push_extra"));
        shadowOf(app).clearNextStartedActivities();
        PushManager push = (PushManager) AbstractPushManager.getInstance();
        // A plain http url opens nothing, while a gmu url opens that page.
        push.deliver("http://example.com/x.html");
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());
        push.deliver("gmu://web?startPage=news.html");
        ShadowLooper.idleMainLooper();
        assertEquals("gmu://web?startPage=news.html", nextStarted().getStringExtra("bundle_key_gmu_url"));
        // a push whose extras lack the payload key opens nothing
        push.deliver("gmu://web?startPage=mine.html");
        // The key changes before the looper runs this delivery, so the delivery finds no payload
        // under the key it reads and opens nothing.
        AppConfig.setConfig("push_extra", "other_key");
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());
    }

    @Test
    public void storedJumpPageOpensOnce() throws Exception {
        // The jump target is stored before start. The first window focus opens it and blanks the
        // entry, so the second focus opens nothing.
        app.getSharedPreferences("gmu", 0).edit().putString("jumpto", "gmu://web?startPage=mine.html").commit();
        start();
        shadowOf(app).clearNextStartedActivities();
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals("gmu://web?startPage=mine.html", nextStarted().getStringExtra("bundle_key_gmu_url"));
        assertEquals("", app.getSharedPreferences("gmu", 0).getString("jumpto", null));
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());
    }

    @Test
    public void eventTabsOpenNothingAndAreNeverTheDefault() throws Exception {
        // The first tab is an event tab with a transform, and the second is home.
        HLAppTabBarManager.JsApiTempConfig = new JSONArray("[{action:'gmu://web?startPage=news.html',title:'活动',"
                + "type:'event',transform:'scale(1.2)'},{action:'gmu://web?startPage=home.html',title:'首页'}]");
        start();
        // An event tab is never selected at start, so home is shown and bar child 1 is selected.
        assertTrue(shownPage(), shownPage().endsWith("home.html"));
        assertTrue(bar().getChildAt(1).isSelected());
        assertTrue(activity.mGmuBundles[0].getBoolean("hastabbar"));
        assertEquals("event", activity.mGmuBundles[0].getString("bundle_key_type"));
        final List<String> calls = new ArrayList<>();
        // Records the index and type passed before each tab change, and returns false.
        activity.setTabBarCallback(new FragmentGroup.ITabBarCallback() {
            public boolean beforeTabChange(int index, int type) {
                calls.add(index + ":" + type);
                return false;
            }

            public void afterTabChanged(FragmentGroup group) {
            }
        });
        tap(0);
        // Tapping the event tab calls back with the type value the activity uses for it, and no
        // page is created or shown.
        assertEquals("[0:-20121104]", calls.toString());
        assertEquals(1, pages().size());
        assertTrue(shownPage().endsWith("home.html"));
    }

    @Test
    public void selectedApngIconShowsItsLastFrameFirstThenPlays() throws Exception {
        // The icon file is ApngDrawableTest's two-frame APNG.
        File apng = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "test_sel.png");
        try (FileOutputStream out = new FileOutputStream(apng)) {
            out.write(ApngDrawableTest.twoFrameApng());
        }
        HLAppTabBarManager.JsApiTempConfig = new JSONArray("[{action:'gmu://web?startPage=home.html',title:'首页',"
                + "icon:'tab_home.png',icon_sel:'" + apng.getAbsolutePath() + "'},"
                + "{action:'gmu://web?startPage=news.html',title:'资讯',icon:'nothing.png'}]");
        start();
        ImageView icon = tab(0).getButtonImage();
        // While tab 0 is selected at start, its icon shows the APNG's last frame as a plain bitmap
        // 4 px wide.
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(4, icon.getDrawable().getIntrinsicWidth());
        tap(1);
        // no icon file: only the title
        assertEquals(View.GONE, tab(1).getButtonImage().getVisibility());
        // Once the tab is deselected the icon is no longer an animation, and selecting the tab
        // again plays the APNG.
        assertFalse(icon.getDrawable() instanceof ApngDrawable);
        tap(0);
        assertTrue(icon.getDrawable() instanceof ApngDrawable);
        // The file is deleted so later tests do not find it.
        assertTrue(apng.delete());
    }
}
