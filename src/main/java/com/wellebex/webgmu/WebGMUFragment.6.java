package com.wellebex.webgmu;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.ResourceReCoverUtil;
import com.wellebex.gmubase.webview.IConsoleMessage;
import com.wellebex.gmubase.webview.IJsResult;
import com.wellebex.gmubase.webview.ISslError;
import com.wellebex.gmubase.webview.ISslErrorHandler;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.webview.client.IWebViewClient;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.LightWebChromeClient;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.plugin.JSFileConstants;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGMUFragment extends CommonWebFragment {

    private static IPluginCallback mPluginCallback;
    private int mProgressBarColor;
    private Boolean flagAlert;
    private Boolean addploadFlag;
    private int timeout;
    private LightWebClient myWebViewClient;
    private boolean showProgressBar;
    private boolean videoFullScreenAction;
    private boolean isNeedClear;//再次访问到 mUrl 时清除之前的历史栈

    String[] mJsToInject;


    public class LightWebClient extends LightWebViewClient {

        private IWebViewClient.WebResourceResponseData getWebResourceResponseData(String url) {
            if (url.startsWith("file://")) {
                try {
                    return new IWebViewClient.WebResourceResponseData(MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap
                                    .getFileExtensionFromUrl(url)),
                            "UTF-8",
                            new FileInputStream(url.substring(7)));
                } catch (FileNotFoundException e) {
                    LogUtils.w("webgmu-WebGMUFragment","文件资源不存在" + url);
                    return null;
                }
            }else if (GmuUtils.isHttpPath(url)){
                InputStream inputStream = ResourceReCoverUtil.getRemoteUrlResource(url);
                return new IWebViewClient.WebResourceResponseData(MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                        "UTF-8",
                        inputStream);
            }
            return null;
        }

        public LightWebClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {

            Uri mUri = null;
            if (url != null) {
                mUri = Uri.parse(url);
            }
            if (mUri != null) {
                String path = mUri.getPath();
                if (path != null) {
                    boolean isSuppportUrl = (FileTool.isSupportFile(path)
                            || path.toLowerCase().endsWith(".jpg")
                            || path.toLowerCase().endsWith(".jpeg")
                            || path.toLowerCase().endsWith(".png")
                            || path.toLowerCase().endsWith(".gif"));
                    if (isSuppportUrl) {
                        showProgressBar = false;
                        processPageStartedAnimation();

                        donwloadFile(url);
                        setDownLoadFinishListener(new DownLoadFinishListener() {
                            @Override
                            public void downLoadFinish() {
                                processPageFinishedAnimation();
                            }
                        });
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(IWebviewInterface view, ISslErrorHandler handler, ISslError error) {
            if (getActivity() != null) {
                String packageName = getActivity().getPackageName();
                PackageManager pm = getActivity().getPackageManager();
                try {
                    boolean debuggable = ((pm.getApplicationInfo(packageName, 128).flags & 2) != 0);
                    if (debuggable) {
                        Log.e("shill", "onReceivedSslError");
                        handler.cancel();
                    } else {
                        super.onReceivedSslError(view, handler, error);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        }

        @Override
        public void doUpdateVisitedHistory(IWebviewInterface view,
                                           String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (isNeedClear) {
                if (url.equals(mUrl)) {
                    isNeedClear = false;
                    mRealWebView.clearHistory();
                }
            }
        }


    }

    class LightChromeClient extends LightWebChromeClient {

        public LightChromeClient() {
            super(mRealWebView, showProgressBar, R.drawable.progressbar_bg, mProgressBarColor, webgmuContentLayout);
        }

        @Override
        public boolean onShowLightCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
            //全屏时隐藏下拉刷新视图、标签栏和头部栏
            if (super.onShowLightCustomView(view, callback)) {
                mXPullRefreshView.setVisibility(View.GONE);
                setImmersiveMode(true);
                if (mSetTabBarStatus != null) {
                    mSetTabBarStatus.setStatus(0);
                }
                getHeader().setVisibility(View.GONE);
                ((PageBaseActivity) getActivity()).getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                if (myWebViewClient.isVideoRqOrientation()) {
                    videoFullScreenAction = true;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

            return true;
        }

        @Override
        public void onGmuHideCustomView() {
            if (getActivity() != null) {
                mXPullRefreshView.setVisibility(View.VISIBLE);
                super.onGmuHideCustomView();
                if (mSetTabBarStatus != null) {
                    mSetTabBarStatus.setStatus(1);
                }
                if (myWebViewClient.isVideoRqOrientation()) {
                    videoFullScreenAction = true;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }

        @Override
        public boolean onGmuConsoleMessage(IConsoleMessage consoleMessage) {
            try {
                if (consoleMessage != null && !TextUtils.isEmpty(consoleMessage.message())) {
                    if ("ERROR".equals(consoleMessage.messageLevel().toString())) {
                        LogUtils.e("webgmu-WebGMUFragment",consoleMessage.message());
                    }
                }
                if (HybridCore.getAppPreviewLogManager() != null) {

                    if (consoleMessage != null && consoleMessage.messageLevel() != null) {
                        String level = "debug";
                        if ("LOG".equals(consoleMessage.messageLevel().toString())) {
                            level = "info";
                        } else if ("ERROR".equals(consoleMessage.messageLevel().toString())) {
                            level = "error";
                        } else if ("INFO".equals(consoleMessage.messageLevel().toString())) {
                            level = "info";
                        } else if ("WARNING".equals(consoleMessage.messageLevel().toString())) {
                            level = "warn";
                        } else if ("DEBUG".equals(consoleMessage.messageLevel().toString())
                                || "TIP".equals(consoleMessage.messageLevel().toString())) {
                            level = "debug";
                        } else {
                            level = "info";
                        }
                        HybridCore.getAppPreviewLogManager().saveLog(level, consoleMessage.message(), consoleMessage.sourceId(), "" + System.currentTimeMillis());
                    }
                }


                if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("enableConsole") && mGmuConfig.getConfig().getBoolean("enableConsole")) {
                    String customJson = "";
                    if ("LOG".equals(consoleMessage.messageLevel().toString())) {
                        customJson = "{\"level\":\"INFO\",\"log\":" + JSONObject.quote(consoleMessage.message()) + "}";
                    } else if ("ERROR".equals(consoleMessage.messageLevel().toString())) {
                        customJson = "{\"level\":\"" + consoleMessage.messageLevel() + "\",\"log\":" + JSONObject.quote(consoleMessage.message()) + "}";
                    }
                    if (!"".equals(customJson)) {
                        SharedPreferences sf = HybridCore.getInstance().getPageManager().getCurrentActivity().getSharedPreferences("webconsole", 0);
                        if (!"".equals(sf.getString("console", ""))) {
                            String result = sf.getString("console", "").substring(0, sf.getString("console", "").length() - 1) + "," + customJson + "]";
                            SharedPreferences.Editor editor = sf.edit();
                            editor.putString("console", result);
                            editor.apply();
                        } else {
                            SharedPreferences.Editor editor = sf.edit();
                            editor.putString("console", "[" + customJson + "]");
                            editor.apply();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.onGmuConsoleMessage(consoleMessage);
        }


        @Override
        public boolean onJsAlert(IWebviewInterface webview, String url, String message, IJsResult result) {

            try {
                if (flagAlert) {
                    String customJson = "{\"level\":\"INFO\",\"log\":" + JSONObject.quote(message) + "}";
                    SharedPreferences sf = HybridCore.getInstance().getPageManager().getCurrentActivity().getSharedPreferences("webconsole", 0);
                    if (!"".equals(sf.getString("console", ""))) {
                        String r = sf.getString("console", "").substring(0, sf.getString("console", "").length() - 1) + "," + customJson + "]";
                        SharedPreferences.Editor editor = sf.edit();
                        editor.putString("console", r);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = sf.edit();
                        editor.putString("console", "[" + customJson + "]");
                        editor.apply();
                    }
                    JSONObject data = new JSONObject();
                    JSONObject dataArr = new JSONObject();
                    JSONArray dataArray = new JSONArray();
                    data.put("level", "INFO");
                    data.put("log", message);
                    dataArray.put(data);
                    dataArr.put("result", dataArray);
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(dataArr);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result.confirm();
            if (flagAlert) {
                flagAlert = false;
                return true;
            } else {
                return false;
            }

        }

        @Override
        public void onReceivedTitle(IWebviewInterface webview, String title) {
            super.onReceivedTitle(webview, title);
            if (!isUseCustomTitle) {
                if (isPage()) {
                    if (!isPreLoad()) {
                        setTitle(title);
                    }
                    save2GmuConfig("title", title);
                }
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final IWebChromeClient.GeolocationPermissionsCallback callback) {
            final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(HybridCore.getInstance().getPageManager().getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    PermissionsHelper.checkPermission(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                            permissions, new PermissionCallBack() {
                                @Override
                                public void onSucessed(Bundle bundle) {
                                    callback.invoke(origin, true, true);
                                }

                                @Override
                                public void onFailed(Bundle bundle) {
                                }
                            });
                } else {
                    callback.invoke(origin, true, true);
                }

            } else {
                callback.invoke(origin, true, true);
            }

            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    private class MyErrorPageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            processPageStartedAnimation();
            if (!NetworkManager.getInstance().isNetworkConnected()) {
                // 无网络时，超时后结束加载动画
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (addploadFlag) {
                            Handler childHandler = new Handler(Looper.getMainLooper());
                            Runnable childRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    processPageFinishedAnimation();
                                }
                            };
                            childHandler.post(childRunnable);
                        }
                    }
                }, timeout);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            processPageFinishedAnimation();
            String script;
            try {
                if (mErrorPage != null) {
                    if (mGmuConfig.getConfig() == null || !mGmuConfig.getConfig().has("injectHybridJs") || ((mGmuConfig.getConfig() != null) && mGmuConfig.getConfig().getBoolean("injectHybridJs"))) {
                        // 向错误页注入桥接脚本
                        for (int i = 0; i < mJsToInject.length; i++) {
                            script = "";
                            if ("console.js".equals(mJsToInject[i]) && (mGmuConfig.getConfig() != null) && mGmuConfig.getConfig().has("enableConsole") && mGmuConfig.getConfig().getBoolean("enableConsole")) {
                                script = JSFileConstants.Console;
                            } else if ("hsbridge.js".equals(mJsToInject[i])) {
                                script = "(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callSync:callSync,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callSync(action,param){var data=hsbridge.execSync(url,action,JSON.stringify(param));var result=JSON.parse(data);return result}function callbackFromNative(callbackid,result,keepalive){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result);if(!keepalive){delete callbacks[callbackid]}}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
                            }

                            if (Build.VERSION.SDK_INT >= 19) {
                                mErrorPage.evaluateJavascript(script, (android.webkit.ValueCallback<String>) null);
                            } else {
                                mErrorPage.loadUrl("javascript:" + script);
                            }
                        }
                    }

                    // 若需要注入远程脚本，则通过动态在body下插入script节点的形式加载
                    boolean needScriptInject = (((mGmuConfig.getConfig() == null) || !mGmuConfig.getConfig().has("enableInjectRemoteScript")
                            || ((mGmuConfig.getConfig() != null) && mGmuConfig.getConfig().getBoolean("enableInjectRemoteScript")))
                            && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("append_script"));
                    if (needScriptInject) {
                        script = "var newscript = document.createElement(\"script\");newscript.src=" + JSONObject.quote(mGmuConfig.getInputParams().optString("append_script")) + ";";
                        script = script + "document.body.appendChild(newscript);";
                        if (Build.VERSION.SDK_INT >= 19) {
                            mErrorPage.evaluateJavascript(script, (android.webkit.ValueCallback<String>) null);
                        } else {
                            mErrorPage.loadUrl("javascript:" + script);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
