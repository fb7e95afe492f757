package com.wellebex.servicegmu;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.servicegmu.bean.DownLoadBean;
import com.wellebex.servicegmu.bean.OfflinePackBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.json.JSONObject;

/**
 * 类作用：
 * <p/>
 * 离线包热更新的管理类
 */
public class OfflineUpdateManager implements IOfflineUpdateManager {

    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();
    /**
     * 记录error416时重试几次的计数
     */
    private int sync416RetryCount = 0;

    /**
     * 同步下载并更新离线包
     */
    private void applyStreamPackSync(final OfflinePackBean packBean) {
        if (packBean == null || TextUtils.isEmpty(packBean.getUrl()) || TextUtils.isEmpty(packBean.
                getVersion()) || TextUtils.isEmpty(packBean.getH5AppId())) {
            sendFailCallback(packBean.getVirtualDomain()); //无URL、版本号、appId时回调失败
            return;
        }
        OfflineFileUtils.deleteOfflineTempFile(packBean.getH5AppId());
        LogUtils.i(TAG, "[OfflineUpdateManager.applyStreamPackSync] [Download] 同步下载并更新离线包，更新成功或失败后反馈callback: " + packBean.getH5AppId());

        // 有source_url时直接走http下载
        if (!TextUtils.isEmpty(packBean.getSource_Url())) {
            httpDownloadSync(packBean);
        } else {
            new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    boolean bool = false;
                    String url = (String) params[0];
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
                            inputStream = urlWrapper.openConnection(null, 5000, null, null,
                                null, true, null, null, null).getInputStream();
                            fileOutputStream = new FileOutputStream(temZipFile);
                            bis = new BufferedInputStream(inputStream);
                            byte[] buffer = new byte[1024];
                            int len = -1;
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
                                bool = OfflineFileUtils.unzipStream(temZipFile.getCanonicalPath());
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
                            if (OfflineUpdateManager.this.checkOfflineZipSafe(packBean.getSource_digest(), temZipPath)) {    //安全检查
                                LogUtils.d(TAG, "同步离线zip包:" + packBean.getH5AppId() + "验签成功");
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
                            OfflineFileUtils.deleteOfflineAllFiles(packBean.getH5AppId(), packBean.getVersion());
                            int http_status_code = JSONUtil.optInteger(ret, "httpStatusCode", -1);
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
        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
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
                        executeRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //解压
                                    OfflineFileUtils.unzipStream(temZipFile.getCanonicalPath());
                                    //回调
                                    sendSuccessCallback(oldFile.getCanonicalPath(), version, callback);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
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
                deleteProcessedPackUpdate(vHostName + ".vhost.light.com");
                LogUtils.d(TAG, "离线包 " + vHostName + ".vhost.light.com" + "移出正在更新的列表...");
            }
        }.execute(url);
    }

}
