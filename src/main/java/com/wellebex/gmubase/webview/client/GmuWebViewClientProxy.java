/*
 * Lets subclasses handle WebViewClient events through framework types. getWebViewClient returns a
 * system WebViewClient whose overrides wrap the system arguments and call the matching methods
 * here with the given IWebviewInterface. Request-based callbacks fall back to their URL-based
 * forms, so a subclass may override either form. By default the proxy lets pages load normally,
 * intercepts nothing and cancels on SSL errors. toResponse turns intercepted data back into a
 * system WebResourceResponse.
 */
package com.wellebex.gmubase.webview.client;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.webview.ISslError;
import com.wellebex.gmubase.webview.ISslErrorHandler;
import com.wellebex.gmubase.webview.IWebResourceError;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebResourceResponse;
import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * 框架的WebViewClient：系统WebView的回调经getWebViewClient()返回的适配对象转给本类的方法，
 * 子类覆写本类的方法。默认实现与系统WebViewClient一致。
 */
public class GmuWebViewClientProxy {

    public GmuWebViewClientProxy() {
    }

    public boolean shouldOverrideUrlLoading(IWebviewInterface view, IWebResourceRequest request) {
        // Delegates to the URL form, so overriding only that form covers both system callbacks.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {
        // Returning false lets the WebView load the URL itself.
        return false;
    }

    public void onPageStarted(IWebviewInterface view, String url, Bitmap favicon) {
    }

    public void onPageFinished(IWebviewInterface view, String url) {
    }

    public void onReceivedError(IWebviewInterface view, IWebResourceRequest request, IWebResourceError error) {
        // Only main-frame failures reach the legacy form; a failed image or script inside the page
        // is dropped here. A null description becomes the text "null".
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    public void onReceivedError(IWebviewInterface view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedHttpError(IWebviewInterface view, IWebResourceRequest request, IWebResourceResponse errorResponse) {
    }

    public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, IWebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, String url) {
        // Returning null lets the WebView fetch the resource normally.
        return null;
    }

    public void onReceivedSslError(IWebviewInterface view, ISslErrorHandler handler, ISslError error) {
        // Cancelling stops the load rather than continuing past the certificate error.
        handler.cancel();
    }

    public void doUpdateVisitedHistory(IWebviewInterface view, String url, boolean isReload) {
    }

    /**
     * 交给系统WebView的WebViewClient，把回调转给本对象
     */
    public WebViewClient getWebViewClient(final IWebviewInterface iWebView) {
        // The anonymous adapter is bound to iWebView; the system WebView argument of every
        // callback is ignored.
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // toRequest wraps the request, and its getters read the system object on each
                // call.
                return GmuWebViewClientProxy.this.shouldOverrideUrlLoading(iWebView, toRequest(request));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return GmuWebViewClientProxy.this.shouldOverrideUrlLoading(iWebView, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                GmuWebViewClientProxy.this.onPageStarted(iWebView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                GmuWebViewClientProxy.this.onPageFinished(iWebView, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
                GmuWebViewClientProxy.this.onReceivedError(iWebView, toRequest(request), new IWebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return error.getErrorCode();
                    }

                    @Override
                    public CharSequence getDescription() {
                        return error.getDescription();
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older system callback with plain values is forwarded unchanged to the legacy
                // form.
                GmuWebViewClientProxy.this.onReceivedError(iWebView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, final WebResourceResponse errorResponse) {
                // Forwarded for every frame, unlike the main-frame filter in onReceivedError.
                GmuWebViewClientProxy.this.onReceivedHttpError(iWebView, toRequest(request), new IWebResourceResponse() {
                    @Override
                    public int getStatusCode() {
                        return errorResponse.getStatusCode();
                    }

                    @Override
                    public String getReasonPhrase() {
                        return errorResponse.getReasonPhrase();
                    }
                });
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result from the proxy stays null, so the WebView loads the resource
                // itself.
                return toResponse(GmuWebViewClientProxy.this.shouldInterceptRequest(iWebView, toRequest(request)));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return toResponse(GmuWebViewClientProxy.this.shouldInterceptRequest(iWebView, url));
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The error is passed as an empty ISslError, so handlers get no certificate
                // details; the handler wrapper exposes only cancel.
                GmuWebViewClientProxy.this.onReceivedSslError(iWebView, new ISslErrorHandler() {
                    @Override
                    public void cancel() {
                        handler.cancel();
                    }
                }, new ISslError() {
                });
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                GmuWebViewClientProxy.this.doUpdateVisitedHistory(iWebView, url, isReload);
            }
        };
    }

    private static IWebResourceRequest toRequest(final WebResourceRequest request) {
        // Wraps rather than copies, so the URL and frame flag come from the system request when
        // read.
        return new IWebResourceRequest() {
            @Override
            public Uri getUrl() {
                return request.getUrl();
            }

            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }
        };
    }

    private static WebResourceResponse toResponse(IWebViewClient.WebResourceResponseData data) {
        // No data means no interception.
        if (data == null) {
            return null;
        }
        // Builds the system response from the data's MIME type, encoding and stream.
        return new WebResourceResponse(data.getMimeType(), data.getEncoding(), data.getData());
    }
}
