/*
 * A web page fragment that inflates a layout holding a pull-to-refresh view around a web view,
 * reads page options from the GMU config and input parameters, and loads the composed start URL
 * when the page initializes. Pull-down refresh reloads the web view, and the fragment tells the
 * refresh view when the content is scrolled to the top. On failure, showErrorPage lays a system
 * WebView, created the first time it is needed, over the content, and that page's button calls
 * back into this fragment through a JavaScript interface. downloadFile copies a URL's content into
 * the app's download folder on a pool thread and reports the result through the main handler.
 */
package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.Interface.OnPageLoadListener;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 网页页面的基类：WebView放在下拉刷新容器中，加载GMU的startPage，加载失败时在其上显示错误页，
 * 可下载文件。WebView的客户端由子类设置。
 */
public class CommonWebFragment extends PageBaseFragment implements XPullRefreshView.IPullRefreshListener {

    private static final String TAG = "gmubase-CommonWebFragment";

    /**
     * 视频全屏时隐藏(0)、退出全屏时显示(1)标签栏
     */
    public interface TabBarStatusListener {
        void setStatus(int status);
    }

    /**
     * 文件下载结束（成功或失败）
     */
    public interface DownLoadFinishListener {
        void downLoadFinish();
    }

    /**
     * Set in onCreateContentView by casting the layout's view to LightWebView, so the layout must
     * hold that class at that id.
     */
    protected IWebviewInterface mRealWebView;
    protected WebView mErrorPage;
    protected XPullRefreshView mXPullRefreshView;
    protected boolean mPullRefreshEnabled;
    /**
     * Parent of the error page; if it is null, showErrorPage does nothing.
     */
    protected ViewGroup webgmuContentLayout;
    protected String mUrl;
    protected boolean mIsLoading;
    protected String mFailingUrl;
    /**
     * True when the input parameters carry a non-empty title or the config has a search header.
     */
    protected boolean isUseCustomTitle;
    protected boolean mIsCustomForceCfg;
    protected JSONObject searchJsonObject;
    protected boolean showBackButton = true;
    protected boolean isSplitPlaceHolderPage;
    protected TabBarStatusListener mTabBarStatusListener;
    private DownLoadFinishListener mDownLoadFinishListener;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hlwg_common_web_fragment, container, false);
        webgmuContentLayout = view.findViewById(R.id.hlwg_content_layout);
        mXPullRefreshView = view.findViewById(R.id.hlwg_pull_refresh_view);
        mRealWebView = (LightWebView) view.findViewById(R.id.hlwg_web_view);
        mXPullRefreshView.setPullRefreshListener(this);

        // Without a config, pull refresh stays off and the back button stays shown, as the field
        // defaults give.
        JSONObject config = mGmuConfig == null ? null : mGmuConfig.getConfig();
        if (config != null) {
            mPullRefreshEnabled = config.optBoolean("enablePulldownRefresh", false);
            showBackButton = config.optBoolean("showBackButton", true);
        }
        mXPullRefreshView.setPullRefreshEnable(mPullRefreshEnabled);
        // 导航栏配置了搜索头时总是显示搜索头；传入了标题时不用网页的标题
        searchJsonObject = mGmuConfig == null ? null : mGmuConfig.getJsonValue("navigationbar", "search");
        mIsCustomForceCfg = searchJsonObject != null;
        // Example: an input title of "News" with no search header gives true; an empty title with
        // no search header gives false.
        isUseCustomTitle = (mInputParam != null && !TextUtils.isEmpty(mInputParam.optString("title"))) || mIsCustomForceCfg;
        if (getArguments() != null) {
            isSplitPlaceHolderPage = getArguments().getBoolean("bundle_key_is_split_placeholder", false);
        }
        return view;
    }

    /**
     * 加载GMU的startPage
     */
    @Override
    protected void onInitPage() {
        super.onInitPage();
        if (mInputParam == null || mRealWebView == null) {
            return;
        }
        // When composeUrl returns null, nothing is loaded and the soft-input mode is left
        // unchanged.
        String url = mRealWebView.composeUrl(mInputParam.optString("startPage"), mGmuConfig);
        if (url != null) {
            registerInputDisplayAdapter();
            loadUrl(url);
        }
    }

    public void loadUrl(String url) {
        mUrl = url;
        mRealWebView.loadUrl(url);
    }

    /**
     * @return true 内容已到顶部，可下拉刷新
     */
    @Override
    public Boolean computeScrollVerticalDistance() {
        // Direction -1 asks about scrolling up; false means the content is at its top, so a
        // pull-down may start.
        return !mRealWebView.canScrollVertically(-1);
    }

    @Override
    public void onRefresh() {
        mRealWebView.reload();
    }

    /**
     * 网页能后退时后退网页，否则页面栈后退
     */
    @Override
    public void onBackButtonClicked(View view) {
        if (mRealWebView != null && mRealWebView.canGoBack()) {
            mRealWebView.goBackOrForward(-1);
            return;
        }
        // Falls back to the page stack when there is no web view or no history to go back to.
        super.onBackButtonClicked(view);
    }

    public IWebviewInterface getWebView() {
        return mRealWebView;
    }

    /**
     * 页面的输出参数
     */
    public Map<String, String> outputParams() {
        return new HashMap<>();
    }

    /**
     * 页面加载开始、结束的通知，由子类在加载时调用
     */
    public void setPageLoadingListener(OnPageLoadListener listener) {
    }

    public void setTabBarStatusListener(TabBarStatusListener listener) {
        mTabBarStatusListener = listener;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * 软键盘弹出时缩小页面，输入框不被遮挡
     */
    protected void registerInputDisplayAdapter() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void setImmersiveMode(boolean immersive) {
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setImmersiveMode(immersive);
        }
    }

    /**
     * 在WebView上显示错误页，页面上的“重新加载”调用callnativemethod.reloadCurrentPage()
     */
    public void showErrorPage(String gmuResultCode, String errorCode, String errorMsg) {
        LogUtils.e(TAG, "显示错误页: " + gmuResultCode + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", url=" + mUrl);
        if (getActivity() == null || webgmuContentLayout == null) {
            return;
        }
        mFailingUrl = mUrl;
        // The error page is made once and reused; later calls only unhide it and replace its HTML.
        if (mErrorPage == null) {
            mErrorPage = new WebView(getActivity());
            mErrorPage.getSettings().setJavaScriptEnabled(true);
            // Exposes this fragment to the error page's script under that name, which the page's
            // button calls.
            mErrorPage.addJavascriptInterface(this, "callnativemethod");
            webgmuContentLayout.addView(mErrorPage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mErrorPage.setVisibility(View.VISIBLE);
        // Each argument is HTML-escaped before insertion, and an empty errorCode or errorMsg is
        // left out, so ("load", "", "timeout") shows "load timeout".
        String html = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>页面加载失败</title></head>"
                + "<body style=\"text-align:center;padding-top:30%;font-family:sans-serif;color:#666666\">"
                + "<p>页面加载失败</p><p style=\"font-size:12px\">" + TextUtils.htmlEncode(gmuResultCode)
                + (TextUtils.isEmpty(errorCode) ? "" : " (" + TextUtils.htmlEncode(errorCode) + ")")
                + (TextUtils.isEmpty(errorMsg) ? "" : " " + TextUtils.htmlEncode(errorMsg)) + "</p>"
                + "<button onclick=\"window.callnativemethod.reloadCurrentPage()\">重新加载</button></body></html>";
        mErrorPage.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void setDownLoadFinishListener(DownLoadFinishListener listener) {
        mDownLoadFinishListener = listener;
    }

    /**
     * 后台把文件下载到应用的下载目录，结束后提示并通知下载结束
     */
    public void downloadFile(final String url) {
        if (getActivity() == null) {
            return;
        }
        // Prefers the app-specific external downloads folder; when that is unavailable it returns
        // null, and a Download folder under the internal files directory is used instead.
        final File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null
                ? getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                : new File(getActivity().getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        // The file name comes from the URL: a URL whose path ends in report.pdf gives report.pdf,
        // and an existing file with that name is overwritten.
        final File file = new File(dir, URLUtil.guessFileName(url, null, null));
        HSThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // If the folder cannot be made, opening the output file fails below and the
                // download is reported as failed.
                dir.mkdirs();
                // Both streams close automatically, in reverse order, whether copying finishes or
                // throws.
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    success = true;
                } catch (Exception e) {
                    // Any exception, from a bad URL to a write error, ends here with success still
                    // false; a partly written file is left in place.
                    LogUtils.e(TAG, "下载失败: " + url, e);
                }
                final boolean finalSuccess = success;
                // The toast and the listener are posted to HybridCore.mainHandler instead of
                // running on the pool thread.
                HybridCore.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached during the download; then the toast
                        // is skipped but the listener still fires.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), finalSuccess ? "文件已下载到: " + file.getAbsolutePath() : "文件下载失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                        if (mDownLoadFinishListener != null) {
                            mDownLoadFinishListener.downLoadFinish();
                        }
                    }
                });
            }
        });
    }
}
