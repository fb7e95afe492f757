package com.wellebex.servicegmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.RSAUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.servicegmu.bean.ConfigPackBean;
import com.wellebex.servicegmu.bean.DownLoadBean;
import com.wellebex.servicegmu.bean.OfflinePackBean;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OfflineUpdateManager implements IOfflineUpdateManager {

    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();

    /**
     * Message codes that the handler overload of applyStreamPack posts to PkgUpdateHandler, one
     * per finished package; they and SEND_UPDATE_MESSAGE must stay distinct because handleMessage
     * switches on them.
     */
    private static final int DOWNLOAD_PKG_SUCCESS = 0x400; // 下载包请求成功
    private static final int DOWNLOAD_PKG_FAIL = 0x401; // 下载包请求失败
    /**
     * Suffix of every virtual domain; keys are elsewhere built by appending the same text to an
     * h5AppId, so "demo" becomes "demo.vhost.light.com".
     */
    private static final String LIGHT_VIRTUAL_DOMAIN = ".vhost.light.com";
    /**
     * Values of the server field confLifeTimeSwitch: 1 marks an aging config pack, whose
     * startTime/endTime window is checked by inValidPeriod; any other value is treated as
     * non-aging.
     */
    private static final int NON_AGING_PKG = 0x0;
    private static final int IS_AGING_PKG = 0x1;
    /**
     * These two flags are the keys of RemoteConfigMap, the name passed for cache folders, and the
     * prefix of LocalCachedConfigMap keys, for example "nonAging" plus version "1.2.0" gives
     * "nonAging1.2.0".
     */
    private static final String NON_AGING_PKG_FLAG = "nonAging";
    private static final String AGING_PKG_FLAG = "aging";

    /**
     * Set by doPkgUpdate and read by PkgUpdateHandler when a batch ends, so only the callback of
     * the latest doPkgUpdate call receives the batch result.
     */
    private IPkgUpdateCallback mPkgUpdateCallback; // 包更新状态回调

    // 单例
    private static OfflineUpdateManager mInstance = null;

    // 正在处理的包及其回调，每个包内是一个SparseArray，key是Activity或Fragment的hash，value是回调
    private ConcurrentHashMap<String, SparseArray<Callback>> processedUpdatePacks = new ConcurrentHashMap<>();

    // 正在处理的包，但不属于任何activity
    private Set<String> nonCallbackUpdatePacks = new HashSet<>();

    /**
     * The three config maps are obtained once and then changed in place; every change is persisted
     * by passing the whole map back to OfflineLocalCacheUtils. LocalCachedConfigMap holds
     * flag+version keys of packs in the cache folder, RemoteConfigMap holds the latest server item
     * per flag, and LocalUsedConfigMap holds one key, "usedConfig", with the JSON of the config
     * now live.
     */
    private ConcurrentHashMap<String, String> LocalCachedConfigMap = OfflineLocalCacheUtils.getLocalCachedConfigMap(); //gmu配置包本地缓存记录
    private ConcurrentHashMap<String, String> RemoteConfigMap = OfflineLocalCacheUtils.getRemoteConfigMap(); //gmu配置包服务器端缓存记录
    private ConcurrentHashMap<String, String> LocalUsedConfigMap = OfflineLocalCacheUtils.getLocalUsedConfigMap(); //gmu配置包本地使用记录

    /**
     * Created lazily by executeRunnable on first use.
     */
    private ExecutorService mExecutorService;

    /**
     * checkAllConfigApplied removes a pack name from this map and reports whether it is then
     * empty; only when it is empty does a finished config unzip close the progress dialog and show
     * the strategy dialog.
     */
    private Map<String, ConfigPackBean> needUpdateMap = new HashMap<>();// 需要更新的配置包

    /**
     * Both are static batch counters for doPkgUpdate: each finished download adds its h5AppId
     * here, and the batch result is sent once the map size equals needUpdatePkgCount. Because it
     * is a map keyed by id, two packages with the same h5AppId count once.
     */
    private static ConcurrentHashMap<String, String> UpdatePkgMap = new ConcurrentHashMap<>();// 需要更新的离线pkg包
    private static int needUpdatePkgCount = 0; // 需要更新包数量计数器

    /**
     * Every Callback and dialog action is posted here so callers always get results on the main
     * thread, whatever thread finished the work.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept between calls and rebuilt only when the current activity is different from the one it
     * was created for.
     */
    private ProgressDialog progressDialog;

    private AlertDialog alertDialog;

    /**
     * Guards nonCallbackUpdatePacks, which is a plain HashSet; processedUpdatePacks is a
     * ConcurrentHashMap and is used without this lock.
     */
    private final Object LOCK = new Object();

    /**
     * Creates the single instance on first call; the private constructor leaves this as the only
     * way to obtain one.
     */
    public static OfflineUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new OfflineUpdateManager();
        }
        return mInstance;
    }

    private OfflineUpdateManager() {

    }

    @Override
    public void requestOfflineData(Activity activity, String url, Callback callback) {
        // The activity's hash is the request id, so the same activity asking twice for one domain
        // replaces its own waiting callback instead of adding a second one.
        requestOfflineData(activity, activity.hashCode(), url, callback);
    }

    @Override
    public void requestOfflineData(Fragment fragment, String url, Callback callback) {
        // The fragment's hash is the request id, so a fragment and its host activity can wait on
        // the same domain with separate callbacks; the host activity is passed on as the context
        // for the network check.
        requestOfflineData(fragment.getActivity(), fragment.hashCode(), url, callback);
    }

    /**
     * Created with the instance and bound to the main looper; doPkgUpdate calls init() on it
     * before each batch to empty its result arrays.
     */
    private final PkgUpdateHandler updateHandler = new PkgUpdateHandler(this);

    // 全量更新相关

    private int sync416RetryCount = 0;
    /**
     * Sent by the handler overload of applyStreamPack once every package of a doPkgUpdate batch
     * has finished, telling PkgUpdateHandler to report the gathered arrays.
     */
    private static final int SEND_UPDATE_MESSAGE = 0x404;

    /**
     * Handles the answer to fullPackUpdate: each listed package gets its JS API permissions,
     * digest flag and widget cache stored, installed folders are checked, and async packages whose
     * folder is missing are queued when the network allows. After the loop the widget cache is
     * aligned with the server list and each queued package starts a diff or full download.
     */
    private IGMUServiceCallback mRequestCallback = new IGMUServiceCallback() {
        @Override
        public void onResult(JSONObject response) {
            try {
                if (response != null) {
                    // err_no is only logged here; a response with a nonzero err_no is still
                    // processed whenever it carries a data key.
                    if (response.optInt("err_no", -1) == 0) {
                        LogUtils.d(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] API响应: " + response.toString());
                    } else {
                        LogUtils.e(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] APIErrorResponse: " + response.toString());
                    }
                } else {
                    LogUtils.e(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] APIErrorNullResponse: response is null");
                }

                // Without a data key the local widget cache is left as it is.
                if (response == null || !response.has("data")) {
                    return;
                }

                JSONArray data = response.optJSONArray("data");
                // An empty list, or data that is not an array (optJSONArray then gives null),
                // clears the whole offline widget cache as if the server listed no packages.
                if (data == null || data.length() == 0) {
                    OfflineLocalCacheUtils.clearOfflineWidgetCache();
                    return;
                }

                List<OfflinePackBean> downLoadList = new ArrayList<>();
                Set<String> virtualDomainSet = new HashSet<>();

                int len = data.length();
                for (int i = 0; i < len; i++) {
                    JSONObject dataItem = data.getJSONObject(i);
                    String diff_content_crc32 = dataItem.optString("diff_content_crc32");
                    String diffUrl = dataItem.optString("diffUrl");
                    String diff_digest = dataItem.optString("diff_digest");
                    String packUrl = dataItem.optString("url");
                    String packVer = dataItem.optString("version");
                    String source_url = dataItem.optString("source_url");
                    String source_digest = dataItem.optString("source_digest");
                    String network = dataItem.optString("network");
                    String type = dataItem.optString("type");


                    String virtualDomain = dataItem.optString("virtualDomain");
                    String failbackUrl = dataItem.optString("failbackUrl");
                    int isEncFile = dataItem.optInt("is_enc_file", -1);
                    String h5AppId = dataItem.optString("h5AppId");
                    String update_strategy = dataItem.optString("update_strategy", "0");
                    String download_flag = dataItem.optString("download_flag", "");

                    // Every listed domain is collected, including non-offline types, so alignment
                    // later keeps their cache entries.
                    virtualDomainSet.add(virtualDomain);

                    //保存jsapi权限
                    String[] jsPermissions;
                    // If reading an element throws, the loop stops and the remaining slots of
                    // jsPermissions stay null.
                    if (dataItem.has("jsapi_permission")) {
                        JSONArray jsApiJsonArray = dataItem.optJSONArray("jsapi_permission");
                        if (jsApiJsonArray != null) {
                            jsPermissions = new String[jsApiJsonArray.length()];
                            try {
                                for (int j = 0; j < jsApiJsonArray.length(); j++) {
                                    jsPermissions[j] = jsApiJsonArray.getString(j);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            jsPermissions = new String[]{};
                        }
                    } else {
                        jsPermissions = new String[]{};
                    }
                    // The whole permission map is read from preferences, one key is added and the
                    // map is written back, once per listed package. The key is domain plus
                    // version, for example "demo.vhost.light.com_1.0.2".
                    SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());

                    JSAPIManager.offlineVersionJsApiMap = sharedPreferencesManager.getListMapDataFromSharePreference("light_jsapiPermission_map");
                    JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + packVer, Arrays.asList(jsPermissions));
                    sharedPreferencesManager.saveListMapDataToSharePreference("light_jsapiPermission_map", JSAPIManager.offlineVersionJsApiMap);

                    OfflinePackBean offlinePackBean = new OfflinePackBean();
                    offlinePackBean.setVirtualDomain(virtualDomain);
                    // update_strategy "1" marks a sync package; a missing field defaults to "0",
                    // which is async.
                    offlinePackBean.setSync("1".equals(update_strategy));
                    offlinePackBean.setType(type);
                    offlinePackBean.setUrl(packUrl);
                    offlinePackBean.setVersion(packVer);
                    offlinePackBean.setNetwork(network);
                    offlinePackBean.setFailbackUrl(failbackUrl);
                    offlinePackBean.setIs_enc_file(isEncFile);
                    offlinePackBean.setH5AppId(h5AppId);
                    offlinePackBean.setSource_Url(source_url);
                    offlinePackBean.setDiffUrl(diffUrl);
                    offlinePackBean.setDiff_digest(diff_digest);
                    offlinePackBean.setDiffContentCrc32(diff_content_crc32);
                    offlinePackBean.setSource_digest(source_digest);
                    offlinePackBean.setDownLoadFlag(download_flag);

                    // Digest protection is registered for the package before any download starts,
                    // whether or not it is later downloaded.
                    storeGmuOfflineDigest(offlinePackBean);

                    // Only type "1" entries are offline packages; other types only get their
                    // permissions and digest stored above.
                    if ("1".equals(type)) {
                        //查询缓存中的该条pkg包的信息
                        JSONObject H5PkgJSONObject = OfflineLocalCacheUtils.getOfflineWidgetCache(offlinePackBean.getVirtualDomain());
                        //缓存中不存在，最新版本设置为当前版本，存在设置为最近版本从缓存获取
                        offlinePackBean.setRecentVer(H5PkgJSONObject == null ? offlinePackBean.getVersion() : H5PkgJSONObject.optString("version"));
                        //这里是保存下载包的包信息
                        OfflineLocalCacheUtils.updateOfflineWidgetCache(offlinePackBean.getVirtualDomain(), offlinePackBean.toJSON().toString());
                        LogUtils.d(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] 收到包信息: version=" + packVer + ", widgetID=" + h5AppId);

                        // The source folder is looked up by h5AppId and version; the integrity
                        // check looks for the check file written after a successful unzip or
                        // merge.
                        File file = OfflineFileUtils.getOfflineSourceFile(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                        boolean checkIntegrity = GmuUtils.checkFolderIntegrity(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());

                        //文件存在且校验没有问题
                        if (file.exists() && checkIntegrity) {
                            // Already installed and complete: only the installed-version record is
                            // refreshed, nothing is downloaded.
                            OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, packVer);
                        } else { //其他情况都需要重新下载

                            //文件存在，但是校验有问题，则删除文件夹，后续会重新下载
                            if (file.exists() && !checkIntegrity) {
                                LogUtils.d(TAG, "[OfflineUpdateManager.fullPackUpdate] [OfflinePkg] 离线包文件存在，但是文件校验异常: version=" + packVer + ", widgetID=" + h5AppId + " folder incomplete, redownload");
                                // A folder without a valid check file is removed so a later
                                // download can recreate it.
                                OfflineFileUtils.deleteOfflineAllFiles(h5AppId, packVer);
                            }

                            // Only async packages with no folder are queued here; sync packages
                            // are fetched later, when a page asks for them through
                            // requestSyncOfflineUpdateInfo.
                            if (!offlinePackBean.isSync() && !file.exists()) {
                                // "wifi,wwan" allows any network; any other value downloads only
                                // while connected to Wi-Fi.
                                if ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext())) {
                                    LogUtils.d(TAG, "[OfflineUpdateManager.fullPackUpdate] [OfflinePkg] 添加到待下载列表: version=" + packVer + ", widgetID=" + h5AppId + " folder incomplete, redownload");
                                    downLoadList.add(offlinePackBean);
                                }
                            }
                        }
                    }
                }
                //缓存对齐，清除缓存服务器上已经删除的插件包
                OfflineLocalCacheUtils.alignOfflineWidgetOfTheServer(virtualDomainSet);

                // A package with a diffUrl goes through the diff path, which itself falls back to
                // the full download on failure; others go straight to the full download.
                for (int j = 0; j < downLoadList.size(); j++) {
                    OfflinePackBean offlinePackBean = downLoadList.get(j);
                    LogUtils.d(TAG, "离线包:" + offlinePackBean.getH5AppId() + ",版本:" + offlinePackBean.getVersion() + "需要下载");

                    //需要增量更新流程
                    if (!TextUtils.isEmpty(offlinePackBean.getDiffUrl())) {
                        diffPackDownload(offlinePackBean);
                    } else {
                        packDownload(offlinePackBean);
                    }
                }
            } catch (JSONException e) {
                // Exceptions are only printed; packages handled before the failure keep their
                // cache updates and no queued download starts.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    // 配置包更新相关

    private IGMUServiceCallback mConfigPkgInfoRequestCallback = new IGMUServiceCallback() {
        // Handles the answer to configPackUpdate. Each item needs a url and a gmuConfVersion;
        // items are grouped by aging flag, so a later item of the same flag overwrites an earlier
        // one in both maps. Packs that differ from the live version and are not yet cached are
        // downloaded when the network allows.
        @Override
        public void onResult(JSONObject response) {
            try {
                if (null != response && response.has("err_no") && (response.optInt("err_no", -1) == 0) && response.has("data")) {
                    LogUtils.d("devlog", "offline,response param=" + response.toString());

                    JSONArray data = response.optJSONArray("data");
                    if (data == null || data.length() == 0) {
                        return;
                    }

                    Map<String, ConfigPackBean> remoteConfigMap = new HashMap<>();// 远程配置包
                    ConcurrentHashMap<String, String> jsonConfigMap = new ConcurrentHashMap<>();

                    int len = data.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject dataItem = data.getJSONObject(i);
                        String url = dataItem.optString("url");
                        if (TextUtils.isEmpty(url)) {
                            continue;
                        }
                        String version = dataItem.optString("gmuConfVersion");
                        if (TextUtils.isEmpty(version)) {
                            continue;
                        }
                        String network = dataItem.optString("network");
                        int strategy = dataItem.optInt("updateStrategy", -1);
                        int isAgingPkg = dataItem.optInt("confLifeTimeSwitch", -1);
                        String startTime = dataItem.optString("startTime");
                        String endTime = dataItem.optString("endTime");

                        ConfigPackBean configPackBean = new ConfigPackBean();
                        configPackBean.setUrl(url);
                        configPackBean.setGmuConfVersion(version);
                        configPackBean.setNetwork(network);
                        configPackBean.setUpdateStrategy(strategy);
                        configPackBean.setConfLifeTimeSwitch(isAgingPkg);
                        configPackBean.setStartTime(startTime);
                        configPackBean.setEndTime(endTime);

                        // For example confLifeTimeSwitch 1 gives "aging" and 0 or -1 gives
                        // "nonAging".
                        String packageType = (isAgingPkg == IS_AGING_PKG) ? AGING_PKG_FLAG : NON_AGING_PKG_FLAG;
                        jsonConfigMap.put(packageType, configPackBean.toJSON().toString());

                        //本地不存在的文件，需要更新
                        File file = OfflineFileUtils.getGmuCacheFile(packageType, version);
                        LogUtils.d("devlog", "offline,response version=" + version);
                        // A pack is downloaded only when it differs from the version now in use
                        // and its cache folder does not exist yet.
                        if (needUpdate(version) && !file.exists()) {
                            if ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext())) {
                                if (isAgingPkg == IS_AGING_PKG) {
                                    remoteConfigMap.put(AGING_PKG_FLAG, configPackBean);
                                } else {
                                    remoteConfigMap.put(NON_AGING_PKG_FLAG, configPackBean);
                                }
                            }
                        }
                    }
                    // Every valid server item is persisted, including ones not downloaded now, so
                    // checkLocalConfigUpdate can choose among them later.
                    OfflineLocalCacheUtils.updateRemoteConfigMap(jsonConfigMap);

                    ConfigPackBean agingConfigPackBean = remoteConfigMap.get(AGING_PKG_FLAG);
                    ConfigPackBean nonAgingConfigPackBean = remoteConfigMap.get(NON_AGING_PKG_FLAG);
                    // changeUpdateStrategy may lower a strategy to 1 first; ensuredStrategy then
                    // merges both into one value used for the dialog of either pack.
                    changeUpdateStrategy(agingConfigPackBean, nonAgingConfigPackBean);
                    int strategy = ensuredStrategy(agingConfigPackBean, nonAgingConfigPackBean);

                    // The two packs download independently; a null bean makes applyConfigPack
                    // return at once.
                    applyConfigPack(agingConfigPackBean, AGING_PKG_FLAG, strategy);
                    applyConfigPack(nonAgingConfigPackBean, NON_AGING_PKG_FLAG, strategy);

                } else if (null != response) {
                    int errorCode = response.optInt("err_no");
                    String errorInfo = response.optString("err_info");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Used when a background re-download is started with no page waiting for the result.
     */
    private static class EmptyCallback implements Callback {
        @Override
        public void result(OfflineResultData result) {

        }
    }

    /**
     * Routes a page request. Order: URL check, then cached widget info, then sync or async
     * handling. Sync requests wait on the server answer; async requests are answered at once with
     * the local folder, a fallback URL, or the highest local version.
     */
    private void requestOfflineData(final Activity activity, final int requestId, final String vHostUrl, final Callback callback) {

        // Only URLs containing "vhost.light.com" are accepted, for example "demo.vhost.light.com";
        // others fail immediately.
        if (TextUtils.isEmpty(vHostUrl) || !vHostUrl.contains("vhost.light.com")) {
            LogUtils.e(TAG, "[OfflinePkg] InvalidURL" +
                    ": vHostUrl=" + vHostUrl);
            callback.result(OfflineResultData.generateFailData());
            return;
        }

        LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 请求开始" +
                ": vHostUrl=" + vHostUrl);

        // The widget cache is keyed by the full virtual domain, not by h5AppId.
        JSONObject offlineWidgetPack = OfflineLocalCacheUtils.getOfflineWidgetCache(vHostUrl);

        // The text before the first dot is the h5AppId used for file lookups:
        // "demo.vhost.light.com" gives "demo".
        String vHostName = vHostUrl.substring(0, vHostUrl.indexOf("."));

        if (offlineWidgetPack == null) {
            LogUtils.w(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 无本地配置" +
                    ": vHostUrl=" + vHostUrl);
            // With no cached widget info the request is answered from the highest local version,
            // the default fallback, or a one-off sync request.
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
            // The first request for a domain registers its callback and asks the server; later
            // requests only add their callback under their own request id, so one server answer
            // serves them all.
            if (!isProcessedPackUpdate(vHostUrl)) {
                addProcessedPackUpdate(vHostUrl, requestId, callback);
                LogUtils.d(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 请求应用包列表" +
                        ": vHostUrl=" + vHostUrl);
                requestSyncOfflineUpdateInfo(activity, vHostUrl, callback);
            } else {
                LogUtils.w(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 已发起同离线包ID重复发起请求" +
                        ": vHostUrl=" + vHostUrl);
                // A request id that is already waiting keeps its first callback; the new one is
                // dropped.
                if(!hasCallback(vHostUrl, requestId)) {
                    addProcessedPackUpdate(vHostUrl, requestId, callback);
                }
            }
            return;
        }

        // 异步模式
        LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 异步模式" +
                ": vHostUrl=" + vHostUrl);

        // Async mode answers right away from local files; any download only prepares a later
        // request.
        File versionFile = OfflineFileUtils.getOfflineSourceFile(vHostName, version);

        // An empty cached version or a missing folder means nothing usable is installed for the
        // cached version.
        if (TextUtils.isEmpty(version) || !versionFile.exists()) {
            String failbackUrl = offlineWidgetPack.optString("failbackUrl");
            // The fallback URL is sent at once, so the page opens the remote copy while any
            // re-download runs.
            if (GmuUtils.isHttpPath(failbackUrl)) {
                LogUtils.i(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 使用兜底URL" +
                        ": vHostName=" + vHostName +
                        ", failbackUrl=" + failbackUrl);
                sendFallbackCallback(failbackUrl, callback);
                String lastVersion = OfflineLocalCacheUtils.getOfflineVersionCache(vHostName);
                // The last installed version equals the cached one, so files for an installed
                // package were removed; a background re-download with an EmptyCallback starts
                // unless one is already registered or in flight.
                if (!TextUtils.isEmpty(lastVersion) && version.equals(lastVersion)) {
                    LogUtils.w(TAG, "[OfflineUpdateManager.requestData] [OfflinePkg] 文件已被删除" +
                            ": vHostName=" + vHostName +
                            ", version=" + version +
                            ", lastVersion=" + lastVersion);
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
                // An unusable fallback URL falls back to the highest local version or the default
                // fallback instead.
                findMaxVersionFile(vHostUrl, vHostName, requestId, callback);
            }
            return;
        }

        // The folder name is passed as the version, for example a folder named "1.0.2" answers
        // with that version.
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
            // An incomplete folder that an async download is still filling is left alone;
            // otherwise it is deleted so the next update downloads it again. Either way this
            // request gets the cached fallback.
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
            // The cached fallback URL is sent without the http check used above.
            sendFallbackCallback(offlineWidgetPack.optString("failbackUrl"), callback);
        }
    }

    private void findMaxVersionFile(final String vHostUrl, final String vHostName,
                                    final int requestId, final Callback callback) {
        // Lookup order: highest local version, then the default fallback URL, then a one-off sync
        // request whose no-data answers fail every waiting callback.
        File maxVersionFile = OfflineFileUtils.findOfflineMaxVersionFile(vHostName);
        LogUtils.i(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 找本地最大版本" +
                vHostName);
        if (maxVersionFile  == null) {
            LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 本地最大版本为空" +
                    vHostName);
            // Null when the GMU service config has no fallbackServer.
            String defaultFallbackPath = getDefaultFallbackPath(vHostName);
            if (!TextUtils.isEmpty(defaultFallbackPath)) {
                LogUtils.i(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] latest地址不为空" + vHostName + " defaultFallbackPath:" + defaultFallbackPath);
                sendFallbackCallback(defaultFallbackPath, callback);
            } else {
                LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] latest地址为空" +
                        vHostName);
                if (!isProcessedPackUpdate(vHostUrl)) {
                    LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 以同步离线包的形式尝试再请求一次离线包信息表请求" +
                            vHostName);
                    // The callback is registered first so that the sync answer, or the onError
                    // failure below, reaches it together with any callbacks added later.
                    addProcessedPackUpdate(vHostUrl, requestId, callback);
                    // Passing an ApiFunctionCallback turns every no-data answer into onError, so
                    // this path does not loop back into another local search.
                    requestSyncOfflineUpdateInfo(HybridCore.getInstance().getContext(), vHostUrl, callback, new ApiFunctionCallback() {
                        @Override
                        public void onError(int errType) {
                            LogUtils.e(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 以同步离线包的形式尝试再请求一次离线包信息表请求结果：失败" +
                                    vHostName);
                            sendFailCallback(vHostUrl);
                        }
                    });
                } else {
                    LogUtils.w(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg] 已存在 以同步离线包的形式尝试再请求一次离线包信息表 的请求" +
                            vHostName);
                    // Only a request id not already waiting is added.
                    if(!hasCallback(vHostUrl, requestId)) {
                        addProcessedPackUpdate(vHostUrl, requestId, callback);
                    }
                }
            }
        } else {
            try {
                LogUtils.i(TAG, "[OfflineUpdateManager.findMaxVersionFile][OfflinePkg]找到本地最大版本的离线包" +
                        vHostName + " version:" + maxVersionFile.getName());
                // The folder name is passed as the version.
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
        // With a null ApiFunctionCallback, no-data answers fall back to findLocalMaxVersionFile.
        requestSyncOfflineUpdateInfo(activity, vHostUrl, callback, null);
    }

    /**
     * Lets a caller replace the default no-data handling of a sync request; only -1 is passed in
     * the shown code.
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
        // Asks the server for one package's info and acts on it: installed packages answer waiting
        // callbacks with their path, sync packages download before answering, async packages
        // answer with their fallback and download for next time.
        LogUtils.i(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] 发起离线包同步信息表请求开始" +
                ": vHostUrl=" + vHostUrl);
        final String vHostName = vHostUrl.substring(0, vHostUrl.indexOf("."));

        JSONObject dataObject = new JSONObject();

        String function = LightServiceBean.getFunctionApppkgList();
        String lightId = LightRequestHelper.getInstance().getLightId();
        // Without a lightId no request is sent: the given callback fails and the domain's
        // registration is removed so a later request can start afresh.
        if (TextUtils.isEmpty(lightId)) {
            LogUtils.e(TAG, "[ApppkgList] NoLicense" +
                    ": vHostUrl=" + vHostUrl);
            if (callback != null) {
                callback.result(OfflineResultData.generateFailData());
            }
            deleteProcessedPackUpdate(vHostUrl);
            return;
        }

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
            dataObject.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            dataObject.put("customTag", HLGrayReleaseManager.getInstance().getReleaseTags());
            // oldVList sends the installed version so the server can offer a diff, unless diff
            // service is disabled.
            if (!GmuManager.isDisableDiffService()) {
                dataObject.put("oldVList", getOldVersionArray(vHostName));
            }

            // The list is limited to this one h5AppId, so data is expected as an object keyed by
            // that id.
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
                // No data at all: onError when supplied, otherwise answer from the highest local
                // version.
                if (response == null || !response.has("data")) {
                    if (apiFunctionCallback != null) {
                        apiFunctionCallback.onError(-1);
                    } else {
                        findLocalMaxVersionFile(vHostUrl);
                    }
                    return;
                }

                data = response.optJSONObject("data");

                // The data object must contain an entry for this h5AppId; the same no-data
                // handling applies otherwise.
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

                if (innerData == null) {
                    return;
                }

                // An empty entry is also handled as no data.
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

                // Builds the same package bean as the full list does, from the single entry.
                OfflinePackBean packBean = new OfflinePackBean();
                packBean.setVirtualDomain(innerData.optString("virtualDomain"));
                packBean.setSync("1".equals(innerData.optString("update_strategy", "0")));
                packBean.setType(innerData.optString("type"));
                packBean.setUrl(innerData.optString("url"));
                packBean.setVersion(innerData.optString("version"));
                packBean.setNetwork(innerData.optString("network"));
                packBean.setFailbackUrl(innerData.optString("failbackUrl"));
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

                // Digest protection is registered before the folder is checked or downloaded.
                storeGmuOfflineDigest(packBean);

                String[] singlePermission = null;
                // A missing or non-array jsapi_permission stores an empty permission list.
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
                OfflineLocalCacheUtils.updateJsApiPermissionMap(packBean.getVirtualDomain(),packBean.getVersion(),singlePermission);

                // Only a package for the requested domain with type "1" is applied. Otherwise
                // the answer is handled as no data, like the cases above.
                if (vHostUrl.equals(packBean.getVirtualDomain()) && "1".equals(packBean.getType())) {
                    LogUtils.d(TAG, "[OfflineUpdateManager.requestSync] [ApppkgList] 收到包信息: version=" + packBean.getVersion() + ", widgetID=" + packBean.getH5AppId());


                    // The folder is looked up by the h5AppId from the answer, which can differ
                    // from the name taken from the URL.
                    File offlineSourceFile = OfflineFileUtils.getOfflineSourceFile(
                            packBean.getH5AppId(), packBean.getVersion());
                    boolean isFolderIntegrity = GmuUtils.checkFolderIntegrity(packBean.getH5AppId(), packBean.getVersion());

                    // 版本文件存在且文件夹完整
                    if (offlineSourceFile.exists() && isFolderIntegrity) {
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

                        // Sync packages answer their callbacks only after download; the diff path
                        // is tried first when a diffUrl is given.
                        if (packBean.isSync()) {
                            if (!TextUtils.isEmpty(packBean.getDiffUrl())) {
                                diffPackDownload(packBean);
                            } else {
                                applyStreamPackSync(packBean);
                            }
                        } else {
                            // Async packages answer waiting callbacks with the fallback URL first,
                            // then update the widget cache and download for a later request.
                            sendFallbackCallback(vHostUrl, packBean.getFailbackUrl());
                            OfflineLocalCacheUtils.updateOfflineWidgetCache(vHostUrl, packBean.toJSON().toString());
                            if (!TextUtils.isEmpty(packBean.getDiffUrl())) {
                                diffPackDownload(packBean);
                            } else {
                                packDownload(packBean);
                            }
                        }
                    }
                } else if (apiFunctionCallback != null) {
                    apiFunctionCallback.onError(-1);
                } else {
                    findLocalMaxVersionFile(vHostUrl);
                }
            }
        });
    }

    /**
     * 全量更新，请求离线包列表，结果交给mRequestCallback处理
     */
    @Override
    public void fullPackUpdate(Context context) {
        JSONObject jsonObject = new JSONObject();

        // Without a lightId the full update is skipped silently.
        String uuid = LightRequestHelper.getInstance().getLightId();

        if(TextUtils.isEmpty(uuid)) {
            return;
        }

        try{
            jsonObject.put("appId",AppConfig.getAppId());
            jsonObject.put("platform","android");
            jsonObject.put("bizAppId",uuid);
            jsonObject.put("appVersion",AppConfig.getServiceAppVersion());
            jsonObject.put("breakout",BaseTool.isDeviceRoot());
            jsonObject.put("network",NetworkManager.getInstance().isWifi(context)?"wifi":"wwan");
            jsonObject.put("model",BaseTool.getDeviceBrand());
            jsonObject.put("sysInfo",AppConfig.getSysVersionInfo());

            jsonObject.put("userId",UserManager.getUid());
            jsonObject.put("userName",UserManager.getNickname());
            jsonObject.put("fwVersion",GmuManager.getInstance().getGMUVersion());
            jsonObject.put("deviceId",LightRequestHelper.getInstance().getDeviceUUID());
            jsonObject.put("udid",LightRequestHelper.getInstance().getDeviceUUID());
            jsonObject.put("customTag", HLGrayReleaseManager.getInstance().getReleaseTags());

            if(!GmuManager.isDisableDiffService()){
                // With null, oldVList lists every installed package version so the server can
                // offer diffs for all of them.
                jsonObject.put("oldVList",getOldVersionArray(null));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        LogUtils.d(TAG,"[OfflineUpdateManager.fullPackUpdate] [ApppkgList] API请求: "+jsonObject.toString());
        // The answer is handled by mRequestCallback.
        LightRequestHelper.getInstance().request("deploygw",LightServiceBean.getFunctionApppkg(),null,jsonObject,mRequestCallback);
    }

    /**
     * 检查并解压所有临时的离线流文件
     */
    @Override
    public void checkAndUnzipAllTempFile() {
        // Unzips any stream zips that were downloaded but not yet extracted.
        OfflineFileUtils.unzipAllOfflineStreamFile();
    }

    /**
     * 根据灵动应用的虚拟域获取该灵动应用是否绑定了同步包
     * @param virtualDomain 灵动应用的虚拟域
     * @return true/false
     */
    @Override
    public boolean isSyncPack(String virtualDomain){
        //读取灵动应用本地绑定缓存，获取是否为同步包
        JSONObject jsonObject = OfflineLocalCacheUtils.getOfflineWidgetCache(virtualDomain);
        // A domain with no cached widget info is reported as not sync.
        if(jsonObject!=null){
            return jsonObject.optBoolean("isSync");
        }
        return false;
    }

    /**
     * 获取oldVList，virtualDomain为空时取全部本地版本缓存
     */
    private JSONArray getOldVersionArray(String virtualDomain){
        // Each entry looks like
        // {"businessType":"app_offline","businessIdentity":"demo","oldV":"1.0.2"}; an empty or
        // null id lists all cached versions, a given id lists only that one when it has a cached
        // version. A JSONException stops building and returns what was added so far.
        JSONArray jsonArray = new JSONArray();
        try{
            //先读本地版本缓存，用于oldVList参数的传递
            if(TextUtils.isEmpty(virtualDomain)){
                Map<String,String> versionCache = OfflineLocalCacheUtils.getOfflineVersionCacheMap();
                Iterator<Map.Entry<String,String>> iterator;
                iterator = versionCache.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String,String> entry = iterator.next();
                    JSONObject apppkg = new JSONObject();
                    apppkg.put("businessType","app_offline");
                    apppkg.put("businessIdentity",entry.getKey());
                    apppkg.put("oldV",entry.getValue());
                    jsonArray.put(apppkg);
                }
            }else{
                String oldVersion =OfflineLocalCacheUtils.getOfflineVersionCache(virtualDomain);
                if(!TextUtils.isEmpty(oldVersion)){
                    JSONObject apppkg = new JSONObject();
                    apppkg.put("businessType","app_offline");
                    apppkg.put("businessIdentity",virtualDomain);
                    apppkg.put("oldV",oldVersion);
                    jsonArray.put(apppkg);
                }
            }
        }catch (JSONException e){

        }
        return jsonArray;
    }

    /**
     * 获取该灵动应用本地内置或下载的最高版本的压缩包，没有对应的压缩包文件时发送失败回调
     * @param vHostUrl  灵动应用的虚拟域
     */
    private void findLocalMaxVersionFile(String vHostUrl){
        // vHostUrl must contain a "."; the part before the first dot is used as vHostName,
        // e.g. "demo.pkg" gives "demo". Without a dot, indexOf returns -1 and substring throws.
        findLocalMaxVersionFile(vHostUrl,vHostUrl.substring(0,vHostUrl.indexOf(".")),null);
    }

    /**
     * 查找真实的h5AppId对应的内置包和下载包中版本最高的压缩包，并发送成功或失败回调
     * @param vHostUrl 请求的虚拟域
     * @param vHostName 真实的h5AppId
     * @param callback 为空时按vHostUrl回调
     */
    private void findLocalMaxVersionFile(String vHostUrl,String vHostName,Callback callback){
        // The file is searched by h5AppId, so "demo" finds the highest version among built-in and
        // downloaded packages.
        final File resultFile = OfflineFileUtils.findOfflineMaxVersionFile(vHostName);
        // The file is looked up by vHostName, but with no callback the result is reported
        // under vHostUrl.
        if(resultFile!=null&&resultFile.exists()){//注意是vHostName
            try {
                // The two overloads take different arguments: with a callback they get (path,
                // name); without one they get (vHostUrl, path, name).
                if(callback!=null)sendSuccessCallback(resultFile.getCanonicalPath(),resultFile.getName(),callback); else sendSuccessCallback(vHostUrl, resultFile.getCanonicalPath(),resultFile.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            // With a callback only that callback fails; without one every callback waiting on
            // vHostUrl fails.
            if(callback!=null)sendFailCallback(callback); else sendFailCallback(vHostUrl);
        }
    }

    /**
     * 执行差量包更新的下载
     * @param packBean 单个下载包信息
     */
    private void diffPackDownload(OfflinePackBean packBean) {
        //如果是同步包的差量下载
        if(packBean.isSync()){
            // Sync diffs report to waiting callbacks and fall back to the sync full download;
            // async diffs only prepare files.
            httpDiffZipDownloadSync(packBean);
        }else {//如果是异步包的差量下载
            httpDiffZipDownload(packBean);
        }
    }

    /**
     * 同步包的差量下载，合并在AsyncTask中执行，
     * 下载、验签或合并失败时走同步包的全量下载流程
     * @param packBean 一个差量包的下载配置信息
     */
    private void httpDiffZipDownloadSync(final OfflinePackBean packBean){
        // The diff is fetched through the platform downloader with the package's download flag.
        DownLoadBean loadBean = new DownLoadBean();
        loadBean.setRealUrl(packBean.getDiffUrl());
        loadBean.setDownLoadFlag(packBean.getDownLoadFlag());
        try {
            // The diff zip has its own temp path per h5AppId and version.
            final String temZipPath = OfflineFileUtils.getOfflineDiffZipFile(packBean.getH5AppId(), packBean.getVersion()).getCanonicalPath();
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", loadBean, temZipPath, new JSONObject(), new IGMUServiceCallback() {
                @Override
                public void onResult(JSONObject result) {
                    LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]下载同步离线差量zip包:"+packBean.getH5AppId()+"结果:" + result.toString());
                    // A result with no err_no falls back to the sync full download, as an error does.
                    if (result != null && result.has("err_no")) {
                        // Only err_no 0 with an info object counts as a good download; anything
                        // else goes to the sync full download.
                        final int err_no = result.optInt("err_no", -1);
                        final JSONObject info = result.optJSONObject("info");
                        if (info != null && err_no == 0) {
                            //1.取出服务端返回的信息校验签名,2.校验通过后通知jni做合并操作
                            if (checkOfflineZipSafe(packBean.getDiff_digest(), temZipPath)) {
                                LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]同步离线差量zip包:" + packBean.getH5AppId() + "验签成功");
                                String contentCRC32 = packBean.getDiffContentCrc32();
                                // The CRC from the package list wins; the download result's
                                // contentCRC32 is used only when that is empty.
                                if (TextUtils.isEmpty(contentCRC32)) contentCRC32 = info.optString("contentCRC32");
                                String temFileId = info.optString("fileId");
                                // Without a fileId in the result, the diff URL path minus its
                                // leading slash is used, so a path "/x/y.zip" gives "x/y.zip".
                                String fileId = TextUtils.isEmpty(temFileId) ? Uri.parse(packBean.getDiffUrl()).getPath().substring(1) : temFileId;
                                final String contentCRC32Final = contentCRC32;
                                // The merge runs off the main thread; onPostExecute then updates
                                // caches and answers callbacks on the main thread.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]同步离线差量准备合并: " + packBean.getH5AppId());
                                        final boolean diffRes = DiffManager.getInstance().diffAction(packBean.getH5AppId(), packBean.getVersion(),contentCRC32Final, fileId,temZipPath);
                                        // Both temp items are removed whether or not the merge
                                        // succeeded.
                                        GmuUtils.deleteFile(new File(temZipPath));
                                        GmuUtils.deleteFile(new File(Constant.StreamDiffTempDirectory + "_" + packBean.getH5AppId() + "_" + packBean.getVersion()));//将压缩过原文件删除
                                        LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]同步离线差量准备合并结果: " + diffRes + " pkgId:" + packBean.getH5AppId());
                                        // The check file is written only after a good merge, so
                                        // checkFolderIntegrity passes only for merged folders.
                                        if (diffRes) {
                                            //写入校验文件
                                            GmuUtils.createFolderCheckFile(packBean.getH5AppId(), packBean.getVersion());
                                        }
                                        return diffRes;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean diffRes) {
                                        super.onPostExecute(diffRes);
                                        if (diffRes) {
                                            //保存servicegmu文件的hash值到本地缓存
                                            storeGmuHashJSON(packBean.getH5AppId(), packBean.getVersion());
                                            //保存servicegmu_config.json文件的hash文件到缓存
                                            storeGmuConfigJSON(packBean.getH5AppId(), packBean.getVersion());
                                            //更新灵动应用离线包列表的缓存信息
                                            JSONObject widgetCacheJson = OfflineLocalCacheUtils.getOfflineWidgetCache(packBean.getVirtualDomain());
                                            // recentVer keeps the version cached before this
                                            // update; a domain with no cache uses the new version.
                                            String oldVersion = widgetCacheJson == null ? packBean.getVersion() : widgetCacheJson.optString("version");//取本地的版本号
                                            packBean.setRecentVer(oldVersion);
                                            OfflineLocalCacheUtils.updateOfflineWidgetCache(packBean.getVirtualDomain(), packBean.toJSON().toString());

                                            //合并成功后，再回调给前端各个代码点
                                            try {
                                                // Every callback waiting on the domain receives the
                                                // merged folder path and new version.
                                                sendSuccessCallback(packBean.getVirtualDomain(), OfflineFileUtils.getOfflineSourceFile(packBean.getH5AppId(), packBean.getVersion()).getCanonicalPath(),packBean.getVersion());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
                                            // Clears both the callback registration and the
                                            // in-flight mark for the domain.
                                            deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                                            LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download] 从列表移除: " + packBean.getVirtualDomain() + " removed from updating list");
                                        } else {
                                            //合并失败，直接走全量的下载流程
                                            applyStreamPackSync(packBean);
                                        }
                                    }
                                }.execute();
                            } else {
                                LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]同步离线差量zip包:" + packBean.getH5AppId() + "验签失败");
                                // The rejected zip is removed before the sync full download
                                // starts.
                                GmuUtils.deleteFile(new File(temZipPath));
                                //异常处理都是取全量的下载流程
                                applyStreamPackSync(packBean);
                            }
                        } else {
                            applyStreamPackSync(packBean);
                        }
                    } else {
                        applyStreamPackSync(packBean);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步包的差量包下载
     * 1.合并在线程中执行
     * 2.若验签、合并失败或服务端报错，直接走全量下载
     * @param packBean 一个差量包的下载配置信息
     */
    private void httpDiffZipDownload(final OfflinePackBean packBean) {
        // Async diff download; an empty diffUrl does nothing.
        final String url = packBean.getDiffUrl();
        if(TextUtils.isEmpty(url)) return;
        final String version = packBean.getVersion();
        final String h5AppId = packBean.getH5AppId();
        DownLoadBean loadBean = new DownLoadBean();
        loadBean.setRealUrl(url);
        loadBean.setDownLoadFlag(packBean.getDownLoadFlag());
        try {
            final String temZipPath = OfflineFileUtils.getOfflineDiffZipFile(h5AppId, version).getCanonicalPath();

            //防止异步线程并发,如果已经有线程启动下载，新线程直接抛弃
            if(isNonCallbackProcessedPackUpdate(packBean.getVirtualDomain())){
                LogUtils.w(TAG,"[OfflineUpdateManager.httpDiffZipDownload] [Download] 异步下载差量离线zip包"+packBean.getH5AppId()+" 冲突，已经有线程在下载");
                return;
            }
            //添加到列表中，标记为下载中
            addNonCallbackProcessedPackUpdate(packBean.getVirtualDomain());

            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", loadBean, temZipPath, new JSONObject(), new IGMUServiceCallback() {
                @Override
                public void onResult(final JSONObject result) {
                    // Runs when the platform downloader reports back for the diff zip.
                    LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步下载差量zip包"+h5AppId+"结果:" + result.toString());
                    if (result != null && result.has("err_no")) {
                        final int err_no = result.optInt("err_no", -1);
                        final JSONObject info = result.optJSONObject("info");
                        if (info != null && err_no == 0) {
                            //1.根据验签通知jni做校验和解压生成源文件
                            if (checkOfflineZipSafe(packBean.getDiff_digest(), temZipPath)) {
                                LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量zip包:" + h5AppId + "验签成功");
                                // Same CRC and fileId choice as the sync diff path: package CRC
                                // first, URL path without the leading slash when no fileId is
                                // returned.
                                String contentCRC32 = packBean.getDiffContentCrc32();//首先从补丁中获取
                                if (TextUtils.isEmpty(contentCRC32))
                                    contentCRC32 = info.optString("contentCRC32");//从服务器结果获取
                                String temFileId = info.optString("fileId");
                                final String fileId = TextUtils.isEmpty(temFileId) ? Uri.parse(url).getPath().substring(1) : temFileId;
                                final String contentCRC32Final = contentCRC32;

                                // The merge runs on the shared pool from executeRunnable.
                                executeRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量准备合并:" + h5AppId);
                                        final boolean diffRes = DiffManager.getInstance().diffAction(h5AppId, version, contentCRC32Final, fileId,temZipPath);
                                        GmuUtils.deleteFile(new File(temZipPath));
                                        GmuUtils.deleteFile(new File(Constant.StreamDiffTempDirectory + "_" + h5AppId + "_" + version));//将压缩过原文件删除
                                        // On a good merge the manifests are stored, the check file
                                        // is written, and the installed-version record updated.
                                        if (diffRes) {
                                            LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量合并成功:" + h5AppId);
                                            //保存servicegmu文件的hash值到本地缓存
                                            storeGmuHashJSON(h5AppId, version);
                                            //保存servicegmu_config.json文件的hash文件到缓存
                                            storeGmuConfigJSON(h5AppId, version);
                                            //写入校验文件
                                            GmuUtils.createFolderCheckFile(h5AppId, version);
                                            deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                                            OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                                        } else {//差量包合并失败重新启动全量下载
                                            LogUtils.e(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量合并失败:" + h5AppId);
                                            // The mark is removed before packDownload because
                                            // httpDownload returns at once while the domain is
                                            // still marked.
                                            deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                                            packDownload(packBean);
                                        }
                                    }
                                });
                            } else {//差量包验签失败重新启动全量下载
                                LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量zip包:" + h5AppId + "验签失败，删除下载的文件，重新启动全量下载");
                                GmuUtils.deleteFile(new File(temZipPath));
                                // Same order: remove the mark, then start the full download, or
                                // httpDownload would see the domain as busy.
                                deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                                packDownload(packBean);
                            }
                        } else {//服务端未正确返回差量包，重新启动全量下载
                            LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量zip包:" + h5AppId + "服务器接口报错，重新启动全量下载");
                            deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                            packDownload(packBean);
                        }
                    } else {
                        LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量zip包:" + h5AppId + "服务器接口报错，结束差量包下载任务");
                        // A result without err_no ends the task with no full download.
                        deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                    }
                    LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download] 从列表移除: " + h5AppId + ".vhost.light.com removed from updating list");
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行全量包更新的下载
     * @param packBean 单个下载包
     */
    private void packDownload(OfflinePackBean packBean) {
        // source_url goes through the platform downloader; otherwise the plain url is streamed
        // directly.
        if(!TextUtils.isEmpty(packBean.getSource_Url())){  //首选根据source_url下载
            httpDownload(packBean);
        }else{
            applyStreamPack(packBean.getUrl(), packBean.getVersion(), packBean.getH5AppId(), packBean.getSource_digest());
        }
    }

    /**
     * Async full download through the platform downloader into the temp zip, then digest check and
     * unzip on the pool. The domain is marked busy for the whole run and the mark is removed on
     * every outcome.
     */
    private void httpDownload(final OfflinePackBean packBean) {
        final String h5AppId = packBean.getH5AppId();
        final String version = packBean.getVersion();
        final String url = packBean.getSource_Url();
        LogUtils.i(TAG, "[OfflineUpdateManager.httpDownload] [Download] 开始: h5AppId=" + h5AppId + ", version=" + version + ", url=" + url);

        /**
         *  下载地址不能为空
         */
        if (TextUtils.isEmpty(url)) {
            LogUtils.e(TAG, "[OfflineUpdateManager.httpDownload] [Download]  失败: h5AppId=" + h5AppId + ", version=" + version + ", urlIsEmpty=true");
            return;
        }

        DownLoadBean bean = new DownLoadBean();
        bean.setRealUrl(url);
        bean.setDownLoadFlag(packBean.getDownLoadFlag());

        /**
         *  异步冲突校验
         */
        if (isNonCallbackProcessedPackUpdate(packBean.getVirtualDomain())) {
            LogUtils.w(TAG, "[OfflineUpdateManager.httpDownload] [Download] 异步下载离线zip包" + packBean.getH5AppId() + " 冲突，已经有线程在下载 " + " h5AppId=" + h5AppId + ", version=" + version);
            return;
        }
        addNonCallbackProcessedPackUpdate(packBean.getVirtualDomain());

        try {
            final String temZipPath = OfflineFileUtils.getOfflineZipFile(h5AppId, version).getCanonicalPath();
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", bean, temZipPath, new JSONObject(), new IGMUServiceCallback() {
                /**
                 * 下载结果回调
                 *
                 * @param result 原始返回的jsonobject
                 */
                @Override
                public void onResult(JSONObject result) {
                    LogUtils.i(TAG, "[OfflineUpdateManager.httpDownload] [Download] ResultReceived: h5AppId=" + h5AppId + ", version=" + version + ", result=" + result.toString());

                    // A result without err_no only removes the busy mark.
                    if (result.has("err_no")) {
                        if (result.optInt("err_no", -1) == 0) {
                            LogUtils.i(TAG, "[OfflineUpdateManager.httpDownload] [Download] 成功: h5AppId=" + h5AppId + ", version=" + version + ", zipPath=" + temZipPath);


                            /**
                             *  验签op
                             */
                            if (checkOfflineZipSafe(packBean.getSource_digest(), temZipPath)) {
                                LogUtils.i(TAG, "[OfflineUpdateManager.httpDownload] [Download] 异步离线zip包验签成功: h5AppId=" + h5AppId + ", version=" + version);
                                // Manifests and the installed-version record are written only when
                                // unzip succeeds; the busy mark is removed either way.
                                executeRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        /**
                                         *   解压
                                         */
                                        if (OfflineFileUtils.unzipStream(temZipPath)) {
                                            /**
                                             *  将结构缓存
                                             */
                                            storeGmuHashJSON(h5AppId, version);

                                            //存储之后再更新内存
                                            storeGmuConfigJSON(h5AppId, version);

                                            //解压成功才更新缓存
                                            OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                                        }
                                        /**
                                         *  做完了之后移除更新标记
                                         */
                                        deleteProcessedPackUpdate(packBean.getVirtualDomain());
                                    }
                                });
                            } else {
                                LogUtils.e(TAG, "[OfflineUpdateManager.httpDownload] [Download] 异步离线zip包验签失败: h5AppId=" + h5AppId + ", version=" + version + ", zipPath=" + temZipPath);
                                // The rejected zip is deleted and nothing is unzipped.
                                GmuUtils.deleteFile(new File(temZipPath));
                                deleteProcessedPackUpdate(packBean.getVirtualDomain());
                            }
                        } else {
                            LogUtils.d(TAG, "[OfflineUpdateManager.httpDownload] [Download]异步离线zip包:" + h5AppId + "失败，删除目标文件夹：" + version);
                            // A server error removes every file of that version.
                            OfflineFileUtils.deleteOfflineAllFiles(h5AppId, version);
                            deleteProcessedPackUpdate(packBean.getVirtualDomain());
                        }
                    }else{
                        deleteProcessedPackUpdate(packBean.getVirtualDomain());
                    }
                    LogUtils.i(TAG, "[OfflineUpdateManager.httpDownload] [Download] 从列表移除: " + h5AppId + ".vhost.light.com removed from updating list");
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用流文件
     *
     * @param url,下载链接
     * @param version,版本号
     * @param h5AppId,H5服务包ID
     * @param digest,源文件摘要，为空时不验签
     */
    private void applyStreamPack(final String url, final String version, final String h5AppId, final String digest) {
        // Streams the zip from the URL on the shared pool, checks it and unzips it. This path sets
        // no busy mark itself but removes the mark for h5AppId plus suffix when it ends, which
        // frees the domain for the next download.
        if (TextUtils.isEmpty(url)) return;
        executeRunnable(new Runnable() {
            @Override
            public void run() {
                /**
                 *  输入流 用来下载
                 */
                InputStream is = null;

                /**
                 *  输出流，写入本地zip文件
                 */
                FileOutputStream os = null;

                BufferedInputStream bufferedInputStream = null;
                boolean unzipped = false;
                try {
                    is = new URLWrapper(url).openConnection(null,
                            5000, null, null, null, true, null, null, null).getInputStream();

                    // Any earlier zip for the same id and version is removed before writing.
                    File zipFile = OfflineFileUtils.getOfflineZipFile(h5AppId, version);
                    if (zipFile.exists()) {
                        OfflineFileUtils.deleteFile(zipFile);
                    }
                    //确保目录存在
                    zipFile.getParentFile().mkdirs();
                    LogUtils.d(TAG, "[OfflineUpdateManager.applyPack] [Download] StartDownloadZip: downloading to " + zipFile.getCanonicalPath());
                    os = new FileOutputStream(zipFile);
                    // 开始读取
                    bufferedInputStream = new BufferedInputStream(is);
                    // Copies the stream in 1024-byte chunks until read returns -1.
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = bufferedInputStream.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    // Closing before the digest check makes sure every byte is on disk; the second
                    // close in finally does no harm.
                    os.close();
                    LogUtils.i(TAG, "[OfflineUpdateManager.applyPack] [Download] DownloadSuccess: " + zipFile.getCanonicalPath());
                    // Unzip runs only when the digest check passes, and its result decides whether
                    // the version is recorded.
                    if (checkOfflineZipSafe(digest, zipFile.getCanonicalPath())) {
                        unzipped = OfflineFileUtils.unzipStream(zipFile.getCanonicalPath());
                    } else {
                        LogUtils.e(TAG, "[OfflineUpdateManager.applyPack] [Download] 异步离线zip包验签失败: " + zipFile.getCanonicalPath());
                        GmuUtils.deleteFile(zipFile);
                    }
                } catch (Exception e) {
                    // Any failure, including a connection error, leaves unzipped false so no
                    // version is recorded.
                    LogUtils.e(TAG, "下载zip异常:" + e.toString());
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bufferedInputStream != null) {
                        try {
                            bufferedInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //解压成功才更新缓存
                    if (unzipped) {
                        // The installed-version record changes only after a good unzip.
                        OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                    }

                    /**
                     *   下载结束后，移除更新标记
                     */
                    deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
                    // The busy mark is removed after success or failure.
                    LogUtils.i(TAG, "[OfflineUpdateManager.download] [UpdateList] 从列表移除: " + h5AppId + ".vhost.light.com removed from updating list");
                }
            }
        });
    }

    /**
     * 同步下载并更新离线包
     */
    private void applyStreamPackSync(final OfflinePackBean packBean) {
        // url, version and h5AppId must be set; otherwise every callback waiting on the domain
        // fails.
        if (packBean == null || TextUtils.isEmpty(packBean.getUrl()) || TextUtils.isEmpty(packBean.
                getVersion()) || TextUtils.isEmpty(packBean.getH5AppId())) {
            if (packBean != null) {
                sendFailCallback(packBean.getVirtualDomain()); //无URL、版本号、appId时回调失败
            }
            return;
        }
        // Leftover temp files for this h5AppId are cleared before downloading.
        OfflineFileUtils.deleteOfflineTempFile(packBean.getH5AppId());
        LogUtils.i(TAG, "[OfflineUpdateManager.applyStreamPackSync] [Download] 同步下载并更新离线包，更新成功或失败后反馈callback: " + packBean.getH5AppId());

        // 有source_url时直接走http下载
        if (!TextUtils.isEmpty(packBean.getSource_Url())) {
            // With source_url the platform downloader is used; otherwise the url is streamed in
            // the AsyncTask below.
            httpDownloadSync(packBean);
        } else {
            new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    boolean bool = false;
                    String url = (String) params[0];
                    // Any earlier zip for the same id and version is deleted before the copy.
                    File temZipFile = OfflineFileUtils.getOfflineZipFile(packBean.getH5AppId(), packBean.getVersion());
                    if (temZipFile.exists()) {
                        OfflineFileUtils.deleteFile(temZipFile);
                    }
                    {
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        BufferedInputStream bis = null;
                        try {
                            URLWrapper urlWrapper = new URLWrapper(url);
                            // Opens the stream with a 5000 timeout value.
                            inputStream = urlWrapper.openConnection(null, 5000, null, null,
                                null, true, null, null, null).getInputStream();
                            //确保目录存在
                            temZipFile.getParentFile().mkdirs();
                            fileOutputStream = new FileOutputStream(temZipFile);
                            bis = new BufferedInputStream(inputStream);
                            byte[] buffer = new byte[1024];
                            int len = -1;
                            // Copies in 1024-byte chunks until read returns -1.
                            while ((len = bis.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                        } catch (IOException e) {
                            LogUtils.e(TAG, "[OfflineUpdateManager.applyStreamPackSync] [Download] 同步离线包" + packBean.getH5AppId() + "下载异常，exception:" +
                                e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            LogUtils.e(TAG, "[OfflineUpdateManager.applyStreamPackSync] [Download] 同步离线包" + packBean.getH5AppId() + "下载异常，exception:" +
                                e.toString());
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                if (bis != null) {
                                    bis.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            LogUtils.i(TAG, "[OfflineUpdateManager.applyStreamPackSync] [Download] 完成: " + packBean.getH5AppId() + " download completed");
                            try {
                                // Verification and unzip run in the finally block after the
                                // streams close, so they run whether or not the copy finished; the
                                // unzip result decides success.
                                if (checkOfflineZipSafe(packBean.getSource_digest(), temZipFile.getCanonicalPath())) {
                                    bool = OfflineFileUtils.unzipStream(temZipFile.getCanonicalPath());
                                } else {
                                    LogUtils.e(TAG, "[OfflineUpdateManager.applyStreamPackSync] [Download] 同步离线zip包" + packBean.getH5AppId() + "验签失败");
                                    GmuUtils.deleteFile(temZipFile);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return bool;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    // On success the widget and version caches are updated and every waiting
                    // callback gets the folder path; otherwise they all fail.
                    if (aBoolean) {
                        JSONObject widgetCacheJson = OfflineLocalCacheUtils.getOfflineWidgetCache(packBean.getVirtualDomain());
                        packBean.setRecentVer(widgetCacheJson == null ? packBean.getVersion() : widgetCacheJson.optString("version"));
                        OfflineLocalCacheUtils.updateOfflineWidgetCache(packBean.getVirtualDomain(), packBean.toJSON().toString());
                        OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
                        try {
                            sendSuccessCallback(packBean.getVirtualDomain(), OfflineFileUtils.getOfflineSourceFile(packBean.getH5AppId(),
                                packBean.getVersion()).getCanonicalPath(), packBean.getVersion());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sendFailCallback(packBean.getVirtualDomain());
                    }
                    LogUtils.d(TAG, "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                }
            }.execute(packBean.getUrl());
        }
    }

    /**
     * Sync full download through the platform downloader; checks the digest, unzips in the
     * background, then updates caches and answers waiting callbacks on the main thread.
     */
    private void httpDownloadSync(final OfflinePackBean packBean) {
        final DownLoadBean bean = new DownLoadBean();
        bean.setRealUrl(packBean.getSource_Url());
        bean.setDownLoadFlag(packBean.getDownLoadFlag());
        try {
            final String temZipPath = OfflineFileUtils.getOfflineZipFile(packBean.getH5AppId(), packBean.getVersion()).getCanonicalPath();
            JSONObject params = new JSONObject();
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", bean, temZipPath, params, true, new IGMUServiceCallback() {
                @Override
                public void onResult(JSONObject ret) {
                    LogUtils.d(TAG, "下载同步离线zip包:" + packBean.getH5AppId() + "结果:" + ret);
                    if (ret != null && ret.has("err_no")) {
                        int errNo = ret.optInt("err_no", -1);
                        if (errNo == 0) {
                            // Checked against source_digest; an empty digest passes.
                            if (OfflineUpdateManager.this.checkOfflineZipSafe(packBean.getSource_digest(), temZipPath)) {    //安全检查
                                LogUtils.d(TAG, "同步离线zip包:" + packBean.getH5AppId() + "验签成功");
                                // Unzip runs in the background; manifests, caches and callbacks
                                // follow on the main thread.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        LogUtils.i(TAG, "[OfflineUpdateManager.syncUpdate] [Download] 完成: " + packBean.getH5AppId() + " download completed");
                                        return OfflineFileUtils.unzipStream(temZipPath);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean isSuccessful) {
                                        super.onPostExecute(isSuccessful);
                                        if (isSuccessful) {
                                            storeGmuHashJSON(packBean.getH5AppId(), packBean.getVersion());
                                            storeGmuConfigJSON(packBean.getH5AppId(), packBean.getVersion());
                                            JSONObject widgetCacheJson = OfflineLocalCacheUtils.getOfflineWidgetCache(packBean
                                                .getVirtualDomain());
                                            packBean.setRecentVer(widgetCacheJson == null ? packBean.getVersion() : widgetCacheJson.optString("version"));
                                            OfflineLocalCacheUtils.updateOfflineWidgetCache(packBean.getVirtualDomain(), packBean.toJSON().toString());
                                            OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
                                            try {
                                                sendSuccessCallback(packBean.getVirtualDomain(), OfflineFileUtils.getOfflineSourceFile(packBean.getH5AppId(),
                                                    packBean.getVersion()).getCanonicalPath(), packBean.getVersion());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            sendFailCallback(packBean.getVirtualDomain());
                                        }
                                        LogUtils.d(TAG, "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                                    }
                                }.execute();
                            } else {
                                LogUtils.d(TAG, "同步离线zip包:" + packBean.getH5AppId() + "验签失败");
                                //删除下载的zip
                                GmuUtils.deleteFile(new File(temZipPath));
                                sendFailCallback(packBean.getVirtualDomain());
                                LogUtils.d(TAG, "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                            }

                        } else {
                            LogUtils.d(TAG, "同步离线zip包:" + packBean.getH5AppId() + "失败，删除目标文件夹：" + packBean.getVersion());
                            // A server error removes every file of that version before the retry
                            // decision.
                            OfflineFileUtils.deleteOfflineAllFiles(packBean.getH5AppId(), packBean.getVersion());
                            int http_status_code = JSONUtil.optInteger(ret, "httpStatusCode", -1);
                            // HTTP 416 is retried once: the field starts at 0, so the first 416
                            // sees 0, sets it to 1 and retries; a second 416 sees 1, resets it to
                            // 0 and fails every waiting callback.
                            if (http_status_code == 416) {
                                //流式同步出现416时先重试1次
                                if (sync416RetryCount++ == 0) {
                                    LogUtils.w(TAG, "[OfflineUpdateManager.syncUpdate] [Download] Error416Retry: " + packBean.getVirtualDomain() + " encountered 416 error, retrying");
                                    httpDownloadSync(packBean);
                                } else {
                                    sync416RetryCount = 0;
                                    sendFailCallback(packBean.getVirtualDomain());
                                    LogUtils.e(TAG, "[OfflineUpdateManager.syncUpdate] [Download] Error416Failed: " + packBean.getVirtualDomain() + " 416 error persists after retry, download failed");
                                }
                            } else {
                                // Any other error fails every waiting callback at once.
                                sendFailCallback(packBean.getVirtualDomain());
                                LogUtils.d(TAG, "离线包 " + packBean.getVirtualDomain() + "移出正在更新的列表...");
                            }
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads a package from a given URL for one h5AppId and version and answers a single
     * callback. An empty URL returns without calling it; an existing folder answers at once.
     */
    @Override
    public void downloadPackWithSpecifiedUrl(String url, final String vHostName, final String version, final IOfflineUpdateManager
        .Callback
        callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final File oldFile = OfflineFileUtils.getOfflineSourceFile(vHostName, version);
        if (oldFile.exists()) {
            try {
                callback.result(OfflineResultData.generateSuccessData(oldFile.getCanonicalPath(), version));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // Downloads in the background; unzip runs on the shared pool, and the callback succeeds
        // only when unzip succeeds.
        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                // Any earlier zip for the same id and version is deleted.
                File temZipFile = OfflineFileUtils.getOfflineZipFile(vHostName, version);
                if (temZipFile.exists()) {
                    GmuUtils.deleteFile(temZipFile);
                }
                String url = (String) params[0];
                JSONObject result = new JSONObject();
                {
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    BufferedInputStream bis = null;
                    try {
                        //确保目录存在
                        String temFolderPath = temZipFile.getCanonicalPath();
                        temFolderPath = temFolderPath.substring(0, temFolderPath.lastIndexOf('/'));
                        File targetFolder = new File(temFolderPath);
                        if (!targetFolder.exists()) {
                            targetFolder.mkdirs();
                        }

                        URLWrapper urlWrapper = new URLWrapper(url);
                        inputStream = urlWrapper.openConnection(null, 5000, null, null,
                            null, true, null, null, null).getInputStream();
                        LogUtils.d(TAG, "applyStreamPack: 开始zip下载到 " + temZipFile.getCanonicalPath());
                        fileOutputStream = new FileOutputStream(temZipFile);
                        bis = new BufferedInputStream(inputStream);
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = bis.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        LogUtils.d(TAG, "applyStreamPack: zip下载成功! " + temZipFile.getCanonicalPath());
                        // The unzip answers with the source folder path and the requested version.
                        executeRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //解压成功才回调成功
                                    if (OfflineFileUtils.unzipStream(temZipFile.getCanonicalPath())) {
                                        sendSuccessCallback(oldFile.getCanonicalPath(), version, callback);
                                    } else {
                                        sendFailCallback(callback);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure before unzip fails the callback.
                        sendFailCallback(callback);
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (bis != null) {
                                bis.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // Clears any busy mark for the domain formed from vHostName plus the suffix.
                deleteProcessedPackUpdate(vHostName + ".vhost.light.com");
                LogUtils.d(TAG, "离线包 " + vHostName + ".vhost.light.com" + "移出正在更新的列表...");
            }
        }.execute(url);
    }

    /**
     * 调用回调
     *
     * @param path
     */
    private void sendSuccessCallback(final String path, final String version, final Callback callback) {
        // Answers one callback on the main thread with a result built from the path and version.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(OfflineFileUtils.getOfflineResultData(path, version));
            }
        });
    }

    /**
     * 取出该标识下的回调集合并全部回调成功结果
     *
     * @param sign
     * @param path
     * @param version
     */
    private void sendSuccessCallback(String sign, String path, String version) {
        // remove takes the waiting callbacks out atomically, so when two paths report for the same
        // domain only one gets the array and each callback is answered once. No registered
        // callbacks means nothing is posted.
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(sign);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // All callbacks registered for the domain get the same result, in request-id
                    // order as SparseArray keeps keys sorted.
                    for (int i = 0; i < callbackArray.size(); i++) {
                        callbackArray.valueAt(i).result(OfflineFileUtils.getOfflineResultData(path, version));
                    }
                }
            });
        }
    }

    /**
     * 调用回调 失败的回调
     *
     * @param callback
     */
    private void sendFailCallback(final Callback callback) {
        // Fails one callback on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(OfflineResultData.generateFailData());
            }
        });
    }

    /**
     * 取出该标识下的回调集合并全部回调失败结果
     *
     * @param sign
     */
    private void sendFailCallback(String sign) {
        // Takes the domain's callbacks out atomically and fails each once; no registration means
        // nothing happens.
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(sign);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        callbackArray.valueAt(i).result(OfflineResultData.generateFailData());
                    }
                }
            });
        }
    }

    /**
     * 调用回调 回退的回调
     *
     * @param fallbackPath
     * @param callback
     */
    private void sendFallbackCallback(final String fallbackPath, final Callback callback) {
        // Answers one callback on the main thread with a result built from the fallback URL.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(OfflineFileUtils.getOfflineResultData(fallbackPath));
            }
        });
    }

    /**
     * 取出该标识下的回调集合并全部回调回退结果
     *
     * @param sign
     * @param fallbackPath
     */
    private void sendFallbackCallback(final String sign, final String fallbackPath) {
        // Takes the domain's callbacks out atomically and sends each the fallback result once.
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(sign);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        callbackArray.valueAt(i).result(OfflineFileUtils.getOfflineResultData(fallbackPath));
                    }
                }
            });
        }
    }


    //配置包用二级域名区分，这里截取出二级域名前的真正前缀
    private String getVhostNameFromVhostUrl(String vhostUrl) {
        // "demo.vhost.light.com" gives "demo"; empty input or input without the suffix is returned
        // unchanged.
        if (!TextUtils.isEmpty(vhostUrl) && vhostUrl.contains(".vhost.light.com")) {
            return vhostUrl.substring(0, vhostUrl.indexOf("."));
        }
        return vhostUrl;
    }


    /**
     * 记录完二级域名独特标识处理的包名, 正在更新通过gmu的配置文件接口更新，但是未要求回调
     *
     * @param vhostUrl
     */
    private void addNonCallbackProcessedPackUpdate(String vhostUrl) {
        // Marks a domain as having an async download in flight.
        synchronized (LOCK) {
            nonCallbackUpdatePacks.add(vhostUrl);
        }
    }

    /**
     * 查询是否正在更新，通过gmu的配置文件接口更新，但是未要求回调
     *
     * @param vhostUrl
     */
    private boolean isNonCallbackProcessedPackUpdate(String vhostUrl) {
        // True while an async download for the domain is in flight.
        synchronized (LOCK) {
            return nonCallbackUpdatePacks.contains(vhostUrl);
        }
    }


    /**
     * 查询是否已经存在回调
     *
     * @param sign
     * @return
     */
    private boolean hasCallback(String sign, int requestCode) {
        // True only when the domain is registered and this request id already has a callback.
        if (processedUpdatePacks.containsKey(sign)) {
            SparseArray<Callback> callbackSparseArray = processedUpdatePacks.get(sign);
            if (callbackSparseArray != null && callbackSparseArray.get(requestCode) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询是否已经存在更新
     *
     * @param sign
     * @return
     */
    private boolean isProcessedPackUpdate(String sign) {
        // True while any callback is registered for the domain, that is, while a sync request is
        // pending.
        return processedUpdatePacks.containsKey(sign);
    }


    /**
     * Adds the callback under its request id; the same id replaces the earlier callback, a new
     * domain gets a new array.
     */
    private void addProcessedPackUpdate(String sign, int requestCode, Callback callback) {
        SparseArray<Callback> callbackSparseArray = processedUpdatePacks.get(sign);
        if (callbackSparseArray != null) {
            callbackSparseArray.put(requestCode, callback);
        } else {
            callbackSparseArray = new SparseArray<>();
            callbackSparseArray.put(requestCode, callback);
            processedUpdatePacks.put(sign, callbackSparseArray);
        }
    }

    /**
     * Removes the domain from both the callback map and the in-flight set, without calling any
     * removed callback.
     */
    private void deleteProcessedPackUpdate(String sign) {
        processedUpdatePacks.remove(sign);
        synchronized (LOCK) {
            nonCallbackUpdatePacks.remove(sign);
        }
    }


    /**
     * Asks the config gateway for config packs; the answer goes to mConfigPkgInfoRequestCallback.
     * Without a lightId nothing is sent.
     */
    @Override
    public void configPackUpdate(Activity activity) {
        JSONObject jsonObject = new JSONObject();

        String lightId = LightRequestHelper.getInstance().getLightId();
        if (TextUtils.isEmpty(lightId)) {
            return;
        }
        try {
            jsonObject.put("appId", AppConfig.getAppId());
            jsonObject.put("platform", "android");
            jsonObject.put("bizAppId", lightId);
            // Unlike the package requests, the app version here is read with the activity, and no
            // customTag or oldVList is sent.
            jsonObject.put("appVersion", AppConfig.getServiceAppVersion(activity));
            jsonObject.put("breakout", BaseTool.isDeviceRoot());
            //network: wwan(流量), wifi(wifi)
            jsonObject.put("network", NetworkManager.getInstance().isWifi(activity) ? "wifi" : "wwan");
            jsonObject.put("model", BaseTool.getDeviceBrand());
            jsonObject.put("sysInfo", AppConfig.getSysVersionInfo());
            jsonObject.put("userId", UserManager.getUid());
            jsonObject.put("userName", UserManager.getNickname());
            jsonObject.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            jsonObject.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            jsonObject.put("fwVersion", GmuManager.getInstance().getGMUVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("OfflineUpdateManager", "configPackUpdate: offline,request param=" + jsonObject.toString());

        LightRequestHelper.getInstance().request("gmuconfgw",
                LightServiceBean.getFunctionAppconfig(), null, jsonObject,
                mConfigPkgInfoRequestCallback);
    }

    /**
     * A missing or unparsable "usedConfig" counts as needing an update; otherwise the version
     * differs from the live one. For example live "1.0.0" and server "1.1.0" gives true.
     */
    private boolean needUpdate(String gmuConfVersion) {
        String usedConf = LocalUsedConfigMap.get("usedConfig");
        JSONObject realUsedConfJSONObj = null;
        try {
            realUsedConfJSONObj = new JSONObject(usedConf);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return !gmuConfVersion.equals(realUsedConfJSONObj.optString("gmuConfVersion"));
    }


    /**
     * 确认策略：任一为3则取3，否则任一为2则取2，否则取1
     *
     * @param configPackBean
     * @param requestUpdatePackBean
     * @return
     */
    private int ensuredStrategy(ConfigPackBean configPackBean, ConfigPackBean requestUpdatePackBean) {
        // Both null gives -1; both set gives 3 if either is 3, else 2 if either is 2, else 1, so
        // (2, 1) gives 2. With one pack its own strategy is used.
        if (configPackBean == null && requestUpdatePackBean == null) {
            return -1;
        }

        if (configPackBean != null && requestUpdatePackBean != null) {
            int updateStrategy_inside = configPackBean.getUpdateStrategy();
            int updateStrategy_request = requestUpdatePackBean.getUpdateStrategy();
            if (updateStrategy_inside == 3 || updateStrategy_request == 3) {
                return 3;
            } else if (updateStrategy_inside == 2 || updateStrategy_request == 2) {
                return 2;
            } else {
                return 1;
            }
        }
        if (configPackBean != null) {
            return configPackBean.getUpdateStrategy();
        } else {
            return requestUpdatePackBean.getUpdateStrategy();
        }
    }


    /**
     * Downloads one config pack zip in the background, then unzips it on a new thread into the
     * cache. The marker name is flag plus version plus suffix, for example
     * "aging2.0.1.vhost.light.com".
     */
    private void applyConfigPack(ConfigPackBean bean, String name, int updateSuccessStrategy) {
        if (bean == null) {
            return;
        }
        final int updateStrategy = bean.getUpdateStrategy();
        final String url = bean.getUrl();
        final String gmuConfVersion = bean.getGmuConfVersion();

        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String gmuZipName = name + gmuConfVersion + ".vhost.light.com";
        addNonCallbackProcessedPackUpdate(gmuZipName);

        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                // Strategy 3 shows a progress dialog; the call only posts to the main thread.
                if (updateStrategy == 3) {
                    //显示进度showProgressDialog
                    showProgressDialog("配置文件下载中");
                }
                File zipFile = OfflineFileUtils.getGmuZipFile(name, gmuConfVersion);
                //如果文件已经存在，重新开始下载
                if (zipFile.exists()) {
                    // An existing zip is deleted so the download starts over.
                    GmuUtils.deleteFile(zipFile);
                }
                String url = (String) params[0];
                JSONObject result = new JSONObject();

                FileOutputStream fos = null;
                BufferedInputStream bis = null;
                InputStream is = null;
                try {
                    String path = zipFile.getCanonicalPath();
                    // The parent folder is the canonical path cut at its last '/', created when
                    // missing.
                    String gmuZipFilePath = path.substring(0, path.lastIndexOf('/'));
                    File gmuZipFileParent = new File(gmuZipFilePath);
                    if (!gmuZipFileParent.exists()) {
                        gmuZipFileParent.mkdirs();
                    }
                    URLWrapper urlWrapper = new URLWrapper(url);
                    is = urlWrapper.openConnection(null, 5000, null,
                            null, null, true, null, null,
                            null).getInputStream();
                    byte[] buf = new byte[1024];
                    int size = 0;
                    LogUtils.d(TAG, "applyConfigPack: 开始zip下载到 " + zipFile.getCanonicalPath());

                    fos = new FileOutputStream(zipFile);
                    bis = new BufferedInputStream(is);
                    while ((size = bis.read(buf)) != -1) {
                        fos.write(buf, 0, size);
                    }

                    LogUtils.d(TAG, "applyConfigPack: zip下载成功! " + zipFile.getCanonicalPath());
                    final String zipFilePath = zipFile.getCanonicalPath();
                    // Unzip runs on its own thread; the dialogs are shown only after a good unzip
                    // and when no other pack is pending.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (unzipConfig(zipFilePath, bean)) {
                                if (checkAllConfigApplied(name)) {
                                    cancelProgressDialog();
                                    applyUpdateStrategy(updateSuccessStrategy);
                                }
                            } else {
                                cancelProgressDialog();
                            }

                        }
                    }).start();
                } catch (IOException e) {
                    // A download failure closes the progress dialog; nothing is unzipped.
                    cancelProgressDialog();
                    e.printStackTrace();
                } catch (Exception e) {
                    cancelProgressDialog();
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // This runs once the download finishes, so the marker is cleared while the unzip
                // thread may still be running.
                deleteProcessedPackUpdate(gmuZipName);
                LogUtils.d(TAG, "配置包 " + gmuZipName + "移出正在更新的列表...");
            }
        }.execute(new Object[]{url});


    }


    /**
     * 解压缩配置包
     *
     * @param zipFilePath
     */
    private boolean unzipConfig(String zipFilePath, ConfigPackBean configPackBean) {
        // Parses the zip name as name-version, for example "aging-2.0.1.zip" gives name "aging"
        // and version "2.0.1"; a name without '-' throws and returns false. Unzips to a temp
        // folder, moves it into the cache, and on success records the pack in
        // LocalCachedConfigMap.
        boolean unZipResult = false;
        try {
            File zipFile = new File(zipFilePath);
            if (zipFile.exists()) {
                LogUtils.d("OfflineUpdateManager", "unzipConfig: 开始解压缩 " + zipFilePath);
                String roundName = zipFile.getName().substring(0, zipFile.getName().lastIndexOf("."));
                String name = roundName.split("-")[0];
                String gmuConfVersion = roundName.split("-")[1];
                String destDirPath = OfflineFileUtils.getGmuCacheFile(name, gmuConfVersion).getCanonicalPath();
                //每次解压之前先清理中间缓存目录
                File tempFile = OfflineFileUtils.getGmuTempFile(name, gmuConfVersion);
                String tempDestPath = tempFile.getCanonicalPath();
                LogUtils.d(TAG, "配置包 " + "unzipConfig: 清空缓存文件夹 " + tempDestPath);
                // The temp folder is emptied before each unzip so old files do not mix in.
                GmuUtils.deleteFile(tempFile);
                //重新创建中间文件夹
                if (!tempFile.exists()) {
                    tempFile.mkdirs();
                }
                try {
                    LogUtils.d(TAG, "配置包 " + zipFile.getCanonicalPath() + "开始解压缩到缓存目录 " + tempDestPath);
                    FileTool.unzipFiles(zipFile, tempDestPath);
                    LogUtils.d(TAG, "配置包 " + zipFile.getCanonicalPath() + "解压缩到缓存目录 " + tempDestPath + " 成功");
                    String endPath = tempDestPath;
                    //包内存在gmu文件夹时，以它作为移动到正式目录的起始
                    File gmuFilePath = new File(tempDestPath + "/gmu");
                    // When the zip holds a top-level gmu folder, its content is what moves into
                    // the cache.
                    if (gmuFilePath.exists()) {
                        endPath = tempDestPath + "/gmu";
                    }
                    String gmuPath = destDirPath;

                    LogUtils.d(TAG, "配置包 " + "从缓存目录 " + tempDestPath + "移动到正式目录 " + gmuPath);
                    unZipResult = FileTool.moveDirectory(endPath, gmuPath);
                    LogUtils.d(TAG, "配置包 " + "从缓存目录 " + endPath + "移动到正式目录 " + gmuPath + (unZipResult ? " 成功" : " 失败"));
                    if (tempFile.exists()) {
                        GmuUtils.deleteFile(tempFile);
                    }

                    // A failed move clears the cache folder and the zip so the pack is downloaded
                    // again next time.
                    if (!unZipResult) {
                        LogUtils.d(TAG, "配置包 " + "清空正式目录 " + gmuPath);
                        GmuUtils.deleteFile(new File(destDirPath));
                        zipFile.delete();
                    }
                } catch (IOException e) {
                    LogUtils.e("OfflineUpdateManager", "解压缩zip文件：" + tempDestPath + "失败！ err:" + e.getMessage());
                    unZipResult = false;
                    LogUtils.d(TAG, "配置包 " + "清空正式目录 " + destDirPath);
                    GmuUtils.deleteFile(new File(destDirPath));
                    zipFile.delete();
                }

                if (unZipResult) {
                    LogUtils.d(TAG, "配置包 " + name + gmuConfVersion + "更新完成...");
                    // Before recording the new pack, the oldest cached version with the same name
                    // is removed if at least two are cached.
                    resizeLocalCachedMap(name, null);
                    LocalCachedConfigMap.put(name + gmuConfVersion, configPackBean.toJSON().toString());
                    OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
                    zipFile.delete();
                }
            } else {
                unZipResult = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            unZipResult = false;
        }
        return unZipResult;
    }


    /**
     * 全部更新完成
     *
     * @param name
     * @return
     */
    private boolean checkAllConfigApplied(String name) {
        // Removes the name and reports whether nothing is left pending.
        if (needUpdateMap == null) {
            return false;
        }
        needUpdateMap.remove(name);
        return needUpdateMap.isEmpty();
    }

    /**
     * Sets strategy 1 to avoid prompts in these cases: an aging pack inside its window lowers the
     * non-aging pack; an aging pack outside its window is itself lowered; with no aging pack, the
     * non-aging pack is lowered while the live config is aging and still inside its window.
     * Strategy 1 shows no dialog in applyUpdateStrategy.
     */
    private void changeUpdateStrategy(ConfigPackBean configPackBean, ConfigPackBean requestUpdatePackBean) {
        if (configPackBean != null && inValidPeriod(configPackBean.getStartTime(), configPackBean.getEndTime())) {
            if (requestUpdatePackBean != null) {
                requestUpdatePackBean.setUpdateStrategy(1);
            }

        } else if (configPackBean != null) {
            configPackBean.setUpdateStrategy(1);
        } else {
            JSONObject jsonObject = null;
            String usedConf = LocalUsedConfigMap.get("usedConfig");
            try {
                jsonObject = new JSONObject(usedConf);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (requestUpdatePackBean != null && jsonObject != null
                    && IS_AGING_PKG == jsonObject.optInt("confLifeTimeSwitch")
                    && inValidPeriod(jsonObject.optString("startTime"), jsonObject.optString("endTime"))) {
                requestUpdatePackBean.setUpdateStrategy(1);
            }
        }

    }


    /**
     * 查询当前时间是否在启用时间与结束时间之间
     *
     * @param startTime
     * @param endTime
     * @return
     */
    private boolean inValidPeriod(String startTime, String endTime) {
        // Times are epoch milliseconds as strings. An empty start gives false; an empty end means
        // any time after the start. For start "1000" and end "2000", only now strictly between
        // them gives true; unparsable input gives false.
        if (TextUtils.isEmpty(startTime)) {
            return false;
        }
        boolean withinPeriod = false;
        try {
            Calendar date = Calendar.getInstance();
            Date inUseDate = new Date(Long.parseLong(startTime));
            Calendar inuse = Calendar.getInstance();
            inuse.setTime(inUseDate);
            if (TextUtils.isEmpty(endTime)) {
                return date.after(inuse);
            }
            Date deadline = new Date(Long.parseLong(endTime));
            Calendar dead = Calendar.getInstance();
            dead.setTime(deadline);


            if (date.after(inuse) && date.before(dead)) {
                withinPeriod = true;
            } else {
                withinPeriod = false;
            }
        } catch (Exception e) {
            withinPeriod = false;
        }
        return withinPeriod;
    }


    /**
     * Keeps at most one older cached version per name: with keys "nonAging1.0.0" and
     * "nonAging1.2.0", "1.0.0" is the smallest and its folder and key are removed. It returns
     * early with fewer than two map entries, with fewer than two matching keys, or when both names
     * are equal.
     */
    private void resizeLocalCachedMap(String urlName, String preUrlName) {
        if (LocalCachedConfigMap == null || LocalCachedConfigMap.size() < 2 || urlName.equals(preUrlName)) {
            return;
        }
        String minKey = null;
        int processedCount = 0;
        for (String key : LocalCachedConfigMap.keySet()) {
            if (key.startsWith(urlName)) {
                processedCount++;
                String keyVersion = key.substring(key.indexOf(urlName) + urlName.length());
                // compareVersion returning -1 means the key version is lower than the current
                // minimum.
                if (TextUtils.isEmpty(minKey) || BaseTool.compareVersion(keyVersion, minKey) == -1) {
                    minKey = keyVersion;
                }
            }
        }

        if (TextUtils.isEmpty(minKey) || processedCount < 2) {
            return;
        }

        File deleteFile = OfflineFileUtils.getGmuCacheFile(urlName, minKey);
        if (deleteFile.exists()) {
            GmuUtils.deleteFile(deleteFile);
            // The map entry is removed only when the folder really is gone.
            if (!deleteFile.exists()) {
                LocalCachedConfigMap.remove(urlName + minKey);
                OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
            }
        }

    }

    /**
     * Swaps a cached config into the live directory when the preferred pack differs from the live
     * one, or returns to the newest cached non-aging pack when the live aging pack has left its
     * window. Returns true only when a move into the live directory succeeded.
     */
    @Override
    public boolean checkLocalConfigUpdate() {
        String pkgPriority = getPkgPriority();
        JSONObject agingObj = null;
        JSONObject nonAgingObj = null;
        if (null != RemoteConfigMap) {
            if (null != RemoteConfigMap.get(AGING_PKG_FLAG)) {
                try {
                    agingObj = new JSONObject(RemoteConfigMap.get(AGING_PKG_FLAG));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != RemoteConfigMap.get(NON_AGING_PKG_FLAG)) {
                try {
                    nonAgingObj = new JSONObject(RemoteConfigMap.get(NON_AGING_PKG_FLAG));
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
        // Aging preferred: a missing live config or a different live version triggers the swap.
        if (AGING_PKG_FLAG.equals(pkgPriority)) {
            if (null == usedObj) {
                return updateLocalConfig(usedObj, agingObj);
            } else if (usedObj != null &&
                            !TextUtils.isEmpty(usedObj.optString("gmuConfVersion")) &&
                            !usedObj.optString("gmuConfVersion").equals(agingObj.optString("gmuConfVersion"))) {
                return updateLocalConfig(usedObj, agingObj);
            }
        } else if (NON_AGING_PKG_FLAG.equals(pkgPriority)) {
            // Non-aging preferred, but a live aging config still inside its window is kept.
            if (usedObj != null) {
                int confLifeTimeSwitch = usedObj.optInt("confLifeTimeSwitch");
                if (IS_AGING_PKG == confLifeTimeSwitch) {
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
        // A live aging config outside its window is replaced by the newest cached non-aging pack.
        if (null != usedObj) {
            int confLifeTimeSwitch = usedObj.optInt("confLifeTimeSwitch");
            if (IS_AGING_PKG == confLifeTimeSwitch) {
                String startTime = usedObj.optString("startTime");
                String endTime = usedObj.optString("endTime");
                if (!inValidPeriod(startTime, endTime)) {
                    return backToLocalNonAgingConfig();
                }
            }
        }
        return false;
    }

    /**
     * Checks which offline packages have a newer version than any installed. With no id list the
     * full list is requested; otherwise only the given ids, and ids missing from the answer are
     * reported as failures. The callback gets onPkgSuccess with new packages, then onPkgFailure.
     */
    @Override
    public void checkPkgUpdate(Context context, final List<String> pkgIdList, final IPkgUpdateCallback
            iPkgUpdateCallback) {
        JSONObject jsonRequest = new JSONObject();
        String lightId = LightRequestHelper.getInstance().getLightId();
        if (TextUtils.isEmpty(lightId)) {
            return;
        }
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
        // A null or empty id list uses the full-list function, which answers with an array.
        if (null == pkgIdList || pkgIdList.size() == 0) {
            LogUtils.d(TAG, "[OfflineUpdateManager.checkUpdate] [ApppkgList] API请求: " + jsonRequest
                    .toString());
            LightRequestHelper.getInstance().request(
                    "deploygw",
                    LightServiceBean.getFunctionApppkg(), null,
                    jsonRequest, new IGMUServiceCallback() {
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
                                    // No data key: onPkgSuccess(null) followed by a failure array
                                    // with one error entry.
                                    if (null != iPkgUpdateCallback) {
                                        iPkgUpdateCallback.onPkgSuccess(null);
                                        JSONObject failObj = new JSONObject();
                                        failObj.put("errorinfo", "获取服务器离线包信息出错");
                                        failArray.put(failObj);
                                        iPkgUpdateCallback.onPkgFailure(failArray);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (null != iPkgUpdateCallback) {
                                    iPkgUpdateCallback.onPkgSuccess(null);
                                    JSONObject failObj = new JSONObject();
                                    try {
                                        failObj.put("errorinfo", "获取服务器离线包信息出错");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    failArray.put(failObj);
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
            // With ids the list function answers with an object keyed by id.
            LightRequestHelper.getInstance().request(
                    "deploygw",
                    LightServiceBean.getFunctionApppkgList(), null,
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
                                            failObj.put("errorMsg", "获取服务器离线包信息出错");
                                            failArray.put(failObj);
                                            iPkgUpdateCallback.onPkgSuccess(null);
                                            iPkgUpdateCallback.onPkgFailure(failArray);
                                        }
                                        return;
                                    }
                                    // Each requested id absent from the answer gets a failure
                                    // entry with its pkgID.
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
                                // Exceptions here are only printed and the callback is not called.
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Runs checkPkgUpdate, stores permissions and widget cache for each new package, and downloads
     * those not installed, allowed by the network and not already in flight. The batch result
     * comes from PkgUpdateHandler once every download has finished.
     */
    @Override
    public void doPkgUpdate(Context context, final List<String> pkgIdList, final IPkgUpdateCallback iPkgUpdateCallback) {
        // Stored so PkgUpdateHandler can report the batch later.
        this.mPkgUpdateCallback = iPkgUpdateCallback;
        final JSONArray successList = new JSONArray();
        final JSONArray failList = new JSONArray();
        checkPkgUpdate(context, pkgIdList, new IPkgUpdateCallback() {
            @Override
            public void onPkgSuccess(JSONArray array) {
                try {
                    LogUtils.d(TAG, "[OfflineUpdateManager.doUpdate] [Update] 成功: " + array);
                    // A null list, sent when the check failed, ends with onPkgSuccess(null) and
                    // onPkgFailure(null).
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
                        String updateStrategy = pkgObject.optString("update_strategy", "0");
                        // Every listed domain is kept for the alignment below.
                        serverWidgets.add(virtualDomain);
                        String[] jsAPIPermissionList;
                        if (pkgObject.has("jsapi_permission")) {
                            JSONArray jsApiPermissionArray = pkgObject.optJSONArray("jsapi_permission");
                            if (jsApiPermissionArray != null) {
                                jsAPIPermissionList = new String[jsApiPermissionArray.length()];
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
                        // The full permission map is read, updated with domain_version and written
                        // back for each package.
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
                        mPackBean.setIs_enc_file(pkgObject.optInt("is_enc_file", -1));
                        mPackBean.setH5AppId(h5AppId);
                        mPackBean.setH5pkg_Type(h5pkgType);
                        mPackBean.setSource_digest(pkgObject.optString("source_digest"));
                        List<String> jsApiPermissionList = Arrays.asList(jsAPIPermissionList);
                        mPackBean.setJsApiPermission(jsApiPermissionList);
                        if ("1".equals(type)) {
                            JSONObject cachedOfflineWidgetObj = OfflineLocalCacheUtils.
                                    getOfflineWidgetCache(mPackBean.getVirtualDomain());
                            mPackBean.setRecentVer(cachedOfflineWidgetObj == null ? mPackBean.getVersion() : cachedOfflineWidgetObj.optString("version"));
                            OfflineLocalCacheUtils.updateOfflineWidgetCache(mPackBean.getVirtualDomain(), mPackBean.toJSON().toString());
                            LogUtils.d(TAG, "[OfflineUpdateManager.doUpdate] [ApppkgList] 收到包信息: "
                                    + "version=" + version + ", widgetID=" + h5AppId);
                            //如果已经存在这个离线包版本，则不需要更新
                            File offlineSourceFile = OfflineFileUtils.getOfflineSourceFile(mPackBean.getH5AppId(), mPackBean.getVersion());
                            // An installed version is skipped but its cache updates above still
                            // apply.
                            if (offlineSourceFile.exists()) {
                                //已存在离线包
                                continue;
                            }
                            //不满足离线包的更新条件，则不需要更新
                            boolean isNetworkAllow = "wifi,wwan".equals(network) ||
                                    NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext());
                            //如果更新策略里面支持wifi的情况下连接到wifi才进行更新，或者支持手机网络，则不管是不是wifi连接都进行更新
                            if (!isNetworkAllow) {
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
                    // The counter and the finished-id map are reset before the batch; an empty
                    // batch reports empty success at once.
                    needUpdatePkgCount = needDownLoadPackList.size();
                    UpdatePkgMap.clear();
                    if (needUpdatePkgCount <= 0) {
                        if (null != iPkgUpdateCallback) {
                            iPkgUpdateCallback.onPkgSuccess(successList);
                            iPkgUpdateCallback.onPkgFailure(null);
                        }
                        return;
                    }
                    // Empties the handler's result arrays so results of an earlier batch are not
                    // reported again.
                    updateHandler.init();
                    for (int pkIndex = 0; pkIndex < needUpdatePkgCount; pkIndex++) {
                        OfflinePackBean mPackBean = needDownLoadPackList.get(pkIndex);
                        LogUtils.d(TAG, "离线包:" + mPackBean.getH5AppId() + ",版本:" +
                                mPackBean.getVersion() + "需要下载");
                        // Each download reports to updateHandler and adds its id to UpdatePkgMap
                        // when done.
                        applyStreamPack(mPackBean.getUrl(), mPackBean.getVersion(), mPackBean.getH5AppId(),
                                updateHandler, mPackBean);
                    }
                    return;
                } catch (Exception e) {
                    // 出错时回调下方的结果列表
                }
                // Reached only after an exception, reporting the empty lists.
                if (null != iPkgUpdateCallback) {
                    iPkgUpdateCallback.onPkgSuccess(successList);
                    iPkgUpdateCallback.onPkgFailure(failList);
                }
            }

            @Override
            public void onPkgFailure(JSONArray array) {
                // Failures are forwarded only when non-empty; checkPkgUpdate reports
                // onPkgFailure(null) after a success, which is suppressed here.
                LogUtils.e(TAG, "[OfflineUpdateManager.doUpdate] [Update] 失败: " + array);
                if (null != array && array.length() > 0) {
                    if (null != iPkgUpdateCallback) {
                        iPkgUpdateCallback.onPkgFailure(array);
                    }
                }
            }
        });
    }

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
     * Aging wins while its window is open; otherwise non-aging when its stored JSON parses;
     * otherwise null, which makes checkLocalConfigUpdate only check the live aging window.
     */
    private String getPkgPriority() {
        if (null != RemoteConfigMap && !RemoteConfigMap.isEmpty()) {
            String agingConfig = RemoteConfigMap.get(AGING_PKG_FLAG);
            String nonAgingConfig = RemoteConfigMap.get(NON_AGING_PKG_FLAG);
            if (!TextUtils.isEmpty(agingConfig)) {
                try {
                    JSONObject agingObj = new JSONObject(agingConfig);
                    String startTimeStr = agingObj.optString("startTime");
                    String endTimeStr = agingObj.optString("endTime");
                    if (inValidPeriod(startTimeStr, endTimeStr)) {
                        return AGING_PKG_FLAG;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(nonAgingConfig)) {
                try {
                    new JSONObject(nonAgingConfig);
                    return NON_AGING_PKG_FLAG;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Finds the highest cached non-aging version among keys like "nonAging1.2.0", moves its folder
     * into the live directory and records it as used. The cache entry is removed after the move;
     * "0.0.0" is the placeholder version written by updateLocalConfig, so for it the used record
     * is removed instead of kept.
     */
    private boolean backToLocalNonAgingConfig() {
        String localMaxVersion = null;
        Set<String> oldUsedStringSet = LocalCachedConfigMap.keySet();
        for (String key : oldUsedStringSet) {
            if (key.startsWith(NON_AGING_PKG_FLAG)) {
                int index = key.indexOf(NON_AGING_PKG_FLAG) + NON_AGING_PKG_FLAG.length();
                String compareVersion = key.substring(index);
                // compareVersion returning 1 means the key version is higher than the best found
                // so far.
                if (BaseTool.compareVersion(compareVersion, localMaxVersion) == 1) {
                    localMaxVersion = compareVersion;
                }
            }
        }
        if (TextUtils.isEmpty(localMaxVersion)) {
            return false;
        }
        File cacheFilePath = OfflineFileUtils.getGmuCacheFile(NON_AGING_PKG_FLAG, localMaxVersion);
        String cacheFilePathStr = null;
        try {
            cacheFilePathStr = cacheFilePath.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nothing changes when the cache folder for the chosen version does not exist.
        if (cacheFilePath.exists()) {
            boolean moveDirectory = FileTool.moveDirectory(cacheFilePathStr, AppConfig.QII_LOCAL_GMU_PATH);
            if (moveDirectory) {
                try {
                    JSONObject usedObj = new JSONObject(LocalCachedConfigMap.get(NON_AGING_PKG_FLAG + localMaxVersion));
                    LocalUsedConfigMap.put("usedConfig", usedObj.toString());
                } catch (Exception e) {
                    LocalCachedConfigMap.remove(NON_AGING_PKG_FLAG + localMaxVersion);
                    if ("0.0.0".equals(localMaxVersion)) {
                        LocalUsedConfigMap.remove("usedConfig");
                    } else {
                        OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
                        OfflineLocalCacheUtils.updateLocalUsedMap(LocalUsedConfigMap);
                        return moveDirectory;
                    }

                } finally {
                    LocalCachedConfigMap.remove(NON_AGING_PKG_FLAG + localMaxVersion);
                    if ("0.0.0".equals(localMaxVersion)) {
                        LocalUsedConfigMap.remove("usedConfig");
                    }

                }
            }
            OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
            OfflineLocalCacheUtils.updateLocalUsedMap(LocalUsedConfigMap);
            return moveDirectory;
        }
        return false;
    }

    /**
     * Moves the live config back into the cache under its flag and version, then moves the
     * downloaded pack from the cache into the live directory. For example live "nonAging1.0.0" and
     * downloaded "aging2.0.1": the live folder becomes cache "nonAging1.0.0", and "aging2.0.1"
     * becomes live and the used config.
     */
    private boolean updateLocalConfig(JSONObject usingConf, JSONObject downloadedConf) {
        //记录正在运行的配置文件,若获取为空处理为版本号0.0.0的非老化文件
        if (usingConf == null) {
            usingConf = new JSONObject();
            try {
                usingConf.put("gmuConfVersion", "0.0.0");
                usingConf.put("confLifeTimeSwitch", NON_AGING_PKG);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String sourceVersion = usingConf.optString("gmuConfVersion");
        int sourceConfigSwitch = usingConf.optInt("confLifeTimeSwitch");
        String sourceStatus = NON_AGING_PKG_FLAG;
        if (IS_AGING_PKG == sourceConfigSwitch) {
            sourceStatus = AGING_PKG_FLAG;
        }
        //新下载的配置文件
        String configVersion = downloadedConf.optString("gmuConfVersion");
        int configLifeTimeSwitch = downloadedConf.optInt("confLifeTimeSwitch");
        String configStatus = AGING_PKG_FLAG;
        if (IS_AGING_PKG != configLifeTimeSwitch) {
            configStatus = NON_AGING_PKG_FLAG;
        }
        File configPathFile = OfflineFileUtils.getGmuCacheFile(configStatus, configVersion);
        String srcConfigPath = null;
        String sourceConfigPath = null;
        try {
            srcConfigPath = configPathFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nothing moves when the downloaded pack's cache folder does not exist.
        if (!configPathFile.exists()) {
            return false;
        }
        try {
            sourceConfigPath = OfflineFileUtils.getGmuCacheFile(sourceStatus, sourceVersion).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only after the live folder is saved to the cache is the older cached version of that
        // flag pruned and the saved one recorded.
        boolean isMoveed = FileTool.moveDirectory(AppConfig.QII_LOCAL_GMU_PATH, sourceConfigPath);
        if (isMoveed) {
            resizeLocalCachedMap(sourceStatus, configStatus);
            LocalCachedConfigMap.put(sourceStatus + sourceVersion, usingConf.toString());
        }

        isMoveed = FileTool.moveDirectory(srcConfigPath, AppConfig.QII_LOCAL_GMU_PATH);
        if (isMoveed) {
            LocalCachedConfigMap.remove(configStatus + configVersion);
            LocalUsedConfigMap.put("usedConfig", downloadedConf.toString());
        }

        OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
        OfflineLocalCacheUtils.updateLocalUsedMap(LocalUsedConfigMap);
        // The result is that of the second move, into the live directory.
        return isMoveed;
    }

    /**
     * 根据策略显示提示框
     *
     * @param batch
     */
    private void applyUpdateStrategy(int batch) {
        //若批次为3,则直接弹窗提示用户点击重启生效
        //若批次为2,则弹窗提示用户是否马上重启，若是立即重启生效或不重启生效
        if (batch == 3) {
            // Batch 3 shows a dialog without a cancel button, batch 2 one with a cancel button;
            // other values show nothing.
            String msg = "配置文件下载完成";
            showAlertDialog(msg, false);
        } else if (batch == 2) {
            String msg = "配置文件下载完成";
            showAlertDialog(msg, true);
        }
    }

    /**
     * 弹出进度圈
     *
     * @param msg
     */
    private void showProgressDialog(final String msg) {
        // Shown on the main thread over the current activity; the dialog cannot be dismissed by
        // the user.
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
                    // 页面已更换时重建，旧页面销毁后无法再显示
                    if (progressDialog == null || progressDialog.getOwnerActivity() != currentActivity) {
                        progressDialog = new ProgressDialog(currentActivity);
                        progressDialog.setOwnerActivity(currentActivity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }
                    progressDialog.setMessage(msg);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 取消进度圈
     */
    private void cancelProgressDialog() {
        // Closes the progress dialog on the main thread if it is showing.
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 展示提示框。
     *
     * @param msg:     提示内容
     * @param showCancel: 是否可取消并显示取消按钮。
     */
    private void showAlertDialog(final String msg, final boolean showCancel) {
        // The dialog is built once per activity, so a later call for the same activity shows the
        // first dialog with its first message and buttons. The positive button restarts the
        // offline GMU.
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
                    // 页面已更换时重建，旧页面销毁后无法再显示
                    if (alertDialog == null || alertDialog.getOwnerActivity() != currentActivity) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity)
                                .setMessage(msg)
                                .setCancelable(showCancel)
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(GmuManager.getInstance() != null) {
                                            GmuManager.getInstance().restartOfflineGMU();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        if (showCancel == true) {
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        alertDialog = builder.create();
                        alertDialog.setOwnerActivity(currentActivity);
                    }
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 子线程执行更新任务
     *
     * @param runnable
     */
    private void executeRunnable(Runnable runnable) {
        // The pool keeps 5 core threads and grows to 10 only once its 20-slot queue is full;
        // beyond that ThreadPoolExecutor's default policy throws RejectedExecutionException. After
        // a shutdown the task is not run.
        if (mExecutorService == null) {
            mExecutorService = new ThreadPoolExecutor(5, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20));
        }
        if (runnable != null && !mExecutorService.isShutdown() && !mExecutorService.isTerminated()) {
            mExecutorService.execute(runnable);
        }
    }

    /**
     * 离线资源天生自带的文件。每个离线包带一个，用作整包校验。
     * 通过读取此文件，存储在内存中。
     *
     * @param h5AppId
     * @param version
     */
    private void storeGmuHashJSON(String h5AppId, String version) {
        // Caches the package's hash manifest used for whole-package checks.
        storeGmuManifestJSON(h5AppId, version, GmuOfflinePackManager.GMU_HASH_MANIFEST_JSON);
    }

    /**
     * 给GMU服务自用的文件。
     * 通过读取此文件，存储在内存中。
     *
     * @param h5AppId
     * @param version
     */
    private void storeGmuConfigJSON(String h5AppId, String version) {
        // Caches the package's GMU config manifest.
        storeGmuManifestJSON(h5AppId, version, "gmu-config-manifest.json");
    }

    /**
     * 读取离线包文件。并存储到内存。
     *
     * @param h5AppId
     * @param version
     * @param jsonFilename
     */
    private void storeGmuManifestJSON(String h5AppId, String version, String jsonFilename) {
        // Reads the named file inside the package source folder and stores it under
        // "h5AppId_version", for example "demo_1.0.2". Only a JSON object is stored; any error is
        // ignored.
        try {
            File hashFilePath = OfflineFileUtils.getOfflineSourceFile(h5AppId, version);
            String sourcePath = hashFilePath.getCanonicalPath();
            Context context = HybridCore.getInstance().getContext();
            String manifestStr = GmuUtils.readFileFromStorage(context, sourcePath + File.separator + jsonFilename);
            if (GmuOfflinePackManager.GMU_HASH_MANIFEST_JSON.equals(jsonFilename)) {
                Object object = new JSONTokener(manifestStr).nextValue();
                if (!TextUtils.isEmpty(manifestStr) && object instanceof JSONObject) {
                    //只有JSONObject才能存储到内存当中
                    GmuOfflinePackManager.getInstance().updateOfflineGmuHashJSON(h5AppId + "_" + version, manifestStr);
                }
            } else if ("gmu-config-manifest.json".equals(jsonFilename)) {
                Object object = new JSONTokener(manifestStr).nextValue();
                if (!TextUtils.isEmpty(manifestStr) && object instanceof JSONObject) {
                    //只有JSONObject才能存储到内存当中
                    GmuOfflinePackManager.getInstance().updateOfflineGmuConfigJSON(h5AppId + "_" + version, manifestStr);
                }
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * 离线包安全升级
     *
     * @param digest ：源文件md5
     * @param path   ：文件路径
     * @return
     */
    private boolean checkOfflineZipSafe(String digest, String path) {
        // An empty digest passes without checking. Otherwise the digest is Base64-decoded and
        // RSA-decrypted with the public key read from assets public.pem, and the result must equal
        // the file's MD5 ignoring case; a missing key or any exception fails the check.
        if (TextUtils.isEmpty(digest)) {
            return true;
        }
        String publicKeyStr = null;
        boolean isSigned = true;
        try {
            Context context = HybridCore.getInstance().getContext();
            publicKeyStr = GmuUtils.readFileFromAssets(context, "public.pem");
            if (!TextUtils.isEmpty(publicKeyStr)) {
                String originalMd5Str = RSAUtils.decryptByPublicKey(Base64Utils.decode(digest), publicKeyStr);
                String destMd5Str = MD5Utils.getInstance().getProtectFileMD5String(new File(path));
                if (destMd5Str.equalsIgnoreCase(originalMd5Str)) {//比较验证包完整性
                    isSigned = true;
                } else {//验证包无效退出
                    isSigned = false;
                }
            } else {
                isSigned = false;
            }
        } catch (Exception e) {
            isSigned = false;
            e.printStackTrace();
        }
        return isSigned;
    }

    private String getDefaultFallbackPath(String domain) {
        // Builds server/light/fallback/lightId/domain/latest/index.html from the service config's
        // fallbackServer, adding a '/' only when the server value lacks one; null when no
        // fallbackServer is set.
        Object object = JSONUtil.getJsonData(GmuManager.getInstance().loadGmuConfig("service"), "config.fallbackServer");
        if (object == null) {
            return null;
        }
        StringBuilder fallbackBuilder = new StringBuilder(object.toString());
        if (!fallbackBuilder.toString().endsWith("/")) {
            fallbackBuilder.append("/");
        }
        fallbackBuilder.append("light/fallback/").append(GMULicenseManager.getInstance().getLightId())
                .append("/").append(domain).append("/").append("latest/index.html");
        return fallbackBuilder.toString();
    }

    /**
     * 缓存是否要摘要信息
     *
     * @param bean
     */
    private void storeGmuOfflineDigest(OfflinePackBean bean) {
        // A non-empty source_digest registers the package as protected and stores "true"; an empty
        // one unregisters it and stores "false".
        if (!TextUtils.isEmpty(bean.getSource_digest())) {
            //1.注册每个离线包是要摘要防篡改的
            GmuOfflinePackManager.getInstance().registerProtectedPkg(bean.getH5AppId());
            //2.存储需要摘要防篡改的"key"(key的作用是把摘要信息唯一标识出来)
            GmuOfflinePackManager.getInstance().updateOfflineGmuDigest(bean.getH5AppId(), "true");
        } else {
            GmuOfflinePackManager.getInstance().unRegisterProtectedPkg(bean.getH5AppId());
            GmuOfflinePackManager.getInstance().updateOfflineGmuDigest(bean.getH5AppId(), "false");
        }
    }


    /**
     * 流式升级应带版本号
     *
     * @param url
     * @param version
     * @param h5AppId
     * @param handler
     * @param packBean
     */
    private void applyStreamPack(String url, String version, String h5AppId, Handler handler, OfflinePackBean packBean) {
        // Batch download used by doPkgUpdate: marks the domain busy, streams and checks the zip in
        // the background, and reports success or failure to the handler. When done it adds the id
        // to UpdatePkgMap and sends SEND_UPDATE_MESSAGE once the batch count is reached.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The busy mark lets doPkgUpdate skip this package until the download ends.
        addNonCallbackProcessedPackUpdate(h5AppId+".vhost.light.com");
        new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... arg) {
                //清除在保存的zip
                File zipFile = OfflineFileUtils.getOfflineZipFile(packBean.getH5AppId(), packBean.getVersion());
                if (zipFile.exists()) {
                    GmuUtils.deleteFile(zipFile);
                }
                //下载zip包
                String downloadURL = arg[0];
                JSONObject retValue = new JSONObject();
                InputStream in = null;
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                try {
                    in = new URLWrapper(downloadURL).openConnection(null, 5000, null,
                            null, null, true, null, null, null).getInputStream();
                    File file = OfflineFileUtils.getOfflineZipFile(packBean.getH5AppId(), packBean.getVersion());
                    String canonicalPath = file.getCanonicalPath();
                    int lastSlashIndex = canonicalPath.lastIndexOf('/');
                    String dirPath = canonicalPath.substring(0, lastSlashIndex);
                    File dir = new File(dirPath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    LogUtils.d(TAG, "[OfflineUpdateManager.applyPack] [Download] StartDownloadZip: downloading to " + file.getCanonicalPath());
                    fos = new FileOutputStream(file);
                    bis = new BufferedInputStream(in);
                    byte[] buf = new byte[1024];
                    int len = -1;
                    while ((len = bis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    // Closing before the digest check makes sure the whole zip is on disk.
                    fos.close();
                    LogUtils.i(TAG, "[OfflineUpdateManager.applyPack] [Download] DownloadSuccess: " + file.getCanonicalPath());
                    boolean unZipResult = false;
                    if (checkOfflineZipSafe(packBean.getSource_digest(), file.getCanonicalPath())) {
                        unZipResult = OfflineFileUtils.unzipStream(file.getCanonicalPath());
                    } else {
                        LogUtils.e(TAG, "[OfflineUpdateManager.applyPack] [Download] 离线zip包验签失败: " + file.getCanonicalPath());
                        GmuUtils.deleteFile(file);
                    }
                    // The unzip result is carried to onPostExecute, which records the version only
                    // on success.
                    retValue.put("unzip", unZipResult);
                    if(handler != null) {
                        if (unZipResult) {
                            Message message = handler.obtainMessage();
                            Bundle data = new Bundle();
                            data.putSerializable("data", packBean);
                            message.setData(data);
                            message.what = DOWNLOAD_PKG_SUCCESS;
                            handler.sendMessage(message);
                        } else {
                            Message message = handler.obtainMessage();
                            Bundle data = new Bundle();
                            data.putSerializable("data", packBean);
                            message.setData(data);
                            message.what = DOWNLOAD_PKG_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "下载zip异常:" + e.toString());
                    if(handler != null) {
                        Message message = handler.obtainMessage();
                        Bundle data = new Bundle();
                        data.putSerializable("data", packBean);
                        message.setData(data);
                        message.what = DOWNLOAD_PKG_FAIL;
                        handler.sendMessage(message);
                    }
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return retValue;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // Each package's success or failure message was queued on the main looper during
                // doInBackground, before this runs, so the result arrays are filled when the final
                // message arrives.
                UpdatePkgMap.put(h5AppId, h5AppId);
                if (UpdatePkgMap.size() == needUpdatePkgCount) {
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = SEND_UPDATE_MESSAGE;
                        handler.sendMessage(message);
                    }
                }
                //解压成功才记录安装的资源包版本
                if (jsonObject.optBoolean("unzip")) {
                    OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                }
                // The busy mark is removed after success or failure.
                deleteProcessedPackUpdate(h5AppId+".vhost.light.com");
                LogUtils.i(TAG, "[OfflineUpdateManager.download] [UpdateList] 从列表移除: " + h5AppId + ".vhost.light.com removed from updating list");
            }
        }.execute(url);
    }

    /**
     * 更新结果的回调Handler
     */
    static class PkgUpdateHandler extends Handler{
        /**
         * Holds the manager weakly; messages arriving after it is gone are ignored. The arrays
         * collect one batch's results.
         */
        WeakReference<OfflineUpdateManager> mWeakReference;
        JSONArray successUpdatePkgArray = null;
        JSONArray failUpdatePkgArray = null;

        private PkgUpdateHandler(OfflineUpdateManager reference){
            super(Looper.getMainLooper());
            mWeakReference = new WeakReference<>(reference);
            init();
        }

        /**
         * Starts a new batch with empty result arrays.
         */
        public void init() {
            successUpdatePkgArray = new JSONArray();
            failUpdatePkgArray = new JSONArray();
        }

        @Override
        public void handleMessage(Message msg) {
            OfflineUpdateManager instance = mWeakReference.get();
            if(instance != null) {
                try {
                    switch (msg.what) {
                        case DOWNLOAD_PKG_SUCCESS:
                            successUpdatePkgArray.put(getJSONObj(msg));
                            break;
                        case DOWNLOAD_PKG_FAIL:
                            JSONObject errObj = new JSONObject();
                            // A failure entry wraps the package JSON under "errorMsg".
                            errObj.put("errorMsg", getJSONObj(msg));
                            failUpdatePkgArray.put(errObj);
                            break;
                        case SEND_UPDATE_MESSAGE:
                            // Checked again because the counters may have changed between sending
                            // and handling the message.
                            if (UpdatePkgMap.size() == needUpdatePkgCount) {
                                if(successUpdatePkgArray.length() > 0) {
                                    instance.mPkgUpdateCallback.onPkgSuccess(successUpdatePkgArray);
                                }else {
                                    instance.mPkgUpdateCallback.onPkgSuccess(null);
                                }
                                if(failUpdatePkgArray.length() > 0) {
                                    instance.mPkgUpdateCallback.onPkgFailure(failUpdatePkgArray);
                                }else {
                                    instance.mPkgUpdateCallback.onPkgFailure(null);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Rebuilds the package's list entry from the bean in the Bundle, including its JS API
         * permissions.
         */
        private JSONObject getJSONObj(Message msg) {
            JSONObject updatePkgObj = new JSONObject();
            try {
                OfflinePackBean plugin = (OfflinePackBean) msg.getData().getSerializable("data");
                updatePkgObj.put("update_strategy", plugin.isSync() ? "1" : "0");
                updatePkgObj.put("h5pkg_type", plugin.getH5pkg_Type());
                updatePkgObj.put("failbackUrl", plugin.getFailbackUrl());
                updatePkgObj.put("type", plugin.getType());
                updatePkgObj.put("virtualDomain", plugin.getVirtualDomain());
                updatePkgObj.put("version", plugin.getVersion());
                updatePkgObj.put("url", plugin.getUrl());
                updatePkgObj.put("h5AppId", plugin.getH5AppId());
                String[] array = new String[plugin.getJsApiPermission().size()];
                array = plugin.getJsApiPermission().toArray(array);
                JSONArray jsapi_permission = new JSONArray();
                for (String s : array) {
                    jsapi_permission.put(s);
                }
                updatePkgObj.put("jsapi_permission", jsapi_permission);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return updatePkgObj;
        }

    }
}
