/*
 * A WebView that the framework's page code drives through IWebviewInterface. Construction turns on
 * JavaScript, DOM storage and file access and rewrites the user agent through UAManager, and the
 * interface methods forward to the matching WebView calls. composeUrl turns a page's start address
 * into the URL to load, trying the sandbox folder at AppConfig.QII_LOCAL_PATH and then the assets
 * www folder for relative paths.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.UAManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.webview.chromeclient.GmuWebViewChromeClientProxy;
import com.wellebex.gmubase.webview.client.GmuWebViewClientProxy;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;

/**
 * 框架的系统WebView
 */
public class LightWebView extends WebView implements IWebviewInterface {

    public LightWebView(Context context) {
        super(context);
        initSettings();
    }

    public LightWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // The user agent is built from the system default string read here, so it is set within
        // the constructor together with the other settings.
        settings.setUserAgentString(UAManager.getLightUA(settings.getUserAgentString(), ""));
    }

    @Override
    public void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
        // Adapts the framework's ValueCallback to the platform one. A null callback stays null, so
        // the script result is simply dropped instead of a wrapper calling a null target.
        super.evaluateJavascript(script, resultCallback == null ? null : new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(value);
            }
        });
    }

    @Override
    public WebBackForwardList copyWebBackForwardList() {
        return copyBackForwardList();
    }

    @Override
    public WebSettings getWebSettings() {
        return getSettings();
    }

    @Override
    public void setWebViewClient(GmuWebViewClientProxy client) {
        // The proxy hands out the platform client for this view; the proxy object itself is never
        // registered with the WebView.
        super.setWebViewClient(client.getWebViewClient(this));
    }

    @Override
    public void setWebChromeClient(GmuWebViewChromeClientProxy client) {
        super.setWebChromeClient(client.getWebChromeClient(this));
    }

    /**
     * 网络、file等完整地址和离线包地址（xxx.vhost.light.com/...）原样返回；
     * stream开头的assets路径原样返回（加载时补全assets头）；
     * 其他相对路径先找沙盒www目录，再找assets的www目录。
     */
    @Override
    public String composeUrl(String startPage, GmuConfig config) {
        // A null or empty start page yields null rather than a URL.
        if (TextUtils.isEmpty(startPage)) {
            return null;
        }
        if (startPage.contains("://") || startPage.startsWith("javascript:") || startPage.startsWith("about:")
                || startPage.startsWith("data:") || startPage.startsWith(GmuUtils.constructAssetName("stream"))
                || GmuOfflinePackManager.getInstance().isOfflinePack(startPage)) {
            return startPage;
        }
        // One leading slash is dropped so the path is relative to both roots. Query and fragment
        // are cut only for the existence checks and stay in the returned URL. For example,
        // "/index.html?x=1#top" gives page "index.html?x=1#top" and path "index.html".
        String page = startPage.startsWith("/") ? startPage.substring(1) : startPage;
        String path = page;
        int end = path.length();
        if (path.indexOf('?') >= 0) {
            end = Math.min(end, path.indexOf('?'));
        }
        if (path.indexOf('#') >= 0) {
            end = Math.min(end, path.indexOf('#'));
        }
        path = path.substring(0, end);
        if (!new File(AppConfig.QII_LOCAL_PATH, path).exists()) {
            String assetsWww = GmuUtils.constructAssetName("www");
            // With no slash, slash is -1, so dir is the assets www root and substring(slash + 1)
            // is the whole path; "index.html" is then looked up directly in that root.
            int slash = path.lastIndexOf('/');
            String dir = slash >= 0 ? assetsWww + "/" + path.substring(0, slash) : assetsWww;
            if (GmuUtils.assetExists(dir, path.substring(slash + 1))) {
                return "file:///android_asset/" + assetsWww + "/" + page;
            }
        }
        // Reached when the sandbox file exists, and also when neither the sandbox nor assets has
        // the page, so a missing page still points into the sandbox.
        return GmuUtils.appendUrl("file://" + AppConfig.QII_LOCAL_PATH, page);
    }
}
