/*
 * Exercises how GmuManager turns gmu and http URLs into pages. URLs parse into template, pageid
 * and args JSON; a template's .gmu file is merged with the URL arguments; icon names resolve to a
 * path. It also covers a preloaded page shown later in its container, the redirect to a login
 * page, and an open requested while the app is in the background. startApp launches GMUActivity
 * through setup and visible, then drains the main looper so that posted fragment work has run
 * before the assertions. Tests that write into the gmu folder first wait for the start's deploy to
 * finish. Because the singletons outlive each test, the login test restores the main config and
 * deletes its file in a finally block.
 */
package com.wellebex.gmubase.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The rules gmu URLs are opened by: URL and config parsing, icons, containers and preloads, the login page. */
@RunWith(RobolectricTestRunner.class)
public class GmuRoutingTest {

    /**
     * The same application and GmuManager singleton that every test in the class uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final GmuManager gmu = GmuManager.getInstance();

    private GMUActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, GMUActivity.class);
        GMUActivity main = Robolectric.buildActivity(GMUActivity.class, launch).setup().visible().get();
        // Fragment transactions and other posted work only run once the looper is idled.
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void gmuUrlsParseIntoTemplatePageIdAndArguments() throws Exception {
        // The percent-encoded startPage is decoded, so "www%2Fa.html%3Fx%3D1" becomes
        // "www/a.html?x=1". pageid is lifted to the top level while startPage stays under args.
        JSONObject web = gmu.parseGmuUrl("gmu://web?startPage=www%2Fa.html%3Fx%3D1&pageid=p1&title=T");
        assertEquals("web", web.getString("template"));
        assertEquals("p1", web.getString("pageid"));
        assertEquals("www/a.html?x=1", web.getJSONObject("args").getString("startPage"));
        // an http page opens in the web template
        JSONObject http = gmu.parseGmuUrl("https://example.com/a?b=1");
        assertEquals("web", http.getString("template"));
        assertEquals("https://example.com/a?b=1", http.getJSONObject("args").getString("startPage"));
        // A bare relative path, a gmu URL with no template and an empty string all parse to null.
        assertNull(gmu.parseGmuUrl("home.html"));
        assertNull(gmu.parseGmuUrl("gmu://?startPage=a.html"));
        assertNull(gmu.parseGmuUrl(""));
        assertNull(gmu.parseGmuConfig("www/home.html"));

        // ${routingTestApp} is replaced from AppConfig with "app1", while ${routingTestNone},
        // which has no value, stays as it was.
        AppConfig.setConfig("routingTestApp", "app1");
        assertEquals("gmu://web?startPage=app1/i.html&u=${routingTestNone}",
                gmu.replaceParamsForString("gmu://web?startPage=${routingTestApp}/i.html&u=${routingTestNone}"));
        // The bundle carries the raw URL under bundle_key_gmu_url.
        assertEquals("gmu://web", gmu.getGmuBundle("gmu://web").getString("bundle_key_gmu_url"));
    }

    @Test
    public void pageConfigIsTheTemplatesGmuFileWithTheUrlArgumentsOverItsInputParams() throws Exception {
        CoreTestSupport.awaitDeployed();
        // The file supplies the config section and default inputParams: startPage "a.html" and
        // keep "k".
        CoreTestSupport.write(AppConfig.QII_LOCAL_GMU_PATH + "routingdemo.gmu",
                "{\"config\":{\"showProgressBar\":true},\"inputParams\":{\"startPage\":\"a.html\",\"keep\":\"k\"}}");
        // The URL's startPage=b.html overrides the file's a.html, and keep survives untouched. The
        // template name and pageid end up in the raw value.
        GmuConfig config = gmu.parseGmuConfig("gmu://routingdemo?startPage=b.html&pageid=demo1");
        assertTrue(config.getConfig().getBoolean("showProgressBar"));
        assertEquals("b.html", config.getInputParams().getString("startPage"));
        assertEquals("k", config.getInputParams().getString("keep"));
        assertEquals("routingdemo", config.getRawValue().getString("template"));
        assertEquals("demo1", config.getRawValue().getString("pageid"));
        // without a gmu file the arguments alone make the input params
        assertEquals("x.html", gmu.parseGmuConfig("web", null, new JSONObject().put("startPage", "x.html"))
                .getInputParams().getString("startPage"));
    }

    @Test
    public void iconsComeFromTheSandboxElseFromAssets() throws Exception {
        CoreTestSupport.awaitDeployed();
        // The file content is irrelevant; only the file's existence is checked.
        CoreTestSupport.write(AppConfig.QII_LOCAL_GMU_PATH + "gmu_icon/routing_icon.png", "png");
        assertEquals(new File(AppConfig.QII_LOCAL_GMU_PATH + "gmu_icon/routing_icon.png").getAbsolutePath(),
                gmu.getGMUIconDirectory("routing_icon"));
        // A name with no sandbox file resolves to an asset-relative path, "gmu/gmu_icon/" + name +
        // ".png".
        assertEquals("gmu/gmu_icon/nosuchicon.png", gmu.getGMUIconDirectory("nosuchicon"));
        // A value starting with "/" is returned as given.
        assertEquals("/sdcard/x.png", gmu.getGMUIconDirectory("/sdcard/x.png"));
        assertEquals("", gmu.getGMUIconDirectory(""));
    }

    @Test
    public void preloadedPageIsKeptOffTheStackUntilTheContainerShowsIt() throws Exception {
        GMUActivity main = startApp();
        PageManager pages = HybridCore.getInstance().getPageManager();
        // The id of the activity's content view is used as the container the page is loaded into.
        int containerId = main.getmLayout().getContent().getId();
        Fragment shown = (Fragment) pages.getCurrentPage();
        JSONObject data = new JSONObject().put("containerId", containerId).put("pageid", "routing.pre");

        // The data carries both the container and the pageid "routing.pre", which the page manager
        // uses to find the page later.
        gmu.preLoadGmuPage(main, "gmu://web?startPage=news.html", data, new Bundle());
        ShadowLooper.idleMainLooper();
        PageBaseFragment preloaded = (PageBaseFragment) pages.getPage("routing.pre");
        assertTrue(preloaded.isPreLoad() && preloaded.isHidden());
        // A preloaded page can be looked up by id, yet sits at index -1 because it is not on the
        // page stack.
        assertEquals(-1, pages.getPageIndex("routing.pre"));

        // Opening with the same pageid returns 0 and reuses the preloaded fragment instead of
        // creating a new one.
        assertEquals(0, gmu.openGmu(main, "gmu://web?startPage=news.html", data, new Bundle()));
        ShadowLooper.idleMainLooper();
        // the same page is shown on top of the stack; the page it replaced is hidden and off the stack
        assertSame(preloaded, pages.getCurrentPage());
        assertFalse(preloaded.isHidden() || preloaded.isPreLoad());
        assertTrue(shown.isHidden() && pages.isHiddenPage(shown));
        assertFalse(pages.containPage(shown));
    }

    @Test
    public void pageThatNeedsLoginOpensTheLoginPageInstead() throws Exception {
        GMUActivity main = startApp();
        // needLogin in the template's config is what triggers the login check.
        CoreTestSupport.write(AppConfig.QII_LOCAL_GMU_PATH + "lightweb.gmu", "{\"config\":{\"needLogin\":true}}");
        JSONObject mainConfig = gmu.getMainGmuConfig().getConfig();
        // With no loginPage in the main config, the open fails with -1.
        assertEquals(-1, gmu.openGmu(main, "gmu://lightweb?startPage=mine.html"));
        // The JSON returned by getMainGmuConfig is changed in place, and openGmu reads that change
        // on the next call.
        mainConfig.put("loginPage", "gmu://web?startPage=home.html&title=login");
        try {
            // With a login page set, -12 is returned, the login URL is started as an activity
            // hosting WebGMUFragment, and the URL is stored under isLoginPage in the "gmu"
            // preferences.
            assertEquals(-12, gmu.openGmu(main, "gmu://lightweb?startPage=mine.html"));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals("gmu://web?startPage=home.html&title=login", next.getStringExtra("bundle_key_gmu_url"));
            assertEquals(WebGMUFragment.class.getName(), next.getStringExtra("bundle_key_fragment_class"));
            assertEquals("gmu://web?startPage=home.html&title=login",
                    app.getSharedPreferences("gmu", Context.MODE_PRIVATE).getString("isLoginPage", ""));
        } finally {
            // Undoes the shared main-config change and removes the file so later tests see the
            // bundled setup.
            mainConfig.remove("loginPage");
            new File(AppConfig.QII_LOCAL_GMU_PATH + "lightweb.gmu").delete();
        }
    }

    @Test
    public void pageAskedForInTheBackgroundOpensWhenTheAppComesBack() {
        ActivityController<GMUActivity> controller = Robolectric.buildActivity(GMUActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, GMUActivity.class)).setup();
        // Pausing and stopping the only activity sets the core's background flag.
        controller.pause().stop();
        assertTrue(HybridCore.getInstance().isIsAppBackground());
        CachedStartActivityManager.getInstance().addPushOpenParams("gmu://web?startPage=mine.html", null, null);
        ShadowLooper.idleMainLooper();
        // While the app is in the background the pushed URL is only cached, so no activity starts.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());

        // Bringing the activity back to the foreground replays the cached open.
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("gmu://web?startPage=mine.html", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("bundle_key_gmu_url"));
    }
}
