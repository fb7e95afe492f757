/*
 * Wraps Android Base64: encoding emits one line with no line breaks, and decoding uses the default
 * flags. encodeFile encodes the bytes read from a file path, and a missing file throws.
 */
package com.wellebex.gmubase.utils;

import android.util.Base64;

import java.io.FileInputStream;

/**
 * Base64 编解码
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * 文件内容的 Base64
     */
    public static String encodeFile(String path) throws Exception {
        return encode(GmuUtils.readStreamByte(new FileInputStream(path)));
    }
}
