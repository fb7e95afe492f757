package com.wellebex.servicegmu;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.servicegmu.bean.ConfigPackBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineUpdateManager implements IOfflineUpdateManager {
    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();
    /**
     * 正在更新的urlSign 以及其回调集合
     */
    private ConcurrentHashMap<String, SparseArray<Callback>> processedUpdatePacks = new ConcurrentHashMap<>();
    /**
     * 正在更新但是urlSign没有回调方的更新包
     */
    private Set<String> nonCallbackUpdatePacks = new HashSet<>();
    /**
     * 待更新的配置包，全部移除后表示配置包全部更新完成
     */
    private Map<String, ConfigPackBean> needUpdateMap = new HashMap<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object LOCK = new Object();

    private ConcurrentHashMap<String, String> LocalCachedConfigMap = OfflineLocalCacheUtils.getLocalCachedConfigMap();
    private ConcurrentHashMap<String, String> LocalUsedConfigMap = OfflineLocalCacheUtils.getLocalUsedConfigMap();


    /**
     * 调用回调
     *
     * @param sign
     */
    private void sendSuccessCallback(final String sign, final String id, final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OfflineResultData generateSuccessData = OfflineFileUtils.getOfflineResultData(sign, id);
                callback.result(generateSuccessData);
            }
        });
    }

    /**
     * 取出该标识下的回调集合并全部回调成功结果
     *
     * @param sign
     * @param path
     * @param id
     */
    private void sendSuccessCallback(String sign, String path, String id) {
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(sign);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        OfflineResultData generateSuccessData = OfflineFileUtils.getOfflineResultData(path, id);
                        callbackArray.valueAt(i).result(generateSuccessData);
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
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OfflineResultData generateFailData = OfflineResultData.generateFailData();
                callback.result(generateFailData);
            }
        });
    }

    /**
     * 取出该标识下的回调集合并全部回调失败结果
     *
     * @param sign
     */
    private void sendFailCallback(String sign) {
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(sign);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        OfflineResultData generateFailData = OfflineResultData.generateFailData();
                        callbackArray.valueAt(i).result(generateFailData);
                    }
                }
            });
        }
    }

    /**
     * 调用回调 回退的回调
     *
     * @param sign
     * @param callback
     */
    private void sendFallbackCallback(final String sign, final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OfflineResultData generateSuccessData = OfflineFileUtils.getOfflineResultData(sign);
                callback.result(generateSuccessData);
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
        final SparseArray<Callback> callbackArray = processedUpdatePacks.remove(sign);
        if (callbackArray != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < callbackArray.size(); i++) {
                        OfflineResultData generateSuccessData = OfflineFileUtils.getOfflineResultData(fallbackPath);
                        callbackArray.valueAt(i).result(generateSuccessData);
                    }
                }
            });
        }
    }


    //配置包用二级域名区分，这里截取出二级域名前的真正前缀
    private String getVhostNameFromVhostUrl(String vhostUrl) {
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
        return processedUpdatePacks.containsKey(sign);
    }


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

    private void deleteProcessedPackUpdate(String sign) {
        processedUpdatePacks.remove(sign);
        synchronized (LOCK) {
            nonCallbackUpdatePacks.remove(sign);
        }
    }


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
                LightServiceBean.getFuctionAppconfig(), null, jsonObject,
                mConfigPkgInfoRequestCallback);
    }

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
                if (updateStrategy == 3) {
                    //显示进度showProgressDialog
                    showProgressDialog("配置文件下载中");
                }
                File zipFile = OfflineFileUtils.getGmuZipFile(name, gmuConfVersion);
                //如果文件已经存在，重新开始下载
                if (zipFile.exists()) {
                    GmuUtils.deleteFile(zipFile);
                }
                String url = (String) params[0];
                JSONObject result = new JSONObject();

                FileOutputStream fos = null;
                BufferedInputStream bis = null;
                InputStream is = null;
                try {
                    String path = zipFile.getCanonicalPath();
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
        if (needUpdateMap == null) {
            return false;
        }
        needUpdateMap.remove(name);
        return needUpdateMap.isEmpty();
    }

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
                    && 1 == jsonObject.optInt("confLifeTimeSwitch")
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
            if (!deleteFile.exists()) {
                LocalCachedConfigMap.remove(urlName + minKey);
                OfflineLocalCacheUtils.updateLocalCachedConfigMap(LocalCachedConfigMap);
            }
        }

    }


}
