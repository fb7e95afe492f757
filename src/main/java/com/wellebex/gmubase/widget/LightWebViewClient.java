package com.wellebex.gmubase.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.wellebex.gmubase.manager.CachedStartActivityManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.ISslError;
import com.wellebex.gmubase.webview.ISslErrorHandler;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.client.GmuWebViewClientProxy;
import com.wellebex.gmubase.webview.client.IWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 轻量包WebViewClient子类
 *
 */
public class LightWebViewClient extends GmuWebViewClientProxy {

    /**
     * Told true when a page starts and false when it finishes.
     */
    @Deprecated
    public interface OnPageLoadingListener {
        void onLoading(boolean loading);
    }

    /**
     * Set by clearHistory() and consumed by the next onPageFinished, so history is cleared after
     * the following page has loaded rather than at once.
     */
    private boolean clearHistory = false;

    public void clearHistory() {
        clearHistory = true;
    }

    protected boolean enableOpenGmu = true;

    protected boolean enableOpenSystemAbility = true;


    /**
     * Delegates unchanged to the proxy; this class's routing lives in the String overload.
     */
    @Override
    public boolean shouldOverrideUrlLoading(IWebviewInterface webView, IWebResourceRequest request) {
        return super.shouldOverrideUrlLoading(webView, request);
    }

    @Override
    public void onPageStarted(IWebviewInterface webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // Listener access in both page callbacks is synchronized on this client.
        synchronized (this) {
            if (mOnPageLoading != null) {
                mOnPageLoading.onLoading(true);
            }
            // Worked out from the current screenWidthDp at every page start, so a change in screen
            // width shows up on the next load; the script's result is ignored.
            String javaScriptCode = "window.gmuViewportWidth=" +
                    GmuSplitParamsReader.getGmuViewPortWidth(webView.getContext().getResources().getConfiguration().screenWidthDp);
            webView.evaluateJavascript(javaScriptCode, null);

        }
    }

