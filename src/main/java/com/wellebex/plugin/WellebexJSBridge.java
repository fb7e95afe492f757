/*
 * Exposes two JavaScript-callable entry points to a WebView page, and each builds a GmuJsBridge
 * from an action name and its JSON parameters, then runs it with this bridge's Context. Both add
 * an interceptor that checks the action's module against JSAPIManager for the page's current URL,
 * plus the global interceptors from JsBridgeInterceptorManger, and pass the WebView's tag as
 * "pageid". exec gives its result through a callback tied to the callbackId and WebView and
 * returns an empty string; execSync returns the bridge's result directly.
 */
package com.wellebex.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.widget.LightWebView;

import java.util.concurrent.FutureTask;

public class WellebexJSBridge {

  private Context mContext;
  private IWebviewInterface mWebView;

  private static final String[] GLOBAL_CALLBACK_ACTION = {
      "push.addEventListener",
      "system.addSchemeListener"
  };

  public WellebexJSBridge(Context context, WebView webView) {
    this.mContext = context;
    // Only a LightWebView is kept; any other WebView leaves mWebView null, so calls then have no
    // page id, no callback target and a null page URL.
    if (webView instanceof LightWebView) {
      mWebView = (IWebviewInterface) webView;
    }
  }

  public WellebexJSBridge(Context context, IWebviewInterface jsBridgeWebView) {
    this.mContext = context;
    this.mWebView = jsBridgeWebView;
  }

  /**
   * The URL the WebView shows, read on the main thread: the page whose JS API rights a call gets.
   * The h5AppId a page passes is its own claim and is not trusted for the permission check.
   */
  private String pageUrl() {
    if (mWebView == null) {
      return null;
    }
    // Android WebView methods must run on the UI thread, so off the main thread the read is posted
    // there and the caller blocks on task.get() until it runs; an interrupted or failed wait
    // yields null.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return mWebView.getUrl();
    }
    FutureTask<String> task = new FutureTask<>(() -> mWebView.getUrl());
    new Handler(Looper.getMainLooper()).post(task);
    try {
      return task.get();
    } catch (Exception e) {
      return null;
    }
  }

  @JavascriptInterface
  public String exec(String h5AppId, String action, String callbackId, String apiJsonParams) {
    String pageId = null;
    if (mWebView != null) {
      pageId = (String) mWebView.getTag();
    }

    // pageId is reassigned above, so a final copy is needed for the special-callback lambda to
    // capture it.
    final String pageFinalId = pageId;

    GmuJsBridge gmuJsBridge = new GmuJsBridge.Builder()
    .setAction(action)
    .setApiJsonParams(apiJsonParams)
    .setCallbackId(callbackId)
    // 设置通用回调
    .setCommonCallbackCreator(() -> new WellebexJSBridgeCallback(callbackId, mWebView))
    // GLOBAL_CALLBACK_ACTION 类接口特殊回调
    .setSpecialCallback(() -> {
      // Keeps the part after the last dot, e.g. "push.addEventListener" gives "addEventListener";
      // with no dot, lastIndexOf is -1 and the whole action is kept.
      String shortAction = action.substring(action.lastIndexOf(".") + 1);
      return HSJSCallbackManager.getInstance().getJSCallback(pageFinalId, shortAction, callbackId, mWebView);
    }, GLOBAL_CALLBACK_ACTION)
    .addInterceptor((newAction, jsonObject) -> {
      // Takes the text before the first dot, e.g. "push.addEventListener" gives "push"; an action
      // without a dot makes substring(0, -1) throw.
      String actionModule = newAction.substring(0, newAction.indexOf("."));
      // Yields true when JSAPIManager does not grant this module to the current page URL, and
      // false when it does.
      return !JSAPIManager.getInstance().requestAction(pageUrl(), actionModule);
    })
    // 页面id
    .addParams("pageid", pageId)
    // 回调id
    .addParams("callbackid", callbackId)
    .build();
    // The global interceptors are attached after build() and before exec, so they apply alongside
    // the permission interceptor.
    gmuJsBridge.setCustomJsBridgeInterceptorArrayList(
        JsBridgeInterceptorManger.getInstance().getInterceptorArrayList());
    gmuJsBridge.exec(mContext);

    // The JavaScript side gets its result through the callback, not this return value.
    return "";
  }

  @JavascriptInterface
  public String execSync(String h5AppId, String action, String apiJsonParams) {
    GmuJsBridge gmuJsBridge = new GmuJsBridge.Builder()
    .setAction(action)
    .setApiJsonParams(apiJsonParams)
    .addInterceptor((newAction, jsonObject) -> !JSAPIManager.getInstance().requestAction(pageUrl(), newAction.substring(0, newAction.indexOf("."))))
    .addParams("pageid", mWebView != null ? (String) mWebView.getTag() : null)
    .build();
    gmuJsBridge.setCustomJsBridgeInterceptorArrayList(
        JsBridgeInterceptorManger.getInstance().getInterceptorArrayList());
    // No callbackId is set here; whatever GmuJsBridge.execSync produces is handed straight back to
    // JavaScript.
    return gmuJsBridge.execSync(mContext);
  }

}
