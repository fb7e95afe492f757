package com.wellebex.servicegmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.bean.ConfigPackBean;
import com.wellebex.servicegmu.bean.OfflinePackBean;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps offline H5 packages and gmu config packages in line with the server list and tracks which
 * callbacks wait on which package.
 */
public class OfflineUpdateManager implements IOfflineUpdateManager {

    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();

    private static final int DOWNLOAD_PKG_SUCCESS = 0x400; // 下载包请求成功
    private static final int DOWNLOAD_PKG_FAIL = 0x401; // 下载包请求失败
    private static final String LIGHT_VIRTUAL_DOMAIN = ".vhost.light.com";
    private static final int NON_AGING_PKG = 0x0;
    private static final int IS_AGING_PKG = 0x1;
    private static final String NON_AGING_PKG_FLAG = "nonAging";
    private static final String AGING_PKG_FLAG = "aging";

    private IPkgUpdateCallback mPkgUpdateCallback; // 包更新状态回调

    // 单例
    private static OfflineUpdateManager mInstance = null;

    // 正在处理的包及其回调，每个包内是一个SparseArray，key是Activity或Fragment的hash，value是回调
    private ConcurrentHashMap<String, SparseArray<Callback>> processedUpdatePacks = new ConcurrentHashMap<>();

    // 正在处理的包，但不属于任何activity
    private Set<String> nonCallbackUpdatePacks = new HashSet<>();

    private ConcurrentHashMap<String, String> LocalCachedConfigMap = OfflineLocalCacheUtils.getLocalCachedConfigMap(); //gmu配置包本地缓存记录
    private ConcurrentHashMap<String, String> RemoteConfigMap = OfflineLocalCacheUtils.getRemoteConfigMap(); //gmu配置包服务器端缓存记录
    private ConcurrentHashMap<String, String> LocalUsedConfigMap = OfflineLocalCacheUtils.getLocalUsedConfigMap(); //gmu配置包本地使用记录

    private ExecutorService mExecutorService;

    private Map<String, ConfigPackBean> needUpdateMap = new HashMap<>();// 需要更新的配置包

    private static ConcurrentHashMap<String, String> UpdatePkgMap = new ConcurrentHashMap<>();// 需要更新的离线pkg包
    private static int needUpdatePkgCount = 0; // 需要更新包数量计数器

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ProgressDialog progressDialog;

    private AlertDialog alertDialog;

    private final Object LOCK = new Object();

