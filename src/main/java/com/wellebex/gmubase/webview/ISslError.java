package com.wellebex.gmubase.webview;

/**
 * WebView SSL错误
 */
public interface ISslError {
}
