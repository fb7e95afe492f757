/*
 * Lets a handler cancel a load that hit an SSL error.
 */
package com.wellebex.gmubase.webview;

/**
 * WebView SSL错误处理
 */
public interface ISslErrorHandler {
    void cancel();
}