    /**
     * Created on the first call and reused afterwards.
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
        // The activity's hash is the key into each pack's callback SparseArray.
        requestOfflineData(activity, activity.hashCode(), url, callback);
    }

    @Override
    public void requestOfflineData(Fragment fragment, String url, Callback callback) {
        // The host activity is passed for UI, but the fragment's own hash is the callback key, so
        // fragments in one activity get separate entries. getActivity() returns null when the
        // fragment is not attached.
        requestOfflineData(fragment.getActivity(), fragment.hashCode(), url, callback);
    }

    private final PkgUpdateHandler updateHandler = new PkgUpdateHandler(this);

    // 全量更新相关

    private int sync416RetryCount = 0;
    private static final int SEND_UPDATE_MESSAGE = 0x404;

    /**
     * Handles the response to the offline package list. It records each package, then queues
     * missing type "1" packages for download.
     */
    private IGMUServiceCallback mRequestCallback = new IGMUServiceCallback() {
        @Override
        public void onResult(JSONObject response) {
            try {
                if (response != null) {
                    if (response.optInt("err_no", -1) == 0) {
                        LogUtils.d(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] API响应: " + response.toString());
                    } else {
                        LogUtils.e(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] APIErrorResponse: " + response.toString());
                    }
                } else {
                    LogUtils.e(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] APIErrorNullResponse: response is null");
                }

                if (response == null || !response.has("data")) {
                    return;
                }

                JSONArray data = response.optJSONArray("data");
                // A present but empty data array wipes the whole widget cache. A response with no
                // data key returns above and leaves the cache as it is.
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

                    virtualDomainSet.add(virtualDomain);

                    //保存jsapi权限
                    String[] jsPermissions;
                    if (dataItem.has("jsapi_permission")) {
                        JSONArray jsApiJsonArray = dataItem.optJSONArray("jsapi_permission");
                        if (jsApiJsonArray != null) {
                            jsPermissions = new String[jsApiJsonArray.length()];
                            // If getString fails partway through, the entries from the failing
                            // index onward stay null, because the array length was fixed above.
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
                    SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());

                    // The whole permission map is read, changed and saved again for each item. The
                    // key is domain plus version, so "demo" at "2.1" is stored as "demo_2.1", and
                    // each version keeps its own list.
                    JSAPIManager.offlineVersionJsApiMap = sharedPreferencesManager.getListMapDataFromSharePreference("light_jsapiPermission_map");
                    JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + packVer, Arrays.asList(jsPermissions));
                    sharedPreferencesManager.saveListMapDataToSharePreference("light_jsapiPermission_map", JSAPIManager.offlineVersionJsApiMap);

                    OfflinePackBean offlinePackBean = new OfflinePackBean();
                    offlinePackBean.setVirtualDomain(virtualDomain);
                    // Only "1" marks a package as sync. A missing key defaults to "0" and so means
                    // async.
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

                    storeGmuOfflineDigest(offlinePackBean);

                    // Only type "1" packages are checked on disk and downloaded. Other types only
                    // get their digest and permissions stored.
                    if ("1".equals(type)) {
                        //查询缓存中的该条pkg包的信息
                        JSONObject H5PkgJSONObject = OfflineLocalCacheUtils.getOfflineWidgetCache(offlinePackBean.getVirtualDomain());
                        //缓存中不存在，最新版本设置为当前版本，存在设置为最近版本从缓存获取
                        offlinePackBean.setRecentVer(H5PkgJSONObject == null ? offlinePackBean.getVersion() : H5PkgJSONObject.optString("version"));
                        //这里是保存下载包的包信息
                        OfflineLocalCacheUtils.updateOfflineWidgetCache(offlinePackBean.getVirtualDomain(), offlinePackBean.toJSON().toString());
                        LogUtils.d(TAG, "[OfflineUpdateManager.fullPackUpdate] [ApppkgList] 收到包信息: version=" + packVer + ", widgetID=" + h5AppId);

                        File file = OfflineFileUtils.getOfflineSourceFile(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());
                        boolean checkIntegrity = GmuUtils.checkFolderIntegrity(offlinePackBean.getH5AppId(), offlinePackBean.getVersion());

                        //文件存在且校验没有问题
                        if (file.exists() && checkIntegrity) {
                            OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, packVer);
                        } else { //其他情况都需要重新下载

                            //文件存在，但是校验有问题，则删除文件夹，后续会重新下载
                            if (file.exists() && !checkIntegrity) {
                                LogUtils.d(TAG, "[OfflineUpdateManager.fullPackUpdate] [OfflinePkg] 离线包文件存在，但是文件校验异常: version=" + packVer + ", widgetID=" + h5AppId + " folder incomplete, redownload");
                                OfflineFileUtils.deleteOfflineAllFiles(h5AppId, packVer);
                            }

                            // file.exists() is checked again here after the delete above, so a
                            // corrupt folder that was just removed counts as missing and can be
                            // queued. Sync packages and packages whose folder is still present are
                            // never queued here.
                            if (!offlinePackBean.isSync() && !file.exists()) {
                                // The exact string "wifi,wwan" allows any network. Any other value
                                // downloads only on Wi-Fi.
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

                // Downloads start only after every item has been cached and alignment is done.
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
        // Handles the response to the config package info. At most one aging and one non-aging
        // pack are applied per response.
        @Override
        public void onResult(JSONObject response) {
            try {
                // Handled only when err_no is 0 and data is present. Any other non-null response
                // falls to the else branch below.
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
                        // Items without a url or a version are skipped completely and never reach
                        // the remote config record.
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

                        // Only confLifeTimeSwitch 1 is aging. Any other value, including the
                        // default -1 for a missing key, is treated as nonAging. The flag also
                        // names the cache file looked up below.
                        String packageType = (isAgingPkg == IS_AGING_PKG) ? AGING_PKG_FLAG : NON_AGING_PKG_FLAG;
                        // Keyed only by aging or nonAging, so with several items of one kind the
                        // last one wins. The same holds for remoteConfigMap below.
                        jsonConfigMap.put(packageType, configPackBean.toJSON().toString());

                        //本地不存在的文件，需要更新
                        File file = OfflineFileUtils.getGmuCacheFile(packageType, version);
                        LogUtils.d("devlog", "offline,response version=" + version);
                        // A download is chosen only when needUpdate accepts the version and no
                        // cached file exists. The network rule is the same as for offline
                        // packages.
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
                    // The remote record is saved for every valid item, even when nothing needs
                    // downloading.
                    OfflineLocalCacheUtils.updateRemoteConfigMap(jsonConfigMap);

                    // Either bean may be null when that kind needs no update.
                    ConfigPackBean agingConfigPackBean = remoteConfigMap.get(AGING_PKG_FLAG);
                    ConfigPackBean nonAgingConfigPackBean = remoteConfigMap.get(NON_AGING_PKG_FLAG);
                    // Both packs are adjusted first, and then one strategy is chosen and applied
                    // to both.
                    changeUpdateStrategy(agingConfigPackBean, nonAgingConfigPackBean);
                    int strategy = ensuredStrategy(agingConfigPackBean, nonAgingConfigPackBean);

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
}
