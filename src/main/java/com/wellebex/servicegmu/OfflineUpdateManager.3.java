package com.wellebex.servicegmu;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.servicegmu.bean.DownLoadBean;
import com.wellebex.servicegmu.bean.OfflinePackBean;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineUpdateManager implements IOfflineUpdateManager {
    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();
    /**
     * 全量更新，请求离线包列表，结果交给mRequestCallback处理
     */
    @Override
    public void fullPackUpdate(Context context) {
        JSONObject jsonObject = new JSONObject();

        String uuid = LightRequestHelper.getInstance().getLightId();

        // With no light id, no request is sent and mRequestCallback is never called.
        if(TextUtils.isEmpty(uuid)) {
            return;
        }

        // A JSONException stops filling the body, but the request is still sent with whatever
        // fields were already set.
        try{
            jsonObject.put("appId",AppConfig.getAppId());
            jsonObject.put("platform","android");
            jsonObject.put("bizAppId",uuid);
            jsonObject.put("appVersion",AppConfig.getServiceAppVersion());
            jsonObject.put("breakout",BaseTool.isDeviceRoot());
            // Any network that is not Wi-Fi is reported as "wwan".
            jsonObject.put("network",NetworkManager.getInstance().isWifi(context)?"wifi":"wwan");
            jsonObject.put("model",BaseTool.getDeviceBrand());
            jsonObject.put("sysInfo",AppConfig.getSysVersionInfo());

            jsonObject.put("userId",UserManager.getUid());
            jsonObject.put("userName",UserManager.getNickname());
            jsonObject.put("fwVersion",GmuManager.getInstance().getGMUVersion());
            // The same device UUID is sent as both deviceId and udid.
            jsonObject.put("deviceId",LightRequestHelper.getInstance().getDeviceUUID());
            jsonObject.put("udid",LightRequestHelper.getInstance().getDeviceUUID());
            jsonObject.put("customTag", HLGrayReleaseManager.getInstance().getReleaseTags());

            // oldVList is sent only when the diff service is enabled, because the server needs it
            // to offer diff packages.
            if(!GmuManager.isDisableDiffService()){
                jsonObject.put("oldVList",getOldVersionArray(null));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        LogUtils.d(TAG,"[OfflineUpdateManager.fullPackUpdate] [ApppkgList] API请求: "+jsonObject.toString());
        LightRequestHelper.getInstance().request("deploygw",LightServiceBean.getFuctionApppkg(),null,jsonObject,mRequestCallback);
    }

    /**
     * 检查并解压所有临时的离线流文件
     */
    @Override
    public void checkAndUnzipAllTempFile() {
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
        if(jsonObject!=null){
            // A cache entry without "isSync" counts as not a sync pack.
            return jsonObject.optBoolean("isSync");
        }
        return false;
    }

    /**
     * 获取oldVList，virtualDomain为空时取全部本地版本缓存
     */
    private JSONArray getOldVersionArray(String virtualDomain){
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
     * @param h5AppId  灵动应用内置包、下载包的名称
     */
    private void findLocalMaxVersionFile(String h5AppId){
        // h5AppId must contain a "."; the part before the first dot is used as the virtual domain,
        // e.g. "demo.pkg" gives "demo". Without a dot, indexOf returns -1 and substring throws.
        findLocalMaxVersionFile(h5AppId,h5AppId.substring(0,h5AppId.indexOf(".")),null);
    }

    /**
     * 查找真实的h5AppId对应的内置包和下载包中版本最高的压缩包，并发送成功或失败回调
     * @param h5AppId 请求的h5AppId
     * @param virtualDomain 真实的h5AppId
     * @param callback 为空时按h5AppId回调
     */
    private void findLocalMaxVersionFile(String h5AppId,String virtualDomain,Callback callback){
        final File resultFile = OfflineFileUtils.findOfflineMaxVersionFile(virtualDomain);
        // The file is looked up by virtualDomain, but with no callback the result is reported
        // under h5AppId.
        if(resultFile!=null&&resultFile.exists()){//注意是virtualDomain
            try {
                // The two overloads take different arguments: with a callback they get (path,
                // name); without one they get (h5AppId, path, name).
                if(callback!=null)sendSuccessCallback(resultFile.getCanonicalPath(),resultFile.getName(),callback); else sendSuccessCallback(h5AppId, resultFile.getCanonicalPath(),resultFile.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            if(callback!=null)sendFailCallback(callback); else sendFailCallback(h5AppId);
        }
    }

    /**
     * 执行差量包更新的下载
     * @param packBean 单个下载包信息
     */
    private void diffPackDownload(OfflinePackBean packBean) {
        //如果是同步包的差量下载
        if(packBean.isSync()){
            // Sync and async packs follow separate diff flows; both fall back to a full download
            // when the diff cannot be applied.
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
        DownLoadBean loadBean = new DownLoadBean();
        loadBean.setRealUrl(packBean.getDiffUrl());
        loadBean.setDownLoadFlag(packBean.getDownLoadFlag());
        try {
            final String temZipPath = OfflineFileUtils.getOfflineDiffZipFile(packBean.getH5AppId(), packBean.getVersion()).getCanonicalPath();
            LightServiceManager.getInstance().downloadPlatformPackage("deploygw", loadBean, temZipPath, new JSONObject(), new IGMUServiceCallback() {
                @Override
                public void onResult(JSONObject result) {
                    LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]下载同步离线差量zip包:"+packBean.getH5AppId()+"结果:" + result.toString());
                    // A result with no err_no ends the sync flow here: there is no full-download
                    // fallback and no callback.
                    if (result != null && result.has("err_no")) {
                        final int err_no = result.optInt("err_no", -1);
                        final JSONObject info = result.optJSONObject("info");
                        if (info != null && err_no == 0) {
                            //1.取出服务端返回的信息校验签名,2.校验通过后通知jni做合并操作
                            if (checkOfflineZipSafe(packBean.getDiff_digest(), temZipPath)) {
                                LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]同步离线差量zip包:" + packBean.getH5AppId() + "验签成功");
                                String contentCRC32 = packBean.getDiffContentCrc32();
                                // The CRC32 from the pack info takes precedence; the server's
                                // value is used only when that one is empty.
                                if (TextUtils.isEmpty(contentCRC32)) contentCRC32 = info.optString("contentCRC32");
                                String temFileId = info.optString("fileId");
                                // If the server gives no fileId, the URL path without its leading
                                // slash is used, e.g. path "/a/b.zip" gives "a/b.zip".
                                String fileId = TextUtils.isEmpty(temFileId) ? Uri.parse(packBean.getDiffUrl()).getPath().substring(1) : temFileId;
                                final String contentCRC32Final = contentCRC32;
                                final String fileIdFinal = fileId;
                                // The merge runs in doInBackground. Cache updates and callbacks
                                // run in onPostExecute, on the main thread.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]同步离线差量准备合并: " + packBean.getH5AppId());
                                        final boolean diffRes = DiffManager.getInstance().diffAction(packBean.getH5AppId(), packBean.getVersion(),contentCRC32Final, fileIdFinal,temZipPath);
                                        // Both temporary files are deleted whether or not the
                                        // merge succeeded, before any fallback to the full
                                        // download.
                                        GmuUtils.deleteFile(new File(temZipPath));
                                        GmuUtils.deleteFile(new File(Constant.StreamDiffTempDirectory + "_" + packBean.getH5AppId() + "_" + packBean.getVersion()));//将压缩过原文件删除
                                        LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownloadSync] [Download]同步离线差量准备合并结果: " + diffRes + " pkgId:" + packBean.getH5AppId());
                                        // The check file is written only after a successful merge.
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
                                            JSONObject offlineBossSettingJson = OfflineLocalCacheUtils.getOfflineWidgetCache(packBean.getVirtualDomain());
                                            // recentVer is set to the locally cached version from
                                            // before this update. If nothing is cached yet, it
                                            // falls back to the new version.
                                            String oldVersion = offlineBossSettingJson == null ? packBean.getVersion() : offlineBossSettingJson.optString("version");//取本地的版本号
                                            packBean.setRecentVer(oldVersion);
                                            // The widget cache is updated before the success
                                            // callback, and the version cache and processing list
                                            // are changed after it.
                                            OfflineLocalCacheUtils.updateOfflineWidgetCache(packBean.getVirtualDomain(), packBean.toJSON().toString());

                                            //合并成功后，再回调给前端各个代码点
                                            try {
                                                sendSuccessCallback(packBean.getVirtualDomain(), OfflineFileUtils.getOfflineSourceFile(packBean.getH5AppId(), packBean.getVersion()).getCanonicalPath(),packBean.getVersion());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            OfflineLocalCacheUtils.updateOfflineVersionCache(packBean.getH5AppId(), packBean.getVersion());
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
                                GmuUtils.deleteFile(new File(temZipPath));
                                //异常处理都是取全量的下载流程
                                applyStreamPackSync(packBean);
                            }
                        } else {
                            // A non-zero err_no or a missing info object falls back to the sync
                            // full download.
                            applyStreamPackSync(packBean);
                        }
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
        final String url = packBean.getDiffUrl();
        // Without a diff URL, the method returns with no full-download fallback and no processing
        // mark.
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
                    LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步下载差量zip包"+h5AppId+"结果:" + result.toString());
                    if (result != null && result.has("err_no")) {
                        final int err_no = result.optInt("err_no", -1);
                        final JSONObject info = result.optJSONObject("info");
                        if (info != null && err_no == 0) {
                            //1.根据验签通知jni做校验和解压生成源文件
                            if (checkOfflineZipSafe(packBean.getDiff_digest(), temZipPath)) {
                                LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量zip包:" + h5AppId + "验签成功");
                                String contentCRC32 = packBean.getDiffContentCrc32();//首先从补丁中获取
                                if (TextUtils.isEmpty(contentCRC32))
                                    contentCRC32 = info.optString("contentCRC32");//从服务器结果获取
                                String temFileId = info.optString("fileId");
                                final String fileId = TextUtils.isEmpty(temFileId) ? Uri.parse(url).getPath().substring(1) : temFileId;
                                final String contentCRC32Final = contentCRC32;

                                // The merge runs off the download callback. This async path sends
                                // no front-end callback, whether it succeeds or fails.
                                executeRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量准备合并:" + h5AppId);
                                        final boolean diffRes = DiffManager.getInstance().diffAction(h5AppId, version, contentCRC32Final, fileId,temZipPath);
                                        GmuUtils.deleteFile(new File(temZipPath));
                                        GmuUtils.deleteFile(new File(Constant.StreamDiffTempDirectory + "_" + h5AppId + "_" + version));//将压缩过原文件删除
                                        if (diffRes) {
                                            LogUtils.i(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量合并成功:" + h5AppId);
                                            //保存servicegmu文件的hash值到本地缓存
                                            storeGmuHashJSON(h5AppId, version);
                                            //保存servicegmu_config.json文件的hash文件到缓存
                                            storeGmuConfigJSON(h5AppId, version);
                                            //写入校验文件
                                            GmuUtils.createFolderCheckFile(h5AppId, version);
                                            // On success, the processing mark is cleared before
                                            // the version cache is updated.
                                            deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                                            OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);
                                        } else {//差量包合并失败重新启动全量下载
                                            LogUtils.e(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量合并失败:" + h5AppId);
                                            // The mark is cleared before falling back to the full
                                            // download, so the domain is not left flagged when the
                                            // diff fails.
                                            deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                                            packDownload(packBean);
                                        }
                                    }
                                });
                            } else {//差量包验签失败重新启动全量下载
                                LogUtils.d(TAG, "[OfflineUpdateManager.httpDiffZipDownload] [Download]异步离线差量zip包:" + h5AppId + "验签失败，删除下载的文件，重新启动全量下载");
                                GmuUtils.deleteFile(new File(temZipPath));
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
                        deleteProcessedPackUpdate(packBean.getVirtualDomain());//将虚拟域从处理列表中删除，处理完成
                    }
                    // This is logged on every path, even while the merge started above may still
                    // be running.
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
        // source_url takes precedence; the stream pack URL is used only when source_url is empty.
        if(!TextUtils.isEmpty(packBean.getSource_Url())){  //首选根据source_url下载
            httpDownload(packBean);
        }else{
            applyStreamPack(packBean.getUrl(), packBean.getVersion(), packBean.getH5AppId());
        }
    }

}
