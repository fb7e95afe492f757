/*
 * Lets subclasses handle WebChromeClient events through framework types. getWebChromeClient
 * returns a system WebChromeClient that wraps each system argument in a framework interface and
 * calls the matching method here. It passes the given IWebviewInterface in place of the system
 * WebView. The defaults do nothing, return false, or deny a permission request. Each call to
 * getWebChromeClient creates a new adapter bound to one view.
 */
package com.wellebex.gmubase.webview.chromeclient;

import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.wellebex.gmubase.webview.IConsoleMessage;
import com.wellebex.gmubase.webview.IJsResult;
import com.wellebex.gmubase.webview.IPermissionRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;

/**
 * 框架的WebChromeClient：系统WebView的回调经getWebChromeClient()返回的适配对象转给本类的方法，
 * 子类覆写本类的方法。默认实现与系统WebChromeClient一致。
 */
public class GmuWebViewChromeClientProxy {

    public void onProgressChanged(IWebviewInterface view, int newProgress) {
    }

    public void onReceivedTitle(IWebviewInterface view, String title) {
    }

    /**
     * The default does nothing, so the callback's onCustomViewHidden is never called from here.
     */
    public void onShowCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
    }

    public void onGmuHideCustomView() {
    }

    /**
     * Returning false tells the WebView the chooser is not handled, so filePathCallback must not
     * be used. A subclass that returns true must call it later, with null if nothing was chosen.
     */
    public boolean onShowFileChooser(IWebviewInterface webView, ValueCallback<Uri[]> filePathCallback,
                                     IWebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    public void onPermissionRequest(IPermissionRequest request) {
        // Denies each camera or microphone request unless overridden.
        request.deny();
    }

    public boolean onGmuConsoleMessage(IConsoleMessage consoleMessage) {
        // Returning false leaves the message to the WebView's default handling.
        return false;
    }

    public boolean onJsAlert(IWebviewInterface view, String url, String message, IJsResult result) {
        // Returning false lets the WebView show its own alert dialog.
        return false;
    }

    /**
     * The callback is not invoked by default, so the page gets no location answer from here.
     */
    public void onGeolocationPermissionsShowPrompt(String origin, IWebChromeClient.GeolocationPermissionsCallback callback) {
    }

    /**
     * 交给系统WebView的WebChromeClient，把回调转给本对象
     */
    public WebChromeClient getWebChromeClient(final IWebviewInterface iWebView) {
        // In the anonymous adapter, each override forwards to the same-named or Gmu-prefixed
        // method of this proxy through the outer reference.
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                GmuWebViewChromeClientProxy.this.onProgressChanged(iWebView, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                GmuWebViewChromeClientProxy.this.onReceivedTitle(iWebView, title);
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                // The wrapper only relays onCustomViewHidden to the system callback.
                GmuWebViewChromeClientProxy.this.onShowCustomView(view, new IWebChromeClient.CustomViewCallback() {
                    @Override
                    public void onCustomViewHidden() {
                        callback.onCustomViewHidden();
                    }
                });
            }

            @Override
            public void onHideCustomView() {
                // The system hide event has no arguments and maps to onGmuHideCustomView.
                GmuWebViewChromeClientProxy.this.onGmuHideCustomView();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final android.webkit.ValueCallback<Uri[]> filePathCallback,
                                             final FileChooserParams fileChooserParams) {
                // The returned boolean is passed straight back to the WebView.
                return GmuWebViewChromeClientProxy.this.onShowFileChooser(iWebView, new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        filePathCallback.onReceiveValue(value);
                    }
                }, new IWebChromeClient.FileChooserParams() {
                    @Override
                    public String[] getAcceptTypes() {
                        return fileChooserParams.getAcceptTypes();
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return fileChooserParams.isCaptureEnabled();
                    }

                    @Override
                    public int getMode() {
                        return fileChooserParams.getMode();
                    }
                });
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Each method of the wrapper acts on the original request, so grant or deny
                // reaches the WebView directly.
                GmuWebViewChromeClientProxy.this.onPermissionRequest(new IPermissionRequest() {
                    @Override
                    public String[] getResources() {
                        return request.getResources();
                    }

                    @Override
                    public void grant(String[] resources) {
                        request.grant(resources);
                    }

                    @Override
                    public void deny() {
                        request.deny();
                    }
                });
            }

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // The wrapper reads the system message on each call rather than copying it.
                return GmuWebViewChromeClientProxy.this.onGmuConsoleMessage(new IConsoleMessage() {
                    @Override
                    public String message() {
                        return consoleMessage.message();
                    }

                    @Override
                    public MessageLevel messageLevel() {
                        // Converts by constant name; renaming a MessageLevel constant makes
                        // valueOf throw IllegalArgumentException for that level.
                        return MessageLevel.valueOf(consoleMessage.messageLevel().name());
                    }

                    @Override
                    public String sourceId() {
                        return consoleMessage.sourceId();
                    }
                });
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return GmuWebViewChromeClientProxy.this.onJsAlert(iWebView, url, message, new IJsResult() {
                    @Override
                    public void confirm() {
                        result.confirm();
                    }
                });
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                // The wrapper relays origin, allow and retain unchanged to the system callback.
                GmuWebViewChromeClientProxy.this.onGeolocationPermissionsShowPrompt(origin,
                        new IWebChromeClient.GeolocationPermissionsCallback() {
                            @Override
                            public void invoke(String origin, boolean allow, boolean retain) {
                                callback.invoke(origin, allow, retain);
                            }
                        });
            }
        };
    }
}
