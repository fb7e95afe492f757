/*
 * Abstracts the WebView the framework drives: loading, scripts, history, settings, drawing and
 * client setup. The client and chrome client proxies receive this interface, not a concrete
 * WebView, in their callbacks.
 */
package com.wellebex.gmubase.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.webview.chromeclient.GmuWebViewChromeClientProxy;
import com.wellebex.gmubase.webview.client.GmuWebViewClientProxy;

/**
 * 框架使用的WebView接口，页面和客户端只通过它操作WebView
 */
public interface IWebviewInterface {

    Context getContext();

    void addView(View view);

    void addJavascriptInterface(Object object, String name);

    void loadUrl(String url);

    void reload();

    /**
     * The result arrives through the framework's ValueCallback rather than the system one.
     */
    void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    String getUrl();

    String getTitle();

    boolean canGoBack();

    void goBackOrForward(int steps);

    void clearHistory();

    WebBackForwardList copyWebBackForwardList();

    WebSettings getWebSettings();

    /**
     * Takes the framework proxies; each proxy builds the system client for a view through
     * getWebViewClient or getWebChromeClient.
     */
    void setWebViewClient(GmuWebViewClientProxy client);

    void setWebChromeClient(GmuWebViewChromeClientProxy client);

    /**
     * 由GMU的startPage组成页面地址
     */
    String composeUrl(String startPage, GmuConfig config);

    boolean canScrollVertically(int direction);

    void draw(Canvas canvas);

    int getWidth();

    int getHeight();

    int getScrollX();

    int getScrollY();

    int getVisibility();

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    boolean requestFocus();

    void setBackgroundColor(int color);

    void setFocusableInTouchMode(boolean focusableInTouchMode);

    void setOnKeyListener(View.OnKeyListener listener);

    void setTag(Object tag);

    Object getTag();
}
