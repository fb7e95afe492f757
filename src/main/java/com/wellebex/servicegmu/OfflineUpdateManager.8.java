package com.wellebex.servicegmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.GMULicenseManager;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.RSAUtils;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.servicegmu.bean.OfflinePackBean;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OfflineUpdateManager implements IOfflineUpdateManager{

    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();

    /**
     * 缓存的配置文件，key为状态+版本号
     */
    private ConcurrentHashMap<String, String> LocalCachedConfigMap = OfflineLocalCacheUtils.getLocalCachedConfigMap();

    /**
     * 升级线程池
     */
    private ExecutorService mExecutorService;

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ConcurrentHashMap<String, String> UpdatePkgMap = new ConcurrentHashMap<>();
    private static int needUpdatePkgCount = 0;
    private IPkgUpdateCallback mPkgUpdateCallback;
    /**
     * 运行中的配置文件
     */
    private ConcurrentHashMap<String, String> LocalUsedConfigMap = OfflineLocalCacheUtils.getLocalUsedConfigMap();

    private boolean updateLocalConfig(JSONObject usingConf, JSONObject downloadedConf) {
        //记录正在运行的配置文件,若获取为空处理为版本号0.0.0的非老化文件
        if (usingConf == null) {
            usingConf = new JSONObject();
            try {
                usingConf.put("gmuConfVersion", "0.0.0");
                usingConf.put("confLifeTimeSwitch", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String sourceVersion = usingConf.optString("gmuConfVersion");
        int sourceConfigSwitch = usingConf.optInt("confLifeTimeSwitch");
        String sourceStatus = "nonAging";
        if (1 == sourceConfigSwitch) {
            sourceStatus = "aging";
        }
        //新下载的配置文件
        String configVersion = downloadedConf.optString("gmuConfVersion");
        int configLifeTimeSwitch = downloadedConf.optInt("confLifeTimeSwitch");
        String configStatus = "aging";
        if (1 != configLifeTimeSwitch) {
            configStatus = "nonAging";
        }
        File configPathFile = OfflineFileUtils.getGmuCacheFile(configStatus, configVersion);
        String srcConfigPath = null;
        String sourceConfigPath = null;
        try {
            srcConfigPath = configPathFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!configPathFile.exists()) {
            return false;
        }
        try {
            sourceConfigPath = OfflineFileUtils.getGmuCacheFile(sourceStatus, sourceVersion).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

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
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(currentActivity);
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
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
                    if (alertDialog == null) {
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
     * @param lightId
     * @param apppathVersion
     */
    private void storeGmuHashJSON(String lightId, String apppathVersion) {
        storeGmuManifestJSON(lightId, apppathVersion, GmuOfflinePackManager.GMU_HASH_MANIFEST_JSON);
    }

    /**
     * 给GMU服务自用的文件。
     * 通过读取此文件，存储在内存中。
     *
     * @param lightId
     * @param apppathVersion
     */
    private void storeGmuConfigJSON(String lightId, String apppathVersion) {
        storeGmuManifestJSON(lightId, apppathVersion, "gmu-config-manifest.json");
    }

    /**
     * 读取离线包文件。并存储到内存。
     *
     * @param lightId
     * @param apppathVersion
     * @param jsonFilename
     */
    private void storeGmuManifestJSON(String lightId, String apppathVersion, String jsonFilename) {
        try {
            File hashFilePath = OfflineFileUtils.getOfflineSourceFile(lightId, apppathVersion);
            String sourcePath = hashFilePath.getCanonicalPath();
            Context context = HybridCore.getInstance().getContext();
            String manifestStr = GmuUtils.readFileFromStorage(context, sourcePath + File.separator + jsonFilename);
            if (GmuOfflinePackManager.GMU_HASH_MANIFEST_JSON.equals(jsonFilename)) {
                Object object = new JSONTokener(manifestStr).nextValue();
                if (!TextUtils.isEmpty(manifestStr) && object instanceof JSONObject) {
                    //只有JSONObject才能存储到内存当中
                    GmuOfflinePackManager.getInstance().updateOfflineGmuHashJSON(lightId + "_" + apppathVersion, manifestStr);
                }
            } else if ("gmu-config-manifest.json".equals(jsonFilename)) {
                Object object = new JSONTokener(manifestStr).nextValue();
                if (!TextUtils.isEmpty(manifestStr) && object instanceof JSONObject) {
                    //只有JSONObject才能存储到内存当中
                    GmuOfflinePackManager.getInstance().updateOfflineGmuConfigJSON(lightId + "_" + apppathVersion, manifestStr);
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

    public interface ApiFunctionCallback {

        /**
         * api调用失败回调
         *
         * @param errorCode
         */
        void onError(int errorCode);

    }

    /**
     * 调用结果回调处理
     */
    private static class EmptyCallback implements Callback {

        /**
         * Empty
         */
        @Override
        public void result(OfflineResultData result) {
            //Empty.
        }
    }

    /**
     * 流式升级应带版本号
     *
     * @param ansycBlockUrl
     * @param version
     * @param path
     * @param handler
     * @param packBean
     */
    private void applyStreamPack(String ansycBlockUrl, String version, String path, Handler handler, OfflinePackBean packBean) {
        if (TextUtils.isEmpty(ansycBlockUrl)) {
            return;
        }
        addNonCallbackProcessedPackUpdate(path+".vhost.light.com");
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
                    String derName = canonicalPath.substring(0, lastSlashIndex);
                    File fileDer = new File(derName);
                    if (!fileDer.exists()) {
                        fileDer.mkdirs();
                    }
                    LogUtils.d(TAG, "[OfflineUpdateManager.applyPack] [Download] StartDownloadZip: downloading to " + file.getCanonicalPath());
                    fos = new FileOutputStream(file);
                    bis = new BufferedInputStream(in);
                    byte[] buf = new byte[1024];
                    int len = -1;
                    while ((len = bis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.close();
                    LogUtils.i(TAG, "[OfflineUpdateManager.applyPack] [Download] DownloadSuccess: " + file.getCanonicalPath());
                    boolean unZipResult = OfflineFileUtils.unzipStream(file.getCanonicalPath());
                    if(handler != null) {
                        if (unZipResult) {
                            Message message = handler.obtainMessage();
                            Bundle data = new Bundle();
                            data.putSerializable("data", packBean);
                            message.setData(data);
                            message.what = 1024;
                            handler.sendMessage(message);
                        } else {
                            Message message = handler.obtainMessage();
                            Bundle data = new Bundle();
                            data.putSerializable("data", packBean);
                            message.setData(data);
                            message.what = 1025;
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
                        message.what = 1025;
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
                UpdatePkgMap.put(path, path);
                if (UpdatePkgMap.size() == needUpdatePkgCount) {
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 1028;
                        handler.sendMessage(message);
                    }
                }
                //记录安装的资源包版本
                OfflineLocalCacheUtils.updateOfflineVersionCache(path, version);
                deleteProcessedPackUpdate(path+".vhost.light.com");
                LogUtils.i(TAG, "[OfflineUpdateManager.download] [UpdateList] 从列表移除: " + path + ".vhost.light.com removed from updating list");
            }
        }.execute(ansycBlockUrl);
    }

    /**
     * 更新结果的回调Handler
     */
    static class PkgUpdateHandler extends Handler{
        WeakReference<OfflineUpdateManager> mWeakReference;
        JSONArray successUpdatePkgArray = null;
        JSONArray failUpdatePkgArray = null;

        private PkgUpdateHandler(OfflineUpdateManager reference){
            super(Looper.getMainLooper());
            mWeakReference = new WeakReference<>(reference);
            init();
        }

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
                        case 1024:
                            successUpdatePkgArray.put(getJSONObj(msg));
                            break;
                        case 1025:
                            JSONObject errObj = new JSONObject();
                            errObj.put("errorMsg", getJSONObj(msg));
                            failUpdatePkgArray.put(errObj);
                            break;
                        case 1028:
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
