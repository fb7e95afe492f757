/*
 * Formats an int color as "#" plus eight uppercase hex digits, e.g. 0xFF00FF00 gives "#FF00FF00".
 */
package com.wellebex.gmubase.utils;

/**
 * 颜色值转文本
 */
public class ColorUtils {

    /**
     * "#AARRGGBB"，可被 Color.parseColor 解析
     */
    public static String ToHexEncoding(int color) {
        return String.format("#%08X", color);
    }
}
