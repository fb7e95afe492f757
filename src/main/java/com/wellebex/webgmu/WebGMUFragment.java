/*
 * A WebView-hosting page fragment loads a start URL through offline-package resolution, then
 * injects a JavaScript bridge into every finished page. It relays native events to page script as
 * LightJSBridge calls: back key, pull-to-refresh, tab changes, app foreground and background, fold
 * and window-size changes, and event-channel broadcasts. Page script answers through the
 * @JavascriptInterface methods exposed as window.callnativemethod, and those methods post their
 * work onto the WebView's queue. LightWebClient toggles the loading indicator and mIsLoading
 * between page start and finish, recovers failed offline pages from a fallback or the newest local
 * version, and serves virtual-host and decrypted resources. onCreateContentView and onInitPage
 * register the app-state callback, event receiver and fold listener, and onDestroy removes all
 * three.
 */
package com.wellebex.webgmu;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.OnPageLoadListener;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.RedPointerManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ScreenShotListenManager;
import com.wellebex.gmubase.utils.SoftKeyboardStateWatcher;
import com.wellebex.gmubase.webview.manager.GmuCookieFactory;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.update.GmuOfflinePackManager;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;
import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.JSAPI.WindowJSAPI;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.ISearchHeaderCallBack;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.buryingPoint.InformationCollection;
import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.SafeResourceLoader;
import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.split.SplitFragmentWrapperActivity;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.ResourceReCoverUtil;
import com.wellebex.gmubase.utils.SchemeUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.WaterMarkViewUtils;
import com.wellebex.gmubase.webview.IConsoleMessage;
import com.wellebex.gmubase.webview.IJsResult;
import com.wellebex.gmubase.webview.ISslError;
import com.wellebex.gmubase.webview.ISslErrorHandler;
import com.wellebex.gmubase.webview.IWebResourceError;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebResourceResponse;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.webview.client.IWebViewClient;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.widget.GmuGifView;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.LightWebChromeClient;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.plugin.JSFileConstants;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;

/**
 * Header buttons added from script store their title, bitmap and action in paired fields, and the
 * click handlers read the stored action before the button tag. Flags such as mIsModifyPullSwitch
 * and mIsModifyPullBackgroundColor record page overrides so they can be undone when the start URL
 * changes.
 */
public class WebGMUFragment extends CommonWebFragment {
    private static final String TAG = "webgmu-WebGMUFragment";
    /**
     * Told onLoading(true) when a load begins and onLoading(false) when a page finishes or an
     * "exit" message arrives. Every change is paired with an update of mIsLoading inside a
     * synchronized block.
     */
    private OnPageLoadListener pageLoadListener;
    /**
     * True while a loading indicator sits in the pull-refresh view. processPageStartedAnimation
     * will not add a second one while it is set, and processPageFinishedAnimation clears it. The
     * offline timeout timers read it from their timer thread before posting the removal to the
     * main looper.
     */
    private Boolean loadingViewAdded = false;
    private Bitmap mCustomLeftButtonBitmap;
    private Bitmap mCustomRightButtonBitmap;
    // 自定义导航栏按钮关联的动作
    private String mCustomLeftButtonAction;
    private String mCustomLeftButtonTitle;
    /**
     * The "2" fields hold the title, bitmap and action of the second button on each side.
     * addLeftButton and addRightButton fill the second slot only when the first button is already
     * visible, so a third add overwrites the second slot.
     */
    private String mCustomLeftButtonAction2;
    private String mCustomLeftButtonTitle2;
    private Bitmap mCustomLeftButtonBitmap2;
    private Bitmap mCustomRightButtonBitmap2;
    private String mCustomRightButtonAction;
    private String mCustomRightButtonTitle;
    private String mCustomRightButtonAction2;
    private String mCustomRightButtonTitle2;
    private String mAcceptType;
    /**
     * Last start URL seen by onPageStarted. It starts as null and is first set to mUrl; a later
     * start with a different URL restores the pull-refresh color and switch that the previous page
     * may have changed.
     */
    private String mCurNewUrl;
    /**
     * Lets deviceready trigger notifyPageAppear only once per fragment, however often the page
     * dispatches the event.
     */
    private boolean mIsFirstLoad = true;
    private Boolean schemeExtrasDelivered = false;
    /**
     * Wall-clock milliseconds recorded in onPause. onResume and onActivated send the page the
     * difference between the current time and this value.
     */
    private long mPauseTime = 0;
    /**
     * Delay in milliseconds after an offline onPageStarted before the loading indicator is
     * removed, for loads that never reach onPageFinished.
     */
    private int timeout = 1200;
    /**
     * Read and reset only in onJsAlert. While true, the next alert text is appended to the
     * webconsole preferences and sent to mPluginCallback, and the alert is reported as handled.
     */
    private Boolean flagAlert = false;
    /**
     * Set when page script switches pull-to-refresh on or off, so recoverPullRefreshSwitch knows
     * it must restore mPullRefreshEnabled when the next URL starts.
     */
    private boolean mIsModifyPullSwitch ;
    /**
     * Set when page script colors the pull-refresh background; recoverBackgroundColor resets it to
     * transparent on the next URL change only if this is true.
     */
    private boolean mIsModifyPullBackgroundColor;
    private RedPointerManager mRedPointerManager;
    /**
     * Four badge slots indexed by header button: 0 and 1 for right buttons one and two, 2 and 3
     * for left buttons one and two, matching the indices passed to RedPointerManager in
     * addRightButton and addLeftButton.
     */
    private BadgeRedView[] mRedPointView;
    private boolean refreshOnConfigurationChange = true;
    /**
     * Loading indicator currently added to the pull-refresh view, either a GmuGifView or an
     * ImageView; null when none is shown.
     */
    private View gifimageView;
    /**
     * Read from the GMU config in onCreateContentView; when true, onVisible registers the
     * screenshot listener and onInVisible removes it.
     */
    private Boolean observeScreenShot = false;
    private ScreenShotListenManager mScreenShotListenManager = null;
    /**
     * Held as a field so LightChromeClient can ask it isLandscapeVideo when a video enters or
     * leaves fullscreen.
     */
    private LightWebClient myWebViewClient = new LightWebClient();
    /**
     * Makes onPageFinished call notifyPageAppear only for the first page that finishes in this
     * fragment.
     */
    private boolean isloadViewAppear = true;
    /**
     * Set by onBackButtonClicked when the WebView can go back while an error page is showing, so
     * the next onPageFinished hides the error page. It is reset when the page being left, or the
     * entry being returned to, is about:blank.
     */
    private boolean shouldDismissErrorPageOnPageFinish = false;
    private ProgressBar mProgressBar = null;
    /**
     * When true, processPageStartedAnimation adds no loading indicator. The boolean is passed by
     * value into LightChromeClient when that client is built, so later assignments change only the
     * indicator logic in this class.
     */
    private boolean showProgressBar = false;
    private int mProgressBarColor;
    //再次访问到 mUrl 时清除之前的历史栈
    private boolean isNeedClear = false;
    private boolean videoFullScreenAction = false;  //用于判断是否是视频全屏按钮点击
    /**
     * Static, so one callback is shared by every instance. setPluginCallback sets it, onJsAlert
     * uses it, and any instance's onDestroy sets it back to null.
     */
    private static IPluginCallback mPluginCallback;
    /**
     * Stream id recorded for this page by recordOfflineUrl. While empty, the next offline load
     * records a page-in; once set, later loads only update the used URL. onDestroy passes it to
     * recordOfflinePageOut.
     */
    private String hasRecordPageInOfflineId;

    /**
     * Breakpoints last sent to the page. Both start as empty strings, so the first configuration
     * change that yields non-empty breakpoints sends onBreakpointChange.
     */
    private String lastWindowWidthBreakpoint = "";
    private String lastWindowHeightBreakpoint = "";

