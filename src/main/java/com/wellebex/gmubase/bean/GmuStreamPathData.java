/*
 * Splits a local path or url into offline package id, version and relative path.
 * generateStreamPathData looks for a stream root, in order the configured AppConfig path, a
 * "/stream/" segment, then a leading "stream/", and takes the next two segments.
 * generateStreamFallbackPathData reads them after a "fallback/" segment or from the path start,
 * and strips VHOST_SUFFIX from the id and ANDROID_SUFFIX from the version. Both first pass input
 * through toPath, which drops query and fragment.
 */
package com.wellebex.gmubase.bean;

import android.net.Uri;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;

/**
 * 离线包地址的组成：包 id、版本、包内相对路径，以及包的位置。
 * 本地包为 ".../stream/&lt;id&gt;/&lt;version&gt;/&lt;relative&gt;"，位置是版本目录；
 * 兜底地址为 ".../fallback/&lt;lightId&gt;/&lt;id&gt;/&lt;version&gt;[_android]/&lt;relative&gt;"，位置是去掉参数的地址本身。
 * 不是离线包地址时各项为 ""。
 */
public class GmuStreamPathData {
    private static final String VHOST_SUFFIX = ".vhost.light.com";
    private static final String ANDROID_SUFFIX = "_android";

    /**
     * Fields start as "", so getters never return null.
     */
    private String streamId = "";
    private String streamVersion = "";
    private String streamRelativeFilePath = "";
    private String offlinePath = "";

    public static GmuStreamPathData generateStreamPathData(String pathOrUrl) {
        GmuStreamPathData data = new GmuStreamPathData();
        String path = toPath(pathOrUrl);
        int start = -1;
        String streamRoot = AppConfig.QII_LOCAL_STREAM_PATH;
        if (!TextUtils.isEmpty(streamRoot) && path.contains(streamRoot)) {
            start = path.indexOf(streamRoot) + streamRoot.length();
        } else if (path.contains("/stream/")) {
            start = path.indexOf("/stream/") + "/stream/".length();
        } else if (path.startsWith("stream/")) {
            start = "stream/".length();
        }
        if (start < 0) {
            return data;
        }
        // Limit 3 keeps later slashes in the relative part. Example:
        // "/data/x/stream/abc/1.0.2/pages/index.html" gives id abc, version 1.0.2, relative
        // pages/index.html and offlinePath "/data/x/stream/abc/1.0.2", when the configured root
        // does not match.
        String[] parts = path.substring(start).split("/", 3);
        // An id without a version, as in "stream/abc", leaves every field empty.
        if (parts.length < 2) {
            return data;
        }
        data.streamId = parts[0];
        data.streamVersion = parts[1];
        data.streamRelativeFilePath = parts.length > 2 ? parts[2] : "";
        data.offlinePath = path.substring(0, start) + parts[0] + "/" + parts[1];
        return data;
    }

    public static GmuStreamPathData generateStreamFallbackPathData(String pathOrUrl) {
        GmuStreamPathData data = new GmuStreamPathData();
        if (TextUtils.isEmpty(pathOrUrl)) {
            return data;
        }
        String path = toPath(pathOrUrl);
        String[] parts;
        int index = path.indexOf("fallback/");
        if (index >= 0) {
            // fallback/<lightId>/<id>/<version>/<relative>
            String[] all = path.substring(index).split("/", 5);
            // Example: "fallback/L1/abc/2.0_android/a/b.js" splits into five pieces, giving id
            // abc, version 2.0 once the suffix is cut, and relative a/b.js; fewer than four pieces
            // means there is no version.
            if (all.length < 4) {
                return data;
            }
            parts = new String[]{all[2], all[3], all.length > 4 ? all[4] : ""};
        } else {
            // 兜底域名下: /<id>/<version>/<relative>
            parts = (path.startsWith("/") ? path.substring(1) : path).split("/", 3);
            // The leading slash is dropped so the first segment is the id.
            if (parts.length < 2) {
                return data;
            }
        }
        data.streamId = parts[0].endsWith(VHOST_SUFFIX)
                ? parts[0].substring(0, parts[0].length() - VHOST_SUFFIX.length()) : parts[0];
        data.streamVersion = parts[1].endsWith(ANDROID_SUFFIX)
                ? parts[1].substring(0, parts[1].length() - ANDROID_SUFFIX.length()) : parts[1];
        data.streamRelativeFilePath = parts.length > 2 ? parts[2] : "";
        // Unlike the local case, offlinePath is the whole input, scheme and host included, minus
        // query and fragment.
        data.offlinePath = stripQuery(pathOrUrl);
        return data;
    }

    private static String toPath(String pathOrUrl) {
        if (pathOrUrl == null) {
            return "";
        }
        if (pathOrUrl.contains("://")) {
            // Uri.getPath gives the decoded path without scheme, host, query or fragment.
            String path = Uri.parse(pathOrUrl).getPath();
            return path == null ? "" : path;
        }
        return stripQuery(pathOrUrl);
    }

    private static String stripQuery(String text) {
        int end = text.length();
        int query = text.indexOf('?');
        int fragment = text.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        // The earlier of '?' and '#' ends the text, so "a/b.html#x?y" gives "a/b.html".
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return text.substring(0, end);
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamVersion() {
        return streamVersion;
    }

    public String getStreamRelativeFilePath() {
        return streamRelativeFilePath;
    }

    public String getOfflinePath() {
        return offlinePath;
    }
}
