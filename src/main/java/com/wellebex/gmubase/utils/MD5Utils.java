/*
 * Computes MD5 digests of UTF-8 text or of a file's bytes and renders them as hex through
 * EncryptUtils.byte2Hex. The singleton holds no state, and the static md5 shortcut delegates to
 * it. Both paths log errors and return "" instead of throwing, so "" signals null input, a missing
 * file or a failure.
 */
package com.wellebex.gmubase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 摘要，结果为 32 位小写十六进制
 */
public class MD5Utils {
    private static final MD5Utils INSTANCE = new MD5Utils();

    public static MD5Utils getInstance() {
        return INSTANCE;
    }

    public static String md5(String text) {
        return INSTANCE.getStringMD5(text);
    }

    public String getStringMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            // A new MessageDigest is created on each call; instances are not thread-safe and none
            // is shared here.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return EncryptUtils.byte2Hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtils.e("MD5Utils", e.getMessage());
            return "";
        }
    }

    /**
     * 文件内容的 MD5（离线包防篡改摘要），读取失败返回 ""
     */
    public String getProtectFileMD5String(File file) {
        // Null, missing files and directories all give "" without opening anything.
        if (file == null || !file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 8 KB chunks so a large package is hashed without loading it whole. Only the
            // len bytes actually read are fed to the digest.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return EncryptUtils.byte2Hex(digest.digest());
        } catch (Exception e) {
            LogUtils.e("MD5Utils", e.getMessage());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
