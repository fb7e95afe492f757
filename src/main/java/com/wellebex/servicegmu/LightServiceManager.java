/*
 * Downloads a package file to a local path and reports the outcome as a JSON result on the main
 * thread. downloadPlatformPackage wraps download in a task that runs on a two-thread pool or on a
 * new thread. download resolves the URL through buildDownloadUrl, which reuses
 * LightRequestHelper's address rules, then streams the body into the file, appending when the
 * server answers 206. Unlike LightRequestHelper, a result object is always delivered, with err_no
 * -1 and an err_info text on failure.
 */
package com.wellebex.servicegmu;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.servicegmu.bean.DownLoadBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 平台包下载：把 DownLoadBean 的地址下载到指定路径（已有部分文件时按 Range 续传），结果在主线程回调：
 * {err_no: 0 成功, err_info, httpStatusCode, info: {contentCRC32, fileId}}，contentCRC32、fileId 取自响应头。
 */
public class LightServiceManager {

    private static final String TAG = "servicegmu-LightServiceManager";

    /**
     * Connect and read timeout in milliseconds. The read timeout limits each wait for data, not
     * the whole transfer, so a slow but steady download is not cut off.
     */
    private static final int TIMEOUT = 10000;

    private static LightServiceManager mInstance;

    /**
     * At most two queued downloads run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(2);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LightServiceManager() {
    }

    public static synchronized LightServiceManager getInstance() {
        if (mInstance == null) {
            mInstance = new LightServiceManager();
        }
        return mInstance;
    }

    public void downloadPlatformPackage(String serverFlag, DownLoadBean bean, String savePath, JSONObject params,
                                        IGMUServiceCallback callback) {
        // Default entry point, which queues the download on the shared two-thread pool.
        downloadPlatformPackage(serverFlag, bean, savePath, params, false, callback);
    }

    /**
     * @param immediately true 时在单独线程立即下载（同步离线包），不排在其他下载之后
     */
    public void downloadPlatformPackage(final String serverFlag, final DownLoadBean bean, final String savePath,
                                        final JSONObject params, boolean immediately, final IGMUServiceCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final JSONObject result = download(serverFlag, bean, savePath, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        };
        if (immediately) {
            // An unpooled thread lets an immediate download start even while both pool threads are
            // busy.
            new Thread(task, "LightDownload").start();
        } else {
            downloadExecutor.execute(task);
        }
    }

    private JSONObject download(String serverFlag, DownLoadBean bean, String savePath, JSONObject params) {
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // A null bean or an empty real URL gives err_no -1 without any request. Only a
            // non-null bean reaches the getDownLoadFlag call below.
            String url = buildDownloadUrl(serverFlag, bean == null ? null : bean.getRealUrl(), params);
            if (TextUtils.isEmpty(url)) {
                result.put("err_no", -1);
                result.put("err_info", "下载地址为空");
                return result;
            }
            File saveFile = new File(savePath);
            File parent = saveFile.getParentFile();
            // Missing parent directories are created. If mkdirs fails, that surfaces later as an
            // exception when the output stream is opened.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The existing file length is the resume offset. Example: a 1000-byte partial file
            // sends "Range: bytes=1000-", and a missing or empty file sends no Range header.
            long existLength = saveFile.exists() ? saveFile.length() : 0;

            LogUtils.d(TAG, "下载: " + url + " -> " + savePath);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (!TextUtils.isEmpty(bean.getDownLoadFlag())) {
                connection.setRequestProperty("downloadFlag", bean.getDownLoadFlag());
            }
            if (existLength > 0) {
                connection.setRequestProperty("Range", "bytes=" + existLength + "-");
            }
            int code = connection.getResponseCode();
            result.put("httpStatusCode", code);
            // httpStatusCode is recorded before this check, so callers see it on failure too. Any
            // status other than 200 or 206 is a failure.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                result.put("err_no", -1);
                result.put("err_info", "下载失败: http " + code);
                return result;
            }
            is = connection.getInputStream();
            // The file is appended to only on 206. A 200 means the full body is coming, so the
            // file is truncated and rewritten from byte 0; without this, a 1000-byte partial file
            // would get the full body appended after it.
            fos = new FileOutputStream(saveFile, code == HttpURLConnection.HTTP_PARTIAL);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();

            JSONObject info = new JSONObject();
            // Absent response headers become empty strings, so info always carries both keys.
            info.put("contentCRC32", emptyIfNull(connection.getHeaderField("contentCRC32")));
            info.put("fileId", emptyIfNull(connection.getHeaderField("fileId")));
            result.put("info", info);
            // Success is marked only after the body has been fully written. An exception during
            // copying leaves the result with err_no -1 from the catch.
            result.put("err_no", 0);
            result.put("err_info", "");
        } catch (Exception e) {
            LogUtils.e(TAG, "下载异常: " + savePath + " error=" + e.getMessage());
            try {
                result.put("err_no", -1);
                // String.valueOf turns a null exception message into the text "null" instead of
                // removing the key.
                result.put("err_info", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // a put of a non-null key does not fail
            }
        } finally {
            try {
                // The file is closed before the network stream. A close failure is only printed
                // and does not change the result already built.
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * 完整 http 地址直接使用，否则相对服务标识对应的服务地址；params 作为查询参数附加
     */
    private String buildDownloadUrl(String serverFlag, String realUrl, JSONObject params) throws Exception {
        // An empty realUrl yields null, which download reports as an empty download address.
        if (TextUtils.isEmpty(realUrl)) {
            return null;
        }
        // buildUrl returns realUrl unchanged when it is an absolute http or https address;
        // otherwise it prefixes the flag's server address and the flag.
        String url = LightRequestHelper.getInstance().buildUrl(serverFlag, realUrl);
        if (TextUtils.isEmpty(url) || params == null || params.length() == 0) {
            return url;
        }
        // Parameters are joined with "&" if the URL already has a query, otherwise with "?".
        // Example: "S/x?a=1" with {v: "1 0"} gives "S/x?a=1&v=1+0", because URLEncoder encodes a
        // space as "+". Key order follows the JSONObject's iteration.
        StringBuilder builder = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString renders non-string values as text, so a number 3 is sent as "3".
            builder.append(URLEncoder.encode(key, "UTF-8")).append("=")
                    .append(URLEncoder.encode(params.optString(key), "UTF-8"));
            if (keys.hasNext()) {
                builder.append("&");
            }
        }
        return builder.toString();
    }

    private static String emptyIfNull(String value) {
        // Keeps the info fields non-null when a response header is absent.
        return value == null ? "" : value;
    }
}
