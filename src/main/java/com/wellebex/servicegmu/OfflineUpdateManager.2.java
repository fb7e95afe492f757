package com.wellebex.servicegmu;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.servicegmu.bean.OfflinePackBean;
import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a virtual host URL to a local offline package path or a fallback URL, and syncs package
 * info from the deploygw service. Concurrent requests for one vHostUrl are merged through the
 * processed-update bookkeeping.
 */
public class OfflineUpdateManager implements IOfflineUpdateManager {

    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();

    /**
     * A no-op sink for background refreshes whose caller has already been answered.
     */
    private static class EmptyCallback implements Callback {
        @Override
        public void result(OfflineResultData result) {

        }
    }

    /**
     * Every path either answers the callback directly or registers it under vHostUrl.
     */
    private void requestOfflineData(final Activity activity, final int requestId, final String vHostUrl, final Callback callback) {

        if (TextUtils.isEmpty(vHostUrl) || !vHostUrl.contains("vhost.light.com")) {
            LogUtils.e(TAG, "[OfflinePkg] InvalidURL" +
                    ": vHostUrl=" + vHostUrl);
            callback.result(OfflineResultData.generateFailData());
            return;
        }

        LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 请求开始" +
                ": vHostUrl=" + vHostUrl);

        JSONObject offlineWidgetPack = OfflineLocalCacheUtils.getOfflineWidgetCache(vHostUrl);

        // Takes the text before the first dot, e.g. "abc.vhost.light.com" gives "abc". This name
        // keys the file and version caches.
        String vHostName = vHostUrl.substring(0, vHostUrl.indexOf("."));

        // No cached widget config for this vHostUrl, so fall back to whatever version is on disk.
        if (offlineWidgetPack == null) {
            LogUtils.w(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 无本地配置" +
                    ": vHostUrl=" + vHostUrl);
            findMaxVersionFile(vHostUrl, vHostName, requestId, callback);
            return;
        }

        boolean isSync = offlineWidgetPack.optBoolean("isSync");
        String version = offlineWidgetPack.optString("version");

        LogUtils.d(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 找到本地配置" +
                ": vHostName=" + vHostName +
                ", version=" + version +
                ", isSync=" + isSync);

