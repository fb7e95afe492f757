package com.wellebex.webgmu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.OnPageLoadListener;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.SafeResourceLoader;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebResourceError;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebResourceResponse;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.client.IWebViewClient;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.plugin.JSFileConstants;
import com.wellebex.update.GmuOfflinePackManager;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGMUFragment extends CommonWebFragment {
    private OnPageLoadListener pageLoadListener;
    private boolean isloadViewAppear;
    private boolean shouldDismissErrorPageOnPageFinish;
    private boolean isNeedClear;

    public class LightWebClient extends LightWebViewClient {



        @Override
        public void onPageFinished(final IWebviewInterface view,String url) {
            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.onPageFinished] [PageLoad] 已完成: url=" + url);
            super.onPageFinished(view,url);
            // A URL containing "#" is reported as a single-page navigation as well as a normal
            // finish.
            if(url.contains("#")){
                onMessage("onSinglePageFinished", url);
            }
            if(mGmuConfig!=null){
            JSONObject config = mGmuConfig.getConfig();
                // Injection is on by default: a missing "injectHybridJs" injects, and only an
                // explicit false disables it.
                if (config!=null&&(!config.has("injectHybridJs") || config.optBoolean("injectHybridJs"))) {
                    // The script exits early if LightJSBridge already exists, so repeated
                    // page-finished events keep pending callbacks. Callback ids run "hsbcb_1",
                    // "hsbcb_2", and so on. keepalive keeps a callback registered for later
                    // results. Each full injection dispatches "deviceready".
                    final String hsbridge = "(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callSync:callSync,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callSync(action,param){var data=hsbridge.execSync(url,action,JSON.stringify(param));var result=JSON.parse(data);return result}function callbackFromNative(callbackid,result,keepalive){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result);if(!keepalive){delete callbacks[callbackid]}}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
                        // evaluateJavascript exists only from API 19, and older versions run the
                        // script through a javascript: URL.
                        if (Build.VERSION.SDK_INT >= 19) {
                            view.evaluateJavascript(hsbridge,null);
                        } else {
                            view.loadUrl("javascript:"+hsbridge);
                        }
                        /**小程序加载完毕后加载console*/
                        if (config.has("enableConsole") && config.optBoolean("enableConsole")) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                view.evaluateJavascript(JSFileConstants.Console, null);
                            } else {
                                view.loadUrl("javascript:"+JSFileConstants.Console);
                            }
                        }
                    }
            }
            // One-shot flag: the appear notification fires on the first finish after it is set.
            if (isloadViewAppear) {
                notityPageAppear();
                isloadViewAppear = false;
            }
            // The error page is hidden once and its reference dropped, so a later finish does not
            // touch it.
            if (shouldDismissErrorPageOnPageFinish && mErrorPage != null) {
                mErrorPage.setVisibility(View.GONE);
                mErrorPage = null;
                shouldDismissErrorPageOnPageFinish = false;
            }
            Intent intent = new Intent();
            intent.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
            processPageFinishedAnimation();
            // The lock is this client object, shared with any other code that synchronizes on it
            // when reading the loading state.
            synchronized (this) {
                if (pageLoadListener != null) {
                    pageLoadListener.onLoading(false);
                }
                mIsLoading = false;
            }
            // 停止刷新
            mXPullRefreshView.stopRefresh();
            mXPullRefreshView.stopLoadMore();

            IWebviewInterface webview = mRealWebView;
            String title = webview.getTitle();
            if (!isUseCustomTitle) {
                // Skips empty titles and titles that are part of the URL. A preloaded page only
                // stores the title in its config and does not display it.
                if (webview.getUrl() != null && !TextUtils.isEmpty(title)
                        && !webview.getUrl().contains(title) && !isUseCustomTitle) {
                    if(isPage()){
                        if (!isPreLoad()) {
                            setTitle(title);
                        }
                        save2GmuConfig("title", title);
                    }

                }
                fetchSubtitle();
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                // A pending app jump is stored in prefs "gmu": "urlSchemeKey" names a second key
                // holding the value. For example, urlSchemeKey="foo" and foo="bar" send
                // {"foo":"bar"}.
                SharedPreferences preferences = getActivity().getSharedPreferences("gmu",
                        Activity.MODE_PRIVATE);
                String urlScheme = preferences.getString("urlSchemeKey", "");
                if (!TextUtils.isEmpty(urlScheme)) {
                    final JSONObject jsonob = new JSONObject();
                    try {
                        jsonob.put(urlScheme, preferences.getString(urlScheme, ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both keys are removed before delivery, so each jump reaches the page once.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("urlSchemeKey");
                    editor.remove(urlScheme);
                    editor.apply();
                    // Delivered after 1000 ms and wrapped in try, so a page without onAppJump
                    // raises no script error.
                    mRealWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String s = "try{LightJSBridge.onAppJump(" + jsonob.toString() + ");}catch(e){}";
                            if (Build.VERSION.SDK_INT >= 19) {
                                mRealWebView.evaluateJavascript(s, null);
                            } else {
                                mRealWebView.loadUrl("javascript:" + s);
                            }
                        }
                    }, 1000);

                }
            }
            schemeCallback();
        }

        @Override
        public void onReceivedError(IWebviewInterface view, IWebResourceRequest request, IWebResourceError error) {
            String url = request.getUrl().toString();
            LogUtils.e("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad] 错误: url=" + url + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());
            super.onReceivedError(view, request, error);

            int errorCode = error.getErrorCode();
            // Errors on a vhost fallback URL try the highest local version first, before any error
            // page.
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]拦截到fallback报错,准备找本地最大------>" + url + ",errorCode=" + errorCode + "errMsg =" + error.getDescription());
                loadLocalMaxVersionFileOrShowErrorPage("20010200",
                        String.valueOf(errorCode), String.valueOf(error.getDescription()));
            } else {
                // Only main-frame failures or a failed "app.js" lead to recovery or the error
                // page. Other subresource errors are only logged.
                if (request.isForMainFrame() || url.endsWith("/app.js")) {
                    if (GmuOfflinePackManager.getInstance().isLocalOfflinePack(url)) {
                        LogUtils.w("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]加载本地离线包地址" + url + " 出错");
                        // 如果是本地离线包文件，则删除下载的离线包文件
                        GmuStreamPathData streamPathData = GmuOfflinePackManager.getInstance().getStreamPathData(url);
                        // The deleted folder is the downloaded package's version directory, so a
                        // broken local copy is not loaded again.
                        String deleteDocPath = AppConfig.QII_LOCAL_STREAM_PATH + streamPathData.getStreamId()
                                + File.separator + streamPathData.getStreamVersion();
                        if (new File(deleteDocPath).exists()) {
                            GmuUtils.deleteFolder(deleteDocPath);
                            LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]删除离线包文件夹" + deleteDocPath);
                        }

                        // 获取fall back地址
                        String fallbackStreamUrl = GmuOfflinePackManager.getInstance().getOfflineFallbackPath(streamPathData.getStreamId());
                        // 加载fall back地址
                        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(fallbackStreamUrl)) {
                            String originDomain = streamPathData.getStreamId() + File.separator + streamPathData.getStreamVersion();
                            String fallbackUrl = fallbackStreamUrl.substring(0, fallbackStreamUrl.lastIndexOf("/"))
                                    + url.substring(url.indexOf(originDomain) + originDomain.length());
                            LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad]使用fallback地址加载" + fallbackUrl);
                            loadMUrl(fallbackUrl);
                            isNeedClear = true;
                            // Returning here skips the error page, since the fallback load
                            // replaces it.
                            return;
                        }
                    }
                    LogUtils.e("webgmu-WebGMUFragment", "HLERROR-web-20010200"
                            + ", URL = " + request.getUrl() + ",errorCode = " + error.getErrorCode() + ",errorMsg = " + error.getDescription());
                    showErrorPage("20010200",
                            String.valueOf(error.getErrorCode()), String.valueOf(error.getDescription()));
                }
            }
        }

        @Override
        public void onReceivedError(IWebviewInterface view, int errorCode, String description, String failingUrl) {
            LogUtils.e("webgmu-WebGMUFragment", "[WebGMUFragment.onReceivedError] [PageLoad] 错误: url=" + failingUrl + ", errorCode=" + errorCode + ", description=" + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // From API 23 the request-based overload above receives these errors. Returning here
            // keeps one failure from being handled twice.
            if (Build.VERSION.SDK_INT >= 23) {
                return;
            }
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(failingUrl)) {
                LogUtils.d("webgmu-WebGMUFragment", "拦截到fallback报错------>" + failingUrl + ",errorCode=" + errorCode + "errMsg =" + description);
                loadLocalMaxVersionFileOrShowErrorPage("20010200", String.valueOf(errorCode), description);
            } else {
                LogUtils.e("webgmu-WebGMUFragment", "HLERROR-web-20010200"
                        + ", URL = " + failingUrl + ",errorCode = " + errorCode + ",errorMsg = " + description);
                showErrorPage("20010200", String.valueOf(errorCode), description);
            }
        }

        @Override
        public void onReceivedHttpError(IWebviewInterface view, IWebResourceRequest request, IWebResourceResponse errorResponse) {
            int errorCode = errorResponse.getStatusCode();
            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(request.getUrl().toString())) {
                LogUtils.d("webgmu-WebGMUFragment", "拦截到fallback报错------>" + request.getUrl().toString() + ",errorCode=" + errorCode + "errMsg =" + errorResponse.getReasonPhrase());
                // For a fallback URL only a main-frame HTTP error starts repair, and subresource
                // errors are only logged. super runs after this handling.
                if (request.isForMainFrame()) {
                    LogUtils.d("webgmu-WebGMUFragment", "拦截到fallback报错------>" + request.getUrl().toString() + ",是主资源，开启修复");
                    loadLocalMaxVersionFileOrShowErrorPage("20010200", String.valueOf(errorCode),
                            errorResponse.getReasonPhrase());
                }
            } else if (request.isForMainFrame()) {
                LogUtils.e("webgmu-WebGMUFragment", "HLERROR-web-20010200"
                        + ",URL=" + request.getUrl() + ",errorCode = " + errorResponse.getStatusCode() + ",errorMsg = " + errorResponse.getReasonPhrase());
                showErrorPage("20010200", String.valueOf(errorResponse.getStatusCode()), errorResponse.getReasonPhrase());
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }


        @Override
        public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, IWebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public IWebViewClient.WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, String url) {
            if (GmuOfflinePackManager.getInstance().checkVhostResourceUrl(url)) {
                LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [VirtualURL] 已检测: url=" + url);
                final GmuOfflinePackManager.VhostResourceData vhostResourceData = GmuOfflinePackManager.getInstance().parseVhostResourceData(url);
                if (vhostResourceData != null) {
                    LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [VirtualURL] 已解析: vhostName=" + vhostResourceData.getVhostName() + ", relativePath=" + vhostResourceData.getRelativePath());
                    // One-element array so the anonymous callback can hand the resolved path back
                    // to this method.
                    final String[] resultPath = new String[1];
                    // Blocks this request thread until the offline manager calls back. Every
                    // branch of result() counts down, so the latch opens once result() runs,
                    // whatever the error code.
                    final CountDownLatch cdl = new CountDownLatch(1);
                    // The vhost name becomes a host key, e.g. "abc" is requested as
                    // "abc.vhost.light.com".
                    GmuManager.getInstance().getOfflineUpdateManager().requestOfflineData(getActivity(), vhostResourceData.getVhostName() + ".vhost.light.com", new IOfflineUpdateManager.Callback() {
                        @Override
                        public void result(OfflineResultData result) {
                            // 判断是否加载离线包路径
                            if (result.getErrorCode() == 1000) {
                                String path = result.getOfflineFileRootPath();
                                if (path.endsWith("/")) {
                                    path = path.substring(0, path.length() - 1);
                                }
                                // 离线包地址加载本地路径
                                resultPath[0] = "file://" + path + vhostResourceData.getRelativePath();
                                LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [OfflinePkg] 返回本地路径: path=" + resultPath[0]);
                            } else if (result.getErrorCode() == 1002) {
                                resultPath[0] = result.getFallbackPath().substring(0, result.getFallbackPath().lastIndexOf("/")) + vhostResourceData.getRelativePath();
                                LogUtils.w("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Fallback] FallbackURLReturned: path=" + resultPath[0]);
                            }
                            cdl.countDown();
                        }
                    });
                    try {
                        cdl.await();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting is rethrown unchecked, because this override
                        // cannot declare InterruptedException.
                        throw new RuntimeException(e);
                    }
                    // A decrypted response is preferred, and plaintext is tried only when no
                    // encrypted copy applies.
                    if (!TextUtils.isEmpty(resultPath[0])) {
                        // 合并加密判断
                        IWebViewClient.WebResourceResponseData decryptResponseData = getWebResourceResponseEncryptData(resultPath[0]);
                        if (decryptResponseData != null) {
                            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] 返回密文: url=" + url + ", mimeType=" + decryptResponseData.getMimeType() + ", encoding=" + decryptResponseData.getEncoding());
                            return decryptResponseData;
                        }
                        IWebViewClient.WebResourceResponseData webResourceResponseData = getWebResourceResponseData(resultPath[0]);
                        if (webResourceResponseData != null) {
                            LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] 返回明文: url=" + url + ", mimeType=" + webResourceResponseData.getMimeType() + ", encoding=" + webResourceResponseData.getEncoding());
                            return webResourceResponseData;
                        }
                    }
                }
            } else {
                IWebViewClient.WebResourceResponseData webResourceResponseData = getWebResourceResponseEncryptData(url);

                if (null != webResourceResponseData) {
                    LogUtils.i("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] ReturnedNonVirtualEncrypted: url=" + url + ", mimeType=" + webResourceResponseData.getMimeType());
                    return webResourceResponseData;
                }
            }
            LogUtils.d("webgmu-WebGMUFragment", "[WebGMUFragment.shouldIntercept] [Resource] 未拦截: url=" + url);
            return super.shouldInterceptRequest(view, url);
        }

        private IWebViewClient.WebResourceResponseData getWebResourceResponseEncryptData(String url) {
            LogUtils.d("webgmu-WebGMUFragment", "[Encrypt] 检查开始: url=" + url);
            // Local files needing a safety check are decrypted first. html and js are decrypted
            // synchronously so their response can be built below. Other types start asynchronous
            // decryption and return whatever is available right now.
            if (url.startsWith("file://")) {
                // 1. 检查 html 和 js 文件的安全
                if (GmuOfflinePackManager.getInstance().needOfflineCheckSafe(url)) {
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                    // 2. 如果extension为html或js则同步解密，若不为html或js则异步解密
                    if ("html".equalsIgnoreCase(fileExtension) || "js".equalsIgnoreCase(fileExtension)) {
                        SafeResourceLoader.getInstance().loadSafeDataForCoreURLSync(url);
                    } else {
                        SafeResourceLoader.getInstance().loadSafeDataForURL(url, null);
                        return getWebResourceResponseByEncryptData(url);
                    }
                }
                // 3. 检查解密文件的返回 有解密返回解密文件
                IWebViewClient.WebResourceResponseData data = getWebResourceResponseByEncryptData(url);
                if (data != null) {
                    LogUtils.i("webgmu-WebGMUFragment", "[Encrypt] 返回解密资源: url=" + url);
                    return data;
                }
            } else if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                LogUtils.d("webgmu-WebGMUFragment", "[Encrypt] FallbackURLCheck: url=" + url);
                IWebViewClient.WebResourceResponseData data = getWebResourceResponseByEncryptData(url);
                if (data != null) {
                    LogUtils.i("webgmu-WebGMUFragment", "[Encrypt] FallbackDecryptedReturned: url=" + url);
                    return data;
                } else {
                    LogUtils.d("webgmu-WebGMUFragment", "[Encrypt] NoEncryptionNeeded: url=" + url);
                }
            }
            // null means no encrypted substitute, and the caller goes on to plaintext or super.
            return null;
        }
    }
}
