/*
 * Maps offline pack names and versions to fixed paths under the sandbox and manages what is stored
 * there. Installed packs live in "stream/<name>/<version>", zips in "streamzip", temp extraction
 * dirs next to them, and there are parallel "gmu" cache, zip and temp paths. unzipStream turns
 * "<name>-<version>.zip" into an installed version: it extracts to a temp dir, moves it into place
 * and writes an integrity file, and removes every artifact on failure. unzipAllOfflineStreamFile
 * runs it over the whole zip directory. Query helpers find the highest installed version or all of
 * them, deletion helpers prune versions or remove all files of one version, and
 * getOfflineResultData uses GmuOfflinePackManager to decide whether a URL is served from a local
 * pack or falls back to online.
 */
package com.wellebex.servicegmu;

import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

public class OfflineFileUtils {
    private static final String TAG = "servciegmu-" + OfflineFileUtils.class.getSimpleName();

     /**
      * These roots are computed once, when the class loads, from GmuUtils.getSandBoxPathNoSlash(),
      * so every path built here reflects the sandbox value at that moment.
      */
     private static final String STREAM_FILE_PATH = GmuUtils.getSandBoxPathNoSlash()+"/stream";
     private static final String STREAM_TEMP_DIRECTORY = GmuUtils.getSandBoxPathNoSlash()+"/streamtemp";
     private static final String STREAM_ZIP_DIRECTORY = GmuUtils.getSandBoxPathNoSlash()+"/streamzip";
     /**
      * Unlike the other roots, diff zips are placed under Constant.LightStreamDirectory rather
      * than the sandbox path.
      */
     private static final String STREAM_DIFF_ZIP_DIRECTORY = Constant.LightStreamDirectory+"/streamdiffzip";

    private static final String GMUCacheDirectory = GmuUtils.getSandBoxPathNoSlash()+"/gmucache";
    private static final String ConfigZipDirectory = GmuUtils.getSandBoxPathNoSlash() + "/gmuzip";
    private static final String ConfigTempDirectory = GmuUtils.getSandBoxPathNoSlash() + "/gmutemp";

    /**
     * 离线包目标筛选条件, 即文件名为 0.0.0 / 0.0 / 0
     */
    private static final Pattern versionPattern = Pattern.compile("[0-9.]+");

    /**
     * 获取 stream 文件夹路径
     */
    public static File getOfflineSourceFile(String vHostName, String version) {
        String path = STREAM_FILE_PATH + File.separator + vHostName + File.separator + version;
        LogUtils.d(TAG, "[OfflinePkg] getOfflineSourceFile: vHostName=" + vHostName
                + ", version=" + version + ", path=" + path);
        return new File(path);
    }

    /**
     * Without a version this is the parent directory holding every installed version of the pack,
     * the one getLocalStreamVersionListById lists.
     */
    public static File getOfflineSourceFile(String vHostName) {
        String path = STREAM_FILE_PATH + File.separator + vHostName;
        return new File(path);
    }

    /**
     * 获取 streamtemp 文件夹路径
     */
    public static File getOfflineTempFile(String vHostName, String version) {
        // The temp directory is a sibling of the streamtemp root joined with underscores: "demo"
        // and "1.0.2" give "<sandbox>/streamtemp_demo_1.0.2", the same name unzipStream extracts
        // into.
        String path = STREAM_TEMP_DIRECTORY + "_" + vHostName + "_" + version;
        return new File(path);
    }

    public static void deleteOfflineTempFile(String vHostName) {
        // This path is a child of the streamtemp directory ("streamtemp/<vHostName>"), not the
        // underscore-joined sibling that getOfflineTempFile and unzipStream use.
        String path = STREAM_TEMP_DIRECTORY + File.separator + vHostName;
        File file = new File(path);
        if (file.exists()) {
            deleteFile(file);
        }
    }

    /**
     * 获取 /streamzip/vHostName-version.zip 文件夹路径
     */
    public static File getOfflineZipFile(String vHostName, String version) {
        // This "<name>-<version>.zip" naming is what unzipStream splits on "-" to recover the pack
        // name and version.
        String path = STREAM_ZIP_DIRECTORY + File.separator + vHostName + "-" + version + ".zip";
        return new File(path);
    }

