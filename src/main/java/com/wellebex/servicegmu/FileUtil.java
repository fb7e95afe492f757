/*
 * Walks a directory tree depth-first and returns the absolute paths of regular files only.
 * fetchFileList checks the root and owns the result list, while collectFiles recurses into each
 * subdirectory and appends to that same list.
 */
package com.wellebex.servicegmu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 递归列出目录下全部文件（不含目录）的路径
     *
     * @param dirPath 目录
     * @return 文件路径列表，目录不存在时返回 null
     */
    public static List<String> fetchFileList(String dirPath) {
        File dir = new File(dirPath);
        // A missing path and a path that is a plain file both yield null, whereas an existing
        // empty directory yields an empty list.
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        collectFiles(dir, result);
        return result;
    }

    private static void collectFiles(File dir, List<String> result) {
        // listFiles returns null on an I/O error or when the directory cannot be read, so that
        // subtree is skipped without any error.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file, result);
            } else {
                result.add(file.getAbsolutePath());
            }
        }
    }
}
