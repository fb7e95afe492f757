/*
 * Hands out cookie-setting wrappers for a page's WebView through one shared factory instance. Each
 * getCookieManager call builds a new wrapper around the process-wide Android CookieManager,
 * whatever view is passed. Settings made through any wrapper therefore apply to all system
 * WebViews.
 */
package com.wellebex.gmubase.webview.manager;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * 按WebView取得对应的Cookie管理
 */
public class GmuCookieFactory {

    private static final GmuCookieFactory INSTANCE = new GmuCookieFactory();

    public static GmuCookieFactory getInstance() {
        return INSTANCE;
    }

    public GmuCookieManager getCookieManager(IWebviewInterface webView) {
        return new GmuCookieManager(CookieManager.getInstance());
    }

    /**
     * 系统WebView的Cookie管理
     */
    public static class GmuCookieManager {
        private final CookieManager cookieManager;

        GmuCookieManager(CookieManager cookieManager) {
            this.cookieManager = cookieManager;
        }

        public void setAcceptCookie(boolean accept) {
            cookieManager.setAcceptCookie(accept);
        }

        public void setAcceptThirdPartyCookies(IWebviewInterface webView, boolean accept) {
            // Third-party cookies are set per WebView, so only a view that really is a system
            // WebView is affected; for any other implementation the call does nothing.
            if (webView instanceof WebView) {
                cookieManager.setAcceptThirdPartyCookies((WebView) webView, accept);
            }
        }
    }
}
