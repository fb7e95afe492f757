package com.wellebex.servicegmu;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.GmuUtils;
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
 * ClassName      : OfflineUpdateManager
 * Description    : 离线包更新，检测更新并且下载文件到本地
 */
public class OfflineUpdateManager implements IOfflineUpdateManager {

    /**
     * log TAG
     */
    private static final String TAG = "servicegmu-" + OfflineUpdateManager.class.getSimpleName();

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

                    if (result.has("err_no")) {
                        if (result.optInt("err_no", -1) == 0) {
                            LogUtils.i(TAG, "[OfflineUpdateManager.httpDownload] [Download] 成功: h5AppId=" + h5AppId + ", version=" + version + ", zipPath=" + temZipPath);


                            /**
                             *  验签op
                             */
                            if (checkOfflineZipSafe(packBean.getSource_digest(), temZipPath)) {
                                LogUtils.i(TAG, "[OfflineUpdateManager.httpDownload] [Download] 异步离线zip包验签成功: h5AppId=" + h5AppId + ", version=" + version);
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
                                GmuUtils.deleteFile(new File(temZipPath));
                                deleteProcessedPackUpdate(packBean.getVirtualDomain());
                            }
                        } else {
                            LogUtils.d(TAG, "[OfflineUpdateManager.httpDownload] [Download]异步离线zip包:" + h5AppId + "失败，删除目标文件夹：" + version);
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
     */
    private void applyStreamPack(final String url, final String version, final String h5AppId) {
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
                try {
                    is = new URLWrapper(url).openConnection(null,
                            5000, null, null, null, true, null, null, null).getInputStream();

                    File zipFile = OfflineFileUtils.getOfflineZipFile(h5AppId, version);
                    if (zipFile.exists()) {
                        OfflineFileUtils.deleteFile(zipFile);
                    }
                    LogUtils.d(TAG, "[OfflineUpdateManager.applyPack] [Download] StartDownloadZip: downloading to " + zipFile.getCanonicalPath());
                    os = new FileOutputStream(zipFile);
                    // 开始读取
                    bufferedInputStream = new BufferedInputStream(is);
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = bufferedInputStream.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    os.close();
                    LogUtils.i(TAG, "[OfflineUpdateManager.applyPack] [Download] DownloadSuccess: " + zipFile.getCanonicalPath());
                    OfflineFileUtils.unzipStream(zipFile.getCanonicalPath());
                } catch (Exception e) {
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

                    OfflineLocalCacheUtils.updateOfflineVersionCache(h5AppId, version);

                    /**
                     *   下载结束后，移除更新标记
                     */
                    deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
                    LogUtils.i(TAG, "[OfflineUpdateManager.download] [UpdateList] 从列表移除: " + h5AppId + ".vhost.light.com removed from updating list");
                }
            }
        });
    }
}
