/*
 * Drives the split-screen support under Robolectric. At application start SplitRuleInit registers
 * activity-embedding rules with the window library's RuleController, built from the split settings
 * in main.gmu. SplitRuleRegister turns window layout changes into fold states and passes them to
 * the web page. GmuSplitParamsReader and LmaSplitParamReader read split settings for the main app
 * and for mini-apps, and the split wrapper activities host pages opened beside the main screen.
 * Tests that need split enabled at start run in SplitOnApplication; the others put a config
 * straight into the reader's static field, and rules are cleared after each test.
 */
package com.wellebex.gmubase.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.window.embedding.ActivityRule;
import androidx.window.embedding.EmbeddingRule;
import androidx.window.embedding.RuleController;
import androidx.window.embedding.SplitAttributes;
import androidx.window.embedding.SplitController;
import androidx.window.embedding.SplitPairFilter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.embedding.SplitPlaceholderRule;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.hybrid.app.TestSingletonManagerApplication;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** Job 29: split rules registered at start, fold state to the page, breakpoints, the split wrapper activities. */
@RunWith(RobolectricTestRunner.class)
public class SplitScreenTest {

    /**
     * Written into main.gmu as tabSplitAction and later expected as the URL extra of the
     * placeholder activity.
     */
    static final String TAB_SPLIT_ACTION = "gmu://web?startPage=news.html";

    /** The app started with a main config that enables split (tab mode, ratio 0.4, lg_sm and xl_sm). */
    public static class SplitOnApplication extends TestSingletonManagerApplication {
        @Override
        public void onCreate() {
            // The config is written before super.onCreate, so the start sequence reads split as
            // enabled.
            writeSplitMainConfig(this);
            super.onCreate();
        }
    }