        // 同步模式
        if (isSync) {
            LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 同步模式" +
                    ": vHostUrl=" + vHostUrl);
            // Only the first request for a vHostUrl starts a network sync. Later ones just add
            // their callback, and skip that when the same requestId is already registered.
            if (!isProcessedPackUpdate(vHostUrl)) {
                addProcessedPackUpdate(vHostUrl, requestId, callback);
                LogUtils.d(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 请求应用包列表" +
                        ": vHostUrl=" + vHostUrl);
                requestSyncOfflineUpdateInfo(activity, vHostUrl, callback);
            } else {
                LogUtils.w(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 已发起同离线包ID重复发起请求" +
                        ": vHostUrl=" + vHostUrl);
                if(!hasCallback(vHostUrl, requestId)) {
                    addProcessedPackUpdate(vHostUrl, requestId, callback);
                }
            }
            return;
        }

        // 异步模式
        LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 异步模式" +
                ": vHostUrl=" + vHostUrl);

        File versionFile = OfflineFileUtils.getOfflineSourceFile(vHostName, version);

        // An empty version or a missing version folder means the files cannot be served, so the
        // caller gets the fallback URL instead.
        if (TextUtils.isEmpty(version) || !versionFile.exists()) {
            String failbackUrl = offlineWidgetPack.optString("failbackUrl");
            if (GmuUtils.isHttpPath(failbackUrl)) {
                LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 使用兜底URL" +
                        ": vHostName=" + vHostName +
                        ", failbackUrl=" + failbackUrl);
                sendFallbackCallback(failbackUrl, callback);
                String lastVersion = OfflineLocalCacheUtils.getOfflineVersionCache(vHostName);
                // A matching last-synced version means the folder once existed and has been
                // removed. A background sync is started to download it again.
                if (!TextUtils.isEmpty(lastVersion) && version.equals(lastVersion)) {
                    LogUtils.w(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 文件已被删除" +
                            ": vHostName=" + vHostName +
                            ", version=" + version +
                            ", lastVersion=" + lastVersion);
                    // Skip when a sync or a download for this vHostUrl is already under way, so
                    // the same package is not fetched twice.
                    if (!isProcessedPackUpdate(vHostUrl) && !isNonCallbackProcessedPackUpdate(vHostUrl)) {
                        LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 开始重新请求离线包更新" +
                                ": vHostUrl=" + vHostUrl);
                        requestSyncOfflineUpdateInfo(activity, vHostUrl, new EmptyCallback());
                    } else {
                        LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 已有离线包更新的请求" +
                                ": vHostUrl=" + vHostUrl +", download in progress");
                    }
                }
            } else {
                LogUtils.d(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 离线包信息中的fallback地址异常，尝试找本地最大" +
                        ": vHostName=" + vHostName);
                // Without a usable http fallback, the highest locally stored version is the next
                // best answer.
                findMaxVersionFile(vHostUrl, vHostName, requestId, callback);
            }
            return;
        }

        if (GmuUtils.checkFolderIntegrity(vHostName, version)) { // 检查文件夹是否完整
            LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 本地文件完整" +
                    ": vHostName=" + vHostName +
                    ", version=" + version +
                    ", path=" + versionFile.getPath());
            try {
                sendSuccessCallback(versionFile.getCanonicalPath(), versionFile.getName(), callback);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.w(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 文件不完整" +
                    ": vHostName=" + vHostName +
                    ", version=" + version);
            // Deleting now would remove files a running download is still writing. An idle
            // incomplete folder is removed so a later sync downloads it again.
            if (isNonCallbackProcessedPackUpdate(vHostUrl)) {
                LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 文件不完整但下载中" +
                        ": vHostName=" + vHostName +
                        ", version=" + version);
            } else {
                LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 删除不完整的包，下次再下载" +
                        ": vHostName=" + vHostName +
                        ", version=" + version);
                OfflineFileUtils.deleteOfflineAllFiles(vHostName, version);
            }
            // Incomplete files are never served. The caller gets the cached fallback URL whether
            // or not the folder was deleted.
            sendFallbackCallback(offlineWidgetPack.optString("failbackUrl"), callback);
        }
    }

    private void findMaxVersionFile(final String vHostUrl, final String vHostName,
                                    final int requestId, final Callback callback) {
        // The order of preference is the highest local version, then the default fallback path,
        // then one sync request.
        File maxVersionFile = OfflineFileUtils.findOfflineMaxVersionFile(vHostName);
        LogUtils.i(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 找本地最大版本" +
                vHostName);
        if (maxVersionFile  == null) {
            LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 本地最大版本为空" +
                    vHostName);
            String defaultFallbackPath = getDefaultFallbackPath(vHostName);
            if (!TextUtils.isEmpty(defaultFallbackPath)) {
                LogUtils.i(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] latest地址不为空" + vHostName + " defaultFallbackPath:" + defaultFallbackPath);
                sendFallbackCallback(defaultFallbackPath, callback);
            } else {
                LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] latest地址为空" +
                        vHostName);
                // Registering before the request lets concurrent callers join this one sync
                // instead of issuing their own.
                if (!isProcessedPackUpdate(vHostUrl)) {
                    LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 以同步离线包的形式尝试再请求一次离线包信息表请求" +
                            vHostName);
                    addProcessedPackUpdate(vHostUrl, requestId, callback);
                    // No Activity is available on this path, so the application context is passed.
                    requestSyncOfflineUpdateInfo(HybridCore.getInstance().getContext(), vHostUrl, callback, new ApiFunctionCallback() {
                        @Override
                        public void onError(int errType) {
                            LogUtils.e(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 以同步离线包的形式尝试再请求一次离线包信息表请求结果：失败" +
                                    vHostName);
                            // Only vHostUrl is passed, so the failure goes to whatever is
                            // registered for it rather than to this callback directly.
                            sendFailCallback(vHostUrl);
                        }
                    });
                } else {
                    LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 已存在 以同步离线包的形式尝试再请求一次离线包信息表 的请求" +
                            vHostName);
                    if(!hasCallback(vHostUrl, requestId)) {
                        addProcessedPackUpdate(vHostUrl, requestId, callback);
                    }
                }
            }
        } else {
            try {
                LogUtils.i(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg]找到本地最大版本的离线包" +
                        vHostName + " version:" + maxVersionFile.getName());
                sendSuccessCallback(maxVersionFile.getCanonicalPath(), maxVersionFile.getName(), callback);
            } catch (IOException e) {
                LogUtils.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 请求并同步离线包更新信息表
     * @param activity
     * @param vHostUrl
     * @param callback
     */
    private void requestSyncOfflineUpdateInfo(final Activity activity,
                                              final String vHostUrl, final Callback callback) {
        // A null ApiFunctionCallback makes a missing or empty response fall back to
        // findLocalMaxVersionFile instead of reporting an error.
        requestSyncOfflineUpdateInfo(activity, vHostUrl, callback, null);
    }

    /**
     * Replaces the local-version fallback when the response has no usable data. The code here
     * always passes -1.
     */
    public interface ApiFunctionCallback {
        void onError(int errType);
    }

    /**
     * 请求并同步离线包更新信息表
     * @param vHostUrl
     * @param callback
     * @param apiFunctionCallback
     */
    private void requestSyncOfflineUpdateInfo(final Context context, final String vHostUrl,
                                              final Callback callback,
                                              final ApiFunctionCallback apiFunctionCallback) {
        LogUtils.i(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] 发起离线包同步信息表请求开始" +
                ": vHostUrl=" + vHostUrl);
        // Same derivation as in requestOfflineData. A vHostUrl without '.' makes indexOf return
        // -1, and substring then throws StringIndexOutOfBoundsException.
        final String vHostName = vHostUrl.substring(0, vHostUrl.indexOf("."));

        JSONObject dataObject = new JSONObject();

        String function = LightServiceBean.getFuctionApppkgList();
        String lightId = LightRequestHelper.getInstance().getLightId();
        // Without a light ID no request can be made. The registration is dropped so the next
        // request for this vHostUrl can start a fresh sync. The callback may be null here.
        if (TextUtils.isEmpty(lightId)) {
            LogUtils.e(TAG, "[ApppkgList] NoLicense" +
                    ": vHostUrl=" + vHostUrl);
            if (callback != null) {
                callback.result(OfflineResultData.generateFailData());
            }
            deleteProcessedPackUpdate(vHostUrl);
            return;
        }

        // A JSONException is only printed, and the request is still sent with the fields put
        // before it.
        try {
            dataObject.put("appId", AppConfig.getAppId());
            dataObject.put("platform", "android");
            dataObject.put("bizAppId", lightId);
            dataObject.put("appVersion", AppConfig.getServiceAppVersion());
            dataObject.put("breakout", BaseTool.isDeviceRoot());
            dataObject.put("network", NetworkManager.getInstance().isWifi(context) ? "wifi" : "wwan");
            dataObject.put("model", BaseTool.getDeviceBrand());
            dataObject.put("sysInfo", AppConfig.getSysVersionInfo());
            dataObject.put("userId", UserManager.getUid());
            dataObject.put("userName", UserManager.getNickname());
            dataObject.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            dataObject.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            // deviceId and udid carry the same value.
            dataObject.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            dataObject.put("customTag", HLGrayReleaseManager.getInstance().getReleaseTags());
            // oldVList is left out when the diff service is disabled.
            if (!GmuManager.isDisableDiffService()) {
                dataObject.put("oldVList", getOldVersionArray(vHostName));
            }

            JSONArray h5AppIds = new JSONArray();
            if (!TextUtils.isEmpty(vHostName)) {
                h5AppIds.put(vHostName);
            }
            dataObject.put("h5AppIds", h5AppIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        LightRequestHelper.getInstance().request("deploygw", function, null, dataObject, true, new IGMUServiceCallback() {
            @Override
            public void onResult(JSONObject response) {
                if(response != null) {
                    // A missing err_no reads as -1. A non-zero err_no is only logged, and the
                    // outcome is decided by the presence of "data" below.
                    int errNo = response.optInt("err_no", -1);
                    LogUtils.i(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] ResponseReceived: vHostUrl=" + vHostUrl + ", err_no=" + errNo);
                    if (errNo != 0) {
                        LogUtils.e(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] APIErrorResponse" +
                                ": " + (response.toString()));
                    } else {
                        LogUtils.d(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] API响应" +
                                ": " + (response.toString()));
                    }
                } else {
                    LogUtils.e(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] APIErrorNullResponse" +
                            ": response is null");
                }
                JSONObject data;
                if (response == null || !response.has("data")) {
                    if (apiFunctionCallback != null) {
                        apiFunctionCallback.onError(-1);
                    } else {
                        findLocalMaxVersionFile(vHostUrl);
                    }
                    return;
                }

                data = response.optJSONObject("data");

                // The response is keyed by vHostName, e.g. data.abc for "abc.vhost.light.com".
                if (TextUtils.isEmpty(vHostName) || data == null || !data.has(vHostName)) {
                    LogUtils.w(TAG, "[ApppkgList] NoData" +
                            ": vHostName=" + vHostName);
                    if (apiFunctionCallback != null) {
                        apiFunctionCallback.onError(-1);
                    } else {
                        findLocalMaxVersionFile(vHostUrl);
                    }
                    return;
                }

                JSONObject innerData = data.optJSONObject(vHostName);

                // A non-object entry ends here without any callback or fallback.
                if (innerData == null) {
                    return;
                }

                if (innerData.length() == 0) {
                    LogUtils.w(TAG, "[ApppkgList] EmptyData" +
                            ": vHostName=" + vHostName);

                    if (apiFunctionCallback != null) {
                        apiFunctionCallback.onError(-1);
                    } else {
                        findLocalMaxVersionFile(vHostUrl);
                    }
                    return;
                }

                OfflinePackBean packBean = new OfflinePackBean();
                packBean.setVirtualDomain(innerData.optString("virtualDomain"));
                // An update_strategy of "1" selects sync mode. Anything else, including absence,
                // is async.
                packBean.setSync("1".equals(innerData.optString("update_strategy", "0")));
                packBean.setType(innerData.optString("type"));
                packBean.setUrl(innerData.optString("url"));
                packBean.setVersion(innerData.optString("version"));
                packBean.setNetwork(innerData.optString("network"));
                packBean.setFailbackUrl(innerData.optString("failbackUrl"));
                // Stored as -1 when the response omits is_enc_file.
                int is_enc_file = innerData.optInt("is_enc_file", -1);
                packBean.setIs_enc_file(is_enc_file);
                packBean.setH5AppId(innerData.optString("h5AppId"));
                packBean.setSource_Url(innerData.optString("source_url"));
                packBean.setDiffUrl(innerData.optString("diffUrl"));
                packBean.setDiffContentCrc32(innerData.optString("diff_content_crc32"));
                packBean.setDiff_digest(innerData.optString("diff_digest"));
                packBean.setSource_digest(innerData.optString("source_digest"));
                packBean.setDownLoadFlag(innerData.optString("download_flag", ""));

                LogUtils.i(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] PackageInfo: vHostName=" + vHostName +
                               ", version=" + packBean.getVersion() +
                               ", isSync=" + packBean.isSync() +
                               ", is_enc_file=" + is_enc_file);

                storeGmuOfflineDigest(packBean);

                String[] singlePermission = null;
                // A missing or non-array jsapi_permission gives an empty array. If reading an
                // element fails, the slots from that index on stay null.
                if (innerData.has("jsapi_permission")) {
                    JSONArray permissions = innerData.optJSONArray("jsapi_permission");
                    singlePermission = permissions != null
                            ? new String[permissions.length()] : new String[0];
                    try {
                        for (int j = 0; permissions != null && j < permissions.length(); j++) {
                            String permission = permissions.getString(j);
                            singlePermission[j] = permission;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    singlePermission = new String[0];
                }
                // The permission map is updated for the returned domain and version even when the
                // checks below skip the package.
                OfflineLocalCacheUtils.updateJsApiPermissionMap(packBean.getVirtualDomain(),packBean.getVersion(),singlePermission);

                // Only a package for the requested domain with type "1" is applied. Otherwise
                // nothing more happens and no callback is sent.
                if (vHostUrl.equals(packBean.getVirtualDomain()) && "1".equals(packBean.getType())) {
                    LogUtils.d(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] 收到包信息: version=" + packBean.getVersion() + ", widgetID=" + packBean.getH5AppId());


                    // The folder is located by h5AppId from the response, not by the locally
                    // derived vHostName.
                    File offlineSourceFile = OfflineFileUtils.getOfflineSourceFile(
                            packBean.getH5AppId(), packBean.getVersion());
                    boolean isFolderIntegrity = GmuUtils.checkFolderIntegrity(packBean.getH5AppId(), packBean.getVersion());

                    // 版本文件存在且文件夹完整
                    if (offlineSourceFile.exists() && isFolderIntegrity) {
                        // In this branch the caches move to the new version because its folder is
                        // already complete.
                        OfflineLocalCacheUtils.updateOfflineWidgetCache(vHostUrl, packBean.toJSON().toString());
                        OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
                        try {
                            sendSuccessCallback(vHostUrl, offlineSourceFile.getCanonicalPath(), packBean.getVersion());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 文件存在但文件夹不完整，且不在下载队列中
                        if (offlineSourceFile.exists() && !isFolderIntegrity
                                && !isNonCallbackProcessedPackUpdate(vHostUrl)) {
                            LogUtils.d(TAG, "[OfflineUpdateManager.requestSync] [OfflinePkg] FolderIncompleteRedelete: version=" + packBean.getVersion() + ", widgetID=" + packBean.getH5AppId() + " folder incomplete, delete and redownload");
                            OfflineFileUtils.deleteOfflineAllFiles(packBean.getH5AppId(), packBean.getVersion());
                        }

                        // No callback is sent here in sync mode. A diff package is preferred when
                        // diffUrl is set.
                        if (packBean.isSync()) {
                            if (!TextUtils.isEmpty(packBean.getDiffUrl())) {
                                diffPackDownload(packBean);
                            } else {
                                applyStreamPackSync(packBean);
                            }
                        } else {
                            // Async mode answers with the fallback URL at once and downloads in
                            // the background. The widget cache is updated so the next
                            // requestOfflineData checks this version's folder.
                            sendFallbackCallback(vHostUrl, packBean.getFailbackUrl());
                            OfflineLocalCacheUtils.updateOfflineWidgetCache(vHostUrl, packBean.toJSON().toString());
                            if (!TextUtils.isEmpty(packBean.getDiffUrl())) {
                                diffPackDownload(packBean);
                            } else {
                                packDownload(packBean);
                            }
                        }
                    }
                }
            }
        });
    }
}
