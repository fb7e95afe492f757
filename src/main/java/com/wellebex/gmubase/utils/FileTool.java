/*
 * Groups file helpers: an extension check against a fixed list of document, archive and package
 * types, and two thin wrappers that pass zip extraction and directory moves to GmuUtils unchanged.
 */
package com.wellebex.gmubase.utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 文件操作：解压、移动目录、判断需下载的文件类型
 */
public class FileTool {

    /** 打开时交给下载而不在页面中加载的文件类型 */
    private static final String[] SUPPORT_DOWNLOAD_TYPES = {".pdf", ".doc", ".docx", ".xls", ".xlsx",
            ".ppt", ".pptx", ".wps", ".zip", ".rar", ".7z", ".apk"};

    public static boolean isSupportFile(String path) {
        if (path == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT makes "REPORT.PDF" match ".pdf" on any device locale. Only
        // the end of the string is tested, so "a.pdf?x=1" does not match.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String type : SUPPORT_DOWNLOAD_TYPES) {
            if (lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解压 zip 到目录，同 {@link GmuUtils#unzipFiles(File, String)}
     */
    public static void unzipFiles(File zipFile, String destDir) throws IOException {
        // Exceptions from GmuUtils propagate to the caller.
        GmuUtils.unzipFiles(zipFile, destDir);
    }

    /**
     * 把目录内容移到目标目录，同 {@link GmuUtils#moveDirectory(String, String)}
     */
    public static boolean moveDirectory(String srcDir, String destDir) {
        return GmuUtils.moveDirectory(srcDir, destDir);
    }
}
