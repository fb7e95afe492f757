/*
 * Resolves a MIME type in three steps. It tries the platform MimeTypeMap by extension, then
 * URLConnection's name-based guess, then a small built-in table for js, css and json. If all fail,
 * it ends at application/octet-stream.
 */
package com.wellebex.gmubase.utils;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

/**
 * 由路径或 URL 的扩展名得出 MIME 类型，未知时为 "application/octet-stream"
 */
public class MIMEHelper {
    private static final MIMEHelper INSTANCE = new MIMEHelper();

    public static MIMEHelper getInstance() {
        return INSTANCE;
    }

    public String getMimeType(String pathOrUrl) {
        if (pathOrUrl == null) {
            return "application/octet-stream";
        }
        String path = pathOrUrl;
        int end = path.length();
        // Cuts at whichever of '?' or '#' comes first, so "a/b.js?v=2#x" is examined as "a/b.js".
        for (char c : new char[]{'?', '#'}) {
            int index = path.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        path = path.substring(0, end);
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash, so "dir.v2/file" has no extension rather than
        // "v2/file". The extension is lowercased, so "PNG" becomes "png".
        String ext = dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        if (type == null) {
            if ("js".equals(ext)) {
                type = "application/javascript";
            } else if ("css".equals(ext)) {
                type = "text/css";
            } else if ("json".equals(ext)) {
                type = "application/json";
            }
        }
        return type == null ? "application/octet-stream" : type;
    }
}
