/*
 * Applies a diff package to an offline package version already installed under the sandbox
 * "stream" directory. diffAction runs three stages in order, and each one must succeed before the
 * next runs. First the zip's CRC32 is checked against an expected value that is decrypted. Next
 * the zip is unzipped into a temp folder named from the zip file name. Last, combineFile copies
 * the cached old version, extracts the inner diff.zip over it, deletes the listed files, checks
 * file count and total size against patchMetadata.json, and moves the result to the new version's
 * folder. The temp folder is named from the zip name during unzip and from diffAction's arguments
 * during merge, so the two must agree.
 */
package com.wellebex.servicegmu;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffManager {

  private DiffManager() {
  }

  /**
   * Inner is loaded on the first call, so the single instance is created once, at that point.
   */
  public static DiffManager getInstance() {
    return Inner.instance;
  }

  private static final String LOG_TAG = "servicegmu";

  /**
   * Installed versions live at <sandbox>/stream/<appId>/<version>; combineFile reads old versions
   * from here and writes the new one here.
   */
  private static final String StreamDirectory = GmuUtils.getSandBoxPathNoSlash() + "/stream";


  private static final String OFFLINE_VERSION_MAP = "offline_version_map";

  /**
   * 使用差量包更新
   *
   * 逻辑梳理：
   * 1. 先利用crc校验差量包是否可用
   * 2. 如果差量包校验成功，将差量包解压
   * 3. 校验本地是否有旧版资源，如果没有则差量更新失败，进行全量更新
   * 4. 拷贝本地旧版文件，拷贝的过程中注意过滤掉旧版的文件校验文件
   * 5. 将差量包解压本地旧版文件上 ,删除减量文件
   * 6. 对比新版文件个数和大小 有误则差量更新失败
   * 7. 剔除校验文件，修改资源名称为新的版本号并移动到离线包目录下
   * */
  public boolean diffAction(String h5AppId, String version, String crc, String crcKey, String zipPath) {

    // 1. 校验包是否可用
    if(checkFileCRC32(crc, crcKey, zipPath)) {
      LogUtils.i(LOG_TAG,"[DiffManager.diffAction] [DiffMerge] CRC32校验成功: h5AppId="+h5AppId+", version="+version);
      // 2. 如果差量包校验成功，将差量包解压
      if(unzipDiffStream(zipPath)) {
        // 4. 将差量包解压本地旧版文件上 ,删除减量文件
        // 5. 对比新版文件个数和大小 有误则差量更新失败
        if(combineFile(h5AppId, version)) {
          LogUtils.i(LOG_TAG,"[DiffManager.diffAction] [DiffMerge] 合并成功: h5AppId="+h5AppId+", version="+version);
          return true;
        }else{
          LogUtils.e(LOG_TAG,"[DiffManager.combineFile] [DiffMerge] MergeFailedRetryFull: merge failed, retry full package download");
        }
      }else{
        LogUtils.e(LOG_TAG,"[DiffMerge] UnzipFailed: h5AppId="+h5AppId+", version="+version);
      }
    }else{
      LogUtils.e(LOG_TAG,"[DiffMerge] CRC32CheckFailed: h5AppId="+h5AppId+", version="+version+", zipPath="+zipPath);
    }
    // Every failed stage ends here. true comes only from a merge that validated and was moved, or
    // whose target folder already existed.
    return false;
  }

  /**
   * The expected CRC arrives encrypted. It is decrypted with the MD5 of the upper-cased crcKey
   * plus a fixed suffix, and with the first 16 characters of AppConfig.sha of the app id, then
   * compared to the file's computed CRC32. Any exception, such as a null crcKey or data that
   * cannot be decrypted, gives false.
   */
  private boolean checkFileCRC32(String crc, String crcKey, String checkFilePath) {
    try {
      // 1.解密
      String decryptedCRC = EncryptUtils.decryptAES(
          crc, MD5Utils.getInstance().getStringMD5(crcKey.toUpperCase() + "SALT_PLACEHOLDER"),
          AppConfig.sha(AppConfig.getAppId()).substring(0, 16)
      );

      // 2.把需要加密的文件放在一个列表里面
      List<String> fileList = new ArrayList<>();
      fileList.add(checkFilePath);
      // 3.对列表动态进行crc校验方法
      String crc32Result = encodeStream(fileList);

      // 4.比对两个CRC值
      return decryptedCRC.equals(crc32Result);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Computes one CRC32 over the bytes of all listed files, read in sorted order so the same set
   * always gives the same value. The sort reorders the caller's list. Each stream is closed after
   * its file; the finally block closes a stream left open when a read throws, and any failure
   * returns "".
   */
  private String encodeStream(List<String> fileList) {
    FileInputStream fileInputStream = null;
    try {
      Collections.sort(fileList);
      CRC32 crc32 = new CRC32();
      int cnt;
      byte[] bytes = new byte[8192];// 一次读取多少字节自定义
      for (String file: fileList) {
        fileInputStream = new FileInputStream(file);
        while ((cnt = fileInputStream.read(bytes)) != -1) {
          crc32.update(bytes, 0, cnt);
        }
        fileInputStream.close();
      }
      // Long.toHexString does not pad, so a checksum of 0x0000ABCD becomes "ABCD".
      return Long.toHexString(crc32.getValue()).toUpperCase();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return "";
  }

  /**
   * Returns the "delFiles" entries as relative paths. A missing key, or a value that is not an
   * array, gives an empty array; null comes back only when the JSON cannot be parsed or an element
   * cannot be read as a string.
   */
  private String[] getDeleteList(String patchMetadata) {
    String[] list = null;
    try {
      JSONObject patchMetadataJson = new JSONObject(patchMetadata);

      if (patchMetadataJson.has("delFiles")) {
        JSONArray jsonArray = patchMetadataJson.optJSONArray("delFiles");
        if(jsonArray != null){

          list = new String[jsonArray.length()];

          for(int i = 0; i < jsonArray.length(); i++) {
            list[i] = jsonArray.getString(i);
          }
        }
        else{
          //描述文件中的delfiles为空，向merge代码传递空数据
          list = new String[0];
        }
      }else{
        //描述文件中没有delfiles，向merge代码传递空数据
        list = new String[0];
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * Sums File.length over the paths; a path that does not exist adds 0.
   */
  private long getSize(List<String> filePathList) {
    long totalSize = 0;
    for(int i=0; i<filePathList.size(); i++) {
      String filePath = filePathList.get(i);
      File file = new File(filePath);
      totalSize = totalSize + file.length();
    }
    return totalSize;
  }

  /**
   * 解压增量包
   */

  private boolean unzipDiffStream(String zipPath) {
    boolean isMerge = false;

    try {
      File zipFile = new File(zipPath);
      if(zipFile.exists()) {
        LogUtils.i(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] 开始解压: "+zipPath);
        // 1. 先解压资源zip包到临时文件夹
        String fileName = zipFile.getName().substring(0, zipFile.getName().lastIndexOf("."));//cache-1.0.0
        String id = fileName.split("-")[0];
        isMerge = true;
        String version = fileName.split("-")[1];
        LogUtils.i(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] 开始: widgetId="+id+", version="+version+", zipPath="+zipPath);

        // 解压到临时文件夹
        final String streamDiffTempDirectory = Constant.StreamDiffTempDirectory + "_" + id + "_" + version;
        File targetFile = new File(streamDiffTempDirectory);
        LogUtils.d(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] 清理临时目录: widgetId="+id+", tempDir="+streamDiffTempDirectory);
        // Clears leftovers of an earlier attempt for the same id and version so they cannot mix
        // into this extraction.
        GmuUtils.deleteFile(targetFile);
        if (!targetFile.exists()) {
          targetFile.mkdirs();
          LogUtils.d(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] 创建临时目录: widgetId="+id+", tempDir="+streamDiffTempDirectory);
        }
        try{
          LogUtils.i(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] 解压中: widgetId="+id + ", version=" + version + ", to="+streamDiffTempDirectory);
          FileTool.unzipFiles(zipFile, streamDiffTempDirectory);
          LogUtils.i(LOG_TAG,"[DiffUnzip] 解压成功: widgetId="+id + ", version=" + version);
        }catch (Exception e){
          LogUtils.e(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] ExtractException: target="+streamDiffTempDirectory+" error="+e.getMessage());
          LogUtils.e(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] ExtractFailed: widgetId="+id + ", version=" + version + ", error="+e.getMessage());
          //清理异常文件，准备全量更新
          GmuUtils.deleteFile(targetFile);
          // On failure both the partial temp folder and the downloaded zip are removed.
          zipFile.delete();
          isMerge = false;
        }
        if(isMerge){
          // After a good extraction the zip is no longer needed; only the temp folder is used from
          // here on.
          zipFile.delete();
          LogUtils.i(LOG_TAG,"[DiffManager.unzipDiff] [DiffUnzip] 完成: widgetId="+id+", version="+version+", tempDir="+streamDiffTempDirectory);
        }
        else
          LogUtils.e(LOG_TAG,"[DiffUnzip] 失败: widgetId="+id+", version="+version);

      }else{
        // A missing zip leaves isMerge false, so the method returns false.
        LogUtils.w(LOG_TAG,"[DiffUnzip] ZipNotFound: zipPath="+zipPath);
      }
    } catch (Exception e){
      e.printStackTrace();
      isMerge = false;
    }
    return isMerge;
  }

  /**
   * 合并文件
   * @param newVersion 新版本
   */

  private boolean combineFile(String h5AppId, String newVersion) {
    // For h5AppId "cache" and newVersion "2.0.0", the paths are
    // lightstream/streamdifftemp_cache_2.0.0 (temp), lightstream/streamdiff/cache (merge base) and
    // stream/cache/2.0.0 (target).
    final String streamDiffTempDirectory = Constant.StreamDiffTempDirectory + "_" + h5AppId + "_" + newVersion;// 差量更新临时路径
    final String streamDiffDirectory = Constant.StreamDiffDirectory + "/" + h5AppId;// 差量合并路径
    String targetDirectory = StreamDirectory + "/" + h5AppId + "/" + newVersion;// 差量更新目标路径
    // 1. cache 对应的版本号
    Map<String, String> checkRecord = OfflineLocalCacheUtils.getOfflineVersionCacheMap();
    if (checkRecord != null) {
      try{
        for (Map.Entry<String, String> entry: checkRecord.entrySet()) {
          String widgetID = entry.getKey();// 在离线包中的widgetId
          String version = entry.getValue();// 在离线包中的version

          // 2. 对比缓存里面的widget和新的widget，如果相同，则进行merge，如果不相同，则放弃merge
          if (h5AppId.equals(widgetID)) {
            File diffPatchStreamFile = new File(streamDiffTempDirectory + "/diff.zip");
            String patchMetadataStr = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), streamDiffTempDirectory + "/patchMetadata.json");
            // The metadata is parsed here and again by getDeleteList; invalid JSON throws into the
            // catch below, giving false.
            JSONObject patchMetadataJson = new JSONObject(patchMetadataStr);
            String[] deleteList = getDeleteList(patchMetadataStr);
            String oldVersionPath = StreamDirectory + "/"+ widgetID +"/" + version;

            // 3. 拷贝旧版本代码到临时文件夹中
            final String mergeDirectory = streamDiffDirectory + "_" + newVersion;
            LogUtils.i(LOG_TAG,"[DiffManager.combineFile] [DiffMerge] 复制旧版本: h5AppId="+widgetID+", oldVersion="+version+", from="+oldVersionPath+", to="+mergeDirectory);
            // The old version's check file is left out so it is not counted in the file count and
            // size checked later.
            boolean success = GmuUtils.copyDirectory(oldVersionPath, mergeDirectory, false, new FilenameFilter() {
              @Override
              public boolean accept(File dir, String name) {
                // 过滤掉旧版本的校验文件
                if (name.equals(GmuUtils.getFolderCheckFileName(version))) {
                  return false;
                }
                return true;
              }
            });
            if(success){
              // 4. 将差量包解压本地旧版文件上 ,删除减量文件
              LogUtils.d(LOG_TAG,"[DiffMerge] ExtractDiffZip: h5AppId="+widgetID+", version="+newVersion+", to="+mergeDirectory);
              // The diff.zip entries are extracted on top of the copied old files.
              FileTool.unzipFiles(diffPatchStreamFile, mergeDirectory);

              // 5. 删除多余的文件
              if(deleteList!=null){
                LogUtils.d(LOG_TAG,"[DiffMerge] DeleteFiles: h5AppId="+widgetID+", count="+deleteList.length);
                for (int i = 0; i < deleteList.length; ++i) {
                  String needDeleteFilePath = mergeDirectory + "/" + deleteList[i];
                  // Canonical paths resolve ".." and links, so a listed entry that points outside
                  // the merge folder is skipped and never deleted.
                  if (!isInsideDirectory(mergeDirectory, needDeleteFilePath)) {
                    LogUtils.w(LOG_TAG,"[DiffMerge] SkipDeleteFile: path="+needDeleteFilePath);
                    continue;
                  }
                  GmuUtils.deleteFolder(needDeleteFilePath);
                  LogUtils.d(LOG_TAG,"[DiffMerge] DeletedFile: path="+needDeleteFilePath);
                }
              }

              // 6. 对比新版文件个数和大小 有误则差量更新失败
              // 获取合并后的文件列表
              List<String> fileList = FileUtil.fetchFileList(mergeDirectory);

              // If either key is missing, no validation runs and the merge falls through to false.
              if(patchMetadataJson.has("newFileCount") && patchMetadataJson.has("newFileSize")){
                long newSize = patchMetadataJson.optLong("newFileSize");
                int newCount = patchMetadataJson.optInt("newFileCount");
                LogUtils.d(LOG_TAG,"[DiffMerge] ValidateMerge: h5AppId="+widgetID+", expectedSize="+newSize+", expectedCount="+newCount+", actualSize="+(fileList != null ? getSize(fileList) : 0L)+", actualCount="+(fileList != null ? fileList.size() : 0));
                // Both values must match exactly. For example, newFileCount 12 and newFileSize
                // 34567 require the merged folder to list 12 files totalling 34567 bytes.
                if (fileList != null && newSize == getSize(fileList) && newCount == fileList.size()) {
                  LogUtils.i(LOG_TAG,"[DiffManager.combineFile] [DiffMerge] 验证成功: h5AppId="+widgetID+", version="+newVersion);
                  // 7. 移动到 离线包正常目录下面
                  File targetFile = new File(targetDirectory);
                  boolean isFileExist = targetFile.exists();
                  // An existing target counts as success and no move takes place.
                  if (isFileExist) {
                    LogUtils.i(LOG_TAG,"[DiffManager.combineFile] [DiffMerge] 目标已存在: h5AppId="+widgetID+", targetDir="+targetDirectory);
                    return true;
                  } else {
                    LogUtils.d(LOG_TAG,"[DiffMerge] MoveToTarget: h5AppId="+widgetID+", from="+mergeDirectory+", to="+targetDirectory);
                    boolean isMoveSuccess = FileTool.moveDirectory(mergeDirectory, targetDirectory);
                    if(isMoveSuccess){
                      LogUtils.i(LOG_TAG,"[DiffManager.combineFile] [DiffMerge] 移动成功:  h5AppId="+widgetID+", targetDir="+targetDirectory);
                      return true;
                    }else{
                      LogUtils.e(LOG_TAG,"[DiffMerge] MoveFailed: h5AppId="+widgetID+", from="+mergeDirectory+", to="+targetDirectory);
                    }
                  }
                }
              }
            }
          }
        }
      }catch (Exception e){
        // Exceptions while reading, parsing, copying, unzipping or moving all end in a return of
        // false.
        e.printStackTrace();
      }
    }
    return false;
  }

  private static boolean isInsideDirectory(String baseDirectory, String path) {
    try {
      String base = new File(baseDirectory).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // The trailing separator rejects the base itself and siblings that share its prefix. For
      // example, with base /a/m, the path /a/m/../n resolves to /a/n and gives false, and /a/mx
      // also gives false.
      return target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Holder class whose static field gives the lazily created singleton.
   */
  private static class Inner {
    private static final DiffManager instance = new DiffManager();
  }

}