    @Override
    public void onPageFinished(IWebviewInterface webView, String url) {
        super.onPageFinished(webView, url);
        // Consumed once, so a single clearHistory() call clears history after only one page
        // finish.
        if (clearHistory) {
            clearHistory = false;
            webView.clearHistory();
        }
        synchronized (this) {
            if (mOnPageLoading != null) {
                mOnPageLoading.onLoading(false);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(IWebviewInterface iWebviewInterface, String url) {
        //APP拦截消息后返回TRUE，事件终止
        if (enableOpenGmu && url != null && url.startsWith("gmu://")) {
            // Returns true even when no activity is current, in which case the link is dropped; in
            // the background it is queued for later, otherwise it opens at once.
            if (HybridCore.getInstance().getCurrentActivity() != null) {
                if (HybridCore.getInstance().isIsAppBackground()) {
                    CachedStartActivityManager.getInstance().addPushOpenParams(url, null, null);
                } else {
                    if (iWebviewInterface != null && iWebviewInterface.getContext() != null) {
                        GmuManager.getInstance().openGmu(iWebviewInterface.getContext(), url);
                    }
                }
            }
            return true;
        }

        // Every branch below that claims a scheme returns true, even with no current activity or a
        // missing handler app, so the WebView never navigates to these URLs itself.
        if (enableOpenSystemAbility) {
            // 拦截电话
            if (url.startsWith("tel:")) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    if (HybridCore.getInstance().getCurrentActivity() != null) {
                        HybridCore.getInstance().getCurrentActivity().startActivity(intent);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    LogUtils.e("lightweb", "Call tel " + e.getMessage());
                }
                return true;
            } else if (url.startsWith("geo:")) {//拦截定位
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (HybridCore.getInstance().getCurrentActivity() != null) {
                        HybridCore.getInstance().getCurrentActivity().startActivity(intent);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    LogUtils.e("lgihtweb", "Error showing map " + url + ": " + e.toString());
                }
                return true;
            } else if (url.startsWith("mailto:")) {//拦截邮件
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    if (HybridCore.getInstance().getCurrentActivity() != null) {
                        HybridCore.getInstance().getCurrentActivity().startActivity(intent);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    LogUtils.e("lgihtweb", "Error sending email " + url + ": " + e.toString());
                }
                return true;
            } else if (url.startsWith("sms:")) {// 拦截短信
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);

                    // Get address
                    String address = null;
                    // For "sms:123?body=hi" the address is "123", taken after the four-character
                    // "sms:" prefix; a body is added only when the parsed query starts with
                    // "body=", and only the text after that prefix is used.
                    int paramIndex = url.indexOf('?');
                    if (paramIndex == -1) {
                        address = url.substring(4);
                    } else {
                        address = url.substring(4, paramIndex);

                        // If body, then set sms body
                        Uri uri = Uri.parse(url);
                        String query = uri.getQuery();
                        if (query != null) {
                            if (query.startsWith("body=")) {
                                intent.putExtra("sms_body", query.substring(5));
                            }
                        }
                    }
                    // The address is re-sent under the smsto scheme that ACTION_SENDTO uses for
                    // messages.
                    intent.setData(Uri.parse("smsto:" + address));
                    if (HybridCore.getInstance().getCurrentActivity() != null) {
                        HybridCore.getInstance().getCurrentActivity().startActivity(intent);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    LogUtils.e("lgihtweb", "Error sending sms " + url + ":" + e.toString());
                }
                return true;
            } else if (url.startsWith("market:")) {// 拦截应用商店
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (HybridCore.getInstance().getCurrentActivity() != null) {
                        HybridCore.getInstance().getCurrentActivity().startActivity(intent);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    LogUtils.e("lgihtweb", "Error loading Google Play Store: " + url, e);
                }
                return true;
            } else if (url.startsWith("file://") || url.startsWith("data:") || url.contains("about:blank")) {
                return false;
            } else if (!url.startsWith("http") && !url.startsWith("gap") && !url.startsWith("file")) {
                try {
                    Uri uri = Uri.parse(url);
                    //系统会根据Uri来做匹配，然后传递该Uri给对应的外部程序
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (HybridCore.getInstance().getCurrentActivity() != null) {
                        HybridCore.getInstance().getCurrentActivity().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        // Reached by web URLs and, when system abilities are off, by every non-gmu URL.
        LogUtils.d("lightweb", "无法处理了，走系统url = " + url);
        return super.shouldOverrideUrlLoading(iWebviewInterface, url);
    }

    /**
     * Starts true and is overwritten by whichever background probe completes last; a failed probe
     * leaves the previous value.
     */
    private boolean isLandscapeVideo = true;

    private boolean isVideoUrl(String url) {
        String[] videoList = new String[] {
                ".mp4", ".flv", ".avi", ".3gp", ".avi", ".webm",
                ".ts", ".ogv", ".m3u8", ".asf", ".wmv", ".rm",
                ".rmvb", ".mov", ".mkv", ".swf"
        };
        if (url != null) {
            int paraIndex = -1;
            String extPath = "";
            String corePath = url;
            if ((url.startsWith("http") || url.startsWith("https")) && (paraIndex = url.indexOf("?")) > 0) {
                extPath = url.substring(paraIndex);
                corePath = url.substring(0, paraIndex);
            }
            for (String extension : videoList) {
                if (corePath.toLowerCase().endsWith(extension) || extPath.toLowerCase().contains(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface webView, IWebResourceRequest request) {
        return super.shouldInterceptRequest(webView, request);
    }

    @Override
    public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface iWebviewInterface, String url) {
        // The probe runs in the background and the request is not delayed; every matching request
        // starts its own probe.
        if (isVideoUrl(url)) {
            // 后台读取视频宽高，判断是否横屏
            HSThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        HashMap<String, String> headerMap = new HashMap<>();
                        // The probe request carries a fixed browser User-Agent header.
                        headerMap.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                        mmr.setDataSource(url, headerMap);
                        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        // Float.parseFloat throws on a missing width or height, and the catch
                        // below then leaves isLandscapeVideo unchanged.
                        float w = Float.parseFloat(width);
                        float h = Float.parseFloat(height);
                        isLandscapeVideo = w > h;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            // Released in finally so the retriever is freed whether or not the
                            // metadata was read.
                            mmr.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // Only the two exact spellings "LightResource" and "lightresource" match; when the mapped
        // file is missing, the request falls through to the proxy.
        if (url.startsWith("LightResource") || url.startsWith("lightresource")){
            try {
                //获取托管文件的真实路径
                String path = GmuUtils.getLightResourceFilePath(url);
                File file = new File(path);
                if(file.exists()){
                    // The open stream is handed to the response and not closed here.
                    FileInputStream is = new FileInputStream(file);
                    // The MIME type comes from the URL's extension, so ".../a.png" is served as
                    // "image/png"; a URL with no extension gives a null type.
                    return new IWebViewClient.WebResourceResponseData(android.webkit.MimeTypeMap.getSingleton().
                            getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(url)),
                            "UTF-8", is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return super.shouldInterceptRequest(iWebviewInterface, url);

    }

    @Override
    public void onReceivedSslError(IWebviewInterface view, ISslErrorHandler handler, ISslError error) {
        if (HybridCore.getInstance() != null && HybridCore.getInstance().getCurrentActivity() != null) {
            String packageName = HybridCore.getInstance().getCurrentActivity().getPackageName();
            PackageManager pm = HybridCore.getInstance().getCurrentActivity().getPackageManager();
            ApplicationInfo appInfo;
            try {
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                // Debuggable builds cancel the load on an SSL error; other builds leave the
                // decision to the proxy.
                if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    //debug模式下取消加载
                    handler.cancel();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the proxy decides, as it does for release builds.
                super.onReceivedSslError(view, handler, error);
            }
        }
    }

    public boolean isLandscapeVideo() {
        return isLandscapeVideo;
    }

    @Deprecated
    private OnPageLoadingListener mOnPageLoading = null;

    public void setPageLoadingListener(OnPageLoadingListener onPageLoading) {
        // Only the first non-null listener is kept; later calls, including null, neither replace
        // nor clear it.
        if (mOnPageLoading == null) {
            mOnPageLoading = onPageLoading;
        }
    }

    public OnPageLoadingListener getPageLoadingListener() {
        return mOnPageLoading;
    }

}
