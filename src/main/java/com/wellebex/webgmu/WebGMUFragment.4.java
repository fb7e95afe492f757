package com.wellebex.webgmu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.JSAPI.WindowJSAPI;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.ISearchHeaderCallBack;
import com.wellebex.gmubase.Interface.OnPageLoadListener;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.client.IWebViewClient;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGMUFragment extends CommonWebFragment {
    private Boolean addploadFlag;
    private String mCurNewUrl;
    private boolean videoFullScreenAction;
    private boolean isNeedClear;
    private OnPageLoadListener pageLoadListener;
    private String lastWindowWidthBreakpoint;
    private String lastWindowHeightBreakpoint;
    private int timeout;
    public BroadcastReceiver eventChannelReceiver;

    /**
     * Reloads on the WebView's own queue. If an error page is showing, it is hidden, history is
     * cleared and the start URL is rebuilt, so Back cannot return to the failed page. Otherwise
     * the current page is simply reloaded.
     */
    protected void reloadH5() {
        mRealWebView.post(new Runnable() {
            @Override
            public void run() {
                if (mErrorPage != null) {
                    mErrorPage.setVisibility(View.GONE);
                    mRealWebView.clearHistory();
                    String virtualDomain = GmuOfflinePackManager.getInstance().getVirtualDomain(mInputParam.optString("startPage"));
                    // mUrl is replaced only when the start page has no virtual domain. For an
                    // offline page, mUrl keeps its current value and only the rebuilt URL is
                    // loaded.
                    if (TextUtils.isEmpty(virtualDomain)) {
                        mUrl = prurl();
                        loadUrl(mUrl);
                    } else {
                        loadUrl(prurl());
                    }
                    // Cleared after the reload so the next call takes the plain reload branch.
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
        if (GmuUtils.isFlodingScreen()) {
            //如果展开或折叠屏之前视频全屏了，在屏幕状态变化之后不刷新h5
            if(videoFullScreenAction){
                // The flag is consumed once. The early return also skips the window size and
                // breakpoint notifications for this change.
                videoFullScreenAction = false;
                return;
            }
            // A missing entry counts as disabled, so only pages that stored TRUE reload.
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

            // The script call is wrapped in try/catch so a page without LightJSBridge does not
            // throw.
            mRealWebView.evaluateJavascript("javascript:try{LightJSBridge.onWindowResize(" + windowSize.toString() + ")}catch(e){}", null);

            // The last breakpoints start as null, so the first configuration change always sends
            // onBreakpointChange. After that it is sent only when either breakpoint name changes.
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
                lastWindowWidthBreakpoint = windowWidthBreakPoint;
                lastWindowHeightBreakpoint = windowHeightBreakPoint;

                String js =  "javascript:try{LightJSBridge.onBreakpointChange(" + breakpoint.toString() + ")}catch(e){}";
                mRealWebView.evaluateJavascript(js, null);
            }
        }

    }

    public void initCustomSearchHeader(JSONObject customHeaderData, ISearchHeaderCallBack listener) {
        CustomSearchView searchView = new CustomSearchView();
        searchView.init(getActivity(), getHeader(), customHeaderData, listener);
    }

    private void dealCustomTitleView(JSONObject customTitleJson) {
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

    private void registEventBroadCast() {
        IntentFilter eventChannel = new IntentFilter();
        eventChannel.addAction("EVENTCHANNEL_EMIT");
        eventChannel.addAction("EVENTCHANNEL_OFF");
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).registerReceiver(eventChannelReceiver, eventChannel);
    }

    private void unregistEventBroadCast() {
        if (eventChannelReceiver != null) {
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).unregisterReceiver(eventChannelReceiver);
            eventChannelReceiver = null;
        }
    }

    /**
     * Events only go to subscribers whose scope equals the WebView's current URL, so other pages
     * sharing the same list are left alone.
     */
    private void dispatchEvents(String action, String eventName, String jsonString) {
        try {
            JSONObject params = new JSONObject();
            JSONObject inputParam = new JSONObject(jsonString);
            String eventBeansId = inputParam.optString("eventBeans");
            ArrayList<EventBean> allBeansList = EventChannelManager.getInstance().getListData(eventBeansId);
            ArrayList<EventBean> needRemoveBeansList = new ArrayList<>();
            if (action.equals("EVENTCHANNEL_EMIT")) {
                //向当前页面中订阅了该事件的回调派发事件
                JSONArray emits = new JSONArray();
                // A missing "args" would read as "" through optString. Keeping it null makes
                // org.json drop the key when it is put below, so the page sees no args rather than
                // an empty string.
                String data = inputParam.opt("args") == null ? null : inputParam.optString("args");
                for (EventBean eventBean : allBeansList) {
                    if (eventBean.getScope().equals(mRealWebView.getUrl())) {
                        JSONObject json = new JSONObject();
                        json.put("callbackId", eventBean.getCallBackId());
                        json.put("args", data);
                        emits.put(json);
                    }
                }

                // No script is run when no subscriber on this page matched.
                if (emits.length() > 0) {
                    params.put("emits", emits);
                    params.put("eventName", eventName);

                    if (mRealWebView != null) {
                        String javascriptString = "try{LightJSBridge.onEventchannelEmit(" + params.toString() + ");}catch(e){}";
                        // evaluateJavascript exists from API 19. Older devices run the same script
                        // as a javascript: URL.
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

                // The global map and the page are updated only if something was actually removed.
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
        } catch (JSONException e) {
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
        // A null return lets the WebView load the URL normally. Only URLs with an encrypt config
        // and non-empty decrypted content get a response.
        String encryptConfig = GmuOfflinePackManager.getInstance().getEncryptConfigByUrl(urlStr);

        if (!TextUtils.isEmpty(encryptConfig)) {
            LogUtils.d("webgmu-WebGMUFragment", "[Decrypt] 找到配置: url=" + urlStr);

            // 获取解密后的内容
            String decryptContent = GmuOfflinePackManager.getInstance().getDecryptContentByUrl(urlStr);

            if (!TextUtils.isEmpty(decryptContent)) {
                ByteArrayInputStream data = new ByteArrayInputStream(decryptContent.getBytes());
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // The MIME type comes from the URL extension and may be null for unknown
                // extensions. The text is returned as UTF-8 bytes, which is Android's default
                // charset for getBytes().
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
                String loadUrl = GmuUtils.appendUrl("file://" + streamFilePath, streamPathData.getStreamRelativeFilePath());
                LogUtils.d("webgmu-WebGMUFragment", "找到本地最大版本文件" + loadUrl);
                if (mErrorPage != null) {
                    mErrorPage.setVisibility(View.GONE);
                }
                mErrorPage = null;
                loadMUrl(loadUrl);
                // Set after loading the local max-version file to mark that a fallback page was
                // shown.
                isNeedClear = true;
            } else {
                LogUtils.d("webgmu-WebGMUFragment", "未找到本地最大版本，显示错误页");
                showErrorPage(gmuResultCode, errorCode, errorMsg);
            }
        }
    }

    private void loadOfflineResource(String url) {
        LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource开始: url=" + url);

        String vHostUrl = GmuOfflinePackManager.getInstance().getVirtualDomain(url);
        LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource获取虚拟域名: vHostUrl=" + vHostUrl);

        if (!TextUtils.isEmpty(vHostUrl)) {
            if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                processPageStartedAnimation();
                LogUtils.d("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource请求离线数据: vHostUrl=" + vHostUrl);
                // Result codes: 1000 loads from the offline root, 1001 shows the error page, and
                // 1002 loads from the fallback path. Any other code only stops the loading
                // animation.
                GmuManager.getInstance().getOfflineUpdateManager().requestOfflineData(this, vHostUrl, new IOfflineUpdateManager.Callback() {
                    @Override
                    public void result(OfflineResultData resultData) {
                        // The callback may arrive after the activity is gone, in which case the
                        // result is dropped.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            processPageFinishedAnimation();
                            if (resultData.getErrorCode() == 1000) {
                                String offlineFileRootPath = resultData.getOfflineFileRootPath();
                                String pageUrl = url.replace(vHostUrl, offlineFileRootPath);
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
                                // The last path segment of the fallback path is dropped. For
                                // example, "/f/s/1.0/index.html" becomes "/f/s/1.0", so the rest
                                // of the page path is kept.
                                String pageUrl = url.replace(url_vHostUrl, resultData.getFallbackPath().substring(0, resultData.getFallbackPath().lastIndexOf("/")));
                                LogUtils.w("webgmu-WebGMUFragment", "[OfflinePkg] loadOfflineResource回调: FALLBACK, pageUrl=" + pageUrl);
                                loadMUrl(pageUrl);
                            }
                            // On folding screens the page is force-reloaded after every handled
                            // result, including the error page.
                            if (GmuUtils.isFlodingScreen()) {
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

    public class LightWebClient extends LightWebViewClient {

        @Override
        public void onPageStarted(IWebviewInterface webView, String url, Bitmap favicon) {
            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.onPageStarted] [PageLoad] 已开始: url=" + url);
            super.onPageStarted(webView, url, favicon);
            processPageStartedAnimation();

            // Offline page loads may never finish, so after `timeout` ms the loading animation is
            // stopped if addploadFlag is still set.
            if (!NetworkManager.getInstance().isNetworkConnected()) {
                //如果不联网，超时要主动关闭加载动画，此处加个延时任务
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (addploadFlag) {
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

            // This locks the LightWebClient instance, not the fragment.
            synchronized (this) {
                if (pageLoadListener != null) {
                    pageLoadListener.onLoading(true);
                }
                mIsLoading = true;
            }

            // The first start records mUrl rather than the started URL. Later starts with a
            // different URL reset the background colour and the pull-to-refresh switch.
            if (mCurNewUrl == null) {
                mCurNewUrl = mUrl;
            } else if (mCurNewUrl != null && !mCurNewUrl.equals(url)) {
                //url变化时还原背景色和下拉刷新开关
                recoverBackgroundColor();
                recoverPulldonwRfreshSwitch();
                mCurNewUrl = url;
            }
        }
    }

}
