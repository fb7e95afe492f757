/*
 * Carries what a WebView client returns for an intercepted request: a MIME type, a text encoding
 * and the body as a stream. The nested holder takes all three in its constructor and exposes them
 * only through getters.
 */
package com.wellebex.gmubase.webview.client;

import java.io.InputStream;

/**
 * WebViewClient回调使用的类型
 */
public interface IWebViewClient {

    /**
     * 拦截请求时返回给WebView的资源
     */
    class WebResourceResponseData {
        private String mimeType;
        private String encoding;
        private InputStream data;

        public WebResourceResponseData(String mimeType, String encoding, InputStream data) {
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.data = data;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getEncoding() {
            return encoding;
        }

        public InputStream getData() {
            return data;
        }
    }
}