    // 设置插件语言栈给webGmuFragment调用
    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * 判断是否还能下拉刷新
     * @return true 标识已到达顶部，不能下拉;false反之
     */
    @Override
    public Boolean computeScrollVerticalDistance() {
        // canScrollVertically(-1) is false when the content already sits at its top. A WebView
        // that is not visible also counts as at top, so pull-down is allowed for it.
        if (!mRealWebView.canScrollVertically(-1) || mRealWebView.getVisibility() != View.VISIBLE) {
            return true;
        }
        return false;

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateContentView(inflater, container, savedInstanceState);
        // showProgressBar comes from the GMU config first. The input params override it only when
        // they contain the key, so an absent key keeps the config value.
        if (mGmuConfig != null && mGmuConfig.getConfig() != null) {
            showProgressBar = mGmuConfig.getConfig().optBoolean("showProgressBar");
        }
        if (mGmuConfig != null && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("showProgressBar")) {
            showProgressBar = mGmuConfig.getInputParams().optBoolean("showProgressBar");
        }
        // getStyleColor returns Integer.MIN_VALUE for a missing color, and then the default blue
        // applies. An input-param color overrides both, and one that Color.parseColor cannot read
        // falls back to the same default.
        if (mGmuConfig != null && mGmuConfig.getStyleColor("progressBarColor") != Integer.MIN_VALUE) {
            mProgressBarColor = mGmuConfig.getStyleColor("progressBarColor",Color.parseColor("#3F8EF0"));
        } else {
            mProgressBarColor = Color.parseColor("#3F8EF0");
        }
        if (mGmuConfig != null && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("progressBarColor")) {
            try {
                mProgressBarColor = Color.parseColor(mGmuConfig.getInputParams().optString("progressBarColor","#3F8EF0"));
            } catch (Exception e) {
                mProgressBarColor = Color.parseColor("#3F8EF0");
            }
        }
        // Cookies must be accepted before the first load; third-party cookies are enabled
        // separately below on Lollipop and later.
        GmuCookieFactory.getInstance().getCookieManager(mRealWebView).setAcceptCookie(true);
        // One slot per header button that can carry a badge. RedPointerManager receives this array
        // in onInitPage, so it must exist before that call.
        mRedPointView = new BadgeRedView[4];
        // The WebView is tagged with the page id so code holding only the view can tell which page
        // owns it.
        mRealWebView.setTag(mPageId);
        mRealWebView.setWebChromeClient(new LightChromeClient());
        mRealWebView.setWebViewClient(myWebViewClient);
        // Exposes this fragment's @JavascriptInterface methods to page script as
        // window.callnativemethod. The injected bridge and the back, refresh and subtitle scripts
        // all call through this name.
        mRealWebView.addJavascriptInterface(this, "callnativemethod");
        mRealWebView.addJavascriptInterface(new com.wellebex.plugin.WellebexJSBridge(getActivity(), mRealWebView), "hsbridge");
        // Cache mode from config: no cache when disableWebCache is true, otherwise network-first
        // when online and cache-first when offline. Without a config only the network rule
        // applies.
        if(mGmuConfig != null && mGmuConfig.getConfig() !=null){
            if (mGmuConfig.getConfig().optBoolean("disableWebCache",false)) {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else if (NetworkManager.getInstance().isNetworkConnected()) {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            observeScreenShot = mGmuConfig.getConfig().optBoolean("observeScreenShot", false);
        }else  {
            if (NetworkManager.getInstance().isNetworkConnected()) {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }

        // Repeats the cache choice only when the input params carry disableWebCache, so an input
        // value always wins over the config.
        if(mInputParam != null && mInputParam.has("disableWebCache")) {
            if (mInputParam.optBoolean("disableWebCache",false)) {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else if (NetworkManager.getInstance().isNetworkConnected()) {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
        // On Lollipop and later, compatibility mixed-content mode lets some insecure subresources
        // load inside secure pages, and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRealWebView.getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            GmuCookieFactory.getInstance().getCookieManager(mRealWebView).setAcceptThirdPartyCookies(mRealWebView, true);
        }

        // Only the key-up of BACK is consumed. It is routed through onBackButtonClicked, which
        // asks the page before navigating. The key-down event returns false and passes on.
        mRealWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //BACK键抬起时，先调用h5,再回调到native
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (getHeader() != null) {
                        onBackButtonClicked(getHeader().getBackBtn());
                    }
                    return true;
                }
                return false;
            }
        });
        //如果GMUConfig里面有配置背景色，使用配置色，不使用主题色
        if (mGmuConfig != null && mGmuConfig.getStyleColor("backgroundColor") != Integer.MIN_VALUE) {
            int bgColor= mGmuConfig.getStyleColor("backgroundColor");
            mRealWebView.setBackgroundColor(bgColor);
        } else {
            //GmuConfig里面如果没有配置，则找主gmuConfig里面的背景色
            GmuConfig mainConfig = GmuManager.getInstance().getMainGmuConfig();
            if (mainConfig != null)  {
                int tempBgColor = mainConfig.getStyleColor("content", "backgroundColor");
                if (tempBgColor != Integer.MIN_VALUE) {
                    mRealWebView.setBackgroundColor(tempBgColor);
                }
            }
        }
        // Both registrations are undone in onDestroy, by removeAppStateCallBacks and
        // unregisterEventBroadcast.
        setAPPStateListener();
        //注册eventbroadcast监听
        registerEventBroadcast();
        return view;
    }

    /**
     * WebGMUFragment自身加载url接口
     * @param url 自身加载的url
     */
    @Override
    public void loadUrl(String url) {
        //本地file地址且离线包目录存在时直接加载，否则走离线资源加载
        if(!TextUtils.isEmpty(url) && url.startsWith("file://")) {
            if (!GmuOfflinePackManager.getInstance().checkLocalFileDirExists(url)) {
               loadOfflineResource(url);
            } else {
                loadMUrl(url);
            }
        } else {
            loadOfflineResource(url);
        }
    }

    /**
     * 加载url，需要被建议下载的文件类型走下载，stream资源补全assets路径头
     */
    private void   loadMUrl(String url) {
        // mUrl is set before anything else, so the error handlers and composeStartUrl see the
        // requested URL even when a download takes over.
        this.mUrl = url;
        // Any earlier error page is hidden and dropped before the new load starts.
        if (mErrorPage != null) {
            mErrorPage.setVisibility(View.GONE);
            mErrorPage = null;
        }
        Uri uri = Uri.parse(url);
        boolean isDown = false;
        // Paths that FileTool reports as downloadable go to downloadFile with the loading
        // indicator instead of the progress bar, and the WebView does not navigate to them.
        if (null != uri && null != uri.getPath() && FileTool.isSupportFile(uri.getPath())) {//是否是需要被建议下载的类型文件
                isDown = true;
                 //禁用进度条，启用添加动画
                showProgressBar = false;
                processPageStartedAnimation();
                downloadFile(url);
        } else {
                isDown = false;
                this.mUrl = url;
        }
        // The loading state is raised here, before onPageStarted fires, so isLoading() is already
        // true while the navigation is queued.
        if (!isDown) {
            synchronized (this) {
                if (pageLoadListener != null) {
                    pageLoadListener.onLoading(true);
                }
                mIsLoading = true;
            }
            if (this.mUrl.startsWith(GmuUtils.constructAssetName("stream"))) {
                this.mUrl = "file:///android_asset/" + this.mUrl;
            }
            LogUtils.d(TAG,"web加载页面地址："+this.mUrl);
            //判断当前页面是不是离线化的页面，如果是，页面过程中进行记录与处理
            recordOfflineUrl(this.mUrl);
            // LightWebView goes through its own loadUrl via the cast; other implementations use
            // the interface method.
            if (mRealWebView instanceof LightWebView) {
                ((LightWebView) mRealWebView).loadUrl(this.mUrl);
            } else {
            mRealWebView.loadUrl(this.mUrl);
            }
        }
    }

    /**
     * 记录离线请求，并且校验尝试fallback处理
     */
    private void recordOfflineUrl(String url) {
        //加载的是本地离线包文件
        if (GmuOfflinePackManager.getInstance().isLocalOfflinePack(url)) {
            String fallbackUrl = "";
            // The path data splits the URL into a stream id, the local offline directory and the
            // file's path relative to that directory.
            GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(url);
            String streamId = pathData.getStreamId();

            File fallDir = new File(pathData.getOfflinePath());
            File streamFile = new File(fallDir, pathData.getStreamRelativeFilePath());
            //离线的文件不存在则 执行fallback逻辑
            if (!streamFile.exists() && !GmuOfflinePackManager.getInstance().needOfflineCheckSafe(url)) {
                // When the file is missing and the URL does not need the offline check, the whole
                // package directory is deleted. If the stream has a valid fallback template, mUrl
                // is rewritten, and since loadMUrl navigates to mUrl after this call, the fallback
                // is what gets loaded.
                LogUtils.d(TAG,"加载离线包文件[" + streamFile.getAbsolutePath() + "]失败，删除离线包文件夹" + fallDir.getAbsolutePath());
               GmuUtils.deleteFolder(fallDir.getAbsolutePath());
               String webUrlTemplate = GmuOfflinePackManager.getInstance().getOfflineFallbackPath(streamId);
               if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(webUrlTemplate)) {
                   // The template keeps everything up to and including its last slash, and the
                   // URL's tail from the relative path onward is appended. Example: a template
                   // ending in /v1/index.html and a URL whose relative part is pages/a.html give a
                   // URL ending in /v1/pages/a.html.
                   String webUrlTemplatePath = webUrlTemplate.substring(0, webUrlTemplate.lastIndexOf("/") + 1);
                   //去掉file://启动的地址 得到路径地址
                   String realPath = url.substring(url.indexOf(pathData.getStreamRelativeFilePath()));
                   fallbackUrl = webUrlTemplatePath + realPath;
                   LogUtils.d(TAG,"使用fallback地址加载" + fallbackUrl);
                   this.mUrl = fallbackUrl;
                   GmuOfflinePackManager.getInstance().updateOfflineUsedUrl(streamId,webUrlTemplate);
                   // A page-in is recorded only if none was recorded earlier in this page session.
                   if (TextUtils.isEmpty(hasRecordPageInOfflineId)) {
                       GmuOfflinePackManager.getInstance().recordOfflinePageIn(streamId,webUrlTemplate);
                   }
               }
            } else {
                //使用离线包加载在该页面会话中只记录一次离线包地址
                if (!TextUtils.isEmpty(hasRecordPageInOfflineId)) {
                    GmuOfflinePackManager.getInstance().updateOfflineUsedUrl(streamId, pathData.getOfflinePath());
                } else {
                    GmuOfflinePackManager.getInstance().recordOfflinePageIn(streamId, pathData.getOfflinePath());
                }
            }

            // Stored even when no fallback was usable, so onDestroy still reports page-out for
            // this stream.
            hasRecordPageInOfflineId = streamId;
        } else {
            //在线加载需要校验 如果是加载在线但是使用webFallback地址
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                // A plain online URL that is a web fallback URL is recorded against its stream the
                // same way, with page-in on the first load and used-URL updates after that.
                GmuStreamPathData pathData = GmuStreamPathData.generateStreamFallbackPathData(url);
                if (!TextUtils.isEmpty(hasRecordPageInOfflineId)) {
                    GmuOfflinePackManager.getInstance().updateOfflineUsedUrl(pathData.getStreamId(),pathData.getOfflinePath());
                } else {
                    GmuOfflinePackManager.getInstance().recordOfflinePageIn(pathData.getStreamId(),pathData.getOfflinePath());
                }
                hasRecordPageInOfflineId = pathData.getStreamId();
            }
        }
    }

    @Override
    public void onBackButtonClicked(View view) {
        // Going back in WebView history while an error page shows schedules the error page to hide
        // once the earlier page finishes.
        if (mRealWebView != null && mRealWebView.canGoBack()) {
            if (mErrorPage != null) {
                shouldDismissErrorPageOnPageFinish = true;
            }
        }
        // When the current page or the previous history entry is about:blank, the error page
        // stays, so the flag is cleared again.
        if (mRealWebView.getUrl() != null && mRealWebView.getUrl().contains("about:blank")) {
            shouldDismissErrorPageOnPageFinish = false;
        }
        // The entry at currentIndex - 1 is the page a goBack would show, and canGoBack is checked
        // first so that entry exists.
        if (mRealWebView != null && mRealWebView.canGoBack() && "about:blank".equals(mRealWebView.copyWebBackForwardList().getItemAtIndex(mRealWebView.copyWebBackForwardList().getCurrentIndex() -1).getUrl())) {
            shouldDismissErrorPageOnPageFinish = false;
        }
        // The page decides: the result of LightJSBridge.pageShouldBack() goes to
        // handleBackButtonEvent. A ReferenceError, which occurs when the page has no bridge,
        // counts as 'true'; any other error counts as 'false'. evaluateJavascript needs KitKat,
        // and older versions use a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mRealWebView.evaluateJavascript("try{window.callnativemethod.handleBackButtonEvent(LightJSBridge.pageShouldBack());}catch(e){if(e instanceof ReferenceError){window.callnativemethod.handleBackButtonEvent('true');}else{window.callnativemethod.handleBackButtonEvent('false');}}", null);
        } else {
            mRealWebView.loadUrl("javascript:try{window.callnativemethod.handleBackButtonEvent(LightJSBridge.pageShouldBack());}catch(e){if(e instanceof ReferenceError){window.callnativemethod.handleBackButtonEvent('true');}else{window.callnativemethod.handleBackButtonEvent('false');}}");
        }
    }

    public void fetchSubtitle() {
        if (mRealWebView == null) {
            return;
        }
        // Reads document.subtitle and passes it to setSubtitle. Any error is reported as the
        // string 'undefined', which setSubtitle ignores.
        mRealWebView.loadUrl("javascript:try{window.callnativemethod.setSubtitle(document.subtitle);}catch(e){if(e instanceof ReferenceError){window.callnativemethod.setSubtitle('undefined');}else{window.callnativemethod.setSubtitle('undefined');}}");
    }

    @JavascriptInterface
    public void setSubtitle(final String subtitle) {
        // Runs on the bridge thread, so the header change is posted to the header view.
        // 'undefined', 'null' and empty values leave the current subtitle unchanged.
        if (!"undefined".equals(subtitle) && !"null".equals(subtitle) && !TextUtils.isEmpty(subtitle)){
            getHeader().post(new Runnable() {
                @Override
                public void run() {
                    getHeader().setSecondTitle(subtitle);
                }
            });
        }
    }
    //H5返回按钮点击回调接口，用于处理js和native处理的消息
    @JavascriptInterface
    public void handleBackButtonEvent(final String result) {
        LogUtils.d("js返回结果","js返回结果" + result);
        // Each call adds a new keyboard listener that refocuses the WebView in touch mode when the
        // soft keyboard closes.
        if (getActivity() != null) {
            new SoftKeyboardStateWatcher(getActivity().getWindow().getDecorView(), getActivity()).addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                @Override
                public void onSoftKeyboardOpened(int keyboardHeightInPx) {

                }

                @Override
                public void onSoftKeyboardClosed() {
                    if (mRealWebView != null) {
                        mRealWebView.setFocusableInTouchMode(true);
                        mRealWebView.requestFocus();
                    }
                }
            });
        }
        // Posted to the WebView's queue because bridge calls arrive off the UI thread. A fragment
        // that is no longer visible ignores the answer. Only 'true' runs the superclass back
        // handling; 'false' does nothing on the native side.
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                if ("true".equals(result)) {
                    if (getHeader() != null) {
                        //super类里处理点击
                         WebGMUFragment.super.onBackButtonClicked(getHeader().getBackBtn());
                    }
                } else if ("false".equals(result)) {
                }
            }
        });
    }

    //js下拉刷新结果回调
    @JavascriptInterface
    public void handlePulldownRefreshEvent(final String result) {
        LogUtils.d("webGmuFragment", "onPulldownRefresh=" + result);
        // 'true' means the page defines LightJSBridge.onPulldownRefresh, so that handler is called
        // with a callback that reaches stopPulldownRefresh when the page is done. Any other value
        // reloads the WebView, and the onPageFinished that follows stops the refresh indicator.
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                if ("true".equals(result)) {
                    mRealWebView.loadUrl("javascript:try{LightJSBridge.onPulldownRefresh(function(){window.callnativemethod.stopPulldownRefresh();"
                            + "})}catch(e){console.log('no defined onPulldownRefresh() function.'); };");
                } else {
                    mRealWebView.reload();
                }
            }
        });
    }

    //关闭下拉刷新
    @JavascriptInterface
    public void stopPulldownRefresh() {
        LogUtils.d("webGmuFragment", "stopPulldownRefresh=");
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                // Ends both the refresh and the load-more states, because either one may be active
                // when the page reports completion.
                mXPullRefreshView.stopRefresh();
                mXPullRefreshView.stopLoadMore();
            }
        });
    }

    @JavascriptInterface
    public void setPulldownRefreshBGColor(final String color) {
        LogUtils.d("webGmuFragment", "setPulldownRefreshBGColor=" + color);
        // Posted to the UI thread because the pull-refresh view is touched; setPullBackgroundColor
        // records the override so the next URL change can undo it.
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                setPullBackgroundColor(color);
            }
        });
    }

    //重新加载当前页
    @JavascriptInterface
    public void reloadCurrentPage() {
        // reloadH5 posts its own work to the WebView, so this bridge call needs no extra posting.
        reloadH5();
    }

    //是否支持下拉刷新
    @JavascriptInterface
    public void enablePulldownRefresh(final String enable) {
        LogUtils.d("webGmuFragment", "enablePulldownRefresh=" + enable);
        // Values other than 'true' and 'false' are ignored. Either accepted value marks the switch
        // as overridden, so the original setting returns when the next URL starts.
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                if ("true".equals(enable)) {
                    setPullRefreshSwitch(true);
                } else if ("false".equals(enable)) {
                    setPullRefreshSwitch(false);
                }
            }
        });
    }

    /**
     * Before a tab switch, tells the page which tab index was chosen. It always returns false,
     * leaving the switch itself to the tab group.
     */
    FragmentGroup.ITabBarCallback mTabBarCallback = new FragmentGroup.ITabBarCallback() {
        @Override
        public boolean beforeTabChange(int index, int type) {
            if (mRealWebView != null) {
                JSONObject tabIndexJson = new JSONObject();
                try {
                    tabIndexJson.put("index", index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String javascriptOnTabBarChange = "LightJSBridge.onTabBarChange(" + tabIndexJson.toString() + ");";
                String javascriptOnTabBarClick = "LightJSBridge.onTabBarClick(" + tabIndexJson.toString() + ");";
                // When switchTabByJSAPI is set, it is cleared, and only onTabBarClick may run, and
                // only for type -20121104. When it is unset, onTabBarChange always runs, preceded
                // by onTabBarClick for type -20121104. Example: type 0 with the flag unset sends
                // only onTabBarChange({"index":n}); with the flag set, nothing is sent.
                if (!TextUtils.isEmpty(AppConfig.getConfig("switchTabByJSAPI"))) {//若已设置，则置空
                    AppConfig.setConfig("switchTabByJSAPI", "");
                    if (type != -20121104) {
                        javascriptOnTabBarClick = "";
                    }
                } else {
                    if (type != -20121104) {
                        javascriptOnTabBarClick = "";
                    }
                    javascriptOnTabBarClick += javascriptOnTabBarChange;
                }
                if (!TextUtils.isEmpty(javascriptOnTabBarClick)) {
                    // The script keeps its javascript: prefix even for evaluateJavascript, where
                    // JavaScript parses that prefix as a statement label.
                    final String script = "javascript:try{" + javascriptOnTabBarClick + "}catch(e){}";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mRealWebView.evaluateJavascript(script, null);
                    } else {
                        mRealWebView.loadUrl(script);
                    }
                }
            }
            return false;
        }

        @Override
        public void afterTabChanged(FragmentGroup fragmentGroup) {

        }
    };

    private final ScreenShotListenManager.DefaultOnScreenShotListener onScreenShotListener = new ScreenShotListenManager.DefaultOnScreenShotListener() {
        @Override
        public void onShotImageData(String data) {
            // Wraps the screenshot data as {"screenShot": data} and posts the bridge call onto the
            // WebView's queue; a missing WebView drops the event.
            final JSONObject object = new JSONObject();
            try {
                object.put("screenShot", data);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (mRealWebView != null) {
                mRealWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRealWebView.loadUrl("javascript:try{LightJSBridge.onScreenShot(" + object.toString() + ");}catch(e){}");
                    }
                });
            }
        }
    };
    /**
     * Array order sets injection order into the error page: bridge first, then console. console.js
     * is injected only when enableConsole is true.
     */
    String[] mJsToInject = new String[]{"hsbridge.js", "console.js"};

    /**
     * Added in onInitPage and removed in onDestroy. Forwards the fold state, as named by
     * SplitRuleRegister.getFoldState, to LightJSBridge.onFoldStatusChange on the WebView's thread.
     */
    private SplitRuleRegister.FoldStateChangeListener foldStateChangeListener = foldState -> {
        if (mRealWebView != null) {
                mRealWebView.post(() -> mRealWebView.evaluateJavascript("javascript:try{LightJSBridge.onFoldStatusChange('"+SplitRuleRegister.getFoldState(foldState) +"');}catch(e){}",null));
        }
    };

    //向前端jsbridge传递应用的状态
    private HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback(){

        // Registered through setAPPStateListener in onCreateContentView and removed in onDestroy;
        // both callbacks do nothing while the WebView is null.
        @Override
        public void onActivated() {
            if (mRealWebView != null) {
                // The page receives the elapsed milliseconds since mPauseTime.
                mRealWebView.loadUrl("javascript:try{ LightJSBridge.AppWillEnterForeground(" + (System.currentTimeMillis() - mPauseTime) + ");}catch(e){}");
            }
        }

        @Override
        public void onDeactivated() {
            if (mRealWebView != null) {
                mRealWebView.loadUrl("javascript:try{LightJSBridge.AppDidEnterBackground();}catch(e){}");
            }
        }
    };

    /**
     * Registered for EVENTCHANNEL_EMIT and EVENTCHANNEL_OFF in registerEventBroadcast. The intent
     * action becomes dispatchEvents' action argument, which selects the emit or off branch.
     */
    public BroadcastReceiver eventChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras arrive as null and are passed to dispatchEvents unchanged; its catch
            // covers the NullPointerException a null result gives.
            final String eventName = intent.getStringExtra("eventName");
            final String result = intent.getStringExtra("result");
            final String type = intent.getAction();
            dispatchEvents(type, eventName, result);

        }

    };


	@JavascriptInterface
	public void deviceready(String msg) {
		LogUtils.d("webGmuFragment", "deviceready=" + msg);
		// JavascriptInterface calls arrive off the UI thread, so the work is posted to the
		// WebView. The mIsFirstLoad flag limits notifyPageAppear to the first deviceready.
		mRealWebView.post(new Runnable() {
			@Override
			public void run() {
				if (mIsFirstLoad) {
					mIsFirstLoad = false;
					notifyPageAppear();
				}
			}
		});
	}
	
	/**
	 * Called from onPageStarted when the start URL changes, so a color set by one page does not
	 * carry over to the next; the reset color is transparent.
	 */
	private void recoverBackgroundColor() {
		 // 若之前修改过背景色则进行恢复
		 if (mIsModifyPullBackgroundColor) {
			 mIsModifyPullBackgroundColor = false;
			 mXPullRefreshView.setBackgroundColor(Color.TRANSPARENT);
		 }
	}

	private void setPullBackgroundColor(String color) {
		// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
		// IllegalArgumentException for other strings.
		if (color == null || "undefined".equals(color) || "null".equals(color)) {
			return;
		}
		// 若需要修改背景色则修改之，同时更改修改背景色的标识
		mIsModifyPullBackgroundColor = true;
		mXPullRefreshView.setBackgroundColor(Color.parseColor(color));
	}

	/**
	 * Restores mPullRefreshEnabled, the base fragment's setting, only when the page had overridden
	 * the switch.
	 */
	private void recoverPullRefreshSwitch() {
		// 若需要恢复则更改修改开关的标识
		if (mIsModifyPullSwitch) {
			mIsModifyPullSwitch = false;
			mXPullRefreshView.setPullRefreshEnable(mPullRefreshEnabled);
		}
	}

	private void setPullRefreshSwitch(boolean value) {
		mIsModifyPullSwitch = true;
		mXPullRefreshView.setPullRefreshEnable(value);
	}

	@Override
	public void onRefresh() {
		// After a failed load, pull-to-refresh retries mFailingUrl directly. Otherwise the page is
		// asked whether LightJSBridge.onPulldownRefresh exists, and the answer goes to
		// handlePulldownRefreshEvent, which either calls that handler or reloads; a page without
		// the bridge also answers 'false'.
		if (mFailingUrl != null) {
			// 当页面加载失败时，采用重新加载页面，不去检测是否某一个网页
			mRealWebView.loadUrl(mFailingUrl);
		} else {
			//调用js方法判断是否是当前页面，如果是则可调用此方法，不是则忽略
			final String jsStr = "javascript:try{" + "if (typeof(LightJSBridge) !== \"undefined\" && LightJSBridge.onPulldownRefresh != undefined ){"
					//调用js方法
					+"window.callnativemethod.handlePulldownRefreshEvent(\"true\");" + "}else{" + "window.callnativemethod.handlePulldownRefreshEvent(\"false\");" + "}}catch(e){"
					+ "window.callnativemethod.handlePulldownRefreshEvent(\"false\");}";
			//就算不是js页面也调用一次
			mRealWebView.loadUrl(jsStr);
		}
	}

	@Override
	public Object onMessage(String type, Object data) {
		// A detached fragment skips the exit handling. 'exit' clears the loading state and asks
		// the page manager to go back with argument 0. Every message type still reaches the
		// superclass.
		if (!isAdded()) {
			return super.onMessage(type, data);
		}
		if ("exit".equals(type)) {
			synchronized (this) {
				if (pageLoadListener != null) {
					pageLoadListener.onLoading(false);
				}
				mIsLoading = false;
			}
			HybridCore.getInstance().getPageManager().back(0);
		}
		return super.onMessage(type, data);
	}

	protected void processPageStartedAnimation() {
		// No indicator is drawn while a progress bar is shown, or when disableShowLoading reads as
		// the string 'true'; optString also turns a boolean true into 'true'.
		if (showProgressBar) {
			return;
		}
		if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("disableShowLoading")
				&& "true".equals(mGmuConfig.getConfig().optString("disableShowLoading"))) {
			return;
		}
		// loadingViewAdded keeps a single loading view per page load. processPageFinishedAnimation
		// clears it.
		if (!loadingViewAdded && getActivity() != null && !getActivity().isFinishing()) {
			loadingViewAdded = true;
			if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("preload_icon")) {
				// preload_icon is looked up first in the sandbox gmu_icon folder and then in the
				// assets folder. When neither has the file, the default animated indicator is
				// used.
				String path = GmuUtils.getSandBoxPathNoSlash() + "/gmu/gmu_icon/" + mGmuConfig.getConfig().optString("preload_icon");
				if (!new File(path).exists()) {
					String assetsPath = GmuUtils.constructAssetName("gmu/gmu_icon");
					path = "file:///android_asset/" + assetsPath + "/" + mGmuConfig.getConfig().optString("preload_icon");
					if (!GmuUtils.assetExists(assetsPath, mGmuConfig.getConfig().optString("preload_icon"))) {
						processPageShowDefaultAnimation();
						return;
					}
				}
				InputStream inputStream;
				FrameLayout.LayoutParams layout = null;
				try {
					if (path.startsWith("file:///android_asset")) {
						inputStream = getActivity().getAssets().open(path.replace("file:///android_asset/", ""));
					} else {
						inputStream = new FileInputStream(path);
					}
					// GIFs go to GmuGifView, which returns its own layout params. Other images are
					// decoded into a bitmap and sized below.
					if (path.toLowerCase().endsWith(".gif")) {
						GmuGifView gifView = new GmuGifView(getActivity());
						gifimageView = gifView;
						layout = gifView.setImage(inputStream);
					} else {
						ImageView imageView = new ImageView(getActivity());
						gifimageView = imageView;
						Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
						if (decodeStream != null) {
							int w = decodeStream.getWidth();
							int h = decodeStream.getHeight();
							int expectWidth = GmuUtils.dip2px(getContext(), 50);

							// Images under 50dp on both sides keep their pixel size; otherwise the
							// width becomes 50dp and the height follows the aspect ratio. Example
							// with 50dp = 150px: a 300x600 image gets 150x300.
							if (w < expectWidth && h < expectWidth) {
								layout = new FrameLayout.LayoutParams(w, h);
							} else {
								layout = new FrameLayout.LayoutParams(expectWidth, (int) ((h / (float) w) * expectWidth));
							}

						}
					}
					// layout stays null when the bitmap could not be decoded, and the view is then
					// added without explicit params.
					if (layout != null) {
						layout.gravity = Gravity.CENTER;
						gifimageView.setLayoutParams(layout);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				mXPullRefreshView.addView(gifimageView);
			} else {
				processPageShowDefaultAnimation();
			}
		}
	}

	private void processPageShowDefaultAnimation() {
		GmuGifView gifView = new GmuGifView(getActivity());
		gifimageView = gifView;
		// A 30dp square computed as 30 times the display density, e.g. 90px at density 3.
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams((int) (30 * getResources().getDisplayMetrics().density), (int) (30 * getResources().getDisplayMetrics().density));
		layout.gravity = Gravity.CENTER;
		gifimageView.setLayoutParams(layout);
		gifView.setMovieMovieResourceId(R.drawable.hlwg_loading);
		mXPullRefreshView.addView(gifimageView);
	}

	private void processPageFinishedAnimation() {
		// The flag is cleared before the view is removed, so a timeout timer that fires afterwards
		// sees false and posts nothing. When no indicator was added, only the flag changes.
		loadingViewAdded = false;
		if (gifimageView != null && mXPullRefreshView != null) {
			mXPullRefreshView.removeView(gifimageView);
			gifimageView = null;
		}
	}

	public void setTitle(String title) {
		if (title == null) {
			return;
		}
		// Rejected titles: null, the fixed not-found string, and anything starting with http,
		// which also covers https.
		if ("找不到网页".equals(title)) {
			return;
		}
		// 当title以http开头时，则不当做网页title
		if (title.startsWith("http") || title.startsWith("https")) {
			return;
		}

		// Only the current page may change the header title. A current page that is not an
		// IHybridPage counts as this page.
		Object currentPage = HybridCore.getInstance().getPageManager().getCurrentPage();
		String currentPageId = currentPage instanceof IHybridPage ? ((IHybridPage) currentPage).getPageId() : this.mPageId;
		if (!currentPageId.equals(this.mPageId)) {
			return;
		}

		if (mRealWebView != null) {
			String url = mRealWebView.getUrl();
			if (url != null) {
				if (url.equals("http://" + title) || url.equals("https://" + title)) {
					super.setTitle("");
					return;
				}
				try {

					// Both strings are decoded so percent-encoded names compare equal. On a
					// decoding failure the raw strings are compared.
					url = URLDecoder.decode(url, "UTF-8");
					title = URLDecoder.decode(title, "UTF-8");

				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					LogUtils.e("webgmu-WebGMUFragment", "decode url error", e);
				}
				if (url.startsWith("file://") && url.endsWith(title)) {
					super.setTitle("");
					return;
				}
			}
		}
		super.setTitle(title);
	}

	@Override
	public void onLeft1ButtonClicked(View v) {
		String action = mCustomLeftButtonAction;
		if (action == null) {
			action = (String) v.getTag();
		}
		if (!TextUtils.isEmpty(action)) {
			if (action.startsWith("http:") || action.startsWith("https://")) {// openUrl
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("gmu://")) { // 由指令切换到打开页面
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("javascript:")) { // 执行js代码
				mRealWebView.loadUrl(action);
			}
			informationCollect(action, "navi_left_0");
		} else {
			HybridCore.getInstance().getPageManager().back();
		}
	}

	@Override
	public void onRight1ButtonClicked(View v) {
		String action = mCustomRightButtonAction;
		if (action == null) {
			action = (String) v.getTag();
		}
		if (!TextUtils.isEmpty(action)) {
			if (action.startsWith("http:") || action.startsWith("https://")) {// openUrl
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("gmu://")) { // 由指令切换到打开页面
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("javascript:")) { // 执行js代码
				mRealWebView.loadUrl(action);
			}
			informationCollect(action, "navi_right_0");
		} else {
			// Without an action, the right button shares the page. The WebView is drawn into a
			// bitmap after translating by the scroll offset, so the captured area is what is on
			// screen. The ShareManager class is found by reflection, chosen by whether a 'share'
			// GMU config exists, and a missing class shows a toast.
			String titleStr = getHeader().getTitle().toString();
			String urlStr = mUrl;
			Bitmap bitmap = Bitmap.createBitmap(mRealWebView.getWidth(), mRealWebView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.translate(-mRealWebView.getScrollX(), -mRealWebView.getScrollY());
			mRealWebView.draw(canvas);
			try {
				Class<?> shareClass;
				if (GmuManager.getInstance().loadGmuConfig("share") != null) {
					shareClass = Class.forName("com.wellebex.sharegmu.manager.ShareManager");
				} else {
					shareClass = Class.forName("com.wellebex.share.manager.ShareManager");
				}
				Method shareMethod = shareClass.getMethod("getInstance");
				Object shareManager = shareMethod.invoke(null);
				Method setShareParams = shareClass.getMethod("setShareParams", new Class[] { Context.class, String.class, String.class, String.class, Bitmap.class });
				setShareParams.invoke(shareManager, getActivity(), titleStr, mRealWebView.getUrl(), "", bitmap);
				Method showShareDialog = shareClass.getMethod("showShareDialog");
				showShareDialog.invoke(shareManager);
			} catch (ClassNotFoundException cnf) {
				Toast.makeText(getActivity(), "请加载分享组件才能进行分享", Toast.LENGTH_SHORT).show();
				cnf.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private void informationCollect(String action, String position) {
		try {
			if (InformationCollection.getInstance() != null) {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("position", position);
				if (action != null && action.startsWith("http")) {
					args.put("startpage", action);
					InformationCollection.getInstance().sendEvent("enter_web_external", args);
				} else {
					URI uri = URI.create(action);
					String scheme = uri.getAuthority();
					String frage = uri.getFragment();
					if (frage != null && !TextUtils.isEmpty(frage)) {
						InformationCollection.getInstance().sendEvent("enter_" + scheme + "_" + frage, args);
					} else {
						InformationCollection.getInstance().sendEvent("enter_" + scheme, args);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onInitPage() {
		super.onInitPage();
		// Stores the WebView user agent under light_current_ua in shared preferences.
		SharedPreferencesManager.setPreferenceValue("light_current_ua", mRealWebView.getWebSettings().getUserAgentString());
		try {
			// The showshare input param moves the existing left item to left_item2 and puts a
			// share icon, as a base64 bitmap, into left_item. Otherwise showShareButton in the
			// config puts a title-only right item in place and moves the old one to right_item2.
			// getBoolean throws JSONException for values that are not booleans or 'true'/'false'
			// strings, and the catch below handles it.
			if (mGmuConfig != null && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("showshare") && mGmuConfig.getInputParams().getBoolean("showshare")) {
				Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hlwg_share);
				String leftBtnIconBase64 = "base64://" + ImageTool.bitmapToBase64(iconBitmap);
				JSONObject json = new JSONObject();
				json.putOpt("icon", leftBtnIconBase64);
				JSONObject oldLeftItem = mGmuConfig.getJsonValue("navigationbar", "left_item");
				mGmuConfig.setStringValue("navigationbar", "left_item", json);
				mGmuConfig.setStringValue("navigationbar", "left_item2", oldLeftItem);
			} else if (mGmuConfig != null && mGmuConfig.getConfig() != null 
					&& mGmuConfig.getConfig().has("showShareButton") && mGmuConfig.getConfig().getBoolean("showShareButton")) {
				JSONObject oldRightItem = mGmuConfig.getJsonValue("navigationbar", "right_item");
				JSONObject json = new JSONObject();
				json.putOpt("title", "分享");
				mGmuConfig.setStringValue("navigationbar", "right_item", json);
				mGmuConfig.setStringValue("navigationbar", "right_item2", oldRightItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The red point manager is tied to the header and the four badge slots; onDestroy
		// unregisters it.
		mRedPointerManager = new RedPointerManager();
		mRedPointerManager.register(getActivity(), getHeader(), mRedPointView);
		WaterMarkViewUtils.addWatermarkView(this);
		SplitRuleRegister splitRuleRegister = SplitRuleRegister.getInstance();
		splitRuleRegister.addFoldStateChangeListener(foldStateChangeListener);
	}

	@Override
	public void applyGmuConfigForTitleBar() {
		super.applyGmuConfigForTitleBar();

		// The custom title view applies when neither a title nor a subtitle came in through the
		// input params, or when mIsCustomForceCfg is set. Without input params the flag stays
		// true.
		boolean isCustomForceChecked = true;
		JSONObject inputParam = mInputParam;
		if (inputParam != null) {
			// optString returns an empty string for a missing key, so the bundle title becomes the
			// fallback.
			String title = mInputParam.optString("title");
			if (title == null || title.isEmpty()) {
				Bundle bundle = getArguments();
				if (bundle != null) {
					if (bundle.containsKey("bundle_key_gmu_title")) {
						title = bundle.getString("bundle_key_gmu_title");
					}
				}

			}
			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}
			String subTitle = mInputParam.optString("subtitle", "");
			isCustomForceChecked = TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle);
		}

		if (isCustomForceChecked || mIsCustomForceCfg) {
			dealCustomTitleView(searchJsonObject);
		}

		// The close button appears only when the page manager can go back and showCloseButton is
		// true. If the WebView has history, it is shown in the first left slot when no left_item
		// is configured and in the second slot otherwise; without history that slot is hidden.
		try {
			// 使用了系统提供的关闭按钮
			if (HybridCore.getInstance().getPageManager().canGoBack(mPageId) && mGmuConfig != null && mGmuConfig.getConfig() != null
					&& mGmuConfig.getConfig().has("showCloseButton") && mGmuConfig.getConfig().getBoolean("showCloseButton")) {
				// 网页可以后退
				if (mRealWebView != null && mRealWebView.canGoBack()) {
					if (mGmuConfig.getStringValue("navigationbar", "left_item") == null) {
						getHeader().getLeftBtn1().setVisibility(View.VISIBLE);
						getHeader().getLeftBtn1().setText(R.string.webgmu_page_close);
					} else {
						getHeader().getLeftBtn2().setVisibility(View.VISIBLE);
						getHeader().getLeftBtn2().setText(R.string.webgmu_page_close);
					}
				} else {// 网页不能后退，直接隐藏
					if (mGmuConfig.getStringValue("navigationbar", "left_item") == null) {
						getHeader().getLeftBtn1().setVisibility(View.GONE);
					} else {
						getHeader().getLeftBtn2().setVisibility(View.GONE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVisible() {
		super.onVisible();

		// Badges reappear with the page; onInVisible hides them again.
		mRedPointerManager.setViewAppear(true);
		mRedPointerManager.showRedPointer();

		// The title is read from the error page while one is showing, otherwise from the WebView.
		String title = null;
		// 当出现加载错误页面
		if (mErrorPage != null && mErrorPage.getVisibility() == View.VISIBLE) {
			title = mErrorPage.getTitle();
		} else {
			title = mRealWebView.getTitle();
		}

		// A preloaded fragment saves the title into its config without touching the header, so the
		// header changes only for the page actually shown.
		if (!isUseCustomTitle && isPage()) {
			if (!isPreLoad()) {
				setTitle(title);
			}
			save2GmuConfig("title", title);
		}

		// Only a PageBaseActivity host gets the tab callback, the subtitle fetch and the
		// page-appear notice.
		if (getActivity() instanceof PageBaseActivity) {
			if (!isPreLoad()) {
				((IHybridPage) getActivity()).setTabBarCallback(mTabBarCallback);
			}

			if (!isUseCustomTitle) {
				fetchSubtitle();
			}

			if (getActivity() instanceof PageBaseActivity) {
				// onPageAppear is sent here only when isStartedActivity is false, nothing is
				// loading and action_stfs is empty. During a load, onPageFinished or deviceready
				// sends it instead.
				if (!((PageBaseActivity) getActivity()).isStartedActivity() && !isLoading() && TextUtils.isEmpty(AppConfig.getConfig("action_stfs"))) {
					notifyPageAppear();
				}
			}


		}

		refreshBackButtonStatus();

		if (observeScreenShot) {
			ScreenShotListenManager.getInstance().registerScreeShotListening(onScreenShotListener);
		}

		// urlSchemeKey names a second preference entry that holds the jump params. When the page
		// is idle, onAppJump({key: value}) is sent after one second and both entries are removed;
		// while a load runs, onPageFinished takes over this hand-off.
		if (!mIsLoading && getActivity() != null && !getActivity().isFinishing()) {
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("gmu", Context.MODE_PRIVATE);
			final String urlSchemeKey = sharedPreferences.getString("urlSchemeKey", "");
			if (!TextUtils.isEmpty(urlSchemeKey)) {
				final JSONObject schemeParams = new JSONObject();
				try {
					String params = sharedPreferences.getString(urlSchemeKey, "");
					schemeParams.put(urlSchemeKey, params);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mRealWebView.postDelayed(new Runnable() {
					@Override
					public void run() {
						String appJumpJS = "try{LightJSBridge.onAppJump(" + schemeParams.toString() + ");}catch(e){}";
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							mRealWebView.evaluateJavascript(appJumpJS,null);
						} else {
							mRealWebView.loadUrl("javascript:" + appJumpJS);
						}
					}
				}, 1000);

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("urlSchemeKey");
				editor.remove(urlSchemeKey);
				editor.apply();
			}
		}

		// Routes the activity's back button through onBackButtonClicked so the page answers first.
		// onInVisible clears this listener unless the fragment is preloaded.
		if (getActivity() instanceof PageBaseActivity && isPreLoad() == false) {
			((PageBaseActivity) getActivity()).setBackButtonClickListener(new PageBaseActivity.IBackButtonClick() {
				@Override
				public void onClick() {
					if (getHeader() != null) {
						onBackButtonClicked(getHeader().getBackBtn());
					}
				}
			});
		}

		schemeCallback();
	}

	@Override
	public void refreshBackButtonStatus() {
		// In split mode without a tab action, back is possible once the page's rank within its
		// activity is above 1. With a tab action, an embedded SplitFragmentWrapperActivity decides
		// by itself and otherwise the same rank rule applies. Outside split mode the page manager
		// decides.
		boolean canGoBackInPage = false;
		if(getHeader() != null){
			if (GmuSplitParamsReader.splitEnable()) {
				if(TextUtils.isEmpty(GmuSplitParamsReader.tabAction())){
					if(HybridCore.getInstance().getPageManager().getPageIndexWithinActivityRank(mPageId) <= 1){
						canGoBackInPage = false;
					}else{
						canGoBackInPage = true;
					}
				}else{
					boolean isActivityEmbedded = SplitRuleRegister.getInstance().isActivityEmbedded(getActivity());
					if(isActivityEmbedded && getActivity() instanceof SplitFragmentWrapperActivity){
						canGoBackInPage = ((SplitFragmentWrapperActivity)getActivity()).canGoBack();
					}else{
						if(HybridCore.getInstance().getPageManager().getPageIndexWithinActivityRank(mPageId) <= 1){
							canGoBackInPage = false;
						}else{
							canGoBackInPage = true;
						}
					}
				}
			} else {
				canGoBackInPage = HybridCore.getInstance().getPageManager().canGoBack(mPageId);
			}
			// The back button shows when showBackButton is set and either the WebView has history
			// or the page stack allows going back; split placeholder pages do not count for the
			// page stack.
			boolean backShown = showBackButton && ((mRealWebView != null && mRealWebView.canGoBack()) || (canGoBackInPage && isSplitPlaceHolderPage == false));
			// 当前url包含about:blank且页面数不超过2时，不显示后退按钮
			if (mRealWebView.getUrl() != null) {
				if (mRealWebView.getUrl().contains("about:blank") && HybridCore.getInstance().getPageManager().getPageCount() <= 2) {
					backShown = false;
				}
			}
	
			//双层白屏，如果webView能回退，但是回退显示about:blank，后退键不显示
			if (mRealWebView != null) {
				if (mRealWebView.canGoBack()) {
					WebBackForwardList webBackForwardList = mRealWebView.copyWebBackForwardList();
					WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
					if ("about:blank".equals(webHistoryItem.getUrl()) && HybridCore.getInstance().getPageManager().getPageCount() <= 2) {
						backShown = false;
					}
				}
			}
	
			if (backShown) {
	            if (getHeader() != null)
	            {
	                getHeader().getBackBtn().setVisibility(View.VISIBLE);
	            }
			} else {
				// requestLayout after hiding, so the header lays out again without the button.
				getHeader().getBackBtn().setVisibility(View.GONE);
				getHeader().getBackBtn().requestLayout();
			}
		}
	}

    private void schemeCallback() {

        // A 'fromscheme' entry in the gmu preferences marks a launch from a URL scheme. After one
        // second the stored 'url' command goes to every registered callback with null extras and
        // is then cleared; the scheme extras follow at most once, and the marker is removed.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final SharedPreferences sp = getActivity().getSharedPreferences("gmu", Context.MODE_PRIVATE);
        String path = sp.getString("fromscheme", "");
        if (!TextUtils.isEmpty(path)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Without a callback list nothing runs, and the marker stays for a later call
                    // from onVisible or onPageFinished.
                    if (SchemeUtils.getCallBackList() != null) {
                        String command = HybridCore.getInstance().readMemoryConfig("url");
                        JSONObject object = AppConfig.getSchemeExtras();

                        if (!TextUtils.isEmpty(command)) {
                            int count = SchemeUtils.getCallBackList().size();
                            for (int i = 0; i < count; i++) {
                                SchemeUtils.getCallBackList().get(i).onResult(command, null);
                            }
                            HybridCore.getInstance().writeMemoryConfig("url", "");
                        }

                        // Extras go out at most once per fragment, guarded by schemeExtrasDelivered. They are
                        // sent with the same command read above, even though the stored copy has
                        // just been cleared.
                        if (object != null && !schemeExtrasDelivered) {
                            schemeExtrasDelivered = true;
                            int count = SchemeUtils.getCallBackList().size();
                            for (int i = 0; i < count; i++) {
                                SchemeUtils.getCallBackList().get(i).onResult(command, object);
                            }
                        }
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("fromscheme");
                        editor.apply();
                    }
                }
            }, 1000);
        }
    }

    // The container page resumes foreground
    private void notifyPageAppear() {
        // exitMiniInfo, shared across processes, is read and deleted once. Parsed JSON is wrapped
        // as {"extraData": ...}. When the entry is missing or not valid JSON, the call becomes
        // onPageAppear() with no argument.
        String strMiniInfo = MultiProcessDataHelper.getInstance().get("exitMiniInfo");
        JSONObject miniOrRedPackageObj = null;
        try {
            if (!TextUtils.isEmpty(strMiniInfo)) {
                JSONObject extraData = new JSONObject(strMiniInfo);
                miniOrRedPackageObj = new JSONObject();
                miniOrRedPackageObj.put("extraData", extraData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // String.format puts the JSON, or nothing at all, between the parentheses of onPageAppear.
        String extraData = miniOrRedPackageObj == null ? "" : miniOrRedPackageObj.toString();
        MultiProcessDataHelper.getInstance().delete("exitMiniInfo");
        String text = String.format("try{LightJSBridge.onPageAppear(%s);}catch(e){}", extraData);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mRealWebView.evaluateJavascript(text, null);

        } else {
            mRealWebView.loadUrl(text);
        }
    }


    @Override
    public void onInVisible() {

        try {
            // When noWebCache is 'true' and the WebView can go back, the cache mode becomes
            // cache-first and the WebView jumps back size - 1 entries. Example: from the last of 4
            // entries, goBackOrForward(-3) returns to the first.
            if (mGmuConfig != null && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("noWebCache")) {
                String noCache = mGmuConfig.getInputParams().getString("noWebCache");
                if ("true".equals(noCache)) { //不使用缓存，清除lastPage。
                    if (mRealWebView != null && mRealWebView.canGoBack()) {
                        mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        int size = mRealWebView.copyWebBackForwardList().getSize();
                        mRealWebView.goBackOrForward(-(size - 1));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Clear the keep-screen-on flag after the page is hidden
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // action_stfs is cleared only when the host activity itself is a tab-bar callback. The
        // value read before clearing still decides whether onPageDisappear is sent below.
        String action = AppConfig.getConfig("action_stfs");
        if (!TextUtils.isEmpty(action) && getActivity() instanceof FragmentGroup.ITabBarCallback) {
            AppConfig.setConfig("action_stfs", "");
        }

        //对应onVisible
        if (getActivity() instanceof PageBaseActivity) {
            // onPageDisappear goes out only for pages that are not hidden, in a host where
            // isStartedActivity is false, and only when no action is pending or the host is a
            // FragmentWrapperActivity.
            if (!HybridCore.getInstance().getPageManager().isHiddenPage(this)) {
                if (getActivity() instanceof PageBaseActivity) {
                    boolean isStartedActivity = ((PageBaseActivity) getActivity()).isStartedActivity();
                    if (!isStartedActivity // 不是跳ActivityByGMU里打开的Activity
                            && (TextUtils.isEmpty(action) // 没有action
                            || getActivity() instanceof FragmentWrapperActivity
                    ) //是否是LayoutPage
                    ) {
                        mRealWebView.loadUrl("javascript:try{LightJSBridge.onPageDisappear();}catch(e){}");
                    }
                }
            }
        }

        super.onInVisible();

        //红点
        if (null != mRedPointerManager) {
            mRedPointerManager.setViewAppear(false);
            mRedPointerManager.hideRedPointer(); //页面不可见时，隐藏
        }

        //截屏回调
        if (observeScreenShot) {

            ScreenShotListenManager.getInstance().unRegisterScreenShotListening(onScreenShotListener);
        }

        if (getActivity() instanceof PageBaseActivity) {
            if (!isPreLoad()) {// 预加载的实例不清除返回键监听
                ((PageBaseActivity) getActivity()).setBackButtonClickListener(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the milliseconds spent paused: paused at 1000 and resumed at 6000 gives 5000.
        // mPauseTime is only set in onPause, so on a resume with no earlier pause it is still 0
        // and the raw current time is passed.
        mRealWebView.loadUrl(String.format("javascript:try{LightJSBridge.onAppResume(%s);}catch(e){}", System.currentTimeMillis() - mPauseTime));
    }

    @Override
    public void onPause() {
        super.onPause();
        mPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what onInitPage and onCreateContentView registered. Loading about:blank replaces
        // the current document so its scripts and media end with the page.
        SplitRuleRegister.getInstance().removeFoldStateChangeListener(foldStateChangeListener);
        //页面记录的离线包数据设置
        GmuOfflinePackManager.getInstance().recordOfflinePageOut(hasRecordPageInOfflineId);
        //清理webview页面
        if (mRealWebView != null) {
            mRealWebView.loadUrl("about:blank");
        }
        // The callback is static, so clearing it here affects every instance.
        if (mPluginCallback != null) {
            mPluginCallback = null;
        }

        // unregisterEventBroadcast sets the receiver to null, so a second call does nothing.
        unregisterEventBroadcast();
        HybridCore.getInstance().removeAppStateCallBacks(mAppStateCallback);
        if (mRedPointerManager != null) {
            mRedPointerManager.unRegister();
        }
    }

    public void addLeftButton(JSONObject obj, String markValue, String title, Bitmap bitmap, String url) {
        // The first left button is used when it is hidden, otherwise the second. A bitmap wins
        // over a title. With a mark value, badge slot 2 is shown and tagged; without one, the
        // badge is removed and the action is stored as the button tag for the click handler's
        // fallback.
        if (getHeader().getLeftBtn1().getVisibility() == View.GONE) {
            // 添加左按钮
            if (getHeader().getLeftBtn1().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getLeftBtn1().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getLeftBtn1().setVisibility(View.VISIBLE);

            mCustomLeftButtonTitle = title;
            mCustomLeftButtonBitmap = bitmap;
            mCustomLeftButtonAction = url;

            if (mCustomLeftButtonBitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomLeftButtonBitmap);
                getHeader().getLeftBtn1().setBackgroundDrawable(drawable);
                getHeader().getLeftBtn1().setText(null);
            } else if (mCustomLeftButtonTitle != null) {
                getHeader().getLeftBtn1().setText(mCustomLeftButtonTitle);
                getHeader().getLeftBtn1().setBackgroundDrawable(null);
            }

            //字符串,设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 2);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 2, markValue);
                if (getHeader().getLeftBtn1().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getLeftBtn1().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(2);
                getHeader().getLeftBtn1().setTag(mCustomLeftButtonAction);
            }
            getHeader().getLeftBtn1().requestLayout();
        } else {
            // 添加左按钮2
            if (getHeader().getLeftBtn2().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getLeftBtn2().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getLeftBtn2().setVisibility(View.VISIBLE);

            mCustomLeftButtonTitle2 = title;
            mCustomLeftButtonBitmap2 = bitmap;
            mCustomLeftButtonAction2 = url;

            if (mCustomLeftButtonBitmap2 != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomLeftButtonBitmap2);
                getHeader().getLeftBtn2().setBackgroundDrawable(drawable);
                getHeader().getLeftBtn2().setText(null);
            } else if (mCustomLeftButtonTitle2 != null) {
                getHeader().getLeftBtn2().setText(mCustomLeftButtonTitle2);
                getHeader().getLeftBtn2().setBackgroundDrawable(null);
            }

            //字符串，设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 3);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 3, markValue);
                if (getHeader().getLeftBtn2().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getLeftBtn2().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(3);
                getHeader().getLeftBtn2().setTag(mCustomLeftButtonAction2);
            }

            getHeader().getLeftBtn2().requestLayout();
        }
    }

    public void addRightButton(JSONObject obj, String markValue, String title, Bitmap bitmap, String url) {
        // Same slot rules as addLeftButton, with badge slots 0 and 1 for the first and second
        // right buttons.
        if (getHeader().getRightBtn1().getVisibility() == View.GONE) {
            // 添加右按钮
            if (getHeader().getRightBtn1().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getRightBtn1().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getRightBtn1().setVisibility(View.VISIBLE);
            mCustomRightButtonTitle = title;
            mCustomRightButtonBitmap = bitmap;
            mCustomRightButtonAction = url;

            if (mCustomRightButtonBitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomRightButtonBitmap);
                getHeader().getRightBtn1().setBackgroundDrawable(drawable);
                getHeader().getRightBtn1().setText(null);
            } else if (mCustomRightButtonTitle != null) {
                getHeader().getRightBtn1().setText(mCustomRightButtonTitle);
                getHeader().getRightBtn1().setBackgroundDrawable(null);
            }

            //字符串,设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 0);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 0, markValue);
                if (getHeader().getRightBtn1().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getRightBtn1().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(0);
                getHeader().getRightBtn1().setTag(mCustomRightButtonAction);
            }
        } else {
            // 添加右按钮2
            if (getHeader().getRightBtn2().getParent() instanceof FrameLayout) {
                ((FrameLayout) getHeader().getRightBtn2().getParent()).setVisibility(View.VISIBLE);
            }
            getHeader().getRightBtn2().setVisibility(View.VISIBLE);
            mCustomRightButtonTitle2 = title;
            mCustomRightButtonBitmap2 = bitmap;
            mCustomRightButtonAction2 = url;

            if (mCustomRightButtonBitmap2 != null) {
                BitmapDrawable drawable = new BitmapDrawable(mCustomRightButtonBitmap2);
                getHeader().getRightBtn2().setBackgroundDrawable(drawable);
                getHeader().getRightBtn2().setText(null);
            } else if (mCustomRightButtonTitle2 != null) {
                getHeader().getRightBtn2().setText(mCustomRightButtonTitle2);
                getHeader().getRightBtn2().setBackgroundDrawable(null);
            }

            //字符串,设置红点
            if (!TextUtils.isEmpty(markValue)) {

                mRedPointerManager.showRedPointer(obj, 1);
                mRedPointerManager.setRedPointTag(ResUtil.getID(getActivity(), "markTag"), 1, markValue);
                if (getHeader().getRightBtn2().getParent() instanceof FrameLayout) {
                    ((FrameLayout) getHeader().getRightBtn2().getParent()).setVisibility(View.VISIBLE);
                }

            } else {
                mRedPointerManager.deleteRedPointer(1);
                getHeader().getRightBtn2().setTag(mCustomRightButtonAction2);
            }
        }
    }

    @Override
    public void onLeft2ButtonClicked(View view) {
        // Only a null action reaches the superclass. An action with no known prefix is still
        // logged, and nothing else happens.
        String text = mCustomLeftButtonAction2;
        if (null == text) {
            text = (String) view.getTag();
        }
        if (null != text) {
            if (text.startsWith("http:") || text.startsWith("https://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("gmu://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("javascript:")) {
                mRealWebView.loadUrl(text);
            }
            informationCollect(text, "navi_left_1");
            return;
        } else {
            super.onLeft2ButtonClicked(view);
        }
    }

    @Override
    public void onRight2ButtonClicked(View view) {
        // An action with no known prefix calls the superclass handler and is still logged; a null
        // action goes straight to the superclass.
        String text = mCustomRightButtonAction2;
        if (null == text) {
            text = (String) view.getTag();
        }
        if (null != text) {
            if (text.startsWith("http:") || text.startsWith("https://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("gmu://")) {
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), text, null, null);
            } else if (text.startsWith("javascript:")) {
                mRealWebView.loadUrl(text);
            } else {
                super.onRight2ButtonClicked(view);
            }
            informationCollect(text, "navi_right_1");
        } else {
            super.onRight2ButtonClicked(view);
        }
    }

    //移除左侧按钮
    public void removeLeftButton() {
        // The second button is removed first when it is visible. The first button is removed only
        // when it carries a tag action or a badge mark, so a header button with neither stays.
        if (getHeader().getLeftBtn2().getVisibility() == View.VISIBLE) {
            // 删除左按钮2
            getHeader().getLeftBtn2().setVisibility(View.GONE);
            getHeader().getLeftBtn2().setText(null);
            getHeader().getLeftBtn2().setBackgroundDrawable(null);
            mCustomLeftButtonTitle2 = null;
            mCustomLeftButtonBitmap2 = null;
            mCustomLeftButtonAction2 = null;
            mRedPointerManager.deleteRedPointer(3);
        } else {
            String action = (String)getHeader().getLeftBtn1().getTag();
            String markTag = null;
            if (null != mRedPointView[2]) {
                markTag = (String) mRedPointView[2].getTag(ResUtil.getID(getActivity(), "markTag"));
            }
            if (null != action || null != markTag) {
                // 删除左按钮1
                getHeader().getLeftBtn1().setVisibility(View.GONE);
                getHeader().getLeftBtn1().setText(null);
                getHeader().getLeftBtn1().setBackgroundDrawable(null);
                mCustomLeftButtonTitle = null;
                mCustomLeftButtonBitmap = null;
                mCustomLeftButtonAction = null;
                mRedPointerManager.deleteRedPointer(2);
            }
        }

    }

    //移除右侧按钮
    public void removeRightButton() {

        // The first right button is hidden whenever the second is not visible, without the tag or
        // mark check used on the left side.
        if (getHeader().getRightBtn2().getVisibility() == View.VISIBLE) {
            // 删除右按钮2
            getHeader().getRightBtn2().setVisibility(View.GONE);
            getHeader().getRightBtn2().setText(null);
            getHeader().getRightBtn2().setBackgroundDrawable(null);
            mCustomRightButtonTitle2 = null;
            mCustomRightButtonBitmap2 = null;
            mCustomRightButtonAction2 = null;

            mRedPointerManager.deleteRedPointer(1);
        } else {
            // 删除右按钮1
            getHeader().getRightBtn1().setVisibility(View.GONE);
            getHeader().getRightBtn1().setText(null);
            getHeader().getRightBtn1().setBackgroundDrawable(null);
            mCustomRightButtonTitle = null;
            mCustomRightButtonBitmap = null;
            mCustomRightButtonAction = null;
            mRedPointerManager.deleteRedPointer(0);
        }
    }

    @Override
    public IWebviewInterface getWebView() {
        return mRealWebView;
    }

    @Override
    public Map<String, String> outputParams() {
        // Collects the current URL's query parameters by splitting on '?', then '&', then '='.
        // Example: a?x=1&y&z=a%20b gives x=1, y="" and z="a b". Only the text after the first '?'
        // is read, a value containing '=' keeps only its part before the second '=', and a
        // trailing fragment stays attached to the last value.
        String[] urlParts = getWebView().getUrl().split("\\?");
        Map<String, String> params = new HashMap<>();
        if (urlParts.length > 1) {
            String[] queryArray = urlParts[1].split("&");
            for (String s : queryArray) {
                String[] param = s.split("=");
                if (param.length > 1) {
                    params.put(param[0], URLDecoder.decode(param[1]));
                } else {
                    params.put(param[0], "");
                }
            }
        }
        return params;
    }

    @Override
    public void setPageLoadingListener(OnPageLoadListener listener) {
        this.pageLoadListener = listener;
    }

    //注册应用前后台状态回调
    private void setAPPStateListener() {
        HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
    }

    private String composeStartUrl() {

        // Returns mUrl when it is already set. Otherwise the URL is built from the startPage input
        // param by the WebView and stored in mUrl, and the input display adapter is registered
        // only on that first build. Returns null when neither source exists.
        String ret = mUrl;
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        if (mInputParam == null) {
            return null;
        }

        String startPage = mInputParam.optString("startPage");
        ret = mRealWebView.composeUrl(startPage, mGmuConfig);
        if (null != ret) {
            registerInputDisplayAdapter();
            mUrl = ret;
            return mUrl;
        } else {
            return null;
        }
    }

    //打开摄像头权限检查
    private boolean checkCameraPermission() {
        // Checks the camera permission against the package of the app-wide context, independent of
        // this fragment's activity.
        int perm = HybridCore.getInstance().getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, HybridCore.getInstance().getContext().getPackageName());
        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent();
        // The camera writes the photo to imageUri, passed as EXTRA_OUTPUT. The result reaches the
        // activity's onActivityResult with requestCode, and a null activity skips the launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定照片保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        if (activity != null)
            activity.startActivityForResult(intent, requestCode);
    }

    protected void reloadH5() {
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                // With an error page showing, history is cleared and the page reloads from
                // composeStartUrl(). That call returns the current mUrl when one is set, so both
                // branches load the same URL, and the first branch also stores it into mUrl.
                // Without an error page a plain reload runs.
                if (mErrorPage != null) {
                    mErrorPage.setVisibility(View.GONE);
                    mRealWebView.clearHistory();
                    String virtualDomain = GmuOfflinePackManager.getInstance().getVirtualDomain(mInputParam.optString("startPage"));
                    if (TextUtils.isEmpty(virtualDomain)) {
                        mUrl = composeStartUrl();
                        loadUrl(mUrl);
                    } else {
                        loadUrl(composeStartUrl());
                    }
                    mErrorPage = null;
                } else {
                    mRealWebView.reload();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //判断Activity所在的屏幕是否为折叠屏
        if (GmuUtils.isFoldingScreen()) {
            //如果展开或折叠屏之前视频全屏了，在屏幕状态变化之后不刷新h5
            if(videoFullScreenAction){
                videoFullScreenAction = false;
                return;
            }
            // On foldable screens the page reloads only if it enabled reloading for this page id
            // through WindowJSAPI. window.gmuViewportWidth is set for the new screen width either
            // way.
            Boolean enable = WindowJSAPI.PAGE_REFRESH_ENABLE_MAP.get(mPageId);
            if (Boolean.TRUE.equals(enable)) {
                reloadH5();
            }
            mRealWebView.evaluateJavascript("window.gmuViewportWidth=" + GmuSplitParamsReader.getGmuViewPortWidth(newConfig.screenWidthDp), null);
        }
        //通知H5窗口尺寸，窗口断点变化时另行通知H5
        if(mRealWebView !=null) {
            JSONObject windowSize = new JSONObject();//页面宽高
            JSONObject breakpoint = new JSONObject();//页面宽高断点
            // The window size in pixels, taken from the default display, is sent to the page on
            // every configuration change.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point outPoint = new Point();
            display.getSize(outPoint);
            try {
                windowSize.put("width",  outPoint.x);
                windowSize.put("height",   outPoint.y);
            } catch (JSONException e) {
                LogUtils.e("webgmu-WebGMUFragment", e.getMessage());
            }

            mRealWebView.evaluateJavascript("javascript:try{LightJSBridge.onWindowResize(" + windowSize.toString() + ")}catch(e){}", null);

            String windowWidthBreakPoint = SplitRuleRegister.getInstance().getWindowWidthBreakPoint(newConfig.screenWidthDp);
            String windowHeightBreakPoint = SplitRuleRegister.getInstance().getWindowHeightBreakPoint(newConfig.screenHeightDp);
            //窗口断点有变化，则通知JS
            if (!windowWidthBreakPoint.equals(lastWindowWidthBreakpoint) || !windowHeightBreakPoint.equals(lastWindowHeightBreakpoint)) {
                try {
                    breakpoint.put("windowWidthBreakpoint",  windowWidthBreakPoint);
                    breakpoint.put("windowHeightBreakpoint",  windowHeightBreakPoint);
                } catch (JSONException e) {
                    LogUtils.e("webgmu-WebGMUFragment", e.getMessage());
                }
                // The new breakpoints are stored only when they change, so onBreakpointChange
                // fires once per change, e.g. when the width class moves while the height class
                // stays.
                lastWindowWidthBreakpoint = windowWidthBreakPoint;
                lastWindowHeightBreakpoint = windowHeightBreakPoint;

                String js =  "javascript:try{LightJSBridge.onBreakpointChange(" + breakpoint.toString() + ")}catch(e){}";
                mRealWebView.evaluateJavascript(js, null);
            }
        }

    }

    public void initCustomSearchHeader(JSONObject customHeaderData, ISearchHeaderCallBack listener) {
        // Builds a new CustomSearchView on each call and attaches it to the header with the given
        // data and listener.
        CustomSearchView searchView = new CustomSearchView();
        searchView.init(getActivity(), getHeader(), customHeaderData, listener);
    }

    private void dealCustomTitleView(JSONObject customTitleJson) {
        // A non-null JSON shows the custom search header; null restores the default title view.
        if (customTitleJson != null) {
            //显示自定义导航栏
            if (getHeader() != null) {
                initCustomSearchHeader(customTitleJson, null);
            }
        } else {
            //移除自定义导航栏
            if (getHeader() != null) {
                getHeader().recoverDefaultTitleView();
            }
        }
    }

    private void registerEventBroadcast() {
        // Uses local broadcasts on the app-wide context; unregisterEventBroadcast removes the same
        // receiver from the same manager.
        IntentFilter eventChannel = new IntentFilter();
        eventChannel.addAction("EVENTCHANNEL_EMIT");
        eventChannel.addAction("EVENTCHANNEL_OFF");
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).registerReceiver(eventChannelReceiver, eventChannel);
    }

    private void unregisterEventBroadcast() {
        if (eventChannelReceiver != null) {
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).unregisterReceiver(eventChannelReceiver);
            eventChannelReceiver = null;
        }
    }

    private void dispatchEvents(String action, String eventName, String jsonString) {
        try {
            JSONObject params = new JSONObject();
            // The result extra carries the event JSON: args for an emit, callbackId for an off.
            // Subscriptions belong to this page when a bean's scope equals the WebView's current
            // URL, so subscriptions made under an earlier URL no longer match. A null extra or an
            // unknown event name ends in the catch below.
            JSONObject inputParam = new JSONObject(jsonString);
            String eventBeansId = inputParam.optString("eventBeans");
            ArrayList<EventBean> allBeansList = EventChannelManager.getInstance().getListData(eventName);
            ArrayList<EventBean> needRemoveBeansList = new ArrayList<>();
            if (action.equals("EVENTCHANNEL_EMIT")) {
                //向当前页面中订阅了该事件的回调派发事件
                JSONArray emits = new JSONArray();
                // The args value is forwarded as its string form. When args is missing, each emit
                // entry has no args key, because JSONObject.put with a null value removes the key.
                String data = inputParam.opt("args") == null ? null : inputParam.optString("args");
                for (EventBean eventBean : allBeansList) {
                    if (eventBean.getScope().equals(mRealWebView.getUrl())) {
                        JSONObject json = new JSONObject();
                        json.put("callbackId", eventBean.getCallBackId());
                        json.put("args", data);
                        emits.put(json);
                    }
                }

                // Example: two matching callbacks give
                // {"emits":[{"callbackId":..,"args":..},{...}],"eventName":name} passed to
                // onEventchannelEmit. Without matches nothing is sent.
                if (emits.length() > 0) {
                    params.put("emits", emits);
                    params.put("eventName", eventName);

                    if (mRealWebView != null) {
                        String javascriptString = "try{LightJSBridge.onEventchannelEmit(" + params.toString() + ");}catch(e){}";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mRealWebView.evaluateJavascript(javascriptString, null);
                        } else {
                            mRealWebView.loadUrl("javascript:" + javascriptString);
                        }
                    }
                }
            } else if (action.equals("EVENTCHANNEL_OFF")) {
                //关闭当前页面的eventchannel事件，未指定callbackId时关闭全部
                String offId = inputParam.optString("callbackId", null);
                for (EventBean eventBean : allBeansList) {
                    if (eventBean.getScope().equals(mRealWebView.getUrl())) {
                        if (TextUtils.isEmpty(offId)) {
                            needRemoveBeansList.add(eventBean);
                        } else {
                            if (offId.equals(eventBean.getCallBackId())) {
                                needRemoveBeansList.add(eventBean);
                            }
                        }
                    }
                }

                // The remaining beans are written back to the global map for this event name
                // before the page is told. offId is left out of the message when no callbackId was
                // given, since put with null removes the key.
                if (needRemoveBeansList.size() > 0) {
                    allBeansList.removeAll(needRemoveBeansList);
                    EventChannelManager.getInstance().updateGlobalEventMap(eventName, allBeansList);

                    params.put("offId", offId);
                    params.put("eventName", eventName);

                    if (mRealWebView != null) {
                        String javascriptString = "try{LightJSBridge.onEventchannelOff(" + params.toString() + ");}catch(e){}";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mRealWebView.evaluateJavascript(javascriptString, null);
                        } else {
                            mRealWebView.loadUrl("javascript:" + javascriptString);
                        }
                    }
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用于解密的WebResourceResponse数据
     *
     * @param urlStr 原文件地址
     * @return 可用于webview显示解密后的内容，如果地址不需要解密则返回null
     */
    private IWebViewClient.WebResourceResponseData getWebResourceResponseByEncryptData(String urlStr) {
        // Returns decrypted content only when an encrypt config exists for the URL and decryption
        // yields non-empty text. The MIME type comes from the URL's extension. getBytes() uses the
        // platform default charset, which is UTF-8 on Android, matching the declared encoding.
        String encryptConfig = GmuOfflinePackManager.getInstance().getEncryptConfigByUrl(urlStr);

        if (!TextUtils.isEmpty(encryptConfig)) {
            LogUtils.d("webgmu-WebGMUFragment", "[Decrypt] 找到配置: url=" + urlStr);

            // 获取解密后的内容
            String decryptContent = GmuOfflinePackManager.getInstance().getDecryptContentByUrl(urlStr);

            if (!TextUtils.isEmpty(decryptContent)) {
                ByteArrayInputStream data = new ByteArrayInputStream(decryptContent.getBytes());
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                IWebViewClient.WebResourceResponseData responseData = new IWebViewClient.WebResourceResponseData(
                        mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(urlStr)),
                        "UTF-8",
                        data);
                LogUtils.i("webgmu-WebGMUFragment", "[Decrypt] 解密成功: url=" + urlStr + ", size=" + decryptContent.length());
                return responseData;
            } else {
                LogUtils.e("webgmu-WebGMUFragment", "[Decrypt] DecryptFailed: url=" + urlStr + ", content is empty");
            }
        } else {
            LogUtils.d("webgmu-WebGMUFragment", "[Decrypt] 无配置: url=" + urlStr);
        }
        return null;
    }


    private void loadLocalMaxVersionFileOrShowErrorPage(String gmuResultCode, String errorCode, String errorMsg) {
        //开始读取本地最大版本里面的文件，若未读到，则显示错误页
        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(mUrl)) {
            GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamFallbackPathData(mUrl);
            String streamId = streamPathData.getStreamId();
            String streamFilePath = GmuManager.getInstance().getOfflineUpdateManager().getLocalMaxVersionFilePath(streamId);
            if (!TextUtils.isEmpty(streamFilePath)) {
                // isNeedClear makes doUpdateVisitedHistory clear the history when this URL, now
                // stored in mUrl by loadMUrl, is visited, so back does not return to the failed
                // page.
                String loadUrl = GmuUtils.appendUrl("file://" + streamFilePath, streamPathData.getStreamRelativeFilePath());
                LogUtils.d("webgmu-WebGMUFragment", "找到本地最大版本文件" + loadUrl);
                if (mErrorPage != null) {
                    mErrorPage.setVisibility(View.GONE);
                }
                mErrorPage = null;
                loadMUrl(loadUrl);
                isNeedClear = true;
            } else {
                LogUtils.d("webgmu-WebGMUFragment", "未找到本地最大版本，显示错误页");
                showErrorPage(gmuResultCode, errorCode, errorMsg);
            }
        }
    }

    private void loadOfflineResource(String url) {
        LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource开始: url=" + url);

        // A URL without a virtual domain loads unchanged. Otherwise the offline manager resolves
        // the domain asynchronously while the loading indicator shows.
        String vHostUrl = GmuOfflinePackManager.getInstance().getVirtualDomain(url);
        LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource获取虚拟域名: vHostUrl=" + vHostUrl);

        if (!TextUtils.isEmpty(vHostUrl)) {
            if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                processPageStartedAnimation();
                LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource请求离线数据: vHostUrl=" + vHostUrl);
                GmuManager.getInstance().getOfflineUpdateManager().requestOfflineData(this, vHostUrl, new IOfflineUpdateManager.Callback() {
                    @Override
                    public void result(OfflineResultData resultData) {
                        // The result is ignored once the activity is gone or finishing; the
                        // indicator is removed before any branch runs.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            processPageFinishedAnimation();
                            if (resultData.getErrorCode() == 1000) {
                                String offlineFileRootPath = resultData.getOfflineFileRootPath();
                                String pageUrl = url.replaceFirst("^https?://", "").replace(vHostUrl, offlineFileRootPath);
                                if (!url.startsWith("file://")) {
                                    pageUrl = "file://" + pageUrl;
                                }
                                LogUtils.i("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource回调: SUCCESS, pageUrl=" + pageUrl);
                                loadMUrl(pageUrl);
                            } else if (resultData.getErrorCode() == 1001) {
                                LogUtils.e("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource回调: FAIL, 显示错误页");
                                showErrorPage("20010201", "", "");
                            } else if (resultData.getErrorCode() == 1002) {
                                String url_vHostUrl = vHostUrl;
                                if (url.startsWith("file://")) {
                                    GmuStreamPathData streamPathData = GmuOfflinePackManager.getInstance().getStreamPathData(url);
                                    url_vHostUrl = "file://" + AppConfig.QII_LOCAL_STREAM_PATH + streamPathData.getStreamId() + File.separator + streamPathData.getStreamVersion();
                                }
                                String pageUrl = url.replaceFirst("^https?://", "").replace(url_vHostUrl, resultData.getFallbackPath().substring(0, resultData.getFallbackPath().lastIndexOf("/")));
                                LogUtils.w("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource回调: FALLBACK, pageUrl=" + pageUrl);
                                loadMUrl(pageUrl);
                            }
                            // On foldable screens the page is also told to reload with a cache
                            // bypass after the callback.
                            if (GmuUtils.isFoldingScreen()) {
                                mRealWebView.loadUrl("javascript:window.location.reload( true )");
                            }
                        } else {
                            LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource回调: Activity已销毁");
                        }
                    }
                });
            } else {
                LogUtils.e("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource: OfflineUpdateManager为null");
                showErrorPage("20010201", "", "");
            }
        } else {
            LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource: 无虚拟域名，直接加载url=" + url);
            loadMUrl(url);
        }
    }

    /**
     * WebView client that drives the loading indicator and loading state, injects the bridge when
     * a page finishes, recovers offline pages after errors and serves offline, fallback and
     * decrypted resources.
     */
    public class LightWebClient extends LightWebViewClient {

        @Override
        public void onPageStarted(IWebviewInterface webView, String url, Bitmap favicon) {
            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.onPageStarted] [PageLoad] 已开始: url=" + url);
            super.onPageStarted(webView, url, favicon);
            processPageStartedAnimation();

            // Offline page loads may never finish, so after `timeout` ms the loading animation is
            // stopped if loadingViewAdded is still set.
            if (!NetworkManager.getInstance().isNetworkConnected()) {
                //如果不联网，超时要主动关闭加载动画，此处加个延时任务
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (loadingViewAdded) {
                            //在主线程中关闭加载效果
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    processPageFinishedAnimation();
                                }
                            });
                        }
                    }
                };
                timer.schedule(task, timeout);
            }

            synchronized (this) {
                if (pageLoadListener != null) {
                    pageLoadListener.onLoading(true);
                }
                mIsLoading = true;
            }

            // The first start only records mUrl. A later start with a different URL undoes the
            // previous page's pull-refresh overrides.
            if (mCurNewUrl == null) {
                mCurNewUrl = mUrl;
            } else if (mCurNewUrl != null && !mCurNewUrl.equals(url)) {
                //url变化时还原背景色和下拉刷新开关
                recoverBackgroundColor();
                recoverPullRefreshSwitch();
                mCurNewUrl = url;
            }
        }

        @Override
        public void onPageFinished(final IWebviewInterface view,String url) {
            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.onPageFinished] [PageLoad] 已完成: url=" + url);
            super.onPageFinished(view,url);
            // URLs with a fragment are also reported as onSinglePageFinished messages.
            if(url.contains("#")){
                onMessage("onSinglePageFinished", url);
            }
            if(mGmuConfig!=null){
            JSONObject config = mGmuConfig.getConfig();
                // The bridge is injected unless injectHybridJs is explicitly false; without any
                // GMU config nothing is injected. The script returns early when LightJSBridge
                // already exists, so injecting twice into one document has no further effect. On
                // first run it defines call and callSync over the hsbridge interface, keeps
                // callbacks keyed hsbcb_<n>, makes pageShouldBack answer 'true', and dispatches a
                // deviceready DOM event.
                if (config == null || !config.has("injectHybridJs") || config.optBoolean("injectHybridJs")) {
                    final String hsbridge = "(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callSync:callSync,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callSync(action,param){var data=hsbridge.execSync(url,action,JSON.stringify(param));var result=JSON.parse(data);return result}function callbackFromNative(callbackid,result,keepalive){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result);if(!keepalive){delete callbacks[callbackid]}}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(hsbridge,null);
                        } else {
                            view.loadUrl("javascript:"+hsbridge);
                        }
                        /**小程序加载完毕后加载console*/
                        if (config != null && config.has("enableConsole") && config.optBoolean("enableConsole")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript(JSFileConstants.Console, null);
                            } else {
                                view.loadUrl("javascript:"+JSFileConstants.Console);
                            }
                        }
                    }
            }
            // Only the first finished page sends onPageAppear from here.
            if (isloadViewAppear) {
                notifyPageAppear();
                isloadViewAppear = false;
            }
            // Completes the back navigation begun in onBackButtonClicked by hiding the error page
            // once the earlier page has finished.
            if (shouldDismissErrorPageOnPageFinish && mErrorPage != null) {
                mErrorPage.setVisibility(View.GONE);
                mErrorPage = null;
                shouldDismissErrorPageOnPageFinish = false;
            }
            // Announces every finished page with a LIGHTVIEV_PREVIEW_COMPLETE local broadcast.
            Intent intent = new Intent();
            intent.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
            processPageFinishedAnimation();
            synchronized (this) {
                if (pageLoadListener != null) {
                    pageLoadListener.onLoading(false);
                }
                mIsLoading = false;
            }
            // 停止刷新
            mXPullRefreshView.stopRefresh();
            mXPullRefreshView.stopLoadMore();

            IWebviewInterface webview = mRealWebView;
            String title = webview.getTitle();
            // A document title is skipped when it appears inside the URL, e.g. a page titled with
            // its own file name, and then the subtitle is fetched.
            if (!isUseCustomTitle) {
                if (webview.getUrl() != null && !TextUtils.isEmpty(title)
                        && !webview.getUrl().contains(title) && !isUseCustomTitle) {
                    if(isPage()){
                        if (!isPreLoad()) {
                            setTitle(title);
                        }
                        save2GmuConfig("title", title);
                    }

                }
                fetchSubtitle();
            }

            // Same app-jump hand-off as in onVisible, except that here the preference entries are
            // removed before the delayed call runs.
            if (getActivity() != null && !getActivity().isFinishing()) {
                SharedPreferences preferences = getActivity().getSharedPreferences("gmu",
                        Activity.MODE_PRIVATE);
                String urlScheme = preferences.getString("urlSchemeKey", "");
                if (!TextUtils.isEmpty(urlScheme)) {
                    final JSONObject appJumpParams = new JSONObject();
                    try {
                        appJumpParams.put(urlScheme, preferences.getString(urlScheme, ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("urlSchemeKey");
                    editor.remove(urlScheme);
                    editor.apply();
                    mRealWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String appJumpJS = "try{LightJSBridge.onAppJump(" + appJumpParams.toString() + ");}catch(e){}";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                mRealWebView.evaluateJavascript(appJumpJS, null);
                            } else {
                                mRealWebView.loadUrl("javascript:" + appJumpJS);
                            }
                        }
                    }, 1000);

                }
            }
            // The scheme callback also runs after each finished page, so a launch that arrived
            // during loading is delivered once the page can receive it.
            schemeCallback();
        }

        @Override
        public void onReceivedError(IWebviewInterface view, IWebResourceRequest request, IWebResourceError error) {
            String url = request.getUrl().toString();
            LogUtils.e("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad] 错误: url=" + url + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());
            super.onReceivedError(view, request, error);

            int errorCode = error.getErrorCode();
            // A failing fallback URL, for any resource, tries the newest local package version.
            // Otherwise only main-frame failures and app.js failures count. A local offline
            // package has its version folder deleted and its stream's fallback loaded, and when no
            // valid fallback exists, error page 20010200 is shown.
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]拦截到fallback报错,准备找本地最大------>" + url + ",errorCode=" + errorCode + "errMsg =" + error.getDescription());
                loadLocalMaxVersionFileOrShowErrorPage("20010200",
                        String.valueOf(errorCode), String.valueOf(error.getDescription()));
            } else {
                if (request.isForMainFrame() || url.endsWith("/app.js")) {
                    if (GmuOfflinePackManager.getInstance().isLocalOfflinePack(url)) {
                        LogUtils.w("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]加载本地离线包地址" + url + " 出错");
                        // 如果是本地离线包文件，则删除下载的离线包文件
                        GmuStreamPathData streamPathData = GmuOfflinePackManager.getInstance().getStreamPathData(url);
                        String deleteDocPath = AppConfig.QII_LOCAL_STREAM_PATH + streamPathData.getStreamId()
                                + File.separator + streamPathData.getStreamVersion();
                        if (new File(deleteDocPath).exists()) {
                            GmuUtils.deleteFolder(deleteDocPath);
                            LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]删除离线包文件夹" + deleteDocPath);
                        }

                        // 获取fall back地址
                        String fallbackStreamUrl = GmuOfflinePackManager.getInstance().getOfflineFallbackPath(streamPathData.getStreamId());
                        // 加载fall back地址
                        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(fallbackStreamUrl)) {
                            // Example: stream S, version 1, a failing URL containing
                            // S/1/pages/a.html and a fallback ending in /web/index.html give a URL
                            // ending in /web/pages/a.html.
                            String originDomain = streamPathData.getStreamId() + File.separator + streamPathData.getStreamVersion();
                            String fallbackUrl = fallbackStreamUrl.substring(0, fallbackStreamUrl.lastIndexOf("/"))
                                    + url.substring(url.indexOf(originDomain) + originDomain.length());
                            LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]使用fallback地址加载" + fallbackUrl);
                            loadMUrl(fallbackUrl);
                            isNeedClear = true;
                            return;
                        }
                    }
                    LogUtils.e("webgmu-WebGMUFragment", "HLERROR-web-20010200"
                            + ", URL = " + request.getUrl() + ",errorCode = " + error.getErrorCode() + ",errorMsg = " + error.getDescription());
                    showErrorPage("20010200",
                            String.valueOf(error.getErrorCode()), String.valueOf(error.getDescription()));
                }
            }
        }

        @Override
        public void onReceivedError(IWebviewInterface view, int errorCode, String description, String failingUrl) {
            LogUtils.e("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad] 错误: url=" + failingUrl + ", errorCode=" + errorCode + ", description=" + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On M and later this returns after logging and the superclass call, and error
            // handling is left to the request-based overload above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(failingUrl)) {
                LogUtils.d("webgmu-WebGMUFragment", "拦截到fallback报错------>" + failingUrl + ",errorCode=" + errorCode + "errMsg =" + description);
                loadLocalMaxVersionFileOrShowErrorPage("20010200", String.valueOf(errorCode), description);
            } else {
                LogUtils.e("webgmu-WebGMUFragment", "HLERROR-web-20010200"
                        + ", URL = " + failingUrl + ",errorCode = " + errorCode + ",errorMsg = " + description);
                showErrorPage("20010200", String.valueOf(errorCode), description);
            }
        }

        @Override
        public void onReceivedHttpError(IWebviewInterface view, IWebResourceRequest request, IWebResourceResponse errorResponse) {
            int errorCode = errorResponse.getStatusCode();
            // HTTP errors on fallback URLs recover only for main-frame requests. Other main-frame
            // errors show the error page, and subresource errors only reach the superclass.
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(request.getUrl().toString())) {
                LogUtils.d("webgmu-WebGMUFragment", "拦截到fallback报错------>" + request.getUrl().toString() + ",errorCode=" + errorCode + "errMsg =" + errorResponse.getReasonPhrase());
                if (request.isForMainFrame()) {
                    LogUtils.d("webgmu-WebGMUFragment", "拦截到fallback报错------>" + request.getUrl().toString() + ",是主资源，开启修复");
                    loadLocalMaxVersionFileOrShowErrorPage("20010200", String.valueOf(errorCode),
                            errorResponse.getReasonPhrase());
                }
            } else if (request.isForMainFrame()) {
                LogUtils.e("webgmu-WebGMUFragment", "HLERROR-web-20010200"
                        + ",URL=" + request.getUrl() + ",errorCode = " + errorResponse.getStatusCode() + ",errorMsg = " + errorResponse.getReasonPhrase());
                showErrorPage("20010200", String.valueOf(errorResponse.getStatusCode()), errorResponse.getReasonPhrase());
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }


        @Override
        public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, IWebResourceRequest request) {
            // Delegates unchanged to the superclass.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, String url) {
            // A virtual-host resource is resolved through the offline manager. The calling thread
            // waits on the latch until the callback sets a local file URL (code 1000) or a
            // fallback URL (code 1002). The response is then decrypted content when configured,
            // otherwise the raw file or the remote resource.
            if (GmuOfflinePackManager.getInstance().checkVhostResourceUrl(url)) {
                LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [VirtualURL] 已检测: url=" + url);
                final GmuOfflinePackManager.VhostResourceData vhostResourceData = GmuOfflinePackManager.getInstance().parseVhostResourceData(url);
                if (vhostResourceData != null) {
                    LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [VirtualURL] 已解析: vhostName=" + vhostResourceData.getVhostName() + ", relativePath=" + vhostResourceData.getRelativePath());
                    final String[] resultPath = new String[1];
                    final CountDownLatch cdl = new CountDownLatch(1);
                    // The manager's lookup domain is the vhost name with a fixed suffix appended.
                    GmuManager.getInstance().getOfflineUpdateManager().requestOfflineData(getActivity(), vhostResourceData.getVhostName() + ".vhost.light.com", new IOfflineUpdateManager.Callback() {
                        @Override
                        public void result(OfflineResultData result) {
                            // 判断是否加载离线包路径
                            if (result.getErrorCode() == 1000) {
                                String path = result.getOfflineFileRootPath();
                                if (path.endsWith("/")) {
                                    path = path.substring(0, path.length() - 1);
                                }
                                // 离线包地址加载本地路径
                                resultPath[0] = "file://" + path + vhostResourceData.getRelativePath();
                                LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [OfflinePkg] 返回本地路径: path=" + resultPath[0]);
                            } else if (result.getErrorCode() == 1002) {
                                resultPath[0] = result.getFallbackPath().substring(0, result.getFallbackPath().lastIndexOf("/")) + vhostResourceData.getRelativePath();
                                LogUtils.w("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Fallback] FallbackURLReturned: path=" + resultPath[0]);
                            }
                            cdl.countDown();
                        }
                    });
                    // Interruption while waiting becomes a RuntimeException.
                    try {
                        cdl.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // When the callback returned neither code, resultPath stays null and the
                    // request falls through to the superclass.
                    if (!TextUtils.isEmpty(resultPath[0])) {
                        // 合并加密判断
                        IWebViewClient.WebResourceResponseData decryptResponseData = getWebResourceResponseEncryptData(resultPath[0]);
                        if (decryptResponseData != null) {
                            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] 返回密文: url=" + url + ", mimeType=" + decryptResponseData.getMimeType() + ", encoding=" + decryptResponseData.getEncoding());
                            return decryptResponseData;
                        }
                        IWebViewClient.WebResourceResponseData webResourceResponseData = getWebResourceResponseData(resultPath[0]);
                        if (webResourceResponseData != null) {
                            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] 返回明文: url=" + url + ", mimeType=" + webResourceResponseData.getMimeType() + ", encoding=" + webResourceResponseData.getEncoding());
                            return webResourceResponseData;
                        }
                    }
                }
            } else {
                // A URL that is not a virtual-host resource is intercepted only when encrypted
                // content is available for it.
                IWebViewClient.WebResourceResponseData webResourceResponseData = getWebResourceResponseEncryptData(url);

                if (null != webResourceResponseData) {
                    LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] ReturnedNonVirtualEncrypted: url=" + url + ", mimeType=" + webResourceResponseData.getMimeType());
                    return webResourceResponseData;
                }
            }
            LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] 未拦截: url=" + url);
            return super.shouldInterceptRequest(view, url);
        }

        private IWebViewClient.WebResourceResponseData getWebResourceResponseEncryptData(String url) {
            LogUtils.d("webgmu-WebGMUFragment", "[Encrypt] 检查开始: url=" + url);
            if (url.startsWith("file://")) {
                // 1. 检查 html 和 js 文件的安全
                if (GmuOfflinePackManager.getInstance().needOfflineCheckSafe(url)) {
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                    // 2. 如果extension为html或js则同步解密，若不为html或js则异步解密
                    if ("html".equalsIgnoreCase(fileExtension) || "js".equalsIgnoreCase(fileExtension)) {
                        SafeResourceLoader.getInstance().loadSafeDataForCoreURLSync(url);
                    } else {
                        SafeResourceLoader.getInstance().loadSafeDataForURL(url, null);
                        return getWebResourceResponseByEncryptData(url);
                    }
                }
                // 3. 检查解密文件的返回 有解密返回解密文件
                IWebViewClient.WebResourceResponseData data = getWebResourceResponseByEncryptData(url);
                if (data != null) {
                    LogUtils.i("webgmu-WebGMUFragment", "[Encrypt] 返回解密资源: url=" + url);
                    return data;
                }
            } else if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                LogUtils.d("webgmu-WebGMUFragment", "[Encrypt] FallbackURLCheck: url=" + url);
                IWebViewClient.WebResourceResponseData data = getWebResourceResponseByEncryptData(url);
                if (data != null) {
                    LogUtils.i("webgmu-WebGMUFragment", "[Encrypt] FallbackDecryptedReturned: url=" + url);
                    return data;
                } else {
                    LogUtils.d("webgmu-WebGMUFragment", "[Encrypt] NoEncryptionNeeded: url=" + url);
                }
            }
            return null;
        }

        private IWebViewClient.WebResourceResponseData getWebResourceResponseData(String url) {
            if (url.startsWith("file://")) {
                try {
                    return new IWebViewClient.WebResourceResponseData(MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap
                                    .getFileExtensionFromUrl(url)),
                            "UTF-8",
                            new FileInputStream(url.substring(7)));
                } catch (FileNotFoundException e) {
                    LogUtils.w("webgmu-WebGMUFragment","文件资源不存在" + url);
                    return null;
                }
            }else if (GmuUtils.isHttpPath(url)){
                InputStream inputStream = ResourceReCoverUtil.getRemoteUrlResource(url);
                return new IWebViewClient.WebResourceResponseData(MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                        "UTF-8",
                        inputStream);
            }
            return null;
        }

        public LightWebClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {

            Uri uri = null;
            if (url != null) {
                uri = Uri.parse(url);
            }
            if (uri != null) {
                String path = uri.getPath();
                if (path != null) {
                    // Downloadable files and jpg, jpeg, png and gif images (extension matched
                    // case-insensitively) are downloaded instead of opened. Returning true stops
                    // the navigation, and the finish listener removes the indicator.
                    boolean isDownloadUrl = (FileTool.isSupportFile(path)
                            || path.toLowerCase().endsWith(".jpg")
                            || path.toLowerCase().endsWith(".jpeg")
                            || path.toLowerCase().endsWith(".png")
                            || path.toLowerCase().endsWith(".gif"));
                    if (isDownloadUrl) {
                        showProgressBar = false;
                        processPageStartedAnimation();

                        downloadFile(url);
                        setDownLoadFinishListener(new DownLoadFinishListener() {
                            @Override
                            public void downLoadFinish() {
                                processPageFinishedAnimation();
                            }
                        });
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(IWebviewInterface view, ISslErrorHandler handler, ISslError error) {
            // Debuggable builds cancel the load. Release builds, and a failed package lookup, use
            // the superclass handling.
            if (getActivity() != null) {
                String packageName = getActivity().getPackageName();
                PackageManager pm = getActivity().getPackageManager();
                try {
                    boolean debuggable = ((pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                    if (debuggable) {
                        Log.e("shill", "onReceivedSslError");
                        handler.cancel();
                    } else {
                        super.onReceivedSslError(view, handler, error);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        }

        @Override
        public void doUpdateVisitedHistory(IWebviewInterface view,
                                           String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // After a recovery load, the history is cleared the first time mUrl is visited, and
            // the flag is reset so later visits keep their history.
            if (isNeedClear) {
                if (url.equals(mUrl)) {
                    isNeedClear = false;
                    mRealWebView.clearHistory();
                }
            }
        }


    }

    class LightChromeClient extends LightWebChromeClient {

        public LightChromeClient() {
            // Captures showProgressBar and mProgressBarColor when constructed, and
            // onCreateContentView builds this client only after reading both values.
            super(mRealWebView, showProgressBar, R.drawable.progressbar_bg, mProgressBarColor, webgmuContentLayout);
        }

        @Override
        public boolean onShowLightCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
            //全屏时隐藏下拉刷新视图、标签栏和头部栏
            if (super.onShowLightCustomView(view, callback)) {
                mXPullRefreshView.setVisibility(View.GONE);
                setImmersiveMode(true);
                if (mTabBarStatusListener != null) {
                    mTabBarStatusListener.setStatus(0);
                }
                getHeader().setVisibility(View.GONE);
                ((PageBaseActivity) getActivity()).getBaseLayout().getFillEmptyPositionView().setVisibility(View.GONE);
                // A landscape video flips the orientation. videoFullScreenAction tells
                // onConfigurationChanged to skip the foldable reload for the configuration change
                // that follows.
                if (myWebViewClient.isLandscapeVideo()) {
                    videoFullScreenAction = true;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

            // Always reports the custom view as handled, whether or not the superclass showed it.
            return true;
        }

        @Override
        public void onGmuHideCustomView() {
            if (getActivity() != null) {
                mXPullRefreshView.setVisibility(View.VISIBLE);
                super.onGmuHideCustomView();
                if (mTabBarStatusListener != null) {
                    mTabBarStatusListener.setStatus(1);
                }
                // The same flag guards the configuration change caused by returning to portrait.
                if (myWebViewClient.isLandscapeVideo()) {
                    videoFullScreenAction = true;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }

        @Override
        public boolean onGmuConsoleMessage(IConsoleMessage consoleMessage) {
            try {
                // ERROR messages are also written to the native log. Levels map for the preview
                // log as follows: LOG and INFO to info, ERROR to error, WARNING to warn, DEBUG and
                // TIP to debug, and any other level to info.
                if (consoleMessage != null && !TextUtils.isEmpty(consoleMessage.message())) {
                    if ("ERROR".equals(consoleMessage.messageLevel().toString())) {
                        LogUtils.e("webgmu-WebGMUFragment",consoleMessage.message());
                    }
                }
                if (HybridCore.getAppPreviewLogManager() != null) {

                    if (consoleMessage != null && consoleMessage.messageLevel() != null) {
                        String level = "debug";
                        if ("LOG".equals(consoleMessage.messageLevel().toString())) {
                            level = "info";
                        } else if ("ERROR".equals(consoleMessage.messageLevel().toString())) {
                            level = "error";
                        } else if ("INFO".equals(consoleMessage.messageLevel().toString())) {
                            level = "info";
                        } else if ("WARNING".equals(consoleMessage.messageLevel().toString())) {
                            level = "warn";
                        } else if ("DEBUG".equals(consoleMessage.messageLevel().toString())
                                || "TIP".equals(consoleMessage.messageLevel().toString())) {
                            level = "debug";
                        } else {
                            level = "info";
                        }
                        HybridCore.getAppPreviewLogManager().saveLog(level, consoleMessage.message(), consoleMessage.sourceId(), "" + System.currentTimeMillis());
                    }
                }


                // With enableConsole, LOG and ERROR messages are appended to a JSON array string
                // in the webconsole preferences.
                if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("enableConsole") && mGmuConfig.getConfig().getBoolean("enableConsole")) {
                    String customJson = "";
                    if ("LOG".equals(consoleMessage.messageLevel().toString())) {
                        customJson = "{\"level\":\"INFO\",\"log\":" + JSONObject.quote(consoleMessage.message()) + "}";
                    } else if ("ERROR".equals(consoleMessage.messageLevel().toString())) {
                        customJson = "{\"level\":\"" + consoleMessage.messageLevel() + "\",\"log\":" + JSONObject.quote(consoleMessage.message()) + "}";
                    }
                    if (!"".equals(customJson)) {
                        SharedPreferences sf = HybridCore.getInstance().getPageManager().getCurrentActivity().getSharedPreferences("webconsole", Context.MODE_PRIVATE);
                        if (!"".equals(sf.getString("console", ""))) {
                            // The closing ']' is cut off and ',entry]' is appended. Example: [A]
                            // plus B becomes [A,B]; an empty store starts as [B].
                            String result = sf.getString("console", "").substring(0, sf.getString("console", "").length() - 1) + "," + customJson + "]";
                            SharedPreferences.Editor editor = sf.edit();
                            editor.putString("console", result);
                            editor.apply();
                        } else {
                            SharedPreferences.Editor editor = sf.edit();
                            editor.putString("console", "[" + customJson + "]");
                            editor.apply();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.onGmuConsoleMessage(consoleMessage);
        }


        @Override
        public boolean onJsAlert(IWebviewInterface webview, String url, String message, IJsResult result) {

            try {
                // The alert text is stored in the same format as console logs and sent to the
                // plugin callback as {"result":[{"level":"INFO","log":message}]}.
                if (flagAlert) {
                    String customJson = "{\"level\":\"INFO\",\"log\":" + JSONObject.quote(message) + "}";
                    SharedPreferences sf = HybridCore.getInstance().getPageManager().getCurrentActivity().getSharedPreferences("webconsole", Context.MODE_PRIVATE);
                    if (!"".equals(sf.getString("console", ""))) {
                        String r = sf.getString("console", "").substring(0, sf.getString("console", "").length() - 1) + "," + customJson + "]";
                        SharedPreferences.Editor editor = sf.edit();
                        editor.putString("console", r);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = sf.edit();
                        editor.putString("console", "[" + customJson + "]");
                        editor.apply();
                    }
                    JSONObject data = new JSONObject();
                    JSONObject resultData = new JSONObject();
                    JSONArray dataArray = new JSONArray();
                    data.put("level", "INFO");
                    data.put("log", message);
                    dataArray.put(data);
                    resultData.put("result", dataArray);
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(resultData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The alert is always confirmed. true, meaning handled, is returned only when
            // flagAlert was set, and the flag is reset for the next alert.
            result.confirm();
            if (flagAlert) {
                flagAlert = false;
                return true;
            } else {
                return false;
            }

        }

        @Override
        public void onReceivedTitle(IWebviewInterface webview, String title) {
            super.onReceivedTitle(webview, title);
            // Same title rules as onPageFinished: a preloaded fragment saves the title without
            // touching the header.
            if (!isUseCustomTitle) {
                if (isPage()) {
                    if (!isPreLoad()) {
                        setTitle(title);
                    }
                    save2GmuConfig("title", title);
                }
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final IWebChromeClient.GeolocationPermissionsCallback callback) {
            final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // On M and later, missing fine location triggers a runtime request, and the origin is
            // granted, and retained, only on success. When the permission is already held, or on
            // older versions, the grant is immediate. The superclass is called afterwards in every
            // case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(HybridCore.getInstance().getPageManager().getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    PermissionsHelper.checkPermission(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                            permissions, new PermissionCallBack() {
                                @Override
                                public void onSucessed(Bundle bundle) {
                                    callback.invoke(origin, true, true);
                                }

                                @Override
                                public void onFailed(Bundle bundle) {
                                }
                            });
                } else {
                    callback.invoke(origin, true, true);
                }

            } else {
                callback.invoke(origin, true, true);
            }

            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    /**
     * Client for the error-page WebView. It uses the same loading indicator and offline timeout as
     * LightWebClient, and when a page finishes it injects the bridge, the console and an optional
     * remote script into mErrorPage.
     */
    private class MyErrorPageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            processPageStartedAnimation();
            // Offline loads may never finish, so the indicator is removed after timeout
            // milliseconds if it is still showing.
            if (!NetworkManager.getInstance().isNetworkConnected()) {
                // 无网络时，超时后结束加载动画
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (loadingViewAdded) {
                            Handler childHandler = new Handler(Looper.getMainLooper());
                            Runnable childRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    processPageFinishedAnimation();
                                }
                            };
                            childHandler.post(childRunnable);
                        }
                    }
                }, timeout);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            processPageFinishedAnimation();
            String script;
            try {
                if (mErrorPage != null) {
                    // Injection runs unless injectHybridJs is false. getBoolean throws
                    // JSONException for values that are not booleans or 'true'/'false' strings,
                    // and the catch below handles it.
                    if (mGmuConfig.getConfig() == null || !mGmuConfig.getConfig().has("injectHybridJs") || ((mGmuConfig.getConfig() != null) && mGmuConfig.getConfig().getBoolean("injectHybridJs"))) {
                        // 向错误页注入桥接脚本
                        for (int i = 0; i < mJsToInject.length; i++) {
                            script = "";
                            // Console injection requires enableConsole. Every other case leaves
                            // script empty and evaluates an empty string.
                            if ("console.js".equals(mJsToInject[i]) && (mGmuConfig.getConfig() != null) && mGmuConfig.getConfig().has("enableConsole") && mGmuConfig.getConfig().getBoolean("enableConsole")) {
                                script = JSFileConstants.Console;
                            } else if ("hsbridge.js".equals(mJsToInject[i])) {
                                script = "(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callSync:callSync,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callSync(action,param){var data=hsbridge.execSync(url,action,JSON.stringify(param));var result=JSON.parse(data);return result}function callbackFromNative(callbackid,result,keepalive){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result);if(!keepalive){delete callbacks[callbackid]}}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                mErrorPage.evaluateJavascript(script, null);
                            } else {
                                mErrorPage.loadUrl("javascript:" + script);
                            }
                        }
                    }

                    // 若需要注入远程脚本，则通过动态在body下插入script节点的形式加载
                    boolean needScriptInject = (((mGmuConfig.getConfig() == null) || !mGmuConfig.getConfig().has("enableInjectRemoteScript")
                            || ((mGmuConfig.getConfig() != null) && mGmuConfig.getConfig().getBoolean("enableInjectRemoteScript")))
                            && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("append_script"));
                    // A remote script is added when enableInjectRemoteScript is missing or true
                    // and the input params carry append_script.
                    if (needScriptInject) {
                        // JSONObject.quote turns the script URL into a quoted, escaped JavaScript
                        // string literal for the src assignment.
                        script = "var newscript = document.createElement(\"script\");newscript.src=" + JSONObject.quote(mGmuConfig.getInputParams().optString("append_script")) + ";";
                        script = script + "document.body.appendChild(newscript);";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mErrorPage.evaluateJavascript(script, null);
                        } else {
                            mErrorPage.loadUrl("javascript:" + script);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