    /**
     * Starts from the bundled assets/gmu/main.gmu and adds split settings: ratio 0.4, breakpoints
     * lg_sm and xl_sm plus an invalid "bad", and the tab split action, then writes the result to
     * the sandbox gmu folder.
     */
    static void writeSplitMainConfig(Application app) {
        try (InputStream in = app.getAssets().open("gmu/main.gmu")) {
            // The "\\A" delimiter makes Scanner return the whole stream as a single token.
            JSONObject main = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            main.getJSONObject("config").put("splitEnabled", true).put("windowMode", "split").put("splitWidth", 0.4)
                    .put("splitBreakpoints", new JSONArray().put("lg_sm").put("xl_sm").put("bad"))
                    .put("tabSplitAction", TAB_SPLIT_ACTION);
            write(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "gmu/main.gmu", main.toString());
        } catch (Exception e) {
            // Wrapped unchecked so the method can be called from onCreate, which cannot throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates missing parent directories first, since the gmu folder may not exist yet.
     */
    static void write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The start's first-run copy replaces the sandbox gmu folder: wait for it, put the split config back, open the main screen. */
    static GMUActivity startMain(Application app) throws Exception {
        // Polls every 20 ms for up to 10 s until APP_IS_FIRST_RUNNING reads "false"; after the
        // deadline it goes on anyway.
        long end = System.currentTimeMillis() + 10000;
        while (!"false".equals(HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        writeSplitMainConfig(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, GMUActivity.class);
        // setup().visible() takes the activity to resumed and visible, and idling the main looper
        // runs tasks posted during that, so the first page exists on return.
        GMUActivity main = Robolectric.buildActivity(GMUActivity.class, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearRules() {
        // RuleController is taken from getInstance, so removing the rules here means a later
        // test's rule() lookups and empty-rules check see only what that test registered.
        RuleController.getInstance(app).clearRules();
    }

    /**
     * Scans every message ShadowLog captured for a substring; String.valueOf turns a null message
     * into "null" instead of throwing.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (String.valueOf(item.msg).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T rule(Class<T> type) {
        for (EmbeddingRule rule : RuleController.getInstance(RuntimeEnvironment.getApplication()).getRules()) {
            if (type.isInstance(rule)) {
                return (T) rule;
            }
        }
        return null;
    }

    /** The page URL the fragment loaded (the web view's last load is the page's resume script). */
    private static String urlOf(WebGMUFragment page) throws Exception {
        // mUrl is declared on CommonWebFragment, so the field is looked up on that class, not on
        // WebGMUFragment.
        Field field = CommonWebFragment.class.getDeclaredField("mUrl");
        field.setAccessible(true);
        return (String) field.get(page);
    }

    private static void setMainConfig(JSONObject config) throws Exception {
        // Replaces the reader's static mainGmuJson cache, wrapping the given object under "config"
        // the way main.gmu is laid out; null clears the cache.
        Field field = GmuSplitParamsReader.class.getDeclaredField("mainGmuJson");
        field.setAccessible(true);
        field.set(null, config == null ? null : new JSONObject().put("config", config));
    }

    @Test
    @Config(application = SplitOnApplication.class)
    public void startWithSplitEnabledRegistersRulesWhileEmbeddingIsNotAvailable() {
        // SplitRuleInit logs its result with the class name; true means it ran with split enabled.
        assertTrue(logged(SplitRuleInit.class.getName() + " 初始化: true"));
        SplitRuleRegister register = SplitRuleRegister.getInstance();
        // The register keeps the application it was set up with.
        assertSame(app, register.applicationContext);
        // the library reports no activity embedding here, so the device flag stays false
        assertNotEquals(SplitController.SplitSupportStatus.SPLIT_AVAILABLE,
                SplitController.getInstance(app).getSplitSupportStatus());
        assertFalse(register.deviceSplitEnable);

        // pair rule GMUActivity -> SplitFragmentWrapperActivity with the split action: ratio 0.4,
        // lg (840 dp) the narrowest width named, sm (any height) the lowest height
        SplitPairRule pair = rule(SplitPairRule.class);
        // Of the widths named (lg 840, xl 1200), the narrowest sets the minimum width; sm as the
        // height gives no smallest-width minimum (0).
        assertEquals(840, pair.getMinWidthDp());
        assertEquals(0, pair.getMinSmallestWidthDp());
        assertEquals(SplitAttributes.SplitType.ratio(0.4f), pair.getDefaultSplitAttributes().getSplitType());
        // The pair rule is checked through its first filter.
        SplitPairFilter filter = pair.getFilters().iterator().next();
        assertEquals(GMUActivity.class.getName(), filter.getPrimaryActivityName().getClassName());
        assertEquals(SplitFragmentWrapperActivity.class.getName(), filter.getSecondaryActivityName().getClassName());
        assertEquals(SplitRuleRegister.GMU_SPLIT_SECONDARY_INTENT_ACTION, filter.getSecondaryActivityIntentAction());
        // tab mode: placeholder rule; FragmentWrapperActivity always expands
        SplitPlaceholderRule placeholder = rule(SplitPlaceholderRule.class);
        assertEquals(SplitPlaceHolderActivity.class.getName(), placeholder.getPlaceholderIntent().getComponent().getClassName());
        // The placeholder rule uses the same 840 dp minimum as the pair rule.
        assertEquals(840, placeholder.getMinWidthDp());
        ActivityRule expanded = rule(ActivityRule.class);
        // A rule that always expands keeps FragmentWrapperActivity out of the split.
        assertTrue(expanded.getAlwaysExpand());
        assertEquals(FragmentWrapperActivity.class.getName(),
                expanded.getFilters().iterator().next().getComponentName().getClassName());
    }

    @Test
    public void startWithSplitOffDoesNothing() {
        // Without split in the config, the log reports false, the register gets no application and
        // no rule is registered.
        assertTrue(logged(SplitRuleInit.class.getName() + " 初始化: false"));
        assertNull(SplitRuleRegister.getInstance().applicationContext);
        assertTrue(RuleController.getInstance(app).getRules().isEmpty());
    }

    @Test
    public void defaultBreakpointsGiveMdWidthAndAnyHeight() throws Exception {
        // Only splitEnabled is set, so the defaults apply: breakpoints md_md, lg_sm and xl_sm, and
        // ratio 0.5; md gives 600 dp.
        setMainConfig(new JSONObject().put("splitEnabled", true));
        SplitRuleInit.initSplitRule(app);
        SplitPairRule pair = rule(SplitPairRule.class);
        // md_md, lg_sm, xl_sm: 600 dp wide at least, smallest-width minimum from sm
        assertEquals(600, pair.getMinWidthDp());
        assertEquals(0, pair.getMinSmallestWidthDp());
        assertEquals(SplitAttributes.SplitType.ratio(0.5f), pair.getDefaultSplitAttributes().getSplitType());
        // no tabSplitAction: no placeholder rule
        assertNull(rule(SplitPlaceholderRule.class));

        // lg alone: 840 dp wide at least (xl is 1200)
        RuleController.getInstance(app).clearRules();
        setMainConfig(new JSONObject().put("splitEnabled", true).put("splitBreakpoints", new JSONArray().put("lg_sm")));
        SplitRuleInit.initSplitRule(app);
        // With lg_sm alone the minimum rises to 840 dp.
        assertEquals(840, rule(SplitPairRule.class).getMinWidthDp());
    }

    @Test
    public void foldStateReachesTheWebPage() throws Exception {
        GMUActivity main = startMain(app);
        WebView webView = null;
        // Takes the web view of a visible WebGMUFragment; if several are visible, the last one
        // listed is used.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebGMUFragment && !fragment.isHidden()) {
                webView = (WebView) ((WebGMUFragment) fragment).getWebView();
            }
        }

        // Each row pairs a fold-state constant, as text, with the name the page should receive.
        String[][] cases = {{"" + SplitRuleRegister.FOLD_STATE_HALF_OPENED, "half_folded"},
                {"" + SplitRuleRegister.FOLD_STATE_FOLDED, "folded"}, {"" + SplitRuleRegister.FOLD_STATE_FLAT, "expanded"}};
        for (String[] c : cases) {
            SplitRuleRegister.getInstance().notifyFoldStateChanged(Integer.parseInt(c[0]));
            // The page call is checked only after the main looper has been idled.
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("LightJSBridge.onFoldStatusChange('" + c[1] + "')"));
        }
    }

    /**
     * A minimal FoldingFeature in which only the state varies; bounds, separation, occlusion and
     * orientation are fixed.
     */
    private static FoldingFeature fold(FoldingFeature.State state) {
        return new FoldingFeature() {
            public Rect getBounds() {
                return new Rect(0, 0, 0, 100);
            }

            public boolean isSeparating() {
                return true;
            }

            public OcclusionType getOcclusionType() {
                return OcclusionType.NONE;
            }

            public Orientation getOrientation() {
                return Orientation.VERTICAL;
            }

            public State getState() {
                return state;
            }
        };
    }

    @Test
    public void windowLayoutChangesGiveFoldStates() {
        SplitRuleRegister register = SplitRuleRegister.getInstance();
        List<Integer> states = new ArrayList<>();
        register.addFoldStateChangeListener(states::add);
        // An inner-class callback created on this register, so the fold states it finds reach the
        // listener added above.
        SplitRuleRegister.LayoutStateChangeCallback callback = register.new LayoutStateChangeCallback();
        List<DisplayFeature> none = Collections.emptyList();

        callback.accept(new WindowLayoutInfo(none)); // never folded: nothing
        callback.accept(new WindowLayoutInfo(Collections.singletonList(fold(FoldingFeature.State.HALF_OPENED))));
        callback.accept(new WindowLayoutInfo(none)); // features gone after half open: folded
        callback.accept(new WindowLayoutInfo(none)); // already folded: nothing
        callback.accept(new WindowLayoutInfo(Collections.singletonList(fold(FoldingFeature.State.FLAT))));
        // Expected sequence: HALF_OPENED from the half-open feature, FOLDED when the features
        // vanish after it, FLAT from the flat feature; the two calls marked nothing add nothing.
        assertEquals(List.of(SplitRuleRegister.FOLD_STATE_HALF_OPENED, SplitRuleRegister.FOLD_STATE_FOLDED,
                SplitRuleRegister.FOLD_STATE_FLAT), states);
        // The static foldState holds the last state reported.
        assertEquals(SplitRuleRegister.FOLD_STATE_FLAT, SplitRuleRegister.foldState);
        assertEquals("unknown", SplitRuleRegister.getFoldState(SplitRuleRegister.FOLD_STATE_UNKNOWN));
    }

    @Test
    public void windowSizesMapToBreakpointNames() {
        SplitRuleRegister register = SplitRuleRegister.getInstance();
        // The pairs mark the boundaries: width below 320 is xs, 320-599 sm, 600-839 md, 840-1199
        // lg, 1200 and up xl; height below 480 is sm, 480-899 md, 900 and up lg.
        int[] widths = {319, 320, 599, 600, 839, 840, 1199, 1200};
        String[] widthNames = {"xs", "sm", "sm", "md", "md", "lg", "lg", "xl"};
        for (int i = 0; i < widths.length; i++) {
            assertEquals(widthNames[i], register.getWindowWidthBreakPoint(widths[i]));
        }
        int[] heights = {479, 480, 899, 900};
        String[] heightNames = {"sm", "md", "md", "lg"};
        for (int i = 0; i < heights.length; i++) {
            assertEquals(heightNames[i], register.getWindowHeightBreakPoint(heights[i]));
        }
        // The viewport width steps from 750 to 1500 at 600.
        assertEquals(750, GmuSplitParamsReader.getGmuViewPortWidth(599));
        assertEquals(1500, GmuSplitParamsReader.getGmuViewPortWidth(600));
    }

    @Test
    public void mainConfigReaderRules() throws Exception {
        setMainConfig(new JSONObject().put("splitWidth", 0.95).put("windowMode", "split")
                .put("splitBreakpoints", new JSONArray().put("md_lg").put("sm_sm")));
        // splitEnabled is missing, so split reads as off whatever else is set.
        assertFalse(GmuSplitParamsReader.splitEnable());
        // 0.95 is not taken and the default 0.5 comes back, while 0.9 further down is kept.
        assertEquals(0.5, GmuSplitParamsReader.splitRatio(), 0);
        // "sm_sm" is dropped and "md_lg" is kept.
        assertEquals(List.of("md_lg"), List.of(GmuSplitParamsReader.splitBreakPoints()));
        // windowMode "split" does not count as tab mode.
        assertFalse(GmuSplitParamsReader.isTabMode());
        // the page's own windowMode wins; otherwise the main config's
        assertFalse(GmuSplitParamsReader.isSplitMode(new JSONObject().put("windowMode", "standard")));
        assertTrue(GmuSplitParamsReader.isSplitMode(new JSONObject().put("windowMode", "other")));
        // A page windowMode other than "standard" counts as split, and with no page config the
        // main config's "split" decides.
        assertTrue(GmuSplitParamsReader.isSplitMode(null));

        setMainConfig(new JSONObject().put("splitWidth", 0.9).put("splitBreakpoints", new JSONArray().put("bad")));
        assertEquals(0.9, GmuSplitParamsReader.splitRatio(), 0);
        // When no listed breakpoint is valid, the default list is returned.
        assertEquals(List.of("md_md", "lg_sm", "xl_sm"), List.of(GmuSplitParamsReader.splitBreakPoints()));
        // With no windowMode in either the page or the main config, the page is not in split mode.
        assertFalse(GmuSplitParamsReader.isSplitMode(new JSONObject()));
    }

    @Test
    public void miniAppSplitConfigRules() throws Exception {
        // "app1" has valid settings and a tab split path; "abc" sets standard mode, a ratio of 2
        // and breakpoints as a string instead of an array.
        JSONObject splitConfig = new JSONObject()
                .put("app1", new JSONObject().put("windowMode", "split").put("splitWidth", 0.3)
                        .put("splitBreakpoints", new JSONArray().put("xl_sm")).put("tabSplitPath", "gmu://web?startPage=a.html"))
                .put("abc", new JSONObject().put("windowMode", "standard").put("splitWidth", 2).put("splitBreakpoints", "xl_sm"));
        write(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "gmu/miniapp.gmu",
                new JSONObject().put("config", new JSONObject().put("splitConfig", splitConfig)).toString());
        // Loads miniapp.gmu, so it has to run after the file is written.
        LmaSplitParamReader.initMiniAppGmuSplitConfig();

        // keys: the id, else a vhost's first label, else an http host
        assertEquals("app1", LmaSplitParamReader.getSplitKey(new JSONObject().put("id", "app1").put("startPage", "x")));
        assertEquals("abc", LmaSplitParamReader.getSplitKey(new JSONObject().put("startPage", "abc.vhost.light.com/index.html")));
        // An http startPage gives its host and port followed by "/app.miniapp.js".
        assertEquals("h.com:8080/app.miniapp.js",
                LmaSplitParamReader.getSplitKey(new JSONObject().put("startPage", "http://h.com:8080/a")));
        // A file URL gives no key.
        assertEquals("", LmaSplitParamReader.getSplitKey(new JSONObject().put("startPage", "file:///a")));

        assertTrue(LmaSplitParamReader.isSplitMode(new JSONObject().put("id", "app1")));
        // The key resolves to "abc", whose config sets windowMode "standard".
        assertFalse(LmaSplitParamReader.isSplitMode(new JSONObject().put("startPage", "abc.vhost.light.com/i")));
        // The page's own standard windowMode overrides split in the app's config.
        assertFalse(LmaSplitParamReader.isSplitMode(new JSONObject().put("id", "app1").put("windowMode", "standard")));
        assertEquals(0.3, LmaSplitParamReader.splitRatio("app1"), 0);
        // abc's ratio of 2 is not taken, so the default 0.5 is used.
        assertEquals(0.5, LmaSplitParamReader.splitRatio("abc"), 0);
        assertEquals(List.of("xl_sm"), List.of(LmaSplitParamReader.splitBreakPoints("app1")));
        // A breakpoint string instead of an array falls back to the default list.
        assertEquals(List.of("md_md", "lg_sm", "xl_sm"), List.of(LmaSplitParamReader.splitBreakPoints("abc")));
        // app1 counts as tab mode, where it has a tabSplitPath; abc does not.
        assertTrue(LmaSplitParamReader.isTabMode("app1"));
        assertFalse(LmaSplitParamReader.isTabMode("abc"));
        // An unknown key gives an empty path.
        assertEquals("", LmaSplitParamReader.tabPath("none"));
    }

    @Test
    @Config(application = SplitOnApplication.class)
    public void placeholderOpensTheTabSplitActionPage() throws Exception {
        startMain(app);
        // the placeholder rule starts it beside the main screen
        SplitPlaceHolderActivity placeholder = Robolectric.buildActivity(SplitPlaceHolderActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();

        Intent intent = placeholder.getIntent();
        // The placeholder's intent carries the tab split action as the page URL and a flag marking
        // it as the placeholder.
        assertEquals(TAB_SPLIT_ACTION, intent.getStringExtra("bundle_key_gmu_url"));
        assertTrue(intent.getBooleanExtra("bundle_key_is_split_placeholder", false));
        WebGMUFragment page = (WebGMUFragment) HybridCore.getInstance().getPageManager().getCurrentPage();
        assertSame(placeholder, page.getActivity());
        // startPage=news.html resolves to a URL ending in www/news.html.
        assertTrue(urlOf(page).endsWith("www/news.html"));
    }

    @Test
    @Config(application = SplitOnApplication.class)
    public void pageFromMainScreenOpensInSplitWrapperThatAnswersCanGoBack() throws Exception {
        GMUActivity main = startMain(app);
        // Clearing first means getNextStartedActivity returns the activity openGmu starts.
        shadowOf(main).clearNextStartedActivities();

        // openGmu returns 0 here, and the page is opened in the split wrapper rather than in this
        // activity.
        assertEquals(0, GmuManager.getInstance().openGmu(main, "gmu://web?startPage=mine.html"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplitFragmentWrapperActivity.class.getName(), next.getComponent().getClassName());
        // The secondary action is the one the pair rule's filter expects.
        assertEquals(SplitRuleRegister.GMU_SPLIT_SECONDARY_INTENT_ACTION, next.getAction());
        SplitFragmentWrapperActivity wrapper = Robolectric.buildActivity(SplitFragmentWrapperActivity.class, next)
                .setup().visible().get();
        ShadowLooper.idleMainLooper();
        WebGMUFragment page = (WebGMUFragment) HybridCore.getInstance().getPageManager().getCurrentPage();
        assertSame(wrapper, page.getActivity());
        assertTrue(urlOf(page).endsWith("www/mine.html"));

        // tab mode, not embedded: back only when another split wrapper lies below
        assertFalse(wrapper.canGoBack());
        // A second wrapper built from the same intent is stacked above the first, so it can go
        // back; once it is destroyed the first still cannot.
        ActivityController<SplitFragmentWrapperActivity> second = Robolectric.buildActivity(SplitFragmentWrapperActivity.class, next).setup();
        assertTrue(second.get().canGoBack());
        second.pause().stop().destroy();
        assertFalse(wrapper.canGoBack());
        // outside tab mode back is always allowed
        setMainConfig(new JSONObject().put("splitEnabled", true));
        assertTrue(wrapper.canGoBack());
    }
}
