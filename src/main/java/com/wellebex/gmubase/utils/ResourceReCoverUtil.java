/*
 * Fetches URLs with HttpURLConnection and either returns the open response stream or copies the
 * body to disk. reCoverFileSync writes to a ".tmp" sibling and renames it onto the target only
 * after the whole body has arrived, so an interrupted download never leaves a partial file at
 * localPath. reCoverFileAsync runs the same copy on a new thread and reports to the listener from
 * that thread.
 */
package com.wellebex.gmubase.utils;

import com.wellebex.gmubase.Interface.IInterceptListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 远程资源拉取：取得 URL 的内容，或把它下载到本地路径（兜底恢复离线包文件）
 */
public class ResourceReCoverUtil {
    private static final String TAG = "ResourceReCoverUtil";

    /**
     * GET 请求 URL，返回响应体；失败返回 null
     */
    public static InputStream getRemoteUrlResource(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second connect and read timeouts bound how long callers block.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status outside 200–299 counts as a failure, including redirects that
            // HttpURLConnection does not follow itself, such as ones that switch protocol.
            if (connection.getResponseCode() / 100 != 2) {
                LogUtils.w(TAG, "请求失败: " + url + ", code=" + connection.getResponseCode());
                connection.disconnect();
                return null;
            }
            // The caller owns the returned stream and must close it.
            return connection.getInputStream();
        } catch (Exception e) {
            LogUtils.e(TAG, "请求异常: " + url + ", " + e.getMessage());
            return null;
        }
    }

    /**
     * 下载 URL 到 localPath，成功返回 localPath，失败返回 ""
     */
    public static String reCoverFileSync(String url, String localPath) {
        InputStream in = getRemoteUrlResource(url);
        if (in == null) {
            return "";
        }
        File target = new File(localPath);
        // Writing to a temporary sibling first keeps a half-written download out of localPath.
        File temp = new File(localPath + ".tmp");
        FileOutputStream out = null;
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The stream is closed and nulled before the rename, so the file is complete on disk
            // and finally does not close it again.
            out.close();
            out = null;
            // An existing target is deleted first because renameTo may not replace it. If the
            // delete or the rename fails, the call returns "" and the temp file stays.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                return "";
            }
            return localPath;
        } catch (Exception e) {
            LogUtils.e(TAG, "下载失败: " + url + ", " + e.getMessage());
            // Removes the partial temp file after any read or write error.
            temp.delete();
            return "";
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 在后台下载，完成后回调 listener
     */
    public static void reCoverFileAsync(final String url, final String localPath, final IInterceptListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Success is judged by a non-empty returned path.
                boolean success = reCoverFileSync(url, localPath).length() > 0;
                if (listener != null) {
                    // Runs on the background thread, not the main thread.
                    listener.onIntercept(success, localPath);
                }
            }
        }, "ResourceReCover").start();
    }
}
