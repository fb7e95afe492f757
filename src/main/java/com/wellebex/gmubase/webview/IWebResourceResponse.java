/*
 * Status code and reason phrase of an HTTP error response.
 */
package com.wellebex.gmubase.webview;

/**
 * WebView资源响应（HTTP错误时）
 */
public interface IWebResourceResponse {
    int getStatusCode();

    String getReasonPhrase();
}
