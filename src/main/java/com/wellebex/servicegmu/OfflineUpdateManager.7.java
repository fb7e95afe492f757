package com.wellebex.servicegmu;
import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.bean.OfflinePackBean;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineUpdateManager implements IOfflineUpdateManager {
    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();

    private IPkgUpdateCallback mPkgUpdateCallback;
    private ConcurrentHashMap<String, String> LocalCachedConfigMap; // 仅缓存在本地的配置信息
    private ConcurrentHashMap<String, String> RemoteConfigMap;// 保存服务器上最新的配置信息
    private ConcurrentHashMap<String, String> LocalUsedConfigMap; // 保存了当前使用的离线配置信息

    /**
     * Static, so it is shared by all instances.
     */
    private static ConcurrentHashMap<String, String> UpdatePkgMap = new ConcurrentHashMap<>();
    private static int needUpdatePkgCount = 0;

    private final PkgUpdateHandler updateHandler = new PkgUpdateHandler(this);

    {
        // Each instance loads these three maps from OfflineLocalCacheUtils once. Changes made
        // below are written back through that class's update methods.
        LocalCachedConfigMap = OfflineLocalCacheUtils.getLocalCachedConfigMap();
        RemoteConfigMap = OfflineLocalCacheUtils.getRemoteConfigMap();
        LocalUsedConfigMap = OfflineLocalCacheUtils.getLocalUsedConfigMap();
    }

    /**
     * Decides whether the used config switches to the remote aging or non-aging config, or falls
     * back to a cached non-aging one. Returns the result of that switch, or false when nothing
     * changes.
     */
    @Override
    public boolean checkLocalConfigUpdate() {
        // This is null when the remote map is empty or neither entry parses. Then only the
        // fallback check at the end can act.
        String pkgPriority = getPkgPriority();
        JSONObject agingObj = null;
        JSONObject nonAgingObj = null;
        if (null != RemoteConfigMap) {
            if (null != RemoteConfigMap.get("aging")) {
                try {
                    agingObj = new JSONObject(RemoteConfigMap.get("aging"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != RemoteConfigMap.get("nonAging")) {
                try {
                    nonAgingObj = new JSONObject(RemoteConfigMap.get("nonAging"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject usedObj = null;
        if (null != LocalUsedConfigMap) {
            if (null != LocalUsedConfigMap.get("usedConfig")) {
                try {
                    usedObj = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // getPkgPriority returns "aging" only after parsing this same map entry, so agingObj is
        // set in this branch. The same holds for nonAgingObj in the "nonAging" branch.
        if ("aging".equals(pkgPriority)) {
            // With no used config, the remote config is applied outright. Otherwise it is applied
            // only when the used gmuConfVersion is non-empty and differs from the remote one. An
            // empty used version never triggers an update.
            if (null == usedObj) {
                return updateLocalConfig(usedObj, agingObj);
            } else if (usedObj != null &&
                            !TextUtils.isEmpty(usedObj.optString("gmuConfVersion")) &&
                            !usedObj.optString("gmuConfVersion").equals(agingObj.optString("gmuConfVersion"))) {
                return updateLocalConfig(usedObj, agingObj);
            }
        } else if ("nonAging".equals(pkgPriority)) {
            if (usedObj != null) {
                // A timed used config that is still inside its window is kept. A non-aging remote
                // config never replaces it.
                int confLifeTimeSwitch = usedObj.optInt("confLifeTimeSwitch");
                if (1 == confLifeTimeSwitch) {
                    String startTime = usedObj.optString("startTime");
                    String endTime = usedObj.optString("endTime");
                    if (inValidPeriod(startTime, endTime)) {
                        return false;
                    }
                }
            }
            if (null == usedObj) {
                return updateLocalConfig(usedObj, nonAgingObj);
            } else if (usedObj != null &&
                            !TextUtils.isEmpty(usedObj.optString("gmuConfVersion")) &&
                            !usedObj.optString("gmuConfVersion").equals(nonAgingObj.optString("gmuConfVersion"))) {
                return updateLocalConfig(usedObj, nonAgingObj);
            }

        }
        // Reached only when nothing was switched above. A used config with confLifeTimeSwitch 1
        // that inValidPeriod rejects for its startTime and endTime is replaced by the newest
        // locally cached non-aging config.
        if (null != usedObj) {
            int confLifeTimeSwitch = usedObj.optInt("confLifeTimeSwitch");
            if (1 == confLifeTimeSwitch) {
                String startTime = usedObj.optString("startTime");
                String endTime = usedObj.optString("endTime");
                if (!inValidPeriod(startTime, endTime)) {
                    return backToLocalNonAgingConfig();
                }
            }
        }
        return false;
    }

    @Override
    public void checkPkgUpdate(Context context, final List<String> pkgIdList, final IPkgUpdateCallback
            iPkgUpdateCallback) {
        JSONObject jsonRequest = new JSONObject();
        String lightId = LightRequestHelper.getInstance().getLightId();
        // Without a lightId no request is sent and the callback is never invoked.
        if (TextUtils.isEmpty(lightId)) {
            return;
        }
        // A failed put is only logged. The request still goes out with the fields set so far.
        try {
            jsonRequest.put("appId", AppConfig.getAppId());
            jsonRequest.put("platform", "android");
            jsonRequest.put("bizAppId", lightId);
            jsonRequest.put("appVersion", AppConfig.getServiceAppVersion());
            jsonRequest.put("breakout", BaseTool.isDeviceRoot());
            jsonRequest.put("network", NetworkManager.getInstance().isWifi(context) ? "wifi" : "wwan");
            jsonRequest.put("model", BaseTool.getDeviceBrand());
            jsonRequest.put("sysInfo", AppConfig.getSysVersionInfo());
            jsonRequest.put("userId", UserManager.getUid());
            jsonRequest.put("userName", UserManager.getNickname());
            jsonRequest.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            jsonRequest.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            jsonRequest.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null or empty list asks the Apppkg function for every pack, and the answer's data is
        // an array. A non-empty list asks ApppkgList for just those ids, and the answer's data is
        // an object keyed by id.
        if (null == pkgIdList || pkgIdList.size() == 0) {
            LogUtils.d(TAG, "[OfflineUpdateManager.checkUpdate] [ApppkgList] API请求: " + jsonRequest
                    .toString());
            LightRequestHelper.getInstance().request(
                    "deploygw",
                    LightServiceBean.getFuctionApppkg(), null,
                    jsonRequest, new IGMUServiceCallback() {
                        // Both callbacks are always called in turn, success first. A null failure
                        // array means no failure, and a null success array means the server answer
                        // was unusable.
                        @Override
                        public void onResult(JSONObject object) {
                            JSONArray successArray = new JSONArray();
                            JSONArray failArray = new JSONArray();
                            try {
                                if (object != null && object.has("data")) {
                                    LogUtils.d(TAG, "[OfflineUpdateManager.checkUpdate] [ApppkgList] API响应: " +
                                            object.toString());
                                    JSONArray dataArray = object.optJSONArray("data");
                                    if (dataArray == null) {
                                        if (null != iPkgUpdateCallback) {
                                            iPkgUpdateCallback.onPkgSuccess(successArray);
                                            iPkgUpdateCallback.onPkgFailure(null);
                                        }
                                        return;
                                    }
                                    if (dataArray.length() == 0) {
                                        if (null != iPkgUpdateCallback) {
                                            iPkgUpdateCallback.onPkgSuccess(successArray);
                                            iPkgUpdateCallback.onPkgFailure(null);
                                        }
                                        return;
                                    }
                                    int length = dataArray.length();
                                    for (int index = 0; index < length; index++) {
                                        JSONObject pkgObject = dataArray.getJSONObject(index);
                                        String respVersion = pkgObject.optString("version");
                                        String respType = pkgObject.optString("type");
                                        String respWidgetID = pkgObject.optString("h5AppId");
                                        //仅仅需要检查离线包更新
                                        if ("1".equals(respType)) {
                                            // Only type "1" entries are reported, and only when
                                            // their version is not among the local stream versions
                                            // for that h5AppId. Packs already on disk are left
                                            // out.
                                            List<String> localStreamVersionList = OfflineFileUtils
                                                    .getLocalStreamVersionListById(respWidgetID);
                                            if (localStreamVersionList.contains(respVersion)) {
                                                continue;
                                            }
                                            successArray.put(pkgObject);
                                        }
                                    }
                                    if (null != iPkgUpdateCallback) {
                                        iPkgUpdateCallback.onPkgSuccess(successArray);
                                        iPkgUpdateCallback.onPkgFailure(null);
                                    }
                                } else {
                                    if (null != iPkgUpdateCallback) {
                                        iPkgUpdateCallback.onPkgSuccess(null);
                                        JSONObject failbjects = new JSONObject();
                                        failbjects.put("errorinfo", "获取服务器离线包信息出错");
                                        failArray.put(failbjects);
                                        iPkgUpdateCallback.onPkgFailure(failArray);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (null != iPkgUpdateCallback) {
                                    iPkgUpdateCallback.onPkgSuccess(null);
                                    JSONObject failbjects = new JSONObject();
                                    try {
                                        failbjects.put("errorinfo", "获取服务器离线包信息出错");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    failArray.put(failbjects);
                                    iPkgUpdateCallback.onPkgFailure(failArray);
                                }
                            }


                        }
                    });
        } else {
            try {
                JSONArray jsonArray = new JSONArray();
                for (String pkgId : pkgIdList) {
                    jsonArray.put(pkgId);
                }
                jsonRequest.put("h5AppIds", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtils.d(TAG, "[OfflineUpdateManager.checkUpdate] [ApppkgList] API请求: " + jsonRequest
                    .toString());
            LightRequestHelper.getInstance().request(
                    "deploygw",
                    LightServiceBean.getFuctionApppkgList(), null,
                    jsonRequest, new IGMUServiceCallback() {
                        @Override
                        public void onResult(JSONObject object) {
                            try {
                                JSONArray successArray = new JSONArray();
                                JSONArray failArray = null;
                                if (object != null && object.has("data")) {
                                    LogUtils.d(TAG, "[OfflineUpdateManager.checkUpdate] [ApppkgList] API响应: " +
                                            object.toString());
                                    JSONObject dataObj = object.optJSONObject("data");
                                    if (dataObj==null) {
                                        if (null != iPkgUpdateCallback) {
                                            failArray = new JSONArray();
                                            JSONObject failObj = new JSONObject();
                                            // This failure entry uses the key errorMsg, while the
                                            // other failure entries use errorinfo.
                                            failObj.put("errorMsg", "获取服务器离线包信息出错");
                                            failArray.put(failObj);
                                            iPkgUpdateCallback.onPkgSuccess(null);
                                            iPkgUpdateCallback.onPkgFailure(failArray);
                                        }
                                        return;
                                    }
                                    // Every requested id gets an outcome. Ids missing from the
                                    // response go into the failure array with their pkgID. Present
                                    // ids are reported only if they have a virtualDomain, are type
                                    // "1" and are not already stored locally.
                                    for (String id : pkgIdList) {
                                        if (!dataObj.has(id)) {
                                            if (failArray == null) {
                                                failArray = new JSONArray();
                                            }
                                            JSONObject failObj = new JSONObject();
                                            failObj.put("pkgID", id);
                                            failObj.put("errorinfo", "检查更新失败");
                                            failArray.put(failObj);
                                            continue;
                                        }
                                        JSONObject jobj = dataObj.optJSONObject(id);
                                        String respVersion = jobj.optString("version");
                                        String respType = jobj.optString("type");
                                        String respWidgetID = jobj.optString("h5AppId");
                                        //仅仅需要检查离线包更新
                                        if (jobj.has("virtualDomain") && "1".equals(respType)) {
                                            List<String> localStreamVersionList = OfflineFileUtils
                                                    .getLocalStreamVersionListById(respWidgetID);
                                            if (localStreamVersionList.contains(respVersion)) {
                                                continue;
                                            } else {
                                                successArray.put(jobj);
                                            }
                                        }
                                    }
                                    if (null != iPkgUpdateCallback) {
                                        iPkgUpdateCallback.onPkgSuccess(successArray);
                                        iPkgUpdateCallback.onPkgFailure(failArray);
                                    }
                                } else {
                                    if (null != iPkgUpdateCallback) {
                                        failArray = new JSONArray();
                                        JSONObject failObj = new JSONObject();
                                        failObj.put("errorinfo", "获取服务器离线包信息出错");
                                        failArray.put(failObj);
                                        iPkgUpdateCallback.onPkgSuccess(null);
                                        iPkgUpdateCallback.onPkgFailure(failArray);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Checks the given packs, or all packs when the list is empty, and downloads the offline packs
     * that are new, allowed on the current network and not just fetched. The callback is also kept
     * in mPkgUpdateCallback.
     */
    @Override
    public void doPkgUpdate(Context context, final List<String> pkgIdList, final IPkgUpdateCallback iPkgUpdateCallback) {
        this.mPkgUpdateCallback = iPkgUpdateCallback;
        final JSONArray successList = new JSONArray();
        final JSONArray failList = new JSONArray();
        checkPkgUpdate(context, pkgIdList, new IPkgUpdateCallback() {
            @Override
            public void onPkgSuccess(JSONArray array) {
                try {
                    LogUtils.d(TAG, "[OfflineUpdateManager.doUpdate] [Update] 成功: " + array);
                    // checkPkgUpdate passes null when the server answer was unusable. This is
                    // forwarded as a null success and a null failure, and the failure entries then
                    // arrive separately through onPkgFailure, so the caller can see two
                    // onPkgFailure calls.
                    if (null == array) {
                        if (null != iPkgUpdateCallback) {
                            iPkgUpdateCallback.onPkgSuccess(null);
                            iPkgUpdateCallback.onPkgFailure(null);
                        }
                        return;
                    }
                    List<OfflinePackBean> needDownLoadPackList = new ArrayList<>();
                    final Set<String> serverWidgets = new HashSet<>();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject pkgObject = array.getJSONObject(i);
                        String url = pkgObject.optString("url");
                        String version = pkgObject.optString("version");
                        String h5pkgType = pkgObject.optString("h5pkg_type");
                        String network = pkgObject.optString("network");
                        String type = pkgObject.optString("type");
                        String virtualDomain = pkgObject.optString("virtualDomain");
                        String failbackUrl = pkgObject.optString("failbackUrl");
                        String h5AppId = pkgObject.optString("h5AppId");
                        // A missing update_strategy defaults to "0". Only "1" marks the pack as
                        // sync.
                        String updateStrategy = pkgObject.optString("update_strategy", "0");
                        // Every listed virtualDomain is collected, whatever its type, and the
                        // whole set is later passed to alignOfflineWidgetOfTheServer.
                        serverWidgets.add(virtualDomain);
                        String[] jsAPIPermissionList;
                        if (pkgObject.has("jsapi_permission")) {
                            JSONArray jsApiPermissionArray = pkgObject.optJSONArray("jsapi_permission");
                            if (jsApiPermissionArray != null) {
                                jsAPIPermissionList = new String[jsApiPermissionArray.length()];
                                // If one element cannot be read, the remaining slots stay null.
                                try {
                                    for (int jsApiIndex = 0; jsApiIndex < jsApiPermissionArray.length(); jsApiIndex++) {
                                        jsAPIPermissionList[jsApiIndex] = jsApiPermissionArray.getString(jsApiIndex);
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                jsAPIPermissionList = new String[0];
                            }
                        } else {
                            jsAPIPermissionList = new String[0];
                        }
                        // The permission map is reloaded from shared preferences and saved back
                        // for each entry, keyed by domain and version, e.g.
                        // "a.vhost.light.com_1.0.2". This happens even for entries that are not
                        // downloaded.
                        SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
                        JSAPIManager.offlineVersionJsApiMap = sharedPreferencesManager
                                .getListMapDataFromSharePreference("light_jsapiPermission_map");
                        JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + version, Arrays.asList(jsAPIPermissionList));
                        //更新离线版本和对应的jsApi缓存实例
                        sharedPreferencesManager.saveListMapDataToSharePreference("light_jsapiPermission_map",
                                JSAPIManager.offlineVersionJsApiMap);
                        OfflinePackBean mPackBean = new OfflinePackBean();
                        mPackBean.setVirtualDomain(virtualDomain);
                        mPackBean.setSync("1".equals(updateStrategy));
                        mPackBean.setType(type);
                        mPackBean.setUrl(url);
                        mPackBean.setVersion(version);
                        mPackBean.setNetwork(network);
                        mPackBean.setFailbackUrl(failbackUrl);
                        // The value is -1 when the server omits is_enc_file.
                        mPackBean.setIs_enc_file(pkgObject.optInt("is_enc_file", -1));
                        mPackBean.setH5AppId(h5AppId);
                        mPackBean.setH5pkg_Type(h5pkgType);
                        List<String> jsApiPermissionList = Arrays.asList(jsAPIPermissionList);
                        mPackBean.setJsApiPermission(jsApiPermissionList);
                        if ("1".equals(type)) {
                            // The cached version is read before the cache is overwritten below.
                            // recentVer therefore holds the previous version, or the new one when
                            // nothing was cached.
                            JSONObject cachedOfflineWidgetObj = OfflineLocalCacheUtils.
                                    getOfflineWidgetCache(mPackBean.getVirtualDomain());
                            mPackBean.setRecentVer(cachedOfflineWidgetObj == null ? mPackBean.getVersion() : cachedOfflineWidgetObj.optString("version"));
                            OfflineLocalCacheUtils.updateOfflineWidgetCache(mPackBean.getVirtualDomain(), mPackBean.toJSON().toString());
                            LogUtils.d(TAG, "[OfflineUpdateManager.doUpdate] [ApppkgList] 收到包信息: "
                                    + "version=" + version + ", widgetID=" + h5AppId);
                            //如果已经存在这个离线包版本，则不需要更新
                            File offlineSourceFile = OfflineFileUtils.getOfflineSourceFile(mPackBean.getH5AppId(), mPackBean.getVersion());
                            if (offlineSourceFile.exists()) {
                                //已存在离线包
                                continue;
                            }
                            //不满足离线包的更新条件，则不需要更新
                            boolean isNetworkAllow = "wifi,wwan".equals(network) ||
                                    NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext());
                            //如果更新策略里面支持wifi的情况下连接到wifi才进行更新，或者支持手机网络，则不管是不是wifi连接都进行更新
                            if (!isNetworkAllow) {
                                // Mobile data is allowed only when network is exactly "wifi,wwan".
                                // Any other value, including an empty one, needs a wifi
                                // connection.
                                continue;
                            }
                            //如果该包刚刚已被拉取更新，则本次不需要再拉取
                            if (isNonCallbackProcessedPackUpdate(mPackBean.getVirtualDomain())) {
                                continue;
                            }
                            needDownLoadPackList.add(mPackBean);
                        }
                    }
                    // 将服务器本次列出的widgets列表与本地离线widgets对齐
                    OfflineLocalCacheUtils.alignOfflineWidgetOfTheServer(serverWidgets);
                    // Both fields are static, so this count and the cleared map are shared by
                    // every instance.
                    needUpdatePkgCount = needDownLoadPackList.size();
                    UpdatePkgMap.clear();
                    // Having nothing to download still reports success, with an empty array and a
                    // null failure.
                    if (needUpdatePkgCount <= 0) {
                        if (null != iPkgUpdateCallback) {
                            iPkgUpdateCallback.onPkgSuccess(successList);
                            iPkgUpdateCallback.onPkgFailure(null);
                        }
                        return;
                    }
                    // The handler is reset before the downloads start. The callback is not invoked
                    // here for this case.
                    updateHandler.init();
                    for (int pkIndex = 0; pkIndex < needUpdatePkgCount; pkIndex++) {
                        OfflinePackBean mPackBean = needDownLoadPackList.get(pkIndex);
                        LogUtils.d(TAG, "离线包:" + mPackBean.getH5AppId() + ",版本:" +
                                mPackBean.getVersion() + "需要下载");
                        applyStreamPack(mPackBean.getUrl(), mPackBean.getVersion(), mPackBean.getH5AppId(),
                                updateHandler, mPackBean);
                    }
                    return;
                } catch (Exception e) {
                    // 出错时回调下方的结果列表
                }
                // Reached only after an exception. successList and failList are never filled, so
                // both arrays passed here are empty.
                if (null != iPkgUpdateCallback) {
                    iPkgUpdateCallback.onPkgSuccess(successList);
                    iPkgUpdateCallback.onPkgFailure(failList);
                }
            }

            // Null or empty failure arrays are dropped, because the success path already reports
            // its own null failure.
            @Override
            public void onPkgFailure(JSONArray array) {
                LogUtils.e(TAG, "[OfflineUpdateManager.doUpdate] [Update] 失败: " + array);
                if (null != array && array.length() > 0) {
                    if (null != iPkgUpdateCallback) {
                        iPkgUpdateCallback.onPkgFailure(array);
                    }
                }
            }
        });
    }

    /**
     * Returns the canonical path of the highest-version local file for h5AppId. Returns "" when
     * there is none or the path cannot be resolved.
     */
    @Override
    public String getLocalMaxVersionFilePath(String h5AppId) {
        String fileUrl = "";
        try {
            File maxVersionOfflineSourceFile = OfflineFileUtils.findOfflineMaxVersionFile(h5AppId);
            if (null != maxVersionOfflineSourceFile && maxVersionOfflineSourceFile.exists()) {
                fileUrl = maxVersionOfflineSourceFile.getCanonicalPath();
            }
        } catch (IOException e) {
            LogUtils.d(TAG, e.getMessage());
        }
        return fileUrl;
    }

    /**
     * The cache is keyed by virtual domain, built as h5AppId plus ".vhost.light.com", so "abc"
     * gives "abc.vhost.light.com". Entries are written only for type "1" packs in doPkgUpdate. A
     * cached entry without a failbackUrl yields "", not the default path.
     */
    @Override
    public String getFallbackPath(String h5AppId) {
        JSONObject offlineWidgetCache = OfflineLocalCacheUtils.
                getOfflineWidgetCache(h5AppId + ".vhost.light.com");
        if (offlineWidgetCache != null) {
            return offlineWidgetCache.optString("failbackUrl");
        }
        return getDefaultFallbackPath(h5AppId);
    }

    /**
     * Aging is chosen only when its JSON parses and inValidPeriod accepts its startTime and
     * endTime. Non-aging is chosen whenever its JSON parses, with no time check, so a malformed or
     * out-of-window aging config falls through to it.
     */
    private String getPkgPriority() {
        if (null != RemoteConfigMap && !RemoteConfigMap.isEmpty()) {
            String agingConfig = RemoteConfigMap.get("aging");
            String nonAgingConfig = RemoteConfigMap.get("nonAging");
            if (!TextUtils.isEmpty(agingConfig)) {
                try {
                    JSONObject agingObj = new JSONObject(agingConfig);
                    String startTimeStr = agingObj.optString("startTime");
                    String endTimeStr = agingObj.optString("endTime");
                    if (inValidPeriod(startTimeStr, endTimeStr)) {
                        return "aging";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(nonAgingConfig)) {
                try {
                    new JSONObject(nonAgingConfig);
                    return "nonAging";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Restores the newest cached non-aging config. Cached keys have the form "nonAging" plus a
     * version, e.g. "nonAging1.2.0" gives "1.2.0", and the suffix that BaseTool.compareVersion
     * ranks highest wins. Returns false when no such key exists, when the cache directory is
     * missing, or when the move fails.
     */
    private boolean backToLocalNonAgingConfig() {
        String localMaxVersion = null;
        Set<String> oldUsedStringSet = LocalCachedConfigMap.keySet();
        for (String key : oldUsedStringSet) {
            if (key.startsWith("nonAging")) {
                int index = key.indexOf("nonAging") + "nonAging".length();
                String compareVersion = key.substring(index);
                if (BaseTool.compareVersion(compareVersion, localMaxVersion) == 1) {
                    localMaxVersion = compareVersion;
                }
            }
        }
        if (TextUtils.isEmpty(localMaxVersion)) {
            return false;
        }
        File cacheFilePath = OfflineFileUtils.getGmuCacheFile("nonAging", localMaxVersion);
        String cacheFilePathStr = null;
        try {
            cacheFilePathStr = cacheFilePath.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (cacheFilePath.exists()) {
            // The cached directory is moved, not copied, into QII_LOCAL_GMU_PATH. Its map entry is
            // therefore dropped below whether or not its JSON parses.
            boolean moveDirectory = FileTool.moveDirectory(cacheFilePathStr, AppConfig.QII_LOCAL_GMU_PATH);
            if (moveDirectory) {
                try {
                    JSONObject usedObj = new JSONObject(LocalCachedConfigMap.get("nonAging" + localMaxVersion));
                    LocalUsedConfigMap.put("usedConfig", usedObj.toString());
                } catch (Exception e) {
                    LocalCachedConfigMap.remove("nonAging" + localMaxVersion);
                    if ("0.0.0".equals(localMaxVersion)) {
                        LocalUsedConfigMap.remove("usedConfig");
                    } else {
                        OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
                        OfflineLocalCacheUtils.updateLocalUsedMap(LocalUsedConfigMap);
                        return moveDirectory;
                    }

                } finally {
                    // Runs on every path, including the early return in the catch block. That
                    // return has already removed the entry and persisted both maps before this
                    // runs.
                    LocalCachedConfigMap.remove("nonAging" + localMaxVersion);
                    // For version "0.0.0" the used config is removed even after a successful move,
                    // so no config stays recorded as in use.
                    if ("0.0.0".equals(localMaxVersion)) {
                        LocalUsedConfigMap.remove("usedConfig");
                    }

                }
            }
            // Both maps are persisted even when the move failed. In that case the maps are
            // unchanged and false is returned.
            OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
            OfflineLocalCacheUtils.updateLocalUsedMap(LocalUsedConfigMap);
            return moveDirectory;
        }
        return false;
    }
}