    /**
     * 获取 /streamdiffzip/vHostName-version.zip 文件夹路径
     */
    public static File getOfflineDiffZipFile(String vHostName, String version) {
        String path = STREAM_DIFF_ZIP_DIRECTORY + File.separator + vHostName+"-"+version+".zip";
        return new File(path);
    }

    /**
     * 获取 gmucache/vhostName/version 文件夹路径
     */
    public static File getGmuCacheFile(String vHostName, String version) {
        return new File(GMUCacheDirectory + File.separator + vHostName + File.separator + version);
    }

    /**
     * 获取 gmuzip 文件夹路径
     */
    public static File getGmuZipFile(String vHostName, String version) {
        return new File(ConfigZipDirectory + "/" + vHostName + "-" + version + ".zip");
    }

    /**
     * 获取 gmutemp 文件夹路径
     */
    public static File getGmuTempFile(String vHostName, String version) {
        // Uses the same underscore-joined sibling naming as getOfflineTempFile, but rooted at the
        // gmutemp path.
        return new File(ConfigTempDirectory + "_" + vHostName + "_" + version);
    }

    /**
     * 返回版本号符合要求，且版本号最大的文件夹路径
     */
    public static File findOfflineMaxVersionFile(String vHostName) {
        File dir = new File(STREAM_FILE_PATH, vHostName);
        // Returns null when the pack directory is missing or is a plain file.
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        // 获得指定目录下符合版本号格式的文件夹
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // matches() requires the whole name to be digits and dots, so "1.2.3" is kept
                // while "1.2.3-beta" and plain files are skipped.
                return pathname.isDirectory() && versionPattern.matcher(pathname.getName()).matches();
            }
        });
        if (files != null && files.length > 0) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File v1, File v2) {
                    // The array is sorted ascending with BaseTool.compareVersion, so the last
                    // element is whichever name compares greatest under that method.
                    return BaseTool.compareVersion(v1.getName(), v2.getName());
                }
            });
            return files[files.length - 1];
        }
        // Also returns null when no subdirectory has a version-shaped name.
        return null;
    }

    /**
     * 遍历 STREAM_ZIP_DIRECTORY 下的全部文件进行解压，用于离线包版本更新、替换操作
     */
    public static void unzipAllOfflineStreamFile() {
        File file = new File(STREAM_ZIP_DIRECTORY);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        try {
            File[] files = file.listFiles();
            for (File temp : files) {
                // Every entry is passed on regardless of extension and its result is ignored.
                // unzipStream catches its own failures, but an IOException from getCanonicalPath
                // ends the loop for the remaining entries.
                unzipStream(temp.getCanonicalPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解压离线包
     */
    public static boolean unzipStream(String zipPath) {
        boolean wasSuccessful = false;
        try {
            File dzFile = new File(zipPath);
            if (dzFile.exists()) {
                LogUtils.i(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 开始解压: " + zipPath);
                // Only the text after the last dot is stripped, then the rest is split on "-":
                // "demo-1.0.2.zip" gives zipName "demo-1.0.2", widgetId "demo" and version
                // "1.0.2". A name with no dot or no "-" throws here; the outer handler catches it
                // and returns false, leaving the zip in place.
                String zipName = dzFile.getName().substring(0, dzFile.getName().lastIndexOf("."));
                String widgetId = zipName.split("-")[0];
                String version = zipName.split("-")[1];

                LogUtils.i(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 开始: widgetId=" + widgetId + ", version=" + version + ", zipPath=" + zipPath);
                // 离线包正式文件夹
                String target_directory = STREAM_FILE_PATH + "/" + widgetId + "/" + version;

                // Extraction goes to "streamtemp_<id>_<version>" first, so a half-extracted
                // archive never appears in the installed stream directory.
                String tempDir = STREAM_TEMP_DIRECTORY + "_" + widgetId + "_" + version;
                File tmpFile = new File(tempDir);
                LogUtils.d(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 清理临时目录: widgetId=" + widgetId + ", tempDir=" + tempDir);
                // Clearing the directory first keeps leftovers from an earlier interrupted run
                // from mixing into this extraction.
                GmuUtils.deleteFile(tmpFile);
                if (!tmpFile.exists()) {
                    // 创建解压后文件的临时文件夹
                    tmpFile.mkdirs();
                    LogUtils.d(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 创建临时目录: widgetId=" + widgetId + ", tempDir=" + tempDir);
                }
                try {
                    LogUtils.i(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 解压到临时目录: widgetId=" + widgetId + ", version=" + version + ", to=" + tempDir);
                    FileTool.unzipFiles(dzFile, tempDir);
                    LogUtils.i(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 解压到临时目录成功: " + dzFile.getCanonicalPath() + " to " + tempDir + " success");

                    LogUtils.d(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 移动到目标: widgetId=" + widgetId + ", from=" + tempDir + ", to=" + target_directory);
                    // 替换到正式文件夹
                    wasSuccessful = FileTool.moveDirectory(tempDir, target_directory);
                    LogUtils.d(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 移动到目标: from " + tempDir + " to " + target_directory + (wasSuccessful ? " 成功" : " 失败"));

                    if (wasSuccessful) {
                        LogUtils.i(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 移动成功: widgetId=" + widgetId + ", targetDir=" + target_directory);
                    } else {
                        LogUtils.e(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 移动失败: widgetId=" + widgetId + ", from=" + tempDir + ", to=" + target_directory);
                    }
                    // The integrity file is written only after a successful move, so it is created
                    // only for a directory that is already in place.
                    if (wasSuccessful) {
                        // 创建文件完整性校验文件
                        wasSuccessful = GmuUtils.createFolderCheckFile(widgetId, version);
                    }
                    if (!wasSuccessful) {
                        // 如果出错，都需要把生成的都文件都删掉
                        LogUtils.w(TAG, "[OfflineFileUtils.unzipStream][Unzip] 创建校验文件失败，清理目标: widgetId=" + widgetId + ", version=" + version + ", target:" + target_directory);
                        // On failure the target, the temp dir and the zip are all removed, so no
                        // partial version stays installed.
                        GmuUtils.deleteFile(new File(target_directory));
                        GmuUtils.deleteFile(tmpFile);
                        dzFile.delete();
                    } else {
                        LogUtils.i(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 完整性检查成功: widgetId=" + widgetId + ", version=" + version);
                    }
                } catch (Exception e) {
                    // Any exception from extraction or the move gets the same cleanup as a failed
                    // move.
                    LogUtils.e(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 解压异常: target=" + tempDir + " error=" + e.getMessage());
                    // 如果出错，都需要把生成的都文件都删掉
                    GmuUtils.deleteFile(tmpFile);
                    GmuUtils.deleteFile(new File(target_directory));
                    wasSuccessful = false;
                    dzFile.delete();
                }
                // Once the names are parsed, the zip is deleted on success and on each failure
                // path above, so a later pass over streamzip won't pick it up again.
                if (wasSuccessful) {
                    LogUtils.i(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 解压完成: widgetId=" + widgetId + ", version=" + version + ", targetDir=" + target_directory);
                    // 删除压缩包
                    dzFile.delete();
                } else {
                    LogUtils.e(TAG, "[OfflineFileUtils.unzipStream] 失败: widgetId=" + widgetId + ", version=" + version);
                }
            } else {
                LogUtils.w(TAG, "[OfflineFileUtils.unzipStream] ZipNotFound: zipPath=" + zipPath);
            }
        } catch (Exception e) {
            // Reached for unparseable file names or errors outside the inner block; nothing is
            // cleaned up here.
            LogUtils.e(TAG, "[OfflineFileUtils.unzipStream] [Unzip] 解压异常: zipPath=" + zipPath + " error=" + e.getMessage());
            wasSuccessful = false;
        }
        return wasSuccessful;
    }



    /**
     * 删除文件
     */
    public static void deleteFile(File file) {
        // Deletes depth-first: children go first because File.delete fails on a non-empty
        // directory. Failures are not reported, and null input is ignored.
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 删除非【服务器版本】的文件夹
     * @param vHostName 离线包名称
     * @param excludeVersion 要排除的版本号
     */
    public static void deleteOtherVersionDir(String vHostName, final String ...excludeVersion) {
        File file = new File(STREAM_FILE_PATH + File.separator + vHostName);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        // Both files and directories whose names aren't in excludeVersion are selected; with no
        // exclusions, every entry under the pack is deleted.
        File[] versionDirs = file.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // The comparison is exact string equality, so excluding "1.0" does not protect
                // "1.0.0".
                return !Arrays.asList(excludeVersion).contains(name);
            }
        });
        if (versionDirs ==null || versionDirs.length<=0) {
            return;
        }
        for (File dir : versionDirs) {
            deleteFile(dir);
            LogUtils.d(TAG, "删除:" + dir.getName());
        }
    }

    /**
     * 删除 stream/vHostName/version/, streamtemp/, streamzip/vHostName-version.zip,  streamdiffzip/vHostName-version.zip
     */
    public static void deleteOfflineAllFiles(String vHostName, String version) {
        // 清理源文件 stream/vHostName/version
        deleteFile(getOfflineSourceFile(vHostName, version));
        // streamtemp/
        deleteFile(getOfflineTempFile(vHostName, version));
        // 清理zip文件 streamzip/vHostName-version.zip
        deleteFile(getOfflineZipFile(vHostName, version));
        // 清理diff包 streamdiffzip/vHostName-version.zip
        deleteFile(getOfflineDiffZipFile(vHostName, version));
    }

    /**
     * 获取本地离线包的版本列表
     */
    public static ArrayList<String> getLocalStreamVersionListById(String vHostName) {
        ArrayList<String> localVersionList = new ArrayList<String>();
        File streamGlobalDir = getOfflineSourceFile(vHostName);
        // Returns an empty list when the pack directory is missing or empty. Names come in
        // listFiles order, which is unspecified, so a caller that needs version order must sort
        // them.
        if (streamGlobalDir.exists() && streamGlobalDir.isDirectory() && streamGlobalDir.listFiles() != null && streamGlobalDir.listFiles().length > 0) {
            File[] subStreamDirs = streamGlobalDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        return true;
                    }
                    return false;
                }
            });
            for (File etc : subStreamDirs) {
                localVersionList.add(etc.getName());
            }
        }
        return localVersionList;
    }


    /**
     * 以空版本号获取离线包数据
     */
    public static OfflineResultData getOfflineResultData(String url) {
        return getOfflineResultData(url, "");
    }

    /**
     * 提供给 webview 读取数据的离线包结果
     * 获取目标离线包，若被标记为降级，走在线方案 FALL_BACK
     */
    public static OfflineResultData getOfflineResultData(String url, String version) {
        // 映射目标离线包
        GmuStreamPathData streamPathData = GmuOfflinePackManager.getInstance().getStreamPathData(url);
        // 获取离线包真实 name
        String streamId = streamPathData.getStreamId();
        // Order matters: a fallback flag on the mapped name wins over a local pack. Only if
        // neither applies is the requested url checked. The success result then pairs the
        // requested name with the mapped stream's version.
        String trueVhostName = GmuOfflinePackManager.getInstance().getOfflineHasOpenUrl(streamId);
        // 若该离线包被标记为【降级】，走在线 FALL_BACK 方案
        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(trueVhostName)) {
            // The fallback data is keyed by the mapped name, not by the requested url.
            return OfflineResultData.generateFallbackData(trueVhostName);
        }
        // 若为本地离线包，走离线 LOCAL 方案
        else if (GmuOfflinePackManager.getInstance().isLocalOfflinePack(trueVhostName)) {
            // The version here comes from mapping trueVhostName again, not from the streamPathData
            // of the url.
            return OfflineResultData.generateSuccessData(trueVhostName,
                    GmuOfflinePackManager.getInstance().getStreamPathData(trueVhostName).getStreamVersion());
        }
        // Reached only when the mapped name is neither flagged nor a local pack; a fallback flag
        // on the raw url still wins over the default success result.
        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
            return OfflineResultData.generateFallbackData(url);
        }
        return OfflineResultData.generateSuccessData(url, streamPathData.getStreamVersion());
    }

}
