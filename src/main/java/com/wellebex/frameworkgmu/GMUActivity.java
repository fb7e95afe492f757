/*
 * Hosts the main tab-bar page. It builds up to five tab buttons from the main menu JSON, which a
 * JS-supplied or cached menu can replace, opens each tab's page into the shared content container
 * when that tab is checked, and keeps icons, colours and badges in step with the selection.
 * onCreate registers push, tab-update and fold-screen hooks, while init (called from onInitPage
 * and onNewIntent) sets up the slide menu, tabs, splash overlay and ad flow. The per-tab arrays
 * mGmuBundles, mGmuObjects and mRedPointView are sized by parseMenuConfig and indexed by tab
 * position everywhere else, so tab indices must stay below mMenusLength. A left-edge swipe,
 * tracked in dispatchTouchEvent and finished by the mAnimationHandler frame loop, slides the
 * content right to reveal an optional slide menu under a darkening mask.
 */
package com.wellebex.frameworkgmu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.animationimage.apng.decode.ApngParser;
import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.Interface.HLPushReceiveCallBack;
import com.wellebex.gmubase.Interface.HLPushRegisterCallBack;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.Interface.ITabBarUpdateListener;
import com.wellebex.gmubase.Interface.OnPageLoadListener;
import com.wellebex.gmubase.R;
import com.wellebex.gmubase.buryingPoint.InformationCollection;
import com.wellebex.gmubase.crash.LightCrashManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.CachedStartActivityManager;
import com.wellebex.gmubase.manager.GmuInternalTemplateOpenHelper;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HLAppTabBarManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.GMUServiceHelper;
import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.ConstraintSetUtils;
import com.wellebex.gmubase.utils.GMUAnimationUtil;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.BaseConstraintLayout;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the tab bar's checked-change listener: the tab bar reports a change through
 * beforeTabChange, and that method decides whether to open the tab's page.
 */
public class GMUActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback {

    /**
     * onActivityResult looks up a fragment under this tag and forwards the result to it before the
     * normal activity handling runs.
     */
    public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
    /**
     * Holds one bundle per tab, indexed by tab position and rebuilt by parseMenuConfig. It carries
     * the page url, title, icons, type, style and juttedPercent, which tab switching, icon
     * refresh, preloading and badges all read. A slot stays null when its menu item is not a JSON
     * object.
     */
    public Bundle[] mGmuBundles = null;
    private Object[] mGmuObjects = null;
    /**
     * This is the number of tabs actually built, capped at 5. It bounds every loop over tab bar
     * children and the per-tab arrays, so it must be refreshed whenever those arrays are
     * reallocated.
     */
    private int mMenusLength = 0;
    private TabBarGroup tabBar;
    /**
     * These are the text colours for the checked tab (highLightColor) and the other tabs
     * (normalColor). The style "menu" titleSelectedColor and titleColor override them in
     * initMenuTab, and setTabBarStyle can change them at run time.
     */
    private int highLightColor = 0xff838383;
    private int normalColor = 0xffe81f1f;
    private MainPageBroadcastReceiver mainPageBadgeBroadcastReceiver;
    private BroadcastReceiver myService;
    /**
     * Equals the screen width divided by the tab count. Jutting buttons use it as their width and
     * as the unit of their left margin, so they line up with the tab slots.
     */
    private int mButtonWidth;
    /**
     * Built while the activity instance is constructed, so it posts to the main thread's looper.
     * The tab-update runnable and the 300 ms click unlock both run on the UI thread through it.
     */
    private Handler postDelayHandler = new Handler();
    protected ListView tabbarPopupWindowListView; //    浮框list
    protected PopupWindow tabbarPopupWindow; //    tabbarPopupWindow  浮框
    protected TabbarPopupWindowAdapter tabbarPopupWindowAdapter = null;
    private int TabbarPopupWindowWidthDP = 110; //  浮框总宽度 dip
    private int TabbarPopupWindowItemWidthDP = 50; //    浮框itme高度 dip

    /**
     * Holds one badge view per tab, filled lazily by the badge broadcast receiver. An entry stays
     * null until an add-badge broadcast arrives for that tab, which is why remove-badge checks for
     * null first.
     */
    private BadgeRedView[] mRedPointView;
    /**
     * Records the tab whose page open returned -12. onMessage("onLoginSuccess") checks that tab
     * again and then resets this back to -1.
     */
    private int switchTempIndex = -1;
    /**
     * Starts at 0 and is read from AppConfig "switchTabIndex" in initMenuTab. parseMenuConfig
     * resets it to 0 when it exceeds the tab count and moves it off an "event" tab. Preloading
     * skips this index.
     */
    private int defaultSelectedIndex = 0;
    /**
     * Index of the last tab whose page opened with result 0, or -1 before any tab has opened.
     * initMenuTab checks this tab again after a rebuild when it is still in range.
     */
    private int mCurrentIndex = -1;
    private int mScreenWidth;
    /**
     * isNeedNotice stays true until a notice request is made while opennotice is still true.
     * opennotice is cleared by showAdPage, so opening an ad puts the notice off to a later page
     * load or resume.
     */
    private boolean isNeedNotice = true;
    private boolean opennotice = true;
    private AlertDialog mNoticeDialog;
    private ImageView mOverlayView;

    /**
     * isShowAdRun limits showAd to one run per activity instance. hasAdPage is set once an ad page
     * has opened; it suppresses the first-focus preload and keeps the badge receiver registered in
     * onStop.
     */
    private boolean isShowAdRun = false;
    private boolean isFirstRun = true;
    private boolean hasAdPage = false;
    /**
     * Stays true while the JS "gmu.interceptAd" handler has not answered. dismissOverlayView does
     * nothing during that time, so the splash overlay stays until a decision arrives.
     */
    private boolean hasInterceptAd = false;
    /**
     * Cleared by the "disableJsnPreload" config or after the first preload pass. When false,
     * onResume applies a pending switchTabIndex itself instead of leaving it to
     * onWindowFocusChanged.
     */
    private boolean mNeedPreLoad = true;
    /**
     * Set true in onResume and false in onPause. Tab bar rebuilds from the update listener and
     * page opens in beforeTabChange only happen while it is true.
     */
    private Boolean isFront = true;

    /**
     * Touch tracking state for the slide gesture. lastX and lastY hold the down position, deltaX
     * the horizontal drag and transX the container's scroll read at each step. lastAlpha is the
     * mask alpha that open and close animations start from.
     */
    private float lastX = 0, moveX = 0;
    private float lastY = 0, moveY = 0;
    private float deltaX = 0, transX = 0, lastAlpha = 0;
    private long lastTime = 0, downTime = 0;
    /**
     * inSliding is true while a drag is moving the content. mSlideOpened is true from the start of
     * an open animation until a close starts. mDisableTouchShowing is true while the dark mask is
     * attached to the container.
     */
    private boolean inSliding = false, mSlideOpened = false, mDisableTouchShowing = false;
    /**
     * The fraction of screen width that the content slides right when the menu is fully open, and
     * also the slide menu's width.
     */
    public float WIDTH_SCALE = 0.8f;
    /**
     * The parallax ratio between content and menu movement: 0.8 / 0.2 = 4, so the menu scrolls a
     * quarter of the content's distance. It is computed once when the instance is built, so a
     * later assignment to WIDTH_SCALE leaves it unchanged.
     */
    private float STEP_SCALE = WIDTH_SCALE / (1 - WIDTH_SCALE);
    /**
     * A horizontal drag of at least this many pixels starts a slide. Before a slide starts, a
     * vertical move of more than twice this (40 px) lets the event pass through untouched.
     */
    public int THRESHOLD_WIDTH = 20;
    /**
     * A finger lifted within this many milliseconds of the down event counts as a fling, which
     * opens or closes the menu regardless of how far it was dragged.
     */
    public int THRESHOLD_TIME = 200;
    /**
     * Swipes that open the menu must start left of this x position. init recomputes it as the part
     * of the screen outside the menu, roughly 216 px on a 1080 px wide screen.
     */
    public int TOUCH_THRESHOLD_WIDTH = 100;
    public int FPS = 60;
    /**
     * Integer division gives FRAM_STEP = 1000 / 60 = 16 ms and TRANS_STEP = 300 / 16 = 18. The
     * animation therefore advances 18 units per frame and reaches its end after about 17 frames.
     * Both values are computed once at construction.
     */
    public int FRAM_STEP = 1000 / FPS;
    public int ANIM_DURATION = 300;
    public int TRANS_STEP = ANIM_DURATION / FRAM_STEP;
    /**
     * These codes are the message types that drive the open and close frame loops in
     * mAnimationHandler.
     */
    static final int MSG_ANIM_OPEN = 6101;
    static final int MSG_ANIM_CLOSE = 6102;
    public SlideMenuLayout mSlideLayout = null;
    public MaskLayerView mDarkMask = null;
    private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();
    /**
     * Set when a tab's page open returned -12. It lets the next check of the same, already
     * selected tab open the page again instead of being ignored.
     */
    private boolean goToLogin = false;
    /**
     * While true, a selected tab with an APNG icon shows the APNG's last frame as a still image.
     * updateTabBarSelection clears it, so later selections play the animation once. Tab rebuilds
     * set it again.
     */
    private boolean isFirstLoadTabbar = true;
    /**
     * Set to false when a tab configuration update arrives while the activity is in the
     * background. onResume then rebuilds the tabs and sets it back to true.
     */
    private boolean isFinishUpdatedTab = true;
    /**
     * The fallback tab bar background colour. setTabBarBg also stores the last colour it applied
     * here, so a later call with no colour keeps that one.
     */
    private int mTabBarBackgroundColor = Color.WHITE;
    private boolean isCurrentlyLeftLayout = false;

    /**
     * Runs when the current web page reports its loading state. When loading has finished, it runs
     * the once-only ad flow, schedules removal of the splash overlay, and tries the one-time
     * notice.
     */
    private OnPageLoadListener mOnPageLoadingListener = new OnPageLoadListener() {
        @Override
        public void onLoading(boolean isLoading) {
            if (!isLoading) {
                showAd();
                delayDismissOverlayView();
            }
            if (!isLoading && isNeedNotice) {
                // opennotice is set back to true before notice() runs. If it is false afterwards,
                // isNeedNotice stays true so a later load or resume tries the notice again;
                // otherwise the notice is marked done.
                opennotice = true;
                notice();
                if (opennotice) {
                    isNeedNotice = false;
                } else {
                    opennotice = true;
                    isNeedNotice = true;
                }

            }
        }
    };

