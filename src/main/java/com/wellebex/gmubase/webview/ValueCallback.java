/*
 * Receives one asynchronous value, such as a script result or chosen files.
 */
package com.wellebex.gmubase.webview;

/**
 * WebView结果回调，与具体WebView内核无关
 */
public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
