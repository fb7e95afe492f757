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
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.webview.manager.GmuCookieFactory;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.update.GmuOfflinePackManager;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web GMU page. It bridges H5 and native for back handling, pull-down refresh, tab bar events,
 * app state, screenshots and fold state. It also routes loads through offline packs with a
 * fallback.
 */
public class WebGMUFragment extends CommonWebFragment {
    private static final String TAG = "webgmu-WebGMUFragment";
    private OnPageLoadListener pageLoadListener;
    private Boolean addploadFlag = false;
    private Bitmap mCustomLeftButtonBitmap;
    private Bitmap mCustomRightButtonBitmap;
    private String mCustomLeftButtonAction;
    private String mCustomLeftButtonTitle;
    private String mCustomLeftButtonAction2;
    private String mCustomLeftButtonTitle2;
    private Bitmap mCustomLeftButtonBitmap2;
    private Bitmap mCustomRightButtonBitmap2;
    private String mCustomRightButtonAction;
    private String mCustomRightButtonTitle;
    private String mCustomRightButtonAction2;
    private String mCustomRightButtonTitle2;
    private String mAcceptType;
    private String mCurNewUrl;
    private boolean mIsFirstLoad = true;
    private Boolean schemeflag = false;
    private long mResumePeriod = 0;
    private int timeout = 1200;
    private Boolean flagAlert = false;
    private boolean mIsModifyPullSwitch ;
    private boolean mIsModifyPullBackgroundColor;
    private RedPointerManager mRedPointerManager;
    private BadgeRedView[] mRedPointView;
    private boolean refreshOnConfigurationChange = true;
    private View gifimageView;
    private Boolean observeScreenShot = false;
    private ScreenShotListenManager mScreenShotListenManager = null;
    private LightWebClient myWebViewClient = new LightWebClient();
    private boolean isloadViewAppear = true;
    private boolean shouldDismissErrorPageOnPageFinish = false;
    private ProgressBar mProgressBar = null;
    private boolean showProgressBar = false;
    private int mProgressBarColor;
    private boolean isNeedClear = false;
    private boolean videoFullScreenAction = false;  //用于判断是否是视频全屏按钮点击
    private static IPluginCallback mPluginCallback;
    private String hasRecordPageInOfflineId;

    private String lastWindowWidthBreakpoint = "";
    private String lastWindowHeightBreakpoint = "";

    // 设置插件语言栈给webGmuFragment调用
    public static void setPluginCallback(IPluginCallback pPluginCallback) {
        // This is static, so it is shared by all instances, and the last caller wins.
        mPluginCallback = pPluginCallback;
    }

