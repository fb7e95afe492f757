/*
 * Maps LightResource identifiers onto two folders under AppConfig's transfer path by stripping the
 * scheme and appending the rest. searchGmuFileRealPath tries the permanent folder and then the
 * temp folder, and returns the first path that exists on disk.
 */
package com.wellebex.gmubase.utils;

import com.wellebex.gmubase.manager.AppConfig;

import java.io.File;

/**
 * "LightResource://&lt;id&gt;.&lt;ext&gt;" 资源标识与沙盒文件的对应：
 * 正式文件在 commonFile/ 下，临时文件在 commonTempFile/ 下。
 */
public class LightResourcePathUtils {
    private static final String SCHEME = "LightResource://";

    public static boolean isLightResourcePath(String path) {
        return path != null && path.startsWith(SCHEME);
    }

    public static String lightResourceToGmuCommonPath(String path) {
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile/" + resourceName(path);
    }

    public static String lightResourceToGmuCommonTempPath(String path) {
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile/" + resourceName(path);
    }

    /**
     * 资源的实际文件路径：先找正式文件，再找临时文件；都不存在返回 ""
     */
    public static String searchGmuFileRealPath(String path) {
        if (!isLightResourcePath(path)) {
            return "";
        }
        String common = lightResourceToGmuCommonPath(path);
        // When both copies exist, the permanent one wins.
        if (new File(common).exists()) {
            return common;
        }
        String temp = lightResourceToGmuCommonTempPath(path);
        if (new File(temp).exists()) {
            return temp;
        }
        return "";
    }

    private static String resourceName(String path) {
        if (path == null) {
            return "";
        }
        // A string without the scheme is used whole as the name, so plain names map into the same
        // folders.
        return isLightResourcePath(path) ? path.substring(SCHEME.length()) : path;
    }
}
