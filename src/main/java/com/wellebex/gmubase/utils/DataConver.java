/*
 * Converts bytes to colon-separated hex text, and an int to its four big-endian bytes.
 */
package com.wellebex.gmubase.utils;

/**
 * 字节与数值、十六进制文本的转换
 */
public class DataConver {

    /**
     * 大写十六进制，每字节以 ":" 分隔，如 FF:D8:FF
     */
    public static String byte2HexFormatted(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Masking with 0xff turns a negative byte such as -1 into 255, printed "FF"; an empty
            // array gives "".
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * int 转 4 字节（高位在前）
     */
    public static byte[] intToByteArray(int value) {
        // Unsigned shifts take each byte from the top down: 0x01020304 becomes {1, 2, 3, 4}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
