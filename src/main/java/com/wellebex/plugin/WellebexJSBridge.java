package com.wellebex.plugin;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.widget.LightWebView;

public class WellebexJSBridge {

  private Context mContext;
  private IWebviewInterface mWebView;

  private static final String[] GLOBAL_CALLBACK_ACTION = {
      "push.addEventListener",
      "system.addSchemeListener"
  };

  public WellebexJSBridge(Context context, WebView webView) {
    this.mContext = context;
    if (webView instanceof LightWebView) {
      mWebView = (IWebviewInterface) webView;
    }
  }

  public WellebexJSBridge(Context context, IWebviewInterface jsBridgeWebView) {
    this.mContext = context;
    this.mWebView = jsBridgeWebView;
  }

  @JavascriptInterface
  public String exec(String h5AppId, String action, String callbackId, String apiJsonParams) {
    String pageId = null;
    if (mWebView != null) {
      pageId = (String) mWebView.getTag();
    }

    final String pageFinalId = pageId;

    GmuJsBridge gmuJsBridge = new GmuJsBridge.Builder()
    .setAction(action)
    .setApiJsonParams(apiJsonParams)
    .setCallbackId(callbackId)
    // 设置通用回调
    .setCommonCallbackCreator(() -> new WellebexJSBridgeCallback(callbackId, mWebView))
    // GLOBAL_CALLBACK_ACTION 类接口特殊回调
    .setSpecialCallback(() -> {
      String shortAction = action.substring(action.lastIndexOf(".") + 1);
      return HSJSCallbackManager.getInstance().getJSCallback(pageFinalId, shortAction, callbackId, mWebView);
    }, GLOBAL_CALLBACK_ACTION)
    .addInterceptor((newAction, jsonObject) -> {
      String actionModule = newAction.substring(0, newAction.indexOf("."));
      boolean isPass = JSAPIManager.getInstance().requestAction(h5AppId, actionModule);
      return !isPass;
    })
    // 页面id
    .addParams("pageid", pageId)
    // 回调id
    .addParams("callbackid", callbackId)
    .build();
    gmuJsBridge.setCustomJsBridgeInterceptorArrayList(
        JsBridgeInterceptorManger.getInstance().getInterceptorArrayList());
    gmuJsBridge.exec(mContext);

    return "";
  }

  @JavascriptInterface
  public String execSync(String h5AppId, String action, String apiJsonParams) {
    GmuJsBridge gmuJsBridge = new GmuJsBridge.Builder()
    .setAction(action)
    .setApiJsonParams(apiJsonParams)
    .addInterceptor((newAction, jsonObject) -> !JSAPIManager.getInstance().requestAction(h5AppId, newAction.substring(0, newAction.indexOf("."))))
    .addParams("pageid", mWebView != null ? (String) mWebView.getTag() : null)
    .build();
    gmuJsBridge.setCustomJsBridgeInterceptorArrayList(
        JsBridgeInterceptorManger.getInstance().getInterceptorArrayList());
    return gmuJsBridge.execSync(mContext);
  }

}
