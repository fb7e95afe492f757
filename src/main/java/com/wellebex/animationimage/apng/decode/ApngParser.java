/*
 * Tells whether a file is an APNG by streaming chunk headers instead of loading the file. After
 * the signature it reads each chunk's length and type, answering true on acTL and false on IDAT,
 * IEND, a negative length or any read error.
 */
package com.wellebex.animationimage.apng.decode;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * APNG 判断：PNG文件在第一个 IDAT 之前带有 acTL(动画控制)块即为APNG
 */
public class ApngParser {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    public static boolean isApng(String path) {
        // A null path, a directory or a missing file is reported as false without opening
        // anything.
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] signature = new byte[8];
            in.readFully(signature);
            if (!Arrays.equals(signature, PNG_SIGNATURE)) {
                return false;
            }
            byte[] type = new byte[4];
            while (true) {
                // readInt at end of file throws EOFException, which the catch turns into false.
                int length = in.readInt();
                in.readFully(type);
                String name = new String(type, "US-ASCII");
                if ("acTL".equals(name)) {
                    return true;
                }
                if ("IDAT".equals(name) || "IEND".equals(name) || length < 0) {
                    return false;
                }
                // 数据和CRC
                long toSkip = length + 4L;
                // skip may move fewer bytes than asked, so it repeats; a result of 0 or less means
                // the stream ended.
                while (toSkip > 0) {
                    long skipped = in.skip(toSkip);
                    if (skipped <= 0) {
                        return false;
                    }
                    toSkip -= skipped;
                }
            }
        } catch (Exception e) {
            LogUtils.e("ApngParser", "isApng fail: " + path + " " + e.getMessage());
            return false;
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
