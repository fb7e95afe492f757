/*
 * The URL of a request and whether it loads the main frame.
 */
package com.wellebex.gmubase.webview;

import android.net.Uri;

/**
 * WebView资源请求
 */
public interface IWebResourceRequest {
    Uri getUrl();

    boolean isForMainFrame();
}
