/*
 * Error code and description for a failed resource load.
 */
package com.wellebex.gmubase.webview;

/**
 * WebView资源加载错误
 */
public interface IWebResourceError {
    int getErrorCode();

    CharSequence getDescription();
}