    /**
     * 判断是否还能下拉刷新
     * @return true 标识已到达顶部，不能下拉;false反之
     */
    @Override
    public Boolean computeScrollVerticalDistance() {
        // Returns true when the web view is at its top or is not visible, which blocks pull-down
        // refresh.
        if (!mRealWebView.canScrollVertically(-1) || mRealWebView.getVisibility() != View.VISIBLE) {
            return true;
        }
        return false;

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateContentView(inflater, container, savedInstanceState);
        if (mGmuConfig != null && mGmuConfig.getConfig() != null) {
            // The config value is the default. Input params override it only when they contain the
            // key, so an absent key does not reset it to false.
            showProgressBar = mGmuConfig.getConfig().optBoolean("showProgressBar");
        }
        if (mGmuConfig != null && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("showProgressBar")) {
            showProgressBar = mGmuConfig.getInputParams().optBoolean("showProgressBar");
        }
        // The style color is used if present, otherwise the blue default. Input params win when
        // present. A string Color.parseColor cannot parse falls back to the default instead of
        // throwing.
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
        GmuCookieFactory.getInstance().getCookieManager(mRealWebView).setAcceptCookie(true);
        mRedPointView = new BadgeRedView[4];
        mRealWebView.setTag(mPageId);
        mRealWebView.setWebChromeClient(new LightChromeClient());
        mRealWebView.setWebViewClient(myWebViewClient);
        // This exposes the fragment to page scripts as window.callnativemethod. Every injected
        // script in this class reports back through that name.
        mRealWebView.addJavascriptInterface(this, "callnativemethod");
        // disableWebCache forces LOAD_NO_CACHE. Otherwise, online uses LOAD_DEFAULT and offline
        // uses cached pages first. Network state is read once here and is not updated later.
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

        // When input params carry disableWebCache, they override whatever the config chose above.
        if(mInputParam != null && mInputParam.has("disableWebCache")) {
            if (mInputParam.optBoolean("disableWebCache",false)) {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else if (NetworkManager.getInstance().isNetworkConnected()) {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                mRealWebView.getWebSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
        // Mixed content mode and third-party cookies are only set on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRealWebView.getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            GmuCookieFactory.getInstance().getCookieManager(mRealWebView).setAcceptThirdPartyCookies(mRealWebView, true);
        }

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
        setAPPStateListener();
        //注册eventbroadcast监听
        registEventBroadCast();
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
        this.mUrl = url;
        if (mErrorPage != null) {
            mErrorPage.setVisibility(View.GONE);
            mErrorPage = null;
        }
        Uri uri = Uri.parse(url);
        boolean isDown = false;
        // Download types are handed to the download path and never loaded in the web view.
        // mIsLoading stays unset, and the progress bar is turned off in favour of the start
        // animation.
        if (null != uri && null != uri.getPath() && FileTool.isSupportFile(uri.getPath())) {//是否是需要被建议下载的类型文件
                isDown = true;
                 //禁用进度条，启用添加动画
                showProgressBar = false;
                processPageStartedAnimation();
                donwloadFile(url);
        } else {
                isDown = false;
                this.mUrl = url;
        }
        if (!isDown) {
            synchronized (this) {
                if (pageLoadListener != null) {
                    pageLoadListener.onLoading(true);
                }
                mIsLoading = true;
            }
            // Stream asset paths are relative, so they are made loadable from the APK assets.
            if (this.mUrl.startsWith(GmuUtils.constructAssetName("stream"))) {
                this.mUrl = "file:///android_asset/" + this.mUrl;
            }
            LogUtils.d(TAG,"web加载页面地址："+this.mUrl);
            //判断当前页面是不是离线化的页面，如果是，页面过程中进行记录与处理
            recordOfflineUrl(this.mUrl);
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
            GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(url);
            String streamId = pathData.getStreamId();

            File fallDir = new File(pathData.getOfflinePath());
            File streamFile = new File(fallDir, pathData.getStreamRelativeFilePath());
            //离线的文件不存在则 执行fallback逻辑
            if (!streamFile.exists() && !GmuOfflinePackManager.getInstance().needOfflineCheckSafe(url)) {
                LogUtils.d(TAG,"加载离线包文件[" + streamFile.getAbsolutePath() + "]失败，删除离线包文件夹" + fallDir.getAbsolutePath());
               GmuUtils.deleteFolder(fallDir.getAbsolutePath());
               String webUrlTemplate = GmuOfflinePackManager.getInstance().getOfflineFallbackPath(streamId);
               if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(webUrlTemplate)) {
                   String webUrlTemplatePath = webUrlTemplate.substring(0, webUrlTemplate.lastIndexOf("/") + 1);
                   //去掉file://启动的地址 得到路径地址
                   String realPath = url.substring(url.indexOf(pathData.getStreamRelativeFilePath()));
                   fallbackUrl = webUrlTemplatePath + realPath;
                   LogUtils.d(TAG,"使用fallback地址加载" + fallbackUrl);
                   this.mUrl = fallbackUrl;
                   GmuOfflinePackManager.getInstance().updateOfflineUsedUrl(streamId,webUrlTemplate);
                   // The page-in is recorded only on the first offline load of this fragment. The
                   // used url is updated on every load.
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

            // After the first offline load, later loads in this fragment call updateOfflineUsedUrl
            // instead of recordOfflinePageIn.
            hasRecordPageInOfflineId = streamId;
        } else {
            //在线加载需要校验 如果是加载在线但是使用webFallback地址
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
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
        // The error page is dismissed on page finish only when it is showing and history can go
        // back. The two checks below cancel this when about:blank is involved.
        if (mRealWebView != null && mRealWebView.canGoBack()) {
            if (mErrorPage != null) {
                shouldDismissErrorPageOnPageFinish = true;
            }
        }
        if (mRealWebView.getUrl() != null && mRealWebView.getUrl().contains("about:blank")) {
            shouldDismissErrorPageOnPageFinish = false;
        }
        // canGoBack() guarantees the current index is at least 1, so the entry at currentIndex - 1
        // always exists. If that previous entry is about:blank, the error page is not scheduled
        // for dismissal.
        if (mRealWebView != null && mRealWebView.canGoBack() && "about:blank".equals(mRealWebView.copyWebBackForwardList().getItemAtIndex(mRealWebView.copyWebBackForwardList().getCurrentIndex() -1).getUrl())) {
            shouldDismissErrorPageOnPageFinish = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The page decides whether back proceeds, and its answer comes back through
            // handleBackButtonEvent. A ReferenceError means LightJSBridge is not defined, so the
            // script answers 'true' and native back handling runs. Any other exception answers
            // 'false', and the press is swallowed.
            mRealWebView.evaluateJavascript("try{window.callnativemethod.handleBackButtonEvent(LightJSBridge.pageShouldBack());}catch(e){if(e instanceof ReferenceError){window.callnativemethod.handleBackButtonEvent('true');}else{window.callnativemethod.handleBackButtonEvent('false');}}", (ValueCallback) null);
        } else {
            mRealWebView.loadUrl("javascript:try{window.callnativemethod.handleBackButtonEvent(LightJSBridge.pageShouldBack());}catch(e){if(e instanceof ReferenceError){window.callnativemethod.handleBackButtonEvent('true');}else{window.callnativemethod.handleBackButtonEvent('false');}}");
        }
    }

    public void fetchSubtitle() {
        if (mRealWebView == null) {
            return;
        }
        mRealWebView.loadUrl("javascript:try{window.callnativemethod.setSubtitle(document.subtitle);}catch(e){if(e instanceof ReferenceError){window.callnativemethod.setSubtitle('undefined');}else{window.callnativemethod.setSubtitle('undefined');}}");
    }

    @JavascriptInterface
    public void setSubtitle(final String subtitle) {
        // The subtitle script sends 'undefined' on any error, and a JS null may arrive as "null".
        // Both are ignored, along with empty values.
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
        if (getActivity() != null) {
            // When the soft keyboard closes, the web view takes focus again, so the BACK key
            // listener set on it keeps receiving key events.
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
        // JavascriptInterface methods are called off the UI thread, so view work is posted to the
        // web view. A result that arrives while the fragment is not visible is dropped. "false"
        // and any other value do nothing.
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
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                // "true" hands the refresh to the page, which should call stopPulldownRefresh when
                // it is done. Any other value falls back to a plain reload.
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
                mXPullRefreshView.stopRefresh();
                mXPullRefreshView.stopLoadMore();
            }
        });
    }

    @JavascriptInterface
    public void setPulldownRefreshBGColor(final String color) {
        LogUtils.d("webGmuFragment", "setPulldownRefreshBGColor=" + color);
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
        reloadH5();
    }

    //是否支持下拉刷新
    @JavascriptInterface
    public void enablePulldownRefresh(final String enable) {
        LogUtils.d("webGmuFragment", "enablePulldownRefresh=" + enable);
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                // Only the exact strings "true" and "false" change the switch. Other values are
                // ignored.
                if ("true".equals(enable)) {
                    setPullRefreshSwitch(true);
                } else if ("false".equals(enable)) {
                    setPullRefreshSwitch(false);
                }
            }
        });
    }

    FragmentGroup.ITabBarCallback mTabBarCallback = new FragmentGroup.ITabBarCallback() {
        @Override
        public boolean beforeTabChange(int index, int type) {
            if (mRealWebView != null) {
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("index", index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String javascriptOnTabBarChange = "LightJSBridge.onTabBarChange(" + jSONObject.toString() + ");";
                String javascriptOnTabBarClick = "LightJSBridge.onTabBarClick(" + jSONObject.toString() + ");";
                // switchTabByJSAPI is a one-shot flag that is cleared as soon as it is seen. When
                // it is set, only onTabBarClick is sent, and only for type -20121104. When it is
                // not set, onTabBarChange is appended after the click script. For example, with no
                // flag, type -20121104 and index 2, the script is
                // "LightJSBridge.onTabBarClick({"index":2});LightJSBridge.onTabBarChange({"index":2});".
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
                    final String script = "javascript:try{" + javascriptOnTabBarClick + "}catch(e){}";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mRealWebView.evaluateJavascript(script, null);
                    } else {
                        mRealWebView.loadUrl(script);
                    }
                }
            }
            // Always returns false, whether or not a script was dispatched and even when the web
            // view is null.
            return false;
        }

        @Override
        public void afterTabChanged(FragmentGroup fragmentGroup) {

        }
    };

    private final ScreenShotListenManager.DefaultOnScreenShotListener onScreenShotListener = new ScreenShotListenManager.DefaultOnScreenShotListener() {
        @Override
        public void onShotImageData(String data) {
            final JSONObject object = new JSONObject();
            try {
                // If the put fails, an empty object is still sent to the page.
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
    String[] mJsToInject = new String[]{"hsbridge.js", "console.js"};

    private SplitRuleRegister.FoldStateChangeListener foldStateChangeListener = foldState -> {
        if (mRealWebView != null) {
                mRealWebView.post(() -> mRealWebView.evaluateJavascript("javascript:try{LightJSBridge.onFoldStatusChange('"+SplitRuleRegister.getFoldState(foldState) +"');}catch(e){}",null));
        }
    };

    //向前端jsbridge传递应用的状态
    private HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback(){

        @Override
        public void onActivated() {
            if (mRealWebView != null) {
                // The page receives the elapsed milliseconds since mResumePeriod.
                mRealWebView.loadUrl("javascript:try{ LightJSBridge.AppWillEnterForeground(" + (System.currentTimeMillis() - mResumePeriod) + ");}catch(e){}");
            }
        }

        @Override
        public void onDeactivated() {
            if (mRealWebView != null) {
                mRealWebView.loadUrl("javascript:try{LightJSBridge.AppDidEnterBackground();}catch(e){}");
            }
        }
    };

    public BroadcastReceiver eventChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Missing extras arrive as null and are passed to dispatchEvents unchanged.
            final String eventName = intent.getStringExtra("eventName");
            final String result = intent.getStringExtra("result");
            final String type = intent.getAction();
            dispatchEvents(type, eventName, result);

        }

    };

}