    /**
     * A web page reports 0 to hide the tab bar and 1 to show it; other values are ignored. Both
     * cases act only when the main menu has more than one entry, so a single-tab menu leaves the
     * bar alone.
     */
    private CommonWebFragment.TabBarStatusListener mTabBarStatusListener = new CommonWebFragment.TabBarStatusListener() {
        public void setStatus(int status) {

            if (status == 0) {
                JSONArray mainmenu = GmuManager.getInstance().getMainMenus();
                if (mainmenu.length() > 1) {
                    tabBar.setVisibility(View.GONE);
                }
            } else if (status == 1) {
                JSONArray mainmenu = GmuManager.getInstance().getMainMenus();
                if (mainmenu.length() > 1) {
                    tabBar.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Shared by all instances because the field is static, and the last call to setTabBarCallback
     * wins. beforeTabChange notifies it with the tab index before any page is opened.
     */
    private static FragmentGroup.ITabBarCallback mSubPageTabBarCallback;

    /**
     * Maps a tab index to the jutting button drawn over the footer. The tab bar itself holds only
     * a placeholder image at that slot. The buttons live in the page layout, so a rebuild must
     * remove them there explicitly. The map is null when at most one tab is built.
     */
    private HashMap<Integer, JuttingTabBarButton> mJuttingButton;

    private View.OnClickListener mJuttingButtonOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // parseMenuConfig stores the tab index in the button's tag. Checking that index on the
            // tab bar sends the tap through the normal beforeTabChange path, as if the placeholder
            // slot had been tapped.
            if (v.getTag() instanceof Integer) {
                int index = (Integer) v.getTag();
                tabBar.setChecked(index);
            }
        }
    };

    /**
     * Maps a tab's pageid (md5 of url plus title, then ".tab" and the index) to a listener that
     * beforeTabChange calls when the selection moves to that tab.
     */
    private Hashtable<String, IGMUTabBarButtonClick> mTabBarClickListeners;

    /**
     * Startup hooks only. It bails out when the base class flagged a start exception, then resets
     * crash reporting, registers push and the push-action callback when a push manager exists,
     * installs the tab-update listener, runs a hotfix query, and tracks window info on folding
     * screens when split mode is enabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isStartException)
            return;
        // Passing 0 for both animations suppresses the activity's enter transition.
        overridePendingTransition(0, 0);

        sendStartInfo2Server();
        if(AbstractPushManager.getInstance() != null) {
            AbstractPushManager.getInstance().registerPush(new HLPushRegisterCallBack() {
                @Override
                public void onResult(String result) {
                    LogUtils.d("gmuactivity","init push manager result:" + result);
                }
            });
            // The receive callback is registered only after push registration has been requested,
            // and only when a push manager instance exists.
            registerPushCallback();
        }
        registerTabUpdateListener();

        if(GmuManager.getInstance().getHotfixManager() !=null) {
            GmuManager.getInstance().getHotfixManager().queryAndPatch();
        }

        if(GmuUtils.isFoldingScreen()) {
            if(GmuSplitParamsReader.splitEnable()) {
                SplitRuleRegister.getInstance().registerWindowInfoTracker(this);
            }
        }
    }

    /**
     * The update callback may arrive on any thread, so the work is posted to postDelayHandler to
     * run on the UI thread. In the foreground the tabs are rebuilt at once. In the background
     * isFinishUpdatedTab is cleared, and onResume does the rebuild. isFirstLoadTabbar is set so
     * that the reselected tab's APNG icon shows a still frame.
     */
    private void registerTabUpdateListener() {
        HLAppTabBarManager.getInstance().setUpdateListener(new ITabBarUpdateListener() {
            @Override
            public void onUpdate() {
                postDelayHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFront) {
                            isFirstLoadTabbar =true;
                            initMenuTab();
                            isFinishUpdatedTab = true;
                        } else {
                            isFinishUpdatedTab = false;
                        }

                    }
                });
            }
        });
    }

    private void sendStartInfo2Server() {
        LightCrashManager.getInstance().resetServiceWithAppkey(getApplicationContext(), "", "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing intent or a missing "isFromNotifacation" extra means a full reset. Only an
        // extra set to true keeps the cached pages and the current tab layout.
        boolean needInit = true;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("isFromNotifacation")) {
                needInit = !bundle.getBoolean("isFromNotifacation");
            }
        }
        if (needInit) {
            //  1.所有缓存中的页面清除
            HybridCore.getInstance().getPageManager().clearAllPages();
            //  2.各组件重新初始化
            init();
        }
    }

    private void init() {
        // The screen width is read first because the touch threshold, the slide menu width and,
        // through initMenuTab, mButtonWidth are all derived from it.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        TOUCH_THRESHOLD_WIDTH = (int) ((1 - WIDTH_SCALE) * mScreenWidth);
        initSlideMenu();
        initMenuTab();
        if (mOverlayView != null) {
            // Looks up the first tab's cached page using the same pageid format as
            // beforeTabChange. If that page is a web fragment, the ad and overlay removal wait 5
            // s, giving the page time to load; the load listener may remove the overlay sooner.
            // Otherwise they run at once. This relies on initMenuTab having filled mGmuBundles[0].
            Object tabPage = HybridCore.getInstance().getPageManager().getPage(MD5Utils.md5(mGmuBundles[0].getString("bundle_key_gmu_url") + mGmuBundles[0].getString("bundle_key_gmu_title")) + ".tab" + 0);
            if (tabPage != null && tabPage instanceof CommonWebFragment) {
                mOverlayView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                        if (!hasAdPage) {
                            dismissOverlayView();
                        }
                    }
                }, 5000);
            } else {
                showAd();
                if (!hasAdPage) {
                    dismissOverlayView();
                }
            }
        }

        if (mGmuConfig != null) {
            JSONObject config = mGmuConfig.getConfig();
            // "disableJsnPreload" switches off preloading of non-default tabs in
            // onWindowFocusChanged.
            if (config != null && config.has("disableJsnPreload") && config.optBoolean("disableJsnPreload")) {
                mNeedPreLoad = false;
            }
        }

        initAssistiveTouch();
    }

    private void initMenuTab() {
        JSONArray menus = GmuManager.getInstance().getMainMenus();
        if (menus != null) {

            String accessKeyStr = "";
            JSONArray cachedMenus = null;
            if (HLAppTabBarManager.JsApiTempConfig != null) {
                cachedMenus = HLAppTabBarManager.JsApiTempConfig;
                HLAppTabBarManager.JsApiTempConfig = null;
            } else {
                // The cache key is derived from the locally used config. With no stored map the
                // key is "app-noPck-0.0.0"; with a parsed config holding gmuConfVersion "2.1.0" it
                // is "app-2.1.0". If parsing failed, the key is left empty.
                String localUserdMap = SharedPreferencesManager.getStringPreferenceSaveValue("local_uesd_config_map");
                if (TextUtils.isEmpty(localUserdMap)) {
                    accessKeyStr = "app-noPck-0.0.0";
                } else {
                    HashMap map = (HashMap) HLAppTabBarManager.transStringToMap(localUserdMap);
                    JSONObject appLocalUsedConfig = null;
                    try {
                        appLocalUsedConfig = new JSONObject((String) map.get("usedConfig"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    accessKeyStr = appLocalUsedConfig != null ? "app-" + appLocalUsedConfig.optString("gmuConfVersion") : "";
                }
                //从缓存中取出key-value
                String allAppLocalConfigMapStr = SharedPreferencesManager.getStringPreferenceSaveValue("jsapi_app_local_cached_config_map");
                HashMap map = (HashMap) HLAppTabBarManager.transStringToMap(allAppLocalConfigMapStr);
                if (map != null) {
                    String menusStr = (String) map.get(accessKeyStr);
                    if (!TextUtils.isEmpty(menusStr)) {
                        try {
                            cachedMenus = new JSONArray(menusStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // A cached menu is written back into the main config, so later getMainMenus calls (the
            // tab bar status listener, switchToBottomLayout) see the same list that built the
            // tabs.
            if (cachedMenus != null) {
                GmuManager.getInstance().getMainGmuConfig().setMainMenus(cachedMenus);
                menus = cachedMenus;
            }
            Bundle miniAppbundle = new Bundle();
            String openMixminiAppactionStr = null;
            int menusLength = menus == null ? 0 : menus.length();
            for (int i = 0; i < menusLength; i++) {
                JSONObject item = menus.optJSONObject(i);
                String jsonObjectStr = item.optString("action");
                if (jsonObjectStr.contains("gmu://miniapp")) {
                    openMixminiAppactionStr = jsonObjectStr;
                    miniAppbundle.putBoolean("isMiniAppMode", true);
                    HLAppTabBarManager.JsApiTempConfig = null;
                    break;
                }
            }

            // 直接跳转的是小程序 不用继续初始化Tab页
            if (!TextUtils.isEmpty(openMixminiAppactionStr)) {
                JSONObject dataJsonObject = new JSONObject();
                try {
                    dataJsonObject.put("animated", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The mini app is opened without animation and this activity finishes. Returning
                // here leaves tabBar and mGmuBundles untouched.
                GmuManager.getInstance().openGmu(this, openMixminiAppactionStr, dataJsonObject, miniAppbundle);
                GMUActivity.this.finish();
                return;
            }

        }

        // Jutting buttons are children of the page layout, not of the tab bar, so
        // tabBar.removeAllViews below would not remove them. They are removed here before the map
        // is cleared.
        if (mJuttingButton != null && !mJuttingButton.isEmpty())
        {
            for (JuttingTabBarButton next : mJuttingButton.values()) {
                getmLayout().removeView(next);
            }
            mJuttingButton.clear();
        }

        // 根据UI配置切换到左侧布局
        applyLeftTabBarLayoutIfNeeded();

        if (tabBar == null) {
            tabBar = getTabBarGroup();
        }
        // Clears the previous buttons and re-attaches this activity as the checked-change
        // listener. A tab bar freshly inflated by a layout switch would otherwise have no
        // listener.
        tabBar.removeAllViews();
        tabBar.setOnCheckedChangeListener(this);
        // A malformed colour string makes Color.parseColor throw. The catch keeps the earlier
        // colours and skips the rest of the style block. A non-empty menu background hides the
        // separator line above the tabs.
        try {
            JSONObject styleObject = mGmuConfig.getStyle();
            if (styleObject != null && styleObject.has("menu")) {
                String titleSelectedColor = styleObject.optJSONObject("menu").optString("titleSelectedColor");
                if (!TextUtils.isEmpty(titleSelectedColor)) {
                    highLightColor = Color.parseColor(titleSelectedColor);
                }
                String titleColor = styleObject.optJSONObject("menu").optString("titleColor");
                if (!TextUtils.isEmpty(titleColor)) {
                    normalColor = Color.parseColor(titleColor);
                }
                if (!TextUtils.isEmpty(styleObject.optJSONObject("menu").optString("background"))) {
                    getTabBarSepLine().setVisibility(View.GONE);
                } else {
                    getTabBarSepLine().setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty value or the literal "null" means no requested tab. A value that is not an
        // integer is ignored and the previous default is kept.
        if (TextUtils.isEmpty(AppConfig.getConfig("switchTabIndex"))) {
        } else if ("null".equals(AppConfig.getConfig("switchTabIndex"))) {
        } else {
            try {
                defaultSelectedIndex = Integer.parseInt(AppConfig.getConfig("switchTabIndex"));
            } catch (Exception e) {
            }
        }

        setTabBarBg(null); //    读取默认的配置

        parseMenuConfig(menus);
        // After a rebuild the previously opened tab is checked again if it still exists. For
        // example, if tab 3 was current and the new menu has 3 tabs, the default index is checked
        // instead.
        int checkedIndex = mCurrentIndex;
        if (checkedIndex < 0 || checkedIndex >= mMenusLength) {
            checkedIndex = defaultSelectedIndex;
        }
        tabBar.setChecked(checkedIndex);
    }

    /**
     * 需要时将 TabBar 切换为左侧布局
     */
    private void applyLeftTabBarLayoutIfNeeded() {
        // Does nothing unless the tab bar manager says this window should use a left-side tab bar.
        if (!HLAppTabBarManager.getInstance().shouldUseLeftTabBar(this)) {
            return;
        }
        
        try {
            // 替换footer布局为左侧布局
            ViewGroup footer = getmLayout().getFooter();
            footer.removeAllViews();
            View.inflate(this, R.layout.activity_gmu_left, footer);
            tabBar = this.getTabBarGroup();
            
            // 重新调整content区域的约束
            LinearLayout content = getmLayout().getContent();
            ConstraintSet set = new ConstraintSet();
            set.clone(getmLayout());
            set.connect(content.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(content.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            set.connect(content.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(content.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID , ConstraintSet.BOTTOM);
            set.applyTo(getmLayout());
            
            // 添加左侧Tab
            if(footer.getParent() != null) {
                ((ViewGroup)footer.getParent()).removeView(footer);
            }
            BaseConstraintLayout baseLayout = getBaseLayout();
            baseLayout.addView(footer, new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, 
                    ConstraintLayout.LayoutParams.MATCH_PARENT));
            
            set = new ConstraintSet();
            set.clone(baseLayout);
            set.connect(footer.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(footer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(footer.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.connect(getBaseLayout().getContainer().getId(), ConstraintSet.START, footer.getId(), ConstraintSet.END);
            set.applyTo(baseLayout);
            
            // The flag is set only after every step succeeded. On an exception it keeps its old
            // value, so the next configuration check compares against the real layout.
            isCurrentlyLeftLayout = true;
            
        } catch (Exception e) {
            LogUtils.e("GMUActivity", "[LeftTabBar] applyLeftTabBarLayoutIfNeeded: 无法应用左侧布局", e);
            e.printStackTrace();
        }
    }

    /**
     * 检查并切换TabBar布局
     */
    private void checkAndSwitchTabBarLayoutIfNeeded() {
        // Compares the required tab position with the current one and switches only when they
        // differ. Moving to the left side goes through initMenuTab, which applies the left layout
        // and rebuilds the tabs. Moving back goes through switchToBottomLayout.
        if (getmLayout() == null) {
            return;
        }
        // Posting to the layout's queue lets the check run after the configuration change has been
        // applied to the view hierarchy.
        getmLayout().post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean shouldUseLeft = HLAppTabBarManager.getInstance().shouldUseLeftTabBar(GMUActivity.this);
                    if (shouldUseLeft != isCurrentlyLeftLayout) {
                        if(shouldUseLeft) {
                            initMenuTab();
                        } else {
                            switchToBottomLayout();
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("GMUActivity", "[LeftTabBar] checkAndSwitchTabBarLayoutIfNeeded异常：", e);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 切换到底部TabBar布局
     * 先把footer移回内容布局，再重新获取TabBar对象
     */
    private void switchToBottomLayout() {
        // Reverses the left layout. It captures the current tab first. If the footer sits in the
        // base layout, the container's start edge goes back to the parent and the footer is moved
        // back into the page layout. The bottom layout is then inflated, with the footer pinned to
        // the bottom and the content's bottom tied to the footer's top. The tabs are rebuilt after
        // the next layout pass.
        try {
            final int finalIndex = mCurrentIndex;
            ViewGroup footer = getmLayout().getFooter();
            if(footer.getParent() instanceof BaseConstraintLayout) {
                BaseConstraintLayout baseLayout = getBaseLayout();
                BaseConstraintLayout container = getBaseLayout().getContainer();
                ConstraintSet set = new ConstraintSet();
                set.clone(baseLayout);
                set.connect(container.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                set.applyTo(baseLayout);
                baseLayout.removeView(footer);

                ConstraintLayout.LayoutParams layoutParams =
                        new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getmLayout().addView(footer, layoutParams);
            }

            
            // 移除左侧Tab，恢复底部Tab
            footer.removeAllViews();
            View.inflate(this, R.layout.activity_gmu, footer);
            LinearLayout content = getmLayout().getContent();

            ConstraintSet set = new ConstraintSet();
            set.clone(getmLayout());
            set.connect(footer.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(footer.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            set.connect(footer.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            // The content's bottom constraint is cleared before it is tied to the footer's top.
            // This drops the parent-bottom constraint set by the left layout.
            set.clear(content.getId(), ConstraintSet.BOTTOM);
            set.connect(content.getId(), ConstraintSet.BOTTOM, footer.getId(), ConstraintSet.TOP);

            set.applyTo(getmLayout());
            // The tab bar is fetched from the newly inflated bottom layout, and the checked-change
            // listener is attached to it.
            tabBar = this.getTabBarGroup();
            if(tabBar != null)
            {
                tabBar.setOnCheckedChangeListener(this);
            }

            isCurrentlyLeftLayout = false;
            ViewGroup layout = getmLayout();
            // The tabs are rebuilt once, after the next global layout, and the captured tab index
            // is checked again. The listener removes itself first so later layout passes do not
            // rebuild again.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setTabBarBg(null);//    读取默认的配置
                    parseMenuConfig(GmuManager.getInstance().getMainMenus());
                    if(tabBar != null)
                    {
                        tabBar.setChecked(finalIndex);
                    }
                }
            });
            
        } catch (Exception e) {
            LogUtils.e("GMUActivity", "[LeftTabBar] switchToBottomLayout: 异常", e);
            e.printStackTrace();
        }
    }


    /**
     * A null or empty menu returns at once and leaves the previous arrays and views in place.
     * Otherwise the per-tab arrays are reallocated, and for each item a bundle is filled and a tab
     * view is added: an icon image, a titled button, or a jutting placeholder with an overlaid
     * button. Finally the footer is shown or hidden, and the default index is moved off an "event"
     * tab.
     */
    private void parseMenuConfig(JSONArray menus) {
        if (menus == null || menus.length() == 0) {
            return;
        }

        // The count is capped at 5 tabs, and defaultSelectedIndex is then checked against the
        // capped count.
        mMenusLength = menus.length();
        if (mMenusLength > 5) {
            mMenusLength = 5;
        }
        if (defaultSelectedIndex > mMenusLength - 1) {
            defaultSelectedIndex = 0;
        }
        mRedPointView = new BadgeRedView[mMenusLength];
        // Integer division, for example 1080 / 4 = 270 px per tab. Jutting buttons use this width
        // for their size and margins.
        mButtonWidth = mScreenWidth / mMenusLength;
        mGmuBundles = new Bundle[mMenusLength];
        mGmuObjects = new Object[mMenusLength];
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mMenusLength; i++) {

            mGmuObjects[i] = null;
            // A non-object item leaves its bundle slot null and adds no view for it. The later
            // per-tab loops still index that slot.
            JSONObject item = menus.optJSONObject(i);
            if (item == null) {
                continue;
            }
            mGmuBundles[i] = GmuManager.getInstance().getGmuBundle(item.optString("action"));
            mGmuBundles[i].putString("bundle_key_gmu_title", item.optString("title"));
            mGmuBundles[i].putString("bundle_key_gmu_icon", item.optString("icon"));
            mGmuBundles[i].putString("bundle_key_gmu_selected_icon", item.optString("icon_sel"));
            mGmuBundles[i].putBoolean("bundle_key_need_cache", true);
            mGmuBundles[i].putString("bundle_key_type", item.optString("type"));
            mGmuBundles[i].putString("bundle_key_style", item.optString("style"));
            // "hastabbar" tells the opened page whether a tab bar is present, which is true only
            // when more than one tab is built.
            mGmuBundles[i].putBoolean("hastabbar", mMenusLength > 1);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;

            // The left layout always uses plain tabs. In the bottom layout only style "jutting"
            // takes the overlay path.
            if (isCurrentlyLeftLayout || !"jutting".equals(item.optString("style"))) {
                // 在左侧布局时，使用默认的tab处理方法
                if (!item.has("title")) {
                    ImageView imageView = new ImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setId(ResUtil.generateId());
                    if (isCurrentlyLeftLayout) {
                        // 左侧布局：使用weight均分
                        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                        leftParams.weight = 1.0f;
                        imageView.setLayoutParams(leftParams);
                        tabBar.addView(imageView, leftParams);
                    } else {
                        imageView.setLayoutParams(params);
                        tabBar.addView(imageView, params);
                    }
                } else {
                    LinearLayout.LayoutParams leftParams;
                    if (isCurrentlyLeftLayout) {
                        leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    } else {
                        leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(GMUActivity.this, 49));
                    }
                    leftParams.weight = 1.0f;
                    TabBarButton tabButton = new TabBarButton(this);
                    tabButton.getButtonText().setText(item.optString("title"));
                    // Tab 0 starts highlighted. updateTabBarSelection recolours every tab from the
                    // actually checked index once a page opens.
                    if (i == 0) {
                        tabButton.getButtonText().setTextColor(highLightColor);
                    } else {
                        tabButton.getButtonText().setTextColor(normalColor);
                    }
                    tabButton.setId(ResUtil.generateId());
                    tabButton.setWidth(mButtonWidth);
                    tabButton.getButtonText().setTypeface(Typeface.DEFAULT);
                    tabButton.getButtonText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    tabButton.getButtonText().setEllipsize(TextUtils.TruncateAt.END);
                    tabButton.setGravity(Gravity.CENTER);
                    tabButton.setBackgroundColor(Color.TRANSPARENT);
                    tabButton.setPadding(0, 0, 0, 0);
                    tabButton.getButtonText().setSingleLine(true);
                    tabButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    tabBar.addView(tabButton, leftParams);
                }
                // Only "event" tabs with a non-empty "transform" get a button animation, parsed
                // from that string.
                if (!TextUtils.isEmpty(item.optString("type")) && "event".equals(item.optString("type"))) {
                    if (!TextUtils.isEmpty(item.optString("transform"))) {
                        tabBar.setButtonAnimation(i, GMUAnimationUtil.parse(item.optString("transform")));
                    }
                }
            } else {
                // The jutting path adds a placeholder image to keep the tab's slot and width in
                // the bar. The visible button is created only when more than one tab exists, and
                // it is placed over the footer in the page layout.
                ImageView juttingView = new ImageView(this);
                juttingView.setMinimumWidth(mButtonWidth);
                juttingView.setMinimumHeight(mButtonWidth);
                juttingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                juttingView.setId(ResUtil.generateId());
                juttingView.setLayoutParams(params);
                tabBar.addView(juttingView, params);
                if (mMenusLength != 1) {
                    if (mJuttingButton == null) {
                        mJuttingButton = new HashMap<>();
                    }
                    JuttingTabBarButton btn = new JuttingTabBarButton(this);
                    // 46 dp is the default height of a jutting button. It also serves as the
                    // collapsed height for "selected"-type tabs that are not tab 0.
                    int normalHeight = (int) (46 * density);
                    btn.setMinimumHeight(normalHeight);
                    btn.setTag(i);
                    if (!TextUtils.isEmpty(item.optString("title"))) {
                        btn.getText().setText(item.optString("title"));
                        if (i == 0) {
                            btn.getText().setTextColor(highLightColor);
                        } else {
                            btn.getText().setTextColor(normalColor);
                        }
                        btn.getText().setWidth(mButtonWidth);
                    } else {
                        btn.getText().setVisibility(View.GONE);
                    }
                    ViewGroup.LayoutParams textLayoutParams = btn.getText().getLayoutParams();
                    textLayoutParams.height = (int) (18 * density);
                    btn.getText().setLayoutParams(textLayoutParams);
                    mJuttingButton.put(i, btn);
                    // Defaults to 0.375. Only a numeric value in the range 0 to 0.5 replaces it;
                    // strings or out-of-range numbers keep the default. The result is stored in
                    // the bundle so updateTabBarSelection can size the button the same way later.
                    double juttedPercent = 0.375;
                    if (item.has("juttedPercent")) {
                        Object tempObj = item.opt("juttedPercent");
                        if (tempObj instanceof Number) {
                            double tempJPD = item.optDouble("juttedPercent");
                            if (tempJPD >= 0 && tempJPD <= 0.5) {
                                juttedPercent = tempJPD;
                            }
                        }
                    }

                    mGmuBundles[i].putDouble("juttedPercent", juttedPercent);
                    // Both sizes grow with the jutted fraction. At 0.375 the image is 32 / 0.625 =
                    // 51.2 dp and a title-less button is 57 / 0.625 = 91.2 dp. At 0.5 they become
                    // 64 dp and 114 dp.
                    double imageSizeDp = 32 / (1 - juttedPercent);
                    double buttonSizeDpD = 57 / (1 - juttedPercent);
                    int buttonSizeDp = 0;
                    int buttonSizeTopMargin = 0;
                    // A "selected"-type tab is enlarged only while checked, so tabs other than 0
                    // start collapsed at 46 dp with a 7 dp top margin, and tab 0 starts expanded.
                    // Other types are always expanded. With a title, the button is one tab wide,
                    // (18 + image) dp tall and has a 7 dp top margin; without one it is a square
                    // of buttonSizeDpD.
                    if ("selected".equals(item.optString("type"))) {
                        if (i != 0) {
                            buttonSizeDp = mButtonWidth;
                            normalHeight = (int) (46 * density);
                            buttonSizeTopMargin = (int) (7 * density);
                        } else {
                            if (btn.getText().getVisibility() == View.VISIBLE) {
                                buttonSizeDp = mButtonWidth;

                                RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) btn.getImage().getLayoutParams();
                                imageLayoutParam.width = (int) (imageSizeDp * density);
                                imageLayoutParam.height = imageLayoutParam.width;
                                btn.getImage().setLayoutParams(imageLayoutParam);
                                buttonSizeTopMargin = (int) (7 * density);
                                normalHeight = (int) ((18 + imageSizeDp) * density);
                            } else {
                                buttonSizeDp = (int) (buttonSizeDpD * density);
                                normalHeight = buttonSizeDp;
                                buttonSizeTopMargin = 0;
                            }
                        }
                    } else {
                        if (btn.getText().getVisibility() == View.VISIBLE) {
                            buttonSizeTopMargin = (int) (7 * density);
                            buttonSizeDp = mButtonWidth;

                            RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) btn.getImage().getLayoutParams();
                            imageLayoutParam.width = (int) (imageSizeDp * density);
                            imageLayoutParam.height = imageLayoutParam.width;
                            btn.getImage().setLayoutParams(imageLayoutParam);

                            normalHeight = (int) ((18 + imageSizeDp) * density);
                        } else {
                            buttonSizeDp = (int) (buttonSizeDpD * density);
                            normalHeight = buttonSizeDp;
                            buttonSizeTopMargin = 0;
                        }
                    }
                    // Centres the button over its slot by subtracting half the extra width. For
                    // example, with 270 px slots at density 3, a 91.2 dp button is 273 px, so tab
                    // 2 gets a margin of 540 - (273 - 270) / 2 = 539 px.
                    int juttedMenuLeftMargin = i * mButtonWidth;//    jutting样式的图片布局修改
                    juttedMenuLeftMargin -= (buttonSizeDp - mButtonWidth) / 2;
                    btn.setLayoutParams(new ConstraintLayout.LayoutParams(buttonSizeDp, normalHeight));

                    getmLayout().addViewToBottomStart(btn);
                    ConstraintSetUtils.setViewMargin(btn, juttedMenuLeftMargin, Integer.MIN_VALUE, Integer.MIN_VALUE, buttonSizeTopMargin);
                    btn.setOnClickListener(mJuttingButtonOnClick);
                    if (!TextUtils.isEmpty(item.optString("type")) && "event".equals(item.optString("type"))) {
                        if (!TextUtils.isEmpty(item.optString("transform"))) {
                            btn.setButtonAnimation(GMUAnimationUtil.parse(item.optString("transform")));
                        }
                    }
                }
            }
        }
        // With one tab or none the footer is hidden and the jutting map is dropped. A larger menu
        // makes the footer visible again after a possible earlier hide.
        if (mMenusLength <= 1) {
            getmLayout().getFooter().setVisibility(View.GONE);
            mJuttingButton = null;
        } else {
            getmLayout().getFooter().setVisibility(View.VISIBLE);
        }

        // "event" tabs do not open a page. When the default tab is one, the default moves to the
        // first tab with an empty type; if there is none, the default stays unchanged.
        String type = mGmuBundles[defaultSelectedIndex].getString("bundle_key_type");
        if (!TextUtils.isEmpty(type)) {
            if ("event".equals(type)) {
                for (int i = 0; i < mMenusLength; i++) {
                    if (TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_type"))) {
                        defaultSelectedIndex = i;
                        break;
                    }
                }
            }


        }
    }

    /**
     * @param tabBarConf 来自js的json配置，为null时读取默认配置
     */
    private void setTabBarBg(JSONObject tabBarConf) {

        // With a JS config, the "background" path and "backgroundColor" come from it. Otherwise
        // they come from the style "menu" entry, where Integer.MIN_VALUE means no colour and falls
        // back to the remembered colour. A drawable takes precedence over a colour. Without the
        // background image view the method does nothing.
        ImageView imageView = getmLayout().getFooter().findViewById(R.id.framework_tab_bar_bg);
        int backgroundColor = mTabBarBackgroundColor;
        Drawable drawable = null;
        String backgroundPath = "";
        if (imageView == null) {
            return;
        }
        if (tabBarConf != null) {
            backgroundPath = tabBarConf.optString("background");
            drawable = GmuUtils.getDrawable(getActivity(), GmuManager.getInstance().getGMUIconDirectory(backgroundPath));
            backgroundColor = tabBarConf.optInt("backgroundColor", mTabBarBackgroundColor);

        } else {
            backgroundPath = mGmuConfig.getStyleValue("menu", "background");
            drawable = GmuUtils.getDrawable(getActivity(), GmuManager.getInstance().getGMUIconDirectory(backgroundPath));
            backgroundColor = mGmuConfig.getStyleColor("menu", "backgroundColor");
            if (backgroundColor == Integer.MIN_VALUE) {
                backgroundColor = mTabBarBackgroundColor;
            }

        }


        {
            if (drawable != null) {
                try {
                    float density = getResources().getDisplayMetrics().density;
                    // The bar's target aspect ratio is screen width over 57 dp. An image wider
                    // than that has its sides cropped equally. For example, 1080 px at density 3
                    // gives 1080 / 171 ≈ 6.32; a 2000 × 200 image (integer ratio 10) loses 368 px
                    // per side and keeps 1264 px.
                    double ratio = mScreenWidth / (57 * density);
                    Bitmap testBitmap = BitmapFactory.decodeFile(GmuManager.getInstance().getGMUIconDirectory(backgroundPath));
                    if (null != testBitmap && ratio < testBitmap.getWidth() / testBitmap.getHeight()) {
                        int offset = (int) ((testBitmap.getWidth() - ratio * testBitmap.getHeight()) / 2);
                        Bitmap bitmapCrop = Bitmap.createBitmap(testBitmap, offset, 0, testBitmap.getWidth() - (2 * offset), testBitmap.getHeight());
                        if (null != bitmapCrop) {
                            imageView.setImageBitmap(bitmapCrop);
                        } else {
                            imageView.setImageDrawable(drawable);
                        }
                        // The decoded source bitmap is recycled once the cropped copy has been
                        // made.
                        testBitmap.recycle();
                    } else {
                        imageView.setImageDrawable(drawable);
                    }
                } catch (Exception e) {
                    imageView.setImageDrawable(drawable);
                    e.printStackTrace();
                }
            } else {
                // A colour is used only when no drawable could be loaded. It is remembered as the
                // new fallback and also painted on the tab bar itself.
                if (backgroundColor != Integer.MIN_VALUE) {
                    mTabBarBackgroundColor = backgroundColor;
                    ColorDrawable cdrawable = new ColorDrawable(backgroundColor);
                    imageView.setImageDrawable(cdrawable);
                    if (tabBar != null) {
                        tabBar.setBackgroundColor(backgroundColor);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 当屏幕配置改变时（如分屏、旋转屏幕），检查TabBar位置是否需要更新
        checkAndSwitchTabBarLayoutIfNeeded();
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup contentView) {
        // The bottom tab layout is inflated into the footer first. The splash overlay is added
        // only when the input asks for it and the page was not opened from the login web page.
        View.inflate(this, R.layout.activity_gmu, getmLayout().getFooter());
        if (mInputParam != null && mInputParam.optBoolean("splash_overlay_webview_till_load_finish", false)) {
            if (mInputParam.optBoolean("isFromLoginWebPage", false)) {
                return;
            }
            // The overlay is a full-content image of the "splash_bg" resource. It stays until
            // dismissOverlayView or hideViews removes it.
            mOverlayView = new ImageView(context);
            mOverlayView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mOverlayView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            mOverlayView.setImageDrawable(ResUtil.getDrawable(context, "splash_bg"));
            showViews();
        }
    }

    @Override
    protected void onInitPage() {
        this.init();
    }

    private void showAd() {
        // Skipped when there is no input, when coming from the guide page, or after a first run.
        // When JS registered "gmu.interceptAd", the bridge decides: intercept removes the overlay,
        // otherwise the ad page opens. Without that handler the ad page opens at once.
        if (mInputParam == null || mInputParam.optBoolean("fromGuidePage", false) || isShowAdRun) {
            return;
        }
        isShowAdRun = true;
        IGMUGlobalJSBridge bridge = GmuManager.getInstance().getGMUGlobalJSBridge();
        if (bridge != null && bridge.isRegistered("gmu.interceptAd")) {
            hasInterceptAd = true;
            bridge.execute("gmu.interceptAd", null, false, new IGMUGlobalJSCallback() {
                @Override
                public void onResult(final JSONObject result) {
                    // The answer may arrive off the UI thread, so the overlay or ad work is posted
                    // to the main looper. A null result clears hasInterceptAd but starts neither
                    // branch.
                    hasInterceptAd = false;
                    if (result != null) {
                        final boolean intercept = result.optBoolean("intercept");
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!intercept) {
                                    showAdPage();
                                } else {
                                    delayDismissOverlayView();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            showAdPage();
        }
    }

    public void showAdPage() {
        // openAd reports whether an ad page opened. When it did, the first-focus preload is
        // skipped, the badge receiver survives onStop, and the notice is postponed.
        if (GmuInternalTemplateOpenHelper.openAd(this)) {
            hasAdPage = true;
            opennotice = false;
            delayDismissOverlayView();
        }
    }

    public void initSlideMenu() {
        // A slide menu is built only when the "slidemenu" config has a url that is neither empty
        // nor a single space. The menu is 80% of the screen wide and starts scrolled by the
        // remaining 20%, so it is offset for the parallax effect. It is inserted at index 0 so it
        // is drawn beneath the content container.
        if (mGmuConfig != null) {
            JSONObject slideMenuConfig = mGmuConfig.getByKey("slidemenu");
            if (slideMenuConfig != null && !TextUtils.isEmpty(slideMenuConfig.optString("url")) && !" ".equals(slideMenuConfig.optString("url"))) {
                mSlideLayout = new SlideMenuLayout(this);
                mSlideLayout.setContentTouchAble(false);

                mSlideLayout.setConfig(slideMenuConfig);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (mScreenWidth * WIDTH_SCALE), 0);
                mSlideLayout.scrollTo((int) ((1 - WIDTH_SCALE) * mScreenWidth), 0);

                getBaseLayout().addView(mSlideLayout, 0, params);
                ConstraintSet slideLayoutSet = new ConstraintSet();
                slideLayoutSet.clone(getBaseLayout());
                slideLayoutSet.connect(mSlideLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                // The menu is pinned below the status bar and to the bottom. Its height of 0 lets
                // these constraints size it.
                slideLayoutSet.connect(mSlideLayout.getId(), ConstraintSet.TOP, getBaseLayout().getStatusbarContent().getId(), ConstraintSet.BOTTOM);
                slideLayoutSet.connect(mSlideLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                slideLayoutSet.applyTo(getBaseLayout());
                // The dark mask is created here but attached to the container only while a slide
                // is in progress or the menu is open.
                mDarkMask = new MaskLayerView(this);
                mDarkMask.setBackgroundColor(Color.BLACK);
                mDarkMask.setAlpha(0);//    默认设置黑色透明度为0 防止有时不为0
            }
        }
    }

    public void initAssistiveTouch() {
        JSONObject config = GmuManager.getInstance().loadGmuConfig("assistivetouch");
        // The assistive touch button is added here only when its config sets "onlyShowInMainPage".
        if (config != null && config.optJSONObject("config") != null && config.optJSONObject("config").optBoolean("onlyShowInMainPage")) {
            AssistiveTouch assistiveTouch = new AssistiveTouch(this, getBaseLayout());
            assistiveTouch.init(config.optJSONObject("config"));
        }
    }

    @Override
    public Object onMessage(final String name, final Object data) {
        // After a successful login, the tab whose page required login is checked again, so its
        // page now opens. The method returns null for every message.
        if ("onLoginSuccess".equalsIgnoreCase(name)) {
            if (switchTempIndex >= 0) {
                tabBar.setChecked(switchTempIndex);
                switchTempIndex = -1;
            }
        }

        return null;
    }

    private void dismissOverlayView() {
        // While the JS ad interceptor is still deciding, the overlay is kept. The bridge answer
        // path schedules the dismissal later.
        if (!hasInterceptAd) {
            hideViews();
            mOverlayView = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Nothing runs if onCreate bailed out on a start exception.
        if (isStartException)
            return;
        isFront = true;

        if (getActivity()!=null) {
            SharedPreferences gmuSharedPreferences = getActivity().getSharedPreferences("gmu", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = gmuSharedPreferences.edit();

            // A stored "isLoginPage" marker is removed on each resume.
            if (!TextUtils.isEmpty(gmuSharedPreferences.getString("isLoginPage", ""))) {
                editor.remove("isLoginPage");
                editor.apply();
            }
        }

        // Applies a tab configuration update that arrived while the activity was in the
        // background.
        if (!isFinishUpdatedTab) {
            isFirstLoadTabbar = true;
            initMenuTab();
            isFinishUpdatedTab = true;
        }

        registerMyReceiver();
        // With preloading disabled, onResume applies a pending switchTabIndex and then stores
        // "null" so it is used once. With preloading enabled, onWindowFocusChanged does this
        // instead.
        if (!mNeedPreLoad) {
            if (TextUtils.isEmpty(AppConfig.getConfig("switchTabIndex"))) {
            } else if ("null".equals(AppConfig.getConfig("switchTabIndex"))) {
            } else {
                try {
                    switchTab(Integer.parseInt(AppConfig.getConfig("switchTabIndex")));
                    AppConfig.setConfig("switchTabIndex", "null");
                } catch (Exception e) {

                }
            }
        }
        // When the current page is a web fragment, the listeners are attached so the notice waits
        // for loading to finish; if it has already finished, the notice is tried now. Any other
        // page tries the notice at once.
        if (isNeedNotice) {
            Object tempObj = HybridCore.getInstance().getPageManager().getCurrentPage();
            if (tempObj instanceof CommonWebFragment) {
                ((CommonWebFragment) tempObj).setPageLoadingListener(mOnPageLoadingListener);
                ((CommonWebFragment) tempObj).setTabBarStatusListener(mTabBarStatusListener);
                if (!((CommonWebFragment) tempObj).isLoading() && isNeedNotice) {
                    notice();
                    if (opennotice) {
                        isNeedNotice = false;
                    } else {
                        opennotice = true;
                        isNeedNotice = true;
                    }
                }

            } else if (isNeedNotice) {
                notice();
                if (opennotice) {
                    isNeedNotice = false;
                } else {
                    opennotice = true;
                    isNeedNotice = true;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
    }

    public TabBarGroup getTabBarGroup() {
        // The tab bar is looked up by id on every call, so after a layout switch this returns the
        // newly inflated bar.
        return (TabBarGroup) this.findViewById(R.id.framework_tab_bar);
    }

    public View getTabBarSepLine() {
        return this.findViewById(R.id.framework_tab_bar_sep_line);
    }

    public void switchTab(int which) {
        // Out-of-range indices are ignored. isFront is forced true so that beforeTabChange opens
        // the page even when this runs before onResume.
        if (tabBar.getChildCount() <= which || which < 0) {
            return;
        }
        isFront = true;
        tabBar.setChecked(which);
    }

    /**
     * The popup list is built on first use. For indices 0 to 2 the list data is replaced by an
     * empty list; other indices keep the previous data. The popup is placed above the anchor at
     * item count × 50 dp plus 10 dp. It is shown only while the anchor is attached to a window.
     */
    public void showTabbarPopupWindow(View v, int whichIndex) {
        if (tabbarPopupWindowListView == null) {
            tabbarPopupWindowListView = new ListView(this);
            tabbarPopupWindowListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tabbarPopupWindowListView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));//    list分割线
            tabbarPopupWindowListView.setDividerHeight(1);                                 //    设置分割线高度
            GradientDrawable listviewbg = new GradientDrawable();//    列表框背景定制
            listviewbg.setStroke(2, Color.parseColor("#cccccc"));
            listviewbg.setCornerRadius(8.0f);
            listviewbg.setColor(Color.parseColor("#ffffff"));
            tabbarPopupWindowListView.setBackgroundDrawable(listviewbg);
            ArrayList<String> strings = new ArrayList<String>();
            tabbarPopupWindowAdapter = new TabbarPopupWindowAdapter(strings);
            tabbarPopupWindowListView.setAdapter(tabbarPopupWindowAdapter);
            tabbarPopupWindow = new PopupWindow(tabbarPopupWindowListView, GmuUtils.dip2px(this, TabbarPopupWindowWidthDP), ViewGroup.LayoutParams.WRAP_CONTENT);
            tabbarPopupWindow.setFocusable(true);
            tabbarPopupWindow.setOutsideTouchable(true);
            // A non-null background lets the outside-touch setting dismiss the popup on older
            // platform releases.
            tabbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            tabbarPopupWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap shows the item text. If the popup is still showing, it is dismissed
                    // and a fixed web page is opened.
                    String string = (String) tabbarPopupWindowAdapter.getItem(position);
                    Toast.makeText(GMUActivity.this, string, Toast.LENGTH_SHORT).show();
                    if (tabbarPopupWindow.isShowing()) {
                        tabbarPopupWindow.dismiss();
                        GmuManager.getInstance().openGmu(GMUActivity.this, "gmu://web?startPage=http://www.baidu.com");
                    }
                }
            });
        }
        if (whichIndex == 0) {
            ArrayList<String> strings = new ArrayList<String>();
            tabbarPopupWindowAdapter.setDatalist(strings);
        } else if (whichIndex == 1) {
            ArrayList<String> strings = new ArrayList<String>();
            tabbarPopupWindowAdapter.setDatalist(strings);
        } else if (whichIndex == 2) {
            ArrayList<String> strings = new ArrayList<String>();
            tabbarPopupWindowAdapter.setDatalist(strings);
        }
        tabbarPopupWindowAdapter.notifyDataSetChanged();

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // When the anchor is narrower than the popup, the first tab's popup is inset 6 dp from the
        // left and the last tab's popup is aligned to the anchor's right edge with a 6 dp inset.
        // Middle tabs are centred on the tab width. A wide anchor centres the popup on it.
        if (v.getWidth() < GmuUtils.dip2px(this, TabbarPopupWindowWidthDP)) {
            int tema = GmuUtils.dip2px(this, TabbarPopupWindowWidthDP) - v.getWidth();
            if (whichIndex == 0 && mMenusLength >= 2) {
                location[0] += GmuUtils.dip2px(this, 6);
            } else if (mMenusLength >= 2 && whichIndex == (mMenusLength - 1)) {
                location[0] = location[0] - tema - GmuUtils.dip2px(this, 6);
            } else {
                int tempMenuItemWidth = tabBar.getChildAt(whichIndex).getWidth();
                location[0] -= (GmuUtils.dip2px(this, TabbarPopupWindowWidthDP) - tempMenuItemWidth) / 2;
            }

        } else {
            int tempMenuItemWidth = tabBar.getChildAt(whichIndex).getWidth();
            location[0] += (tempMenuItemWidth - GmuUtils.dip2px(this, TabbarPopupWindowWidthDP)) / 2;
        }
        if (v.getWindowToken() != null) {
            tabbarPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
                    location[1]
                            - GmuUtils.dip2px(this, (tabbarPopupWindowAdapter.getCount() * TabbarPopupWindowItemWidthDP))
                            - GmuUtils.dip2px(this, 10));
        }
    }

    @Override
    public void afterTabChanged(FragmentGroup tab) {

    }

    @Override
    public boolean beforeTabChange(final int oldTab, final int newTab) {

        int index = -1;
        for (int i = 0; i < mMenusLength; i++) {
            View item = tabBar.getChildAt(i);
            int itemId = -1;
            if (item instanceof FrameLayout) {
                itemId = ((FrameLayout) item).getChildAt(0).getId();
            } else {
                itemId = item.getId();
            }
            if (itemId == newTab) {
                index = i;
                break;
            }

        }
        int errorId = -1;
        if (index != -1) {
            String title = mGmuBundles[index].getString("bundle_key_gmu_title");
            String action = mGmuBundles[index].getString("bundle_key_gmu_url");
            String type = mGmuBundles[index].getString("bundle_key_type");
            // The pageid combines a hash of url plus title with the index, for example md5(action
            // + title) + ".tab2". The same format is used by preloading, init and click listeners,
            // so cached pages are found again.
            String pageid = MD5Utils.md5(action + title) + ".tab" + index;
            if (mJuttingButton != null) {
                for (Map.Entry<Integer, JuttingTabBarButton> entry : mJuttingButton.entrySet()) {
                    // Only the target tab's jutting button plays its select animation; all others
                    // play the deselect animation.
                    if (entry.getKey() != index) {
                        entry.getValue().performAnimation(false);
                    } else {
                        entry.getValue().performAnimation();
                    }
                }
            }
            if(!TextUtils.isEmpty(type) && "event".equals(type)) {
                if (mSubPageTabBarCallback != null) {
                    // "event" tabs pass this fixed code instead of a view id, so the callback can
                    // tell them apart. No page is opened and the current index does not change.
                    mSubPageTabBarCallback.beforeTabChange(index, -20121104);
                }

            } else {
                if (mSubPageTabBarCallback != null) {
                    mSubPageTabBarCallback.beforeTabChange(index, newTab);
                }
                // Tapping the tab that is already selected does nothing, unless the previous open
                // was sent to login.
                if (oldTab == newTab && tabBar.getChildAt(index).isSelected()) {
                    if (!goToLogin) {
                        return false;
                    } else {
                        goToLogin = false;
                    }
                }
                if (isFront) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("containerId", getmLayout().getContent().getId());
                        data.put("pageid", pageid);
                        errorId = GmuManager.getInstance().openGmu(getActivity(), action, data, mGmuBundles[index]);
                        // -12 means the page needs login first. The index is kept so onMessage can
                        // check it again after login succeeds.
                        if (errorId == -12) { // 打开登录页错误码-12
                            switchTempIndex = index;
                            goToLogin = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (errorId == 0) {
            mCurrentIndex = index;
            updateTabBarSelection(index);
        }

        // The click listener registered for the current tab's pageid is told about a real change
        // of tab, using mCurrentIndex after any update above.
        if(mTabBarClickListeners != null && oldTab != newTab) {
            String title = mGmuBundles[mCurrentIndex].getString("bundle_key_gmu_title");
            String action = mGmuBundles[mCurrentIndex].getString("bundle_key_gmu_url");
            String pageid = MD5Utils.md5(action + title) + ".tab" + mCurrentIndex;

            IGMUTabBarButtonClick tabBarButtonClickListener = mTabBarClickListeners.get(pageid);
            if(tabBarButtonClickListener != null) {
                tabBarButtonClickListener.onTabBarClick(mCurrentIndex);
            }
        }

        return false;
    }

    /**
     * For every tab, the icon path is chosen (for the selected tab: the selected icon, then the
     * normal icon, then "menu_<i>_sel"; otherwise the icon or "menu_<i>"), and the text colour and
     * image are applied according to the view type. An analytics event is sent for the selected
     * tab. Afterwards all tabs are locked for 300 ms.
     */
    private void updateTabBarSelection(int checkedId) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mMenusLength; i++) {
            View item = tabBar.getChildAt(i);
            String title = mGmuBundles[i].getString("bundle_key_gmu_title");
            String action = mGmuBundles[i].getString("bundle_key_gmu_url");
            String type = mGmuBundles[i].getString("bundle_key_type");
            String style = mGmuBundles[i].getString("bundle_key_style");
            boolean sel = false;
            String icon = null;

            if (i == checkedId) {
                sel = true;
                icon = mGmuBundles[i].getString("bundle_key_gmu_selected_icon");
                if(TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_gmu_selected_icon"))) {
                    icon = mGmuBundles[i].getString("bundle_key_gmu_icon");
                    if(TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_gmu_icon"))) {
                        icon = "menu_" + i + "_sel";
                    }
                }

                try {
                    //pageview
                    InformationCollection informationCollection = InformationCollection.getInstance();
                    if (informationCollection != null) {
                        HashMap collectionMap = new HashMap();
                        collectionMap.put("position", "menu_tab_" + i);
                        if (action != null && action.startsWith("http")) {
                            collectionMap.put("startpage", action);
                            InformationCollection.getInstance().sendEvent("enter_web_external", collectionMap);
                        } else {
                            URI url = URI.create(action);
                            String host = url.getAuthority();
                            String fragment = url.getFragment();
                            if (fragment == null || TextUtils.isEmpty(fragment)) {
                                InformationCollection.getInstance().sendEvent("enter_" + host, collectionMap);
                            } else {
                                InformationCollection.getInstance().sendEvent("enter_" + host + "_" + fragment, collectionMap);
                            }

                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

            } else {
                icon = mGmuBundles[i].getString("bundle_key_gmu_icon");
                if(TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_gmu_icon"))) {
                    icon = "menu_" + i;
                }
            }

            if (item instanceof FrameLayout) {
                item = ((FrameLayout) item).getChildAt(0);
            }
            if (item instanceof TabBarButton) {
                TabBarButton tabButton = (TabBarButton) item;
                tabButton.getButtonText().setText(title);
                if (i == checkedId) {
                    tabButton.getButtonText().setTextColor(highLightColor);
                } else {
                    tabButton.getButtonText().setTextColor(normalColor);
                }
                Drawable drawable = null;
                Drawable apng = null;
                // Paths under the local file prefix are used as they are; other names are resolved
                // through the icon directory. For the selected tab, an APNG shows its last frame
                // as a still image on first load, and on later selections it plays once with a
                // loop limit of 1.
                if (icon.startsWith(AppConfig.QII__LOCAL_FILEPATH_TRANSFER)) {
                    if(sel && isFirstLoadTabbar && ApngParser.isApng(icon)) {
                        drawable = ApngDrawable.fromFile(icon).getLastFrameDrawable();
                    } else if(sel && !isFirstLoadTabbar && ApngParser.isApng(icon)) {
                        apng = ApngDrawable.fromFile(icon);
                        ((ApngDrawable) apng).setLoopLimit(1);
                    } else {
                        drawable = GmuUtils.getDrawable(getActivity(), icon);
                    }
                } else {
                    if(sel && isFirstLoadTabbar && ApngParser.isApng(GmuManager.getInstance().getGMUIconDirectory(icon))) {
                        drawable = ApngDrawable.fromFile(GmuManager.getInstance().getGMUIconDirectory(icon)).getLastFrameDrawable();
                    } else if(sel && !isFirstLoadTabbar && ApngParser.isApng(GmuManager.getInstance().getGMUIconDirectory(icon))) {
                        apng = ApngDrawable.fromFile(GmuManager.getInstance().getGMUIconDirectory(icon));
                        ((ApngDrawable) apng).setLoopLimit(1);
                    } else {
                        drawable = GmuUtils.getDrawable(getActivity(), GmuManager.getInstance().getGMUIconDirectory(icon));
                    }
                }
                // A button with neither a still image nor an animation hides its image.
                if (drawable != null) {
                    tabButton.getButtonImage().setVisibility(View.VISIBLE);
                    tabButton.getButtonImage().setImageDrawable(drawable);
                } else if(apng != null) {
                    tabButton.getButtonImage().setVisibility(View.VISIBLE);
                    tabButton.getButtonImage().setImageDrawable(apng);
                } else {
                    tabButton.hideImage();
                }

            } else if (item instanceof ImageView) {
                // 选中并且刷新 为event 则需要换icon
                if ("event".equals(type)) {
                    if (TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_gmu_icon"))) {
                        icon = "menu_" + i;
                    } else {
                        icon = mGmuBundles[i].getString("bundle_key_gmu_icon");
                    }

                }
                // For jutting tabs the icon goes onto the overlay button, sized to one tab width
                // square. The placeholder in the bar is cleared to transparent so only the overlay
                // shows.
                if ("jutting".equals(style)) {
                    if (!TextUtils.isEmpty(icon)) {
                        Drawable drawable = null;
                        Drawable apng = null;
                        if(sel && isFirstLoadTabbar && ApngParser.isApng(GmuManager.getInstance().getGMUIconDirectory(icon))) { // 首次加载图片显示最后一帧
                            drawable = ApngDrawable.fromFile(GmuManager.getInstance().getGMUIconDirectory(icon)).getLastFrameDrawable();
                        } else if(sel && !isFirstLoadTabbar && ApngParser.isApng(GmuManager.getInstance().getGMUIconDirectory(icon))) {
                            apng = ApngDrawable.fromFile(GmuManager.getInstance().getGMUIconDirectory(icon));
                            ((ApngDrawable) apng).setLoopLimit(1);
                            drawable = null;
                        } else {
                            drawable = GmuUtils.getDrawable(getActivity(), GmuManager.getInstance().getGMUIconDirectory(icon));
                        }
                        if ((drawable != null) && (mJuttingButton != null) && (mJuttingButton.get(i) != null)) {
                            drawable.setBounds(0, 0, mButtonWidth, mButtonWidth);
                            mJuttingButton.get(i).setImageDrawable(drawable);
                        } else if(apng != null && (mJuttingButton != null) && (mJuttingButton.get(i) != null)) {
                            apng.setBounds(0, 0, mButtonWidth, mButtonWidth);
                            mJuttingButton.get(i).setImageDrawable(apng);
                        }
                        // When no image could be applied, or no overlay button exists, the tab is
                        // skipped, and neither the placeholder nor the button size is touched.
                        if ((drawable == null && apng == null) || (mJuttingButton == null) || (mJuttingButton.get(i) == null) || TextUtils.isEmpty(icon)) {
                            continue;
                        }
                        drawable = new ColorDrawable(0);
                        ((ImageView) item).setImageDrawable(drawable);
                        int normalHeight = mButtonWidth;
                        int buttonSizeTopMargin = 0;
                        int buttonSizeDp = mButtonWidth;

                        // The jutted fraction is read back from the bundle with the same 0 to 0.5
                        // bounds used when the button was first built, so sizes match.
                        double juttedPercent = 0.375;
                        if (mGmuBundles[i].get("juttedPercent") != null) {
                            Object tempObj = mGmuBundles[i].get("juttedPercent");
                            if (tempObj instanceof Number) {
                                double tempJPD = mGmuBundles[i].getDouble("juttedPercent");
                                if (tempJPD >= 0 && tempJPD <= 0.5) {
                                    juttedPercent = tempJPD;
                                }
                            }
                        }


                        JuttingTabBarButton btn = mJuttingButton.get(i);

                        // A checked "selected"-type button is enlarged and re-centred the same way
                        // as in parseMenuConfig. A checked button of any other type only changes
                        // its text colour and keeps its size.
                        if (i == checkedId) {
                            btn.getText().setTextColor(highLightColor);
                            if ("selected".equals(type)) {
                                if (btn.getText().getVisibility() == View.VISIBLE) {
                                    double imageSizeDp = 32 / (1 - juttedPercent);
                                    buttonSizeTopMargin = (int) (7 * density);
                                    buttonSizeDp = mButtonWidth;
                                    RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) btn.getImage().getLayoutParams();
                                    imageLayoutParam.width = (int) (imageSizeDp * density);
                                    imageLayoutParam.height = imageLayoutParam.width;
                                    btn.getImage().setLayoutParams(imageLayoutParam);
                                    normalHeight = (int) ((18 + imageSizeDp) * density);
                                } else {
                                    buttonSizeDp = (int) ((57 / (1 - juttedPercent)) * density);
                                    normalHeight = buttonSizeDp;
                                }
                                int focusedMenuLeftMargin = i * mButtonWidth;//    jutting样式的图片布局修改
                                focusedMenuLeftMargin -= (buttonSizeDp - mButtonWidth) / 2;
                                ViewGroup.LayoutParams btnParams = btn.getLayoutParams();
                                btnParams.width = buttonSizeDp;
                                btnParams.height = normalHeight;
                                btn.setLayoutParams(btnParams);
                                ConstraintSetUtils.setViewMargin(btn, focusedMenuLeftMargin, Integer.MIN_VALUE, Integer.MIN_VALUE, buttonSizeTopMargin);
                            }
                        } else {
                            // A "selected"-type button that is not checked collapses to 46 dp with
                            // a 7 dp top margin and a full-size image. Other types are resized as
                            // they were originally built, so a tab that was enlarged goes back to
                            // normal.
                            if ("selected".equals(type)) {
                                normalHeight = (int) (46 * density);
                                buttonSizeTopMargin = (int) (7 * density);
                                buttonSizeDp = mButtonWidth;
                                RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) btn.getImage().getLayoutParams();
                                imageLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                imageLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                btn.getImage().setLayoutParams(imageLayoutParam);
                            } else {
                                if (btn.getText().getVisibility() == View.VISIBLE) {
                                    buttonSizeTopMargin = (int) (7 * density);
                                    buttonSizeDp = mButtonWidth;
                                    double imageSizeDp = 32 / (1 - juttedPercent);
                                    RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) btn.getImage().getLayoutParams();
                                    imageLayoutParam.width = (int) (imageSizeDp * density);
                                    imageLayoutParam.height = imageLayoutParam.width;
                                    btn.getImage().setLayoutParams(imageLayoutParam);
                                    normalHeight = (int) ((18 + imageSizeDp) * density);
                                } else {
                                    double tempButtonSizeDp = (57 / (1 - juttedPercent)) * density;
                                    buttonSizeDp = (int) tempButtonSizeDp;
                                    normalHeight = buttonSizeDp;
                                    buttonSizeTopMargin = 0;
                                }
                            }
                            btn.getText().setTextColor(normalColor);
                            int normalMenuLeftMargin = i * mButtonWidth;//    jutting样式的图片布局修改
                            normalMenuLeftMargin -= (buttonSizeDp - mButtonWidth) / 2;
                            ViewGroup.LayoutParams btnParams = btn.getLayoutParams();
                            btnParams.width = buttonSizeDp;
                            btnParams.height = normalHeight;
                            btn.setLayoutParams(btnParams);
                            ConstraintSetUtils.setViewMargin(btn, normalMenuLeftMargin, Integer.MIN_VALUE, Integer.MIN_VALUE, buttonSizeTopMargin);
                        }
                    }
                } else {
                    // Icon-only tabs get an image sized to the view's current bounds. When no
                    // drawable can be loaded the view is hidden.
                    if (!TextUtils.isEmpty(icon)) {
                        Drawable drawable = null;
                        Drawable apng = null;
                        if(sel && isFirstLoadTabbar && ApngParser.isApng(GmuManager.getInstance().getGMUIconDirectory(icon))) { // 首次加载图片显示最后一帧
                            drawable = ApngDrawable.fromFile(GmuManager.getInstance().getGMUIconDirectory(icon)).getLastFrameDrawable();
                        } else if(sel && !isFirstLoadTabbar && ApngParser.isApng(GmuManager.getInstance().getGMUIconDirectory(icon))) {
                            apng = ApngDrawable.fromFile(GmuManager.getInstance().getGMUIconDirectory(icon));
                            ((ApngDrawable) apng).setLoopLimit(1);
                            drawable = null;
                        } else {
                            drawable = GmuUtils.getDrawable(getActivity(), GmuManager.getInstance().getGMUIconDirectory(icon));
                        }
                        if (drawable != null) {
                            item.setVisibility(View.VISIBLE);
                            drawable.setBounds(0, 0, item.getWidth(), item.getHeight());
                            ((ImageView) item).setImageDrawable(drawable);

                        } else if(apng != null) {
                            item.setVisibility(View.VISIBLE);
                            apng.setBounds(0, 0, item.getWidth(), item.getHeight());
                            ((ImageView) item).setImageDrawable(apng);
                        } else {
                            ((ImageView) item).setVisibility(View.GONE);
                        }
                    }

                }


            }
        }

        // Only the first refresh shows a still APNG frame; later selections animate.
        isFirstLoadTabbar = false;
        for (int i = 0; i < mMenusLength; i++) {//    防止快速连续点击
            View item = tabBar.getChildAt(i);
            if (item != null) {
                item.setEnabled(false);
                item.setClickable(false);
            }

        }
        // Tabs are enabled again 300 ms after the selection refresh, dropping taps that arrive in
        // between.
        postDelayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < mMenusLength; i++) {
                    View item = tabBar.getChildAt(i);
                    if (item != null) {
                        item.setEnabled(true);
                        item.setClickable(true);
                    }
                }
            }
        }, 300);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tagged fragment receives the result before the base activity handles it.
        Fragment onActivityResultFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ON_ACTIVITY_RESULT_TAG);
        if (onActivityResultFragment != null) {
            onActivityResultFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void registerPushCallback() {
        if (AbstractPushManager.getInstance() != null) {
            AbstractPushManager.getInstance().setReceivePushCallBack(new HLPushReceiveCallBack() {
                @Override
                public void onResult(String key, Bundle params) {

                }
                @Override
                public void onAction(String action, Bundle params) {
                    // 推送消息中带有非http的url时打开对应页面
                    if(AbstractPushManager.getType() != 1 && HybridCore.getInstance().isIsAppBackground()){
                        return;
                    }
                    if(params != null) {
                        try {
                            // The payload is read from the bundle extra named by the "push_extra"
                            // config, with "{}" as the default. Only a non-empty url that does not
                            // start with "http" is opened.
                            JSONObject dataJsonObject = new JSONObject(params.getString(AppConfig.getConfig("push_extra"), "{}"));
                            String pushUrl = dataJsonObject.optString("url");
                            if(!TextUtils.isEmpty(pushUrl)){
                                if(!pushUrl.startsWith("http")) {
                                    openJumpPage(pushUrl);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
        }

    }

    private void openJumpPage(String gmuUrl) {
        // With no url, a stored "jumpto" value is used. It is cleared before use so it opens once.
        // In the background the url is queued with the cached start manager instead of being
        // opened at once.
        if (TextUtils.isEmpty(gmuUrl)) {
            SharedPreferences gmuSharedPreferences = getSharedPreferences("gmu", Context.MODE_PRIVATE);
            if (gmuSharedPreferences != null) {
                String jumpto = gmuSharedPreferences.getString("jumpto", "");
                SharedPreferences.Editor editor = gmuSharedPreferences.edit();
                editor.putString("jumpto", "");
                editor.apply();
                if (!TextUtils.isEmpty(jumpto)) {
                    gmuUrl = jumpto;
                }
            }
        }
        if (!TextUtils.isEmpty(gmuUrl)) {
            if (HybridCore.getInstance().isIsAppBackground()) {
                CachedStartActivityManager.getInstance().addPushOpenParams(gmuUrl, null, null);
            } else {
                GmuManager.getInstance().openGmu(this, gmuUrl);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (!hasAdPage && isFirstRun && mNeedPreLoad) {
                for (int i = 0; i < mMenusLength; i++) {
                    if (i == defaultSelectedIndex) {
                        continue;
                    }
                    String action = mGmuBundles[i].getString("bundle_key_gmu_url");
                    if (action.contains("gmu://lightweb")) {
                        continue;
                    }
                    String title = mGmuBundles[i].getString("bundle_key_gmu_title");
                    String pageid = MD5Utils.md5(action + title) + ".tab" + i;
                    String type = mGmuBundles[i].getString("bundle_key_type");
                    if (TextUtils.isEmpty(action) || (!TextUtils.isEmpty(type) && "event".equals(type))) {
                        continue;
                    }
                    JSONObject data = new JSONObject();
                    try {
                        data.put("pageid", pageid);
                        data.put("containerId", getmLayout().getContent().getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A copy of the tab bundle is passed, so the cache flag set for preloading
                    // leaves the stored bundle as it is.
                    Bundle bundle = new Bundle(mGmuBundles[i]);
                    bundle.putBoolean("bundle_key_need_cache", true);
                    GmuManager.getInstance().preLoadGmuPage(this, action, data, bundle);
                }
                for (int i = 0; i < mMenusLength; i++) {
                    if (i == defaultSelectedIndex) {
                        continue;
                    }
                    String title = mGmuBundles[i].getString("bundle_key_gmu_title");
                    String action = mGmuBundles[i].getString("bundle_key_gmu_url");

                    String type = mGmuBundles[i].getString("bundle_key_type");
                    if (TextUtils.isEmpty(action) || (!TextUtils.isEmpty(type) && "event".equals(type))) {
                        continue;
                    }

                    String pageid = MD5Utils.md5(action + title) + ".tab" + i;

                    Fragment tabPage = (Fragment) HybridCore.getInstance().getPageManager().getPage(pageid);
                    if (tabPage != null) {
                        FragmentManager fragManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragManager.beginTransaction();
                        transaction.hide(tabPage);
                        transaction.commitAllowingStateLoss();
                        // Pending transactions run at once so the preloaded pages are hidden
                        // before the next frame.
                        fragManager.executePendingTransactions();
                    }
                }

                isFirstRun = false;
                mNeedPreLoad = false;
            } else {
                // When focus returns from an ad page, first-run preloading is skipped for good,
                // because isFirstRun is cleared while mNeedPreLoad keeps its value.
                if (hasAdPage) {
                    hasAdPage = false;
                    isFirstRun = false;
                }
            }
            // Each focus gain applies a pending switchTabIndex once and then checks for a stored
            // jump page.
            if (TextUtils.isEmpty(AppConfig.getConfig("switchTabIndex"))) {
            } else if ("null".equals(AppConfig.getConfig("switchTabIndex"))) {
            } else {
                try {
                    switchTab(Integer.parseInt(AppConfig.getConfig("switchTabIndex")));
                    AppConfig.setConfig("switchTabIndex", "null");
                } catch (Exception e) {

                }
            }

            openJumpPage(null);
        }
    }

    /**
     * Requests a server notice when opennotice is set. Mode "1" is shown once per notice id,
     * remembered through the "firstShowNotice" + id config. Other modes show every time:
     * notice_type 2 gets the maintenance dialog and all other types the normal notice dialog.
     */
    private void notice() {
        if (opennotice) {
            GMUServiceHelper.getInstance().requestLightNotice(new GMUServiceHelper.Callback() {
                @Override
                public void onResult(JSONObject object) {

                    if (object != null && object.has("data") && !object.isNull("data")) {

                        JSONObject data = null;
                        try {
                            data = object.getJSONObject("data");
                            String url = data.has("href") ? data.getString("href") : "";
                            String title = data.has("title") ? data.getString("title") : "";
                            String mContent = data.has("content") ? data.getString("content") : "";
                            String mode = data.has("mode") ? data.getString("mode") : "";
                            String id = data.has("id") ? data.getString("id") : "";
                            int mNoticeType = -1;
                            if(data.has("notice_type")){
                                mNoticeType = data.optInt("notice_type", -1);
                            }
                            if ("1".equals(mode)) {
                                if (!"true".equals(AppConfig.getConfig("firstShowNotice" + id))) {
                                    AppConfig.setConfig("firstShowNotice" + id, "true");
                                    showLightNoticeDialog(title, mContent, url);
                                }
                            } else {
                                if(mNoticeType == 2){
                                    showMaintenanceNoticeDialog(title, mContent, url);
                                }else{
                                    showLightNoticeDialog(title, mContent, url);
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.i("GMUActivity", "notice(): parse notice data to json fail");
                        }
                    }
                }
            });
        }
    }


    public void showViews() {
        // The splash overlay is added over the whole content area of the base layout.
        getBaseLayout().addViewToFullContent(mOverlayView);
    }

    public void hideViews() {
        // The overlay is removed only when it is visible and the activity is not finishing. The
        // field is cleared so later dismiss calls do nothing.
        if (!this.isFinishing() && mOverlayView != null) {
            if (mOverlayView.getVisibility() == View.VISIBLE) {
                getBaseLayout().removeView(mOverlayView);
                mOverlayView = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While an ad page covers the activity the badge receiver is kept, so its broadcasts still
        // arrive. Otherwise it is unregistered here and registered again in onResume.
        if (!hasAdPage && mainPageBadgeBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mainPageBadgeBroadcastReceiver);
            mainPageBadgeBroadcastReceiver = null;
        }
    }

    @Override
    public void finish() {
        // Both receivers are unregistered as soon as the activity starts finishing. The local
        // receiver field is cleared so onStop and onDestroy do not unregister it a second time.
        super.finish();
        if (myService != null) {
            unregisterReceiver(myService);
        }
        if (mainPageBadgeBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mainPageBadgeBroadcastReceiver);
            mainPageBadgeBroadcastReceiver = null;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainPageBadgeBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mainPageBadgeBroadcastReceiver);
            mainPageBadgeBroadcastReceiver = null;
        }
    }

    /**
     * Adapter for the tab popup list. setDatalist only swaps the list reference, so the caller
     * must call notifyDataSetChanged. A null list would fail in getCount.
     */
    private class TabbarPopupWindowAdapter extends BaseAdapter {//    软浮框 适配器

        private ArrayList<String> datalist;

        public void setDatalist(ArrayList<String> list) {
            this.datalist = list;
        }

        public TabbarPopupWindowAdapter(ArrayList<String> list) {
            this.datalist = list;
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        /**
         * The pressed entry comes first because a state list uses the first state set that
         * matches. Every other state falls back to the transparent colour.
         */
        StateListDrawable createSelector() {//    过渡状态列表背景定制
            int pressedColor = Color.parseColor("#f2f2f2");
            int normalColor = Color.parseColor("#00ffffff");
            StateListDrawable sd = new StateListDrawable();
            ColorDrawable pressedColorDrawable = new ColorDrawable(pressedColor);
            ColorDrawable normalColorDrawable = new ColorDrawable(normalColor);
            sd.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedColorDrawable);
            sd.addState(new int[]{android.R.attr.state_enabled}, normalColorDrawable);
            sd.addState(new int[]{}, normalColorDrawable);
            return sd;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is a popup-wide, 50 dp tall layout whose first child is
            // a single-line, centred text. Each bind sets the text and a fresh selector
            // background.
            if (convertView == null) {
                LinearLayout layout = new LinearLayout(GMUActivity.this);
                layout.setLayoutParams(new AbsListView.LayoutParams(GmuUtils.dip2px(GMUActivity.this, TabbarPopupWindowWidthDP), GmuUtils.dip2px(GMUActivity.this, TabbarPopupWindowItemWidthDP)));
                TextView item = new TextView(GMUActivity.this);
                item.setSingleLine();
                item.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                item.setGravity(Gravity.CENTER);
                textLayoutParams.topMargin = GmuUtils.dip2px(GMUActivity.this, 6);
                textLayoutParams.bottomMargin = GmuUtils.dip2px(GMUActivity.this, 6);
                textLayoutParams.leftMargin = GmuUtils.dip2px(GMUActivity.this, 4);
                textLayoutParams.rightMargin = GmuUtils.dip2px(GMUActivity.this, 4);
                item.setLayoutParams(textLayoutParams);
                layout.addView(item);
                convertView = layout;
            }

            ((TextView) ((LinearLayout) convertView).getChildAt(0)).setText(datalist.get(position));
            convertView.setBackgroundDrawable(createSelector());

            return convertView;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    private void registerMyReceiver() {
        // A receiver still held is still registered (onStop keeps it while an ad page covers this
        // activity), so it is not registered twice.
        if (mainPageBadgeBroadcastReceiver != null) {
            return;
        }
        mainPageBadgeBroadcastReceiver = new MainPageBroadcastReceiver();
        // Listens for five local broadcasts: adding and removing a tab badge, and opening, closing
        // or toggling the slide menu.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellebex.add_tabbarBadge");
        intentFilter.addAction("com.wellebex.remove_tabbarBadge");
        intentFilter.addAction("com.wellebex.openSlideMenu");
        intentFilter.addAction("com.wellebex.closeSlideMenu");
        intentFilter.addAction("com.wellebex.SlideMenu");
        LocalBroadcastManager.getInstance(this).registerReceiver(mainPageBadgeBroadcastReceiver, intentFilter);
    }

    public class MainPageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored. Badge broadcasts use the "tabIndex" extra,
            // which defaults to 0, and a "bageValue" text. "event" tabs never get badges. A
            // FrameLayout tab reuses its second child as the badge. A TabBarButton gets a new
            // badge placed by its icon width or text bounds.
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equalsIgnoreCase("com.wellebex.add_tabbarBadge") || action.equalsIgnoreCase("com.wellebex.remove_tabbarBadge")) {
                int index = intent.getIntExtra("tabIndex", 0);
                String badgeValue = intent.getStringExtra("bageValue");
                View item = tabBar.getChildAt(index);
                if ("event".equals(mGmuBundles[index].getString("bundle_key_type"))) {
                    return;
                }
                if (item instanceof FrameLayout) {
                    BadgeRedView badgeRedView = (BadgeRedView) ((FrameLayout) item).getChildAt(1);
                    if (action.equalsIgnoreCase("com.wellebex.add_tabbarBadge")) {
                        mRedPointView[index] = badgeRedView;

                        // A non-empty value shows white text on a larger red badge. An empty value
                        // shows a small dot whose "0" text has the same colour as its background.
                        if (!TextUtils.isEmpty(badgeValue)) {
                            mRedPointView[index].setText(badgeValue);
                            //noinspection deprecation
                            mRedPointView[index].setTextColor(Color.parseColor("#ffffff"));
                            mRedPointView[index].setRedPointTextSize(9f);
                            //noinspection ResourceType
                            mRedPointView[index].setRedPointPadding(5, 1, 5, 1);
                            //noinspection deprecation
                            mRedPointView[index].setBackground(9, Color.parseColor("#d3321b"));
                        } else {
                            mRedPointView[index].setText("0");
                            mRedPointView[index].setRedPointTextSize(5f);
                            //noinspection deprecation
                            mRedPointView[index].setTextColor(Color.parseColor("#d3321b"));
                            //noinspection ResourceType
                            mRedPointView[index].setRedPointPadding(3, 1, 3, 1);
                            //noinspection deprecation
                            mRedPointView[index].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[index].setVisibility(View.VISIBLE);
                    } else if (action.equalsIgnoreCase("com.wellebex.remove_tabbarBadge")) {

                        if (mRedPointView[index] == null) {
                            return;
                        }
                        mRedPointView[index].setVisibility(View.GONE);
                    }

                } else if (item instanceof TabBarButton) {
                    TabBarButton tabBarButton = (TabBarButton) item;
                    if (action.equalsIgnoreCase("com.wellebex.add_tabbarBadge")) {
                        mRedPointView[index] = new BadgeRedView(getActivity());
                        Drawable tempDrawable = tabBarButton.getButtonImage().getDrawable();
                        int distance = 0;
                        if (tempDrawable != null) {
                            if (tempDrawable instanceof ApngDrawable) {
                                float density = GMUActivity.this.getResources().getDisplayMetrics().density;
                                // An APNG's intrinsic width is divided by density and rounded, so
                                // 96 at density 3 gives 32.
                                distance = (int) (tempDrawable.getIntrinsicWidth() / density + 0.5f);
                            } else {
                                distance = tempDrawable.getIntrinsicWidth();
                            }
                            mRedPointView[index].setBadgeGravity(49);
                            mRedPointView[index].setBadgeMargin(5 + distance / 2, 0, 0, 0);
                        } else {
                            TextPaint textPaint = tabBarButton.getButtonText().getPaint();
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(tabBarButton.getButtonText().getText().toString(), 0, tabBarButton.getButtonText().getText().toString().length(), bounds);
                            distance = bounds.width();
                            int height = bounds.height();
                            // Text tabs place the badge by title length: longer than three
                            // characters, exactly three, two, or one or none. Each case uses a
                            // different offset from the measured text bounds.
                            if (tabBarButton.getButtonText().getText().toString().length() > 3) {
                                mRedPointView[index].setBadgeGravity(21);
                                mRedPointView[index].setBadgeMargin(0, 0, 0, height / 4);
                            } else if (tabBarButton.getButtonText().getText().toString().length() == 3) {
                                mRedPointView[index].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[index].setBadgeMargin(-5 + distance / 4, 0, 0, height / 4);
                            } else if (tabBarButton.getButtonText().getText().toString().length() == 2) {
                                mRedPointView[index].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[index].setBadgeMargin(distance / 4, 0, 0, height / 4);
                            } else {
                                mRedPointView[index].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[index].setBadgeMargin(5 + distance / 4, 0, 0, height / 4);
                            }
                        }

                        mRedPointView[index].setTargetView(tabBarButton);
                        if (!TextUtils.isEmpty(badgeValue)) {
                            mRedPointView[index].setText(badgeValue);
                            mRedPointView[index].setRedPointTextSize(9f);
                            mRedPointView[index].setRedPointPadding(5, 1, 5, 1);
                            //noinspection deprecation
                            mRedPointView[index].setBackground(9, Color.parseColor("#d3321b"));
                            //noinspection deprecation
                            mRedPointView[index].setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            mRedPointView[index].setText("0");
                            mRedPointView[index].setRedPointTextSize(5f);
                            //noinspection deprecation
                            mRedPointView[index].setTextColor(Color.parseColor("#d3321b"));
                            //noinspection ResourceType
                            mRedPointView[index].setRedPointPadding(3, 1, 3, 1);
                            //noinspection deprecation
                            mRedPointView[index].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[index].setVisibility(View.VISIBLE);
                    } else if (action.equalsIgnoreCase("com.wellebex.remove_tabbarBadge")) {
                        if (mRedPointView[index] == null) {
                            return;
                        }
                        mRedPointView[index].setVisibility(View.GONE);
                    }

                }
            } else if (action.equalsIgnoreCase("com.wellebex.openSlideMenu")) {
                // Each slide broadcast first captures the container's current scroll and the mask
                // alpha, because the animations start from these values.
                transX = getBaseLayout().getContainer().getScrollX();
                if (mDarkMask != null) {
                    lastAlpha = mDarkMask.getAlpha();
                }
                if (!mSlideOpened) {
                    showSlideAnimation();
                }
            } else if (action.equalsIgnoreCase("com.wellebex.closeSlideMenu")) {
                transX = getBaseLayout().getContainer().getScrollX();
                if (mDarkMask != null) {
                    lastAlpha = mDarkMask.getAlpha();
                }
                if (mSlideOpened) {
                    closeSlideAnimation();
                }
            } else if (action.equalsIgnoreCase("com.wellebex.SlideMenu")) {
                transX = getBaseLayout().getContainer().getScrollX();
                if (mDarkMask != null) {
                    lastAlpha = mDarkMask.getAlpha();
                }
                if (mSlideOpened) {
                    closeSlideAnimation();
                } else {
                    showSlideAnimation();
                }
            }
        }
    }

    private void delayDismissOverlayView() {
        // Nothing is scheduled unless a visible overlay exists. Removal happens 500 ms later and
        // still respects a pending ad interceptor.
        if (mOverlayView == null || mOverlayView.getVisibility() != View.VISIBLE) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissOverlayView();
            }
        }, 500);
    }

    private void showLightNoticeDialog(final String title, final String message, final String href) {
        // Posted to the main looper because the notice callback may arrive on another thread. The
        // dialog is built once and kept. Later calls show the existing dialog again with its
        // original title and message and ignore the new arguments.
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mNoticeDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GMUActivity.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    // The "go and see" button is added only for an http or https href, and it
                    // opens that href before dismissing.
                    if (!TextUtils.isEmpty(href) && href.toLowerCase().startsWith("http")) {
                        builder.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GmuManager.getInstance().openGmu(GMUActivity.this, href);
                                mNoticeDialog.dismiss();
                            }
                        });
                    }
                    builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mNoticeDialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    if (!isFinishing()) {
                        mNoticeDialog = builder.show();
                    }
                } else if (!isFinishing() && mNoticeDialog.isShowing()) {
                    mNoticeDialog.dismiss();
                    if (!isFinishing()) {
                        mNoticeDialog.show();
                    }
                } else {
                    if (!isFinishing()) {
                        mNoticeDialog.show();
                    }
                }

            }
        });
    }

    private void showMaintenanceNoticeDialog(final String title, final String message, final String href) {
        // Like the normal notice dialog, but it cannot be closed by touching outside it. The
        // positive button's listener is set on the shown dialog's button rather than the builder,
        // so a tap opens href without the dialog's default dismissal. Releasing the back key runs
        // onBackPressed and consumes the key.
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mNoticeDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GMUActivity.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    if (!TextUtils.isEmpty(href) && href.toLowerCase().startsWith("http")) {
                        builder.setPositiveButton("去看看", null);

                    }

                    if (!isFinishing()) {
                        mNoticeDialog = builder.show();
                        mNoticeDialog.setCanceledOnTouchOutside(false);
                        mNoticeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GmuManager.getInstance().openGmu(GMUActivity.this, href);
                            }
                        });
                        mNoticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                                    //点击了返回键
                                    onBackPressed();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                    }

                } else if (!isFinishing()) {
                    mNoticeDialog.show();

                }

            }
        });
    }

    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback tabBarCallback) {
        // The callback is stored in a static field, so it outlives this instance and is replaced
        // by the next call.
        mSubPageTabBarCallback = tabBarCallback;
    }

    public void setTabBarClickListener(String pageId, IGMUTabBarButtonClick clickListener) {
        // Listeners are keyed by pageid. An empty id or a null listener is ignored, and an
        // existing entry for the same id is replaced.
        if(mTabBarClickListeners == null) {
            mTabBarClickListeners = new Hashtable<>();
        }

        if(mTabBarClickListeners != null & !TextUtils.isEmpty(pageId) && clickListener != null) {
            mTabBarClickListeners.put(pageId, clickListener);
        }
    }

    /**
     * 监听滑动事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //判断TOUCH事件的频率
        if (mSlideLayout == null || (ev.getAction() != MotionEvent.ACTION_UP && System.currentTimeMillis() - lastTime < FRAM_STEP)) {
            // Only active when a slide menu exists. Events other than a release are throttled to
            // one per frame step (16 ms); skipped events still pass through. Every path ends by
            // passing the event to super, so the gesture is tracked without consuming touches.
            return super.dispatchTouchEvent(ev);
        }
        // A down event records the start point and time. A move drags the content (and the menu at
        // a quarter of the content's speed), but only if it began in the left strip or the menu is
        // open. A release decides between finishing the open or the close.
        lastTime = System.currentTimeMillis();
        //记录手指滑动位置
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            lastY = ev.getY();
            deltaX = 0;
            moveX = 0;
            downTime = System.currentTimeMillis();

        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Drags that start outside the left strip are ignored unless the menu is already open.
            if (!(lastX < TOUCH_THRESHOLD_WIDTH || mSlideOpened)) {
                return super.dispatchTouchEvent(ev);
            }
            moveY = ev.getY();
            if (!inSliding && !mSlideOpened) {
                // Before a slide starts, a vertical move of more than 40 px hands the gesture to
                // the page, so vertical scrolling still works.
                if (moveY - lastY > THRESHOLD_WIDTH * 2 || moveY - lastY < -THRESHOLD_WIDTH * 2) {
                    //垂直方向位移大于阈值，不滑动
                    return super.dispatchTouchEvent(ev);
                }
            }
            moveX = ev.getX();
            deltaX = moveX - lastX;
            transX = getBaseLayout().getContainer().getScrollX();
            // During a slide the drag is clamped between 0 and the open width, and touches are
            // moved from the content and header to the menu.
            if (inSliding) {
                if (deltaX > WIDTH_SCALE * mScreenWidth) {
                    deltaX = WIDTH_SCALE * mScreenWidth;
                }
                if (deltaX < 0) {
                    deltaX = 0;
                }
                if (getmLayout().getContentTouchAble()) {
                    getmLayout().setContentTouchAble(false);
                    if (getHeader() != null) {
                        getHeader().setContentTouchAble(false);
                    }
                    if (mSlideLayout != null) {
                        mSlideLayout.setContentTouchAble(true);
                    }
                }
            }
            if (deltaX >= THRESHOLD_WIDTH || inSliding) {
                // A slide that returns to exactly zero removes the mask and gives touches back to
                // the content.
                if (deltaX == 0 && mDisableTouchShowing && mDarkMask != null) {//    mDisableTouchShowing 黑色遮罩层防止一直存在
                    getBaseLayout().getContainer().removeView(mDarkMask);
                    mDisableTouchShowing = false;
                    if (!getmLayout().getContentTouchAble()) {
                        getmLayout().setContentTouchAble(true);
                        if (getHeader() != null) {
                            getHeader().setContentTouchAble(true);
                        }
                        if (mSlideLayout != null) {
                            mSlideLayout.setContentTouchAble(false);
                        }
                    }


                }
                if (!mSlideOpened) {
                    inSliding = true;
                    if (!mDisableTouchShowing) {
                        mDisableTouchShowing = true;
                        if (mDarkMask != null) {
                            getBaseLayout().getContainer().addViewToFullContent(mDarkMask);
                        }
                    }
                    // 调整左侧划出的距离
                    getBaseLayout().scrollContentTo(-deltaX, 0);
                    if (mSlideLayout != null) {
                        mSlideLayout.scrollTo((int) (-deltaX / STEP_SCALE + (1 - WIDTH_SCALE) * mScreenWidth), 0);
                    }
                    if (mDarkMask != null) {
                        mDarkMask.setAlpha(-transX / (WIDTH_SCALE * mScreenWidth) * 0.5f);
                    }
                }
            } else if (deltaX <= -THRESHOLD_WIDTH) {
                // When the menu is open, a leftward drag pulls the content back from the open
                // position. Once the drag passes the full open width, the content and menu snap to
                // their closed positions.
                if (mSlideOpened) {
                    if (-WIDTH_SCALE * mScreenWidth - deltaX > 0) {
                        getBaseLayout().scrollContentTo(0, 0);
                        if (mSlideLayout != null) {
                            mSlideLayout.scrollTo((int) ((1 - WIDTH_SCALE) * mScreenWidth), 0);
                        }
                    } else {
                        getBaseLayout().scrollContentTo(-WIDTH_SCALE * mScreenWidth - deltaX, 0);
                        if (mSlideLayout != null) {
                            mSlideLayout.scrollTo((int) (-deltaX / STEP_SCALE), 0);
                        }
                    }
                    if (mDarkMask != null) {
                        mDarkMask.setAlpha(-transX / (WIDTH_SCALE * mScreenWidth) * 0.5f);
                    }
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // On release the current scroll and mask alpha are captured, because the open and
            // close animations start from them.
            transX = getBaseLayout().getContainer().getScrollX();
            if (mDarkMask != null) {
                lastAlpha = mDarkMask.getAlpha();
            }
            long upTime = System.currentTimeMillis();
            // After a rightward slide, a release within 200 ms opens the menu; otherwise it opens
            // only if the content moved past half the screen and closes if not.
            if (0 < deltaX) {//    往右滑
                if (inSliding || deltaX >= THRESHOLD_WIDTH) {
                    if (transX < WIDTH_SCALE * mScreenWidth) {
                        if (upTime - downTime < THRESHOLD_TIME) {
                            showSlideAnimation();
                        } else if (-transX >= mScreenWidth / 2) {
                            showSlideAnimation();
                        } else {
                            closeSlideAnimation();
                        }
                    }
                }
            } else if (mSlideOpened && ev.getX() > WIDTH_SCALE * mScreenWidth) {
                closeSlideAnimation();
            } else if (deltaX <= -THRESHOLD_WIDTH && transX < 0) {
                if (upTime - downTime < THRESHOLD_TIME) {
                    closeSlideAnimation();
                } else if (-transX >= mScreenWidth / 2) {
                    showSlideAnimation();
                } else {
                    closeSlideAnimation();
                }
            } else if (deltaX > THRESHOLD_WIDTH || deltaX <= -THRESHOLD_WIDTH) {
                mSlideOpened = false;
            }
            inSliding = false;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * mSlideOpened is set before the animation starts so touch handling treats the menu as open.
     * Content and header touches are moved to the menu, and the mask is attached if it is not
     * already showing.
     */
    public void showSlideAnimation() {
        if (mSlideLayout == null) {
            return;
        }
        mSlideOpened = true;
        if (getmLayout().getContentTouchAble()) {
            getmLayout().setContentTouchAble(false);
            if (getHeader() != null) {
                getHeader().setContentTouchAble(false);
            }
            if (mSlideLayout != null) {
                mSlideLayout.setContentTouchAble(true);
            }
        }
        if (!mDisableTouchShowing) {
            mDisableTouchShowing = true;
            if (mDarkMask != null) {
                getBaseLayout().getContainer().addViewToFullContent(mDarkMask);
            }
        }
        mAnimationHandler.sendEmptyMessage(MSG_ANIM_OPEN);
    }

    public void closeSlideAnimation() {
        if (mSlideLayout == null) {
            return;
        }
        // The close loop restores touches and removes the mask when it finishes.
        mSlideOpened = false;
        mAnimationHandler.sendEmptyMessage(MSG_ANIM_CLOSE);
    }

    /**
     * Built on the main thread, so frames run on the UI thread. Open and close share curretStep.
     * Each frame removes pending messages of its own type, advances by TRANS_STEP until
     * ANIM_DURATION is passed, then snaps to the end state and resets the step to 0.
     */
    Handler mAnimationHandler = new Handler() {

        int curretStep = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.what == MSG_ANIM_OPEN) {
                removeMessages(MSG_ANIM_OPEN);
                if (curretStep <= ANIM_DURATION) {
                    float newValue = mInterpolator.getInterpolation(1.0f * curretStep / ANIM_DURATION);
                    // Interpolates the content scroll from its captured value to the open width.
                    // For example, starting at -400 on a 1080 px screen the target is 864, so at
                    // half progress the content scrolls to -632. The menu scroll goes from 116
                    // down to 0, and the mask alpha goes from lastAlpha to 0.5.
                    float newTrans = -transX + (WIDTH_SCALE * mScreenWidth - (-transX)) * newValue;
                    getBaseLayout().scrollContentTo(-newTrans, 0);
                    if (mSlideLayout != null) {
                        mSlideLayout.scrollTo((int) ((-(1 - WIDTH_SCALE) * mScreenWidth + (-transX) / STEP_SCALE) * (newValue - 1)), 0);
                    }
                    if (mDarkMask != null) {
                        mDarkMask.setAlpha(lastAlpha + (0.5f - lastAlpha) * newValue);
                    }
                    curretStep += TRANS_STEP;
                } else {

                    getBaseLayout().scrollContentTo(-WIDTH_SCALE * mScreenWidth, 0);
                    if (mSlideLayout != null) {
                        mSlideLayout.scrollTo(0, 0);
                    }
                    if (mDarkMask != null) {
                        mDarkMask.setAlpha(0.5f);
                    }
                    curretStep = 0;
                    return;
                }
                long time = System.currentTimeMillis();
                // The next frame is timed to the next 16 ms boundary of the system clock, not a
                // fixed 16 ms after this one.
                sendEmptyMessageDelayed(MSG_ANIM_OPEN, FRAM_STEP - time % FRAM_STEP);
            } else if (msg != null && msg.what == MSG_ANIM_CLOSE) {
                removeMessages(MSG_ANIM_CLOSE);
                if (curretStep <= ANIM_DURATION) {

                    float newValue = mInterpolator.getInterpolation(1.0f * curretStep / ANIM_DURATION);
                    // After a rightward drag, the content returns from -deltaX to 0. Otherwise it
                    // returns from minus (open width plus deltaX) to 0. In both cases the mask
                    // fades from lastAlpha to 0.
                    if (deltaX > 0) {
                        float tempTransX = (newValue - 1) * deltaX;
                        getBaseLayout().scrollContentTo(tempTransX, 0);
                        if (mSlideLayout != null) {
                            mSlideLayout.scrollTo((int) ((1 - WIDTH_SCALE) * mScreenWidth + tempTransX / STEP_SCALE), 0);
                        }
                        if (mDarkMask != null) {
                            mDarkMask.setAlpha(lastAlpha - lastAlpha * newValue);
                        }
                    } else {

                        float currentTransX = (1 - newValue) * (WIDTH_SCALE * mScreenWidth + deltaX);
                        getBaseLayout().scrollContentTo(-currentTransX, 0);
                        if (mSlideLayout != null) {
                            mSlideLayout.scrollTo((int) ((1 - WIDTH_SCALE) * mScreenWidth - currentTransX / STEP_SCALE), 0);
                        }
                        if (mDarkMask != null) {
                            mDarkMask.setAlpha(lastAlpha - lastAlpha * newValue);
                        }
                    }
                    curretStep += TRANS_STEP;
                } else {
                    // The end state puts the content at 0 and the menu at its offset start,
                    // detaches the mask and gives touches back to the content and header.
                    getBaseLayout().scrollContentTo(0, 0);
                    if (mSlideLayout != null) {
                        mSlideLayout.scrollTo((int) (mScreenWidth * (1 - WIDTH_SCALE)), 0);

                    }
                    if (mDisableTouchShowing && mDarkMask != null) {//    mDisableTouchShowing 黑色遮罩层防止一直存在
                        mDarkMask.setAlpha(0);
                        getBaseLayout().getContainer().removeView(mDarkMask);
                        mDisableTouchShowing = false;
                    }
                    if (!getmLayout().getContentTouchAble()) {
                        getmLayout().setContentTouchAble(true);
                        if (getHeader() != null) {
                            getHeader().setContentTouchAble(true);
                        }
                        if (mSlideLayout != null) {
                            mSlideLayout.setContentTouchAble(false);
                        }
                    }
                    curretStep = 0;
                    return;
                }
                long time = System.currentTimeMillis();
                sendEmptyMessageDelayed(MSG_ANIM_CLOSE, FRAM_STEP - time % FRAM_STEP);
            }
        }
    };


    public boolean showTabBar(boolean show, boolean animated) {
        // Acts only when the footer's shown state differs from the request, and always returns
        // true. An animated show slides the footer up from its own height over 500 ms and makes it
        // visible when the slide ends. An animated hide sets it GONE as the slide starts.
        if (getmLayout().getFooter().isShown() != show) {
            if (show) {
                if (animated) {
                    TranslateAnimation localTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                    localTranslateAnimation.setDuration(500);

                    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            getFooter().setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    };
                    localTranslateAnimation.setAnimationListener(animationListener);
                    getFooter().startAnimation(localTranslateAnimation);
                } else {
                    getFooter().setVisibility(View.VISIBLE);
                }
            } else if (animated) {
                Animation localTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                localTranslateAnimation.setDuration(500);
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        getFooter().setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                };
                localTranslateAnimation.setAnimationListener(animationListener);
                getFooter().startAnimation(localTranslateAnimation);
            } else {
                getFooter().setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * 设置tab样式
     *
     * @param defaultColor   默认颜色
     * @param selectedColor  选择颜色
     * @param bgColor        背景颜色
     */
    public boolean setTabBarStyle(Integer defaultColor, Integer selectedColor, Integer bgColor) {
        // A null argument leaves that setting unchanged. The stored colours also apply to later
        // rebuilds and selection refreshes, but only TabBarButton texts are recoloured here;
        // icon-only and jutting tabs are left as they are.
        TabBarGroup tabBar = getTabBarGroup();

        if (bgColor != null) {
            tabBar.setBackgroundColor(bgColor);
        }

        if (selectedColor != null) {
            highLightColor = selectedColor;
        }

        if (defaultColor != null) {
            normalColor = defaultColor;
        }
        for (int i = 0; i < mMenusLength; i++) {
            View child = tabBar.getChildAt(i);
            if (child == null) {
                continue;
            }

            if (child instanceof FrameLayout) {
                child = ((FrameLayout) child).getChildAt(0);
            }

            if (child instanceof TabBarButton) {
                TabBarButton tabButton = (TabBarButton) child;
                if (i == mCurrentIndex) {
                    tabButton.getButtonText().setTextColor(highLightColor);
                } else {
                    tabButton.getButtonText().setTextColor(normalColor);
                }

            }
        }

        return true;
    }

    /**
     * 设置tab的文案和图标
     *
     * @param index        索引
     * @param text         标题
     * @param defaultIcon  默认图标
     * @param selectedIcon 选中图标
     */
    public boolean setTabBarItem(final int index, final String text, final String defaultIcon, final String selectedIcon) {
        // Ignored (still returning true) when there is no tab bar, at most one tab, or the index
        // is out of range. http and https icons are downloaded in the background and their local
        // paths stored; other values are stored as given. Back on the UI thread the title is set
        // (null becomes "") and the tabs are refreshed.
        if (tabBar == null || mGmuBundles == null || mGmuBundles.length <= 1 || index <= -1 || index >= mGmuBundles.length) {
            return true;
        }
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                File defaultPath = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "lightweb/");
                if (!defaultPath.exists()) {
                    defaultPath.mkdir();
                }
                if (!TextUtils.isEmpty(defaultIcon) && (defaultIcon.startsWith("http://") || defaultIcon.startsWith("https://"))) { //支持http://及https://协议的图标
                    String iconUrl = ImageTool.saveImageToStorage(defaultIcon, AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "lightweb/icon/", "lwmenu_icon" + index);
                    mGmuBundles[index].putString("bundle_key_gmu_icon", iconUrl);
                } else if (!TextUtils.isEmpty(defaultIcon)) { //支持本地图标，同时支持文件名返回方式的图标
                    mGmuBundles[index].putString("bundle_key_gmu_icon", defaultIcon);
                }
                if (!TextUtils.isEmpty(selectedIcon) && (selectedIcon.startsWith("http://") || selectedIcon.startsWith("https://"))) {//支持http://及https://协议的图标
                    String selectedIconUrl = ImageTool.saveImageToStorage(selectedIcon, AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "lightweb/icon/", "lwmenu_icon_sel" + index);
                    mGmuBundles[index].putString("bundle_key_gmu_selected_icon", selectedIconUrl);
                } else if (!TextUtils.isEmpty(selectedIcon)) {//支持本地图标及文件名返回方式的图标
                    mGmuBundles[index].putString("bundle_key_gmu_selected_icon", selectedIcon);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (text == null) {
                    mGmuBundles[index].putString("bundle_key_gmu_title", "");
                } else {
                    mGmuBundles[index].putString("bundle_key_gmu_title", text);
                }
                updateTabBarSelection(mCurrentIndex);
            }
        }.execute();
        return true;
    }

    /**
     * 设置所有jutting按钮的可见性
     * @param visibility
     */
    public void showJuttingTab(int visibility) {
        // Applies the given View visibility constant to every jutting button. Does nothing when no
        // jutting buttons exist.
        if(mJuttingButton == null) {
            return;
        }

        for (JuttingTabBarButton v : mJuttingButton.values()) {
            if(v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    public static String getGMUName() {
        // The name under which this page is registered with the framework.
        return "main";
    }

}
