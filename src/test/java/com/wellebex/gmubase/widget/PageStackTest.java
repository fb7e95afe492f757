/*
 * Walks the PageManager stack that gmu URLs build on top of the launched main activity. Each
 * opened URL adds a wrapper activity and its page, and the tests remove them again through the
 * manager's back forms, the hardware back key and a local broadcast. setUp records the starting
 * page count as base, so counts are checked relative to what the main activity adds itself. The
 * open helper always opens from the current top activity and builds the started wrapper, so pages
 * stack in call order.
 */
package com.wellebex.gmubase.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the page stack the app's own pages build, its back forms and the hardware back key. */
@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GMUActivity main;
    private PageManager pages;
    /**
     * This is the page count right after start, taken as the floor; every opened URL adds two
     * entries, the wrapper activity and its page.
     */
    private int base;

    @Before
    public void startApp() {
        main = PageOpenTest.startApp(app);
        pages = HybridCore.getInstance().getPageManager();
        base = pages.getPageCount();
    }

    private FragmentWrapperActivity open(String url) {
        // openGmu must return 0 and start one wrapper, which startNext builds and returns.
        assertEquals(0, GmuManager.getInstance().openGmu(pages.getCurrentActivity(), url));
        return PageOpenTest.startNext(main);
    }

    /** The hardware key as the page answers it: the page's script says back may go on. */
    private void hardwareBack(PageBaseActivity activity) {
        activity.onBackPressed();
        ((WebGMUFragment) pages.getCurrentPage()).handleBackButtonEvent("true");
        // Idling lets the back handling that follows the script's answer run before the test
        // checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backFormsCloseTheTopPagesWithTheirActivities() {
        // the main page and its first tab stand at the bottom
        assertSame(main, pages.getPageAt(0));
        assertTrue(pages.getPageAt(1) instanceof WebGMUFragment);
        FragmentWrapperActivity news = open("gmu://web?startPage=news.html");
        String newsPageId = ((PageBaseFragment) pages.getCurrentPage()).getPageId();
        FragmentWrapperActivity mine = open("gmu://web?startPage=mine.html");
        open("gmu://web?startPage=home.html");
        // Three opens at two entries each give base + 6.
        assertEquals(base + 6, pages.getPageCount());

        // back(): the top page goes with the activity that holds it
        pages.back();
        // back() removes the top wrapper and its page, which is two entries, and leaves the mine
        // wrapper current.
        assertEquals(base + 4, pages.getPageCount());
        assertSame(mine, pages.getCurrentActivity());
        // backTo(id): everything above that page goes
        open("gmu://web?startPage=home.html");
        // This also closes the wrapper opened just before, since it sits above the news page.
        pages.backTo(newsPageId);
        assertTrue(mine.isFinishing());
        assertSame(news, pages.getCurrentActivity());
        // back(n): the page at index n and all above it go
        pages.back(base);
        // Index base holds the news wrapper, the first entry above the start, so the count drops
        // back to base.
        assertTrue(news.isFinishing());
        assertEquals(base, pages.getPageCount());
        assertSame(main, pages.getCurrentActivity());
        // clearAllPages: the main page too
        pages.clearAllPages();
        assertEquals(0, pages.getPageCount());
        assertTrue(main.isFinishing());
    }

    @Test
    public void hardwareBackClosesAPushedPageThenAsksTwiceBeforeExit() {
        // With one pushed page, a single hardware back closes its wrapper and drops both of its
        // entries.
        FragmentWrapperActivity news = open("gmu://web?startPage=news.html");
        hardwareBack(news);
        assertTrue(news.isFinishing());
        assertEquals(base, pages.getPageCount());

        // On the main page the first back only shows a toast and keeps the stack; the second back
        // finishes main and empties the stack.
        hardwareBack(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertEquals(base, pages.getPageCount());
        hardwareBack(main);
        assertTrue(main.isFinishing());
        assertEquals(0, pages.getPageCount());
    }

    @Test
    public void aStoppedWrapperKeepsItsCachedPageAndItsCloseBroadcast() throws Exception {
        // The cache flag and a fixed pageid go to openGmu along with the URL, and the wrapper is
        // then built by hand from the started intent.
        Bundle cache = new Bundle();
        cache.putBoolean("bundle_key_need_cache", true);
        assertEquals(0, GmuManager.getInstance().openGmu(main, "gmu://web?startPage=news.html",
                new JSONObject().put("pageid", "cached.news"), cache));
        ActivityController<FragmentWrapperActivity> wrapper = Robolectric.buildActivity(FragmentWrapperActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible();
        ShadowLooper.idleMainLooper();
        Object page = pages.getCurrentPage();
        // to the background and back
        wrapper.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertSame(page, pages.getCurrentPage());
        assertEquals(base + 2, pages.getPageCount());
        // The finish_wrapper_activity local broadcast must still reach a wrapper that has been
        // stopped and restarted.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("finish_wrapper_activity"));
        ShadowLooper.idleMainLooper();
        assertTrue(wrapper.get().isFinishing());
    }
}
