/*
 * Resolves requests for offline H5 packages to a downloaded file, a bundled asset or a remote
 * fallback address, and checks, decrypts and re-downloads those files. Shared state is the static
 * CurrentOfflineWidgetMap (virtual domain to widget-info JSON, loaded from SharedPreferences when
 * the singleton is first built), the static StreamDirectory root, and several maps persisted
 * through MultiProcessDataHelper and keyed by id or id_version: manifest hashes, encryption
 * configs, digest flags and the protected-package list. getMatchedUrlFromLocalFiles chooses where
 * a URL is served from, the safety methods compare files against stored manifests, and the
 * encrypt-config and decrypt methods read and decode encrypted files.
 */
package com.wellebex.update;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.LocalResourceInfo;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.MIMEHelper;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.ResourceReCoverUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *          description: gmu-离线包 管理类（主要负责包检测、校验等）
 */
public class GmuOfflinePackManager {

    /**
     * Log tag for the URL matching and probing methods.
     */
    private static final String tag = "lintao";
    /**
     * Suffix that turns a package id into its virtual domain; id abc becomes abc.vhost.light.com,
     * the key form getOfflineWidgetInfo uses for CurrentOfflineWidgetMap.
     */
    private static final String PackFlag = ".vhost.light.com";
    private static final String RECENT_LOCAL_WIDGETS_MAP = "light_offlinepack_r_l_map";
    private ConcurrentHashMap<String, String> offlinePageMap;

    /**
     * Returns the static map itself, so a caller's changes are seen by every method here.
     */
    public ConcurrentHashMap<String, String> getCurrentOfflineWidgetMap() {
        return CurrentOfflineWidgetMap;
    }

    /**
     * Replaces the map for every caller; the private constructor reassigns this field from
     * SharedPreferences, so a map set before the first getInstance call is overwritten then.
     */
    public static void setCurrentOfflineWidgetMap(ConcurrentHashMap<String, String> pCurrentOfflineWidgetMap) {
        CurrentOfflineWidgetMap = pCurrentOfflineWidgetMap;
    }

    /**
     * Changes the static root used by isOfflinePack, isLocalOfflinePack, getWidgetId and every
     * path built in getMatchedUrlFromLocalFiles; a null or empty path restores the default root
     * under AppConfig.QII__LOCAL_FILEPATH_TRANSFER.
     */
    public void reSetStreamDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            StreamDirectory = path;
        } else {
            StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
        }
    }

    /**
     * Default stream root; below it the layout is id/version/relative file path, as
     * getMatchedUrlFromLocalFiles builds it.
     */
    private static String StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
    /**
     * Maps a virtual domain (id + PackFlag) to that package's widget-info JSON string, read for
     * fields such as h5AppId, version, failbackUrl, isSync and is_enc_file.
     */
    public static ConcurrentHashMap<String, String> CurrentOfflineWidgetMap = new ConcurrentHashMap<String, String>();

    /**
     * True only for a non-empty name present as a key; no PackFlag is appended, so callers pass
     * the full virtual domain.
     */
    public static boolean checkVirtualDomain(String name) {
        if(TextUtils.isEmpty(name) || CurrentOfflineWidgetMap == null || !CurrentOfflineWidgetMap.containsKey(name)){
            return false;
        }
        return true;
    }

    /**
     * Appends PackFlag before the lookup; an unknown id, or a stored value that is not valid JSON,
     * gives null and the JSONException is only printed.
     */
    public JSONObject getOfflineWidgetInfo(String widgetId) {
        if(checkVirtualDomain(widgetId + PackFlag)) {
            try {
                return new JSONObject(CurrentOfflineWidgetMap.get(widgetId+ PackFlag));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

/**
 * Looks the key up exactly as given, with no PackFlag appended; a missing key, null value,
 * unparseable JSON or absent isSync field all give false.
 */
public static boolean isSync(String widgetId) {
   if(!TextUtils.isEmpty(widgetId)){
      try {
         if (CurrentOfflineWidgetMap != null && CurrentOfflineWidgetMap.containsKey(widgetId)) {
            String originalInfo = CurrentOfflineWidgetMap.get(widgetId);
            if (originalInfo != null) {
               JSONObject json = new JSONObject(originalInfo);
               return json.optBoolean("isSync");
            }
         }
      } catch (Exception e) {
           e.printStackTrace();
      }

   }
   return false;
}

/**
 * Plain substring test: either the virtual-domain suffix or the current StreamDirectory path
 * anywhere in the URL counts, so both virtual-domain requests and file URLs inside the stream
 * folder match.
 */
public boolean isOfflinePack(String url){
      if(!TextUtils.isEmpty(url) && (url.contains(PackFlag)
              || url.contains(StreamDirectory)
      )){
         return true;
      }
         return false;
}

    public List<Object> getMatchedUrlFromLocalFiles(String originalURL){
        try{
            // For "abc.vhost.light.com/js/app.js?x=1" the domain is "abc.vhost.light.com", the
            // text before the first slash, so originalURL is expected without a scheme.
            String domain = getDomain(originalURL);//原始url，获取其中域名+detectURL
            // For the same example this yields "/js/app.js", with query and fragment removed.
            String detectURL = detectWebResourceURL(originalURL, domain);// 探测detectURL
            // params keeps everything after the last occurrence of detectURL, "?x=1" in the
            // example, and is appended unchanged to every returned URL.
            String params=originalURL.substring(originalURL.lastIndexOf(detectURL) + detectURL.length()); //保留原始url中其余部分
            // Preview status forces this branch even for a registered domain, so preview serves
            // the newest version on disk instead of the registered one.
            if(CurrentOfflineWidgetMap == null || !CurrentOfflineWidgetMap.containsKey(domain) || GmuManager.getInstance().getPreviewStatus()){
                // 未登记的离线包或预览模式：按域名中的id查找本地最高版本
                String id = domain.substring(0, domain.indexOf("."));
                // Each subfolder of the id folder is taken as one version.
                File rootDir = new File(StreamDirectory + "/" + id);
                if (rootDir.exists() && rootDir.isDirectory() && rootDir.listFiles() != null && rootDir.listFiles().length > 0) {
                    // Only directories count as versions; when the id folder holds only files the
                    // array is empty, indexing [0] throws and the outer catch returns null.
                    File[] versionfilelist = rootDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory()) return true;
                            return false;
                        }
                    });
                    // Linear maximum: starts from the first folder and replaces it whenever
                    // BaseTool.compareVersion reports the candidate as greater by returning 1.
                    String bigVersion = versionfilelist[0].getName();
                    for (File versionDir : versionfilelist) {
                        long result = BaseTool.compareVersion(versionDir.getName(), bigVersion);
                        if (result == 1) {
                            bigVersion = versionDir.getName();
                        }
                    }
                    // The check inserts a separator before detectURL, giving a double slash that
                    // java.io.File normalizes; the returned URL omits it because detectURL already
                    // starts with "/".
                    String pathUrl = StreamDirectory + File.separator + id + File.separator + bigVersion + File.separator + detectURL;
                    // If the folder exists but lacks this file the method returns null here;
                    // bundled assets are not tried in that case.
                    if(new File(pathUrl).exists()){
                        String MimeType = MIMEHelper.getInstance().getMimeType(detectURL);
                        List<Object> urlTypeList = new ArrayList<>(2);
                        urlTypeList.add("useLocal");
                        urlTypeList.add("file://" + StreamDirectory + File.separator + id + File.separator + bigVersion + detectURL + params);
                        LogUtils.d(tag, "此wigetID=" + id +"version=" + bigVersion + " 对应的缓存文件存在，直接使用缓存文件\n" + "  标记:useLocal, detectedURL=" + detectURL + ",  MimeType=" + MimeType);
                        return urlTypeList;
                    }
                    return null;
                }
                // Reached only when the id folder is missing or empty; asset entries under
                // stream/id are treated as version names and the highest is picked the same way.
                String[] taskFiles = HybridCore.getInstance().getContext().getAssets().list(GmuUtils.constructAssetName("stream/" + id));
                if (taskFiles != null && taskFiles.length > 0) {
                    String bigVersion = taskFiles[0];
                    for (int index = 0; index < taskFiles.length; index++) {
                        long result = BaseTool.compareVersion(taskFiles[index], bigVersion);
                        if (result == 1) {
                            bigVersion = taskFiles[index];
                        }
                    }
                    String MimeType = MIMEHelper.getInstance().getMimeType(detectURL);
                    List<Object> urlTypeList = new ArrayList<>(2);
                    urlTypeList.add("useLocal");
                    urlTypeList.add(GmuUtils.constructAssetName("stream/" + id) + File.separator + bigVersion + detectURL + params);
                    LogUtils.d(tag, "此wigetID=" + id +"version=" + bigVersion + " 对应的缓存文件存在，直接使用缓存文件\n" + "  标记:useLocal, detectedURL=" + detectURL + ",  MimeType=" + MimeType);
                    return urlTypeList;
                }
                return null;
            }
            // Registered branch: the widget-info JSON for this virtual domain drives every choice
            // below.
            String widgetInfo = CurrentOfflineWidgetMap.get(domain);
            JSONObject offlineWidgetJO = new JSONObject(widgetInfo);
            String id = offlineWidgetJO.optString("h5AppId", "");
            String version = offlineWidgetJO.optString("version", "");
            String failbackUrl = offlineWidgetJO.optString("failbackUrl", "");// http地址
            String url = offlineWidgetJO.optString("url", "");
            String network = offlineWidgetJO.optString("network" ,"");
            String recentVer = offlineWidgetJO.optString("recentVer","");
            boolean isSync = offlineWidgetJO.optBoolean("isSync");//是否为同步包
            // A missing id, version or probed path returns null before any file access.
            if(TextUtils.isEmpty(id)||TextUtils.isEmpty(version)||TextUtils.isEmpty(detectURL)){
                return null;
            }
            // 缓存目录结构为 stream/id/version/，存在对应文件则直接使用本地文件
            String pathUrl = StreamDirectory + File.separator + id + File.separator + version + File.separator + detectURL;
            if (new File(pathUrl).exists()){
                //使用本地文件
                String MimeType = MIMEHelper.getInstance().getMimeType(detectURL);
                List<Object> urlTypeList = new ArrayList<>(2);
                urlTypeList.add("useLocal");
                urlTypeList.add("file://" + StreamDirectory + File.separator + id + File.separator + version + detectURL + params);
                LogUtils.d(tag, "此wigetID=" + id +"version=" + version + " 对应的缓存文件存在，直接使用缓存文件\n" + "  标记:useLocal, detectedURL=" + detectURL + ",  MimeType=" + MimeType);
                return urlTypeList;
            }
            if(isSync){ //同步包需要检测本地其他版本
                // Sync packages use neither the network nor assets: only the highest local version
                // is tried, and null is returned when it lacks the file.
                File rootDir = new File(StreamDirectory + "/" + id);
                if (!rootDir.exists() || !rootDir.isDirectory() || rootDir.listFiles() == null || rootDir.listFiles().length <= 0) {
                    return null;
                }
                //获取最高版本
                File[] versionfilelist = rootDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.isDirectory()) return true;
                        return false;
                    }
                });
                String bigVersion = versionfilelist[0].getName();
                for (File versionDir : versionfilelist) {
                    long result = BaseTool.compareVersion(versionDir.getName(), bigVersion);
                    if (result == 1) {
                        bigVersion = versionDir.getName();
                    }
                }
                pathUrl = StreamDirectory + File.separator + id + File.separator + bigVersion + File.separator + detectURL;
                if(new File(pathUrl).exists()){
                    String MimeType = MIMEHelper.getInstance().getMimeType(detectURL);
                    List<Object> urlTypeList = new ArrayList<>(2);
                    urlTypeList.add("useLocal");
                    urlTypeList.add("file://" + StreamDirectory + File.separator + id + File.separator + bigVersion + detectURL + params);
                    LogUtils.d(tag, "此wigetID=" + id +"version=" + bigVersion + " 对应的缓存文件存在，直接使用缓存文件\n" + "  标记:useLocal, detectedURL=" + detectURL + ",  MimeType=" + MimeType);
                    return urlTypeList;
                }
                return null;
            }
            // 有网络时返回兜底地址下载
            if (NetworkManager.getInstance().isNetworkConnected()) {
                List<Object> urlTypeList = new ArrayList<>(3);
                urlTypeList.add("download");
                urlTypeList.add(failbackUrl.substring(0, failbackUrl.lastIndexOf("/index.html")) + detectURL + params);
                LogUtils.d(tag, "此wigetID=" + id +"version=" + version + "detectedURL=" + detectURL + "对应缓存文件不存在, 返回failbackUrl=" + failbackUrl);
                return urlTypeList;
            }
            // 无网络时使用本地最高版本
            File rootDir = new File(StreamDirectory + "/" + id);
            // Offline with no downloaded versions: fall back to the highest bundled asset version,
            // as in the unregistered branch.
            if (!rootDir.exists() || !rootDir.isDirectory() || rootDir.listFiles() == null || rootDir.listFiles().length <= 0) {
                String[] taskFiles = HybridCore.getInstance().getContext().getAssets().list(GmuUtils.constructAssetName("stream/" + id));
                if (taskFiles != null && taskFiles.length > 0) {
                    String bigVersion = taskFiles[0];
                    for (int index = 0; index < taskFiles.length; index++) {
                        long result = BaseTool.compareVersion(taskFiles[index], bigVersion);
                        if (result == 1) {
                            bigVersion = taskFiles[index];
                        }
                    }
                    String MimeType = MIMEHelper.getInstance().getMimeType(detectURL);
                    List<Object> urlTypeList = new ArrayList<>(2);
                    urlTypeList.add("useLocal");
                    urlTypeList.add(GmuUtils.constructAssetName("stream/" + id) + File.separator + bigVersion + detectURL + params);
                    LogUtils.d(tag, "此wigetID=" + id +"version=" + bigVersion + " 对应的缓存文件存在，直接使用缓存文件\n" + "  标记:useLocal, detectedURL=" + detectURL + ",  MimeType=" + MimeType);
                    return urlTypeList;
                }
                return null;
            }
            // Offline with downloaded versions: the highest one on disk is served even when it
            // differs from the registered version.
            File[] versionfilelist = rootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) return true;
                    return false;
                }
            });
            String bigVersion = versionfilelist[0].getName();
            for (File versionDir : versionfilelist) {
                long result = BaseTool.compareVersion(versionDir.getName(), bigVersion);
                if (result == 1) {
                    bigVersion = versionDir.getName();
                }
            }
            pathUrl = StreamDirectory + File.separator + id + File.separator + bigVersion + File.separator + detectURL;
            if(new File(pathUrl).exists()){
                String MimeType = MIMEHelper.getInstance().getMimeType(detectURL);
                List<Object> urlTypeList = new ArrayList<>(2);
                urlTypeList.add("useLocal");
                urlTypeList.add("file://" + StreamDirectory + File.separator + id + File.separator + bigVersion + detectURL + params);
                LogUtils.d(tag, "此wigetID=" + id +"version=" + bigVersion + " 对应的缓存文件存在，直接使用缓存文件\n" + "  标记:useLocal, detectedURL=" + detectURL + ",  MimeType=" + MimeType);
                return urlTypeList;
            }
            return null;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
   }

    /**
     * Returns the text before the first "/"; a non-empty URL with no slash makes indexOf return -1
     * and substring throw, which getMatchedUrlFromLocalFiles catches.
     */
    public String getDomain(String url) {
        if(TextUtils.isEmpty(url)){
            return "";
        } else {
            return url.substring(0, url.indexOf("/"));
        }
    }

    /**
     * Builds id + PackFlag from getWidgetId, so it accepts both virtual-domain and stream-folder
     * URLs; returns "" when no id can be parsed.
     */
    public String getVirtualDomain(String url){
        LogUtils.d("gmubase", "[OfflinePkg] getVirtualDomain: url=" + url);
        String id =getWidgetId(url);
        if(!TextUtils.isEmpty(id)){
            String virdomain = id + PackFlag;
            LogUtils.d("gmubase", "[OfflinePkg] getVirtualDomain: virtualDomain=" + virdomain);
            return virdomain;
        }
        LogUtils.d("gmubase", "[OfflinePkg] getVirtualDomain: 未找到widgetId");
        return "";
    }

/**
 * 从本地离线包的url中根据相对路径和标记解析获得对应的widgetId
 * @param localUrl
 * @return widgetId
 * 请注意， xxx.vhost.light.com/ 和 xxx/stream/ 匹配上了都会返回id，是否为离线包需要调用这个解析方法前自己先判断，因为调用这个方法的方法传入的url均要分析两种情况
 * **/
public String getWidgetId(String localUrl){
    // Stays "" when the URL is not an offline pack URL or its shape makes a substring call throw.
    String resultId="";
    try
    {
        if(isOfflinePack(localUrl)){
            if (localUrl.contains(PackFlag)) {
                String hostUrl = localUrl.contains("://") ? localUrl.substring(localUrl.indexOf("://") + 3) : localUrl;
                resultId = hostUrl.substring(0, hostUrl.indexOf("."));
            } else  {
                // Takes the first folder after StreamDirectory/:
                // <StreamDirectory>/abc/1.0/index.html gives abc.
                String domain = localUrl.substring(localUrl.indexOf(StreamDirectory + "/") + (StreamDirectory + "/").length());
                resultId = domain.substring(0, domain.indexOf("/"));
            }
        }

    }catch (StringIndexOutOfBoundsException e){
        e.printStackTrace();
    }
    return resultId;
}


    /**
     * Strips query and fragment, then returns what follows domain; domain goes to String.split, so
     * it is read as a regular expression whose dots match any character. An empty URL gives null.
     */
    public String detectWebResourceURL(String originalUrl, String domain) {

        if (TextUtils.isEmpty(originalUrl)) {
            return null;
        }

        // 对URL进行处理，剪切掉不必要的请求参数
        LogUtils.d(tag, "对原始url=" + originalUrl + "进行探测");
        if (originalUrl.contains("?") || originalUrl.contains("#")) {

            int wenhaoIndex = originalUrl.indexOf("?");
            int jinhaoIndex = originalUrl.indexOf("#");

            // Cuts at whichever of '?' or '#' comes first: a/b.js#x?y is cut at '#', giving
            // a/b.js.
            int endIndex = 0;
            if (wenhaoIndex != -1 && jinhaoIndex != -1) {
                endIndex = Math.min(wenhaoIndex, jinhaoIndex);
            } else if (wenhaoIndex == -1 && jinhaoIndex != -1) {
                endIndex = jinhaoIndex;
            } else if (wenhaoIndex != -1 && jinhaoIndex == -1) {
                endIndex = wenhaoIndex;
            }
            originalUrl = originalUrl.substring(0, endIndex);
        }


        // A URL with nothing after the domain splits into a single element, and reading index 1
        // throws.
        String[] split = originalUrl.split(domain);
        /**
         *"www.baidu.com/a/b/c"->"/a/b/c"
         * */
        String url = split[1];
        LogUtils.d(tag, "对原始url探测后得到的探测url=" + url);
        return url;
    }

    /**
     * 把map 集合转换成字符串 最后一个value 后面不带^
     * 所有的 key,value 中不能包含 ', ^ 字符
     *
     * @param map
     * @return 组装成的字符串
     */
    public static String transMapToString(Map map) {

        // Writes key'value pairs joined by ^ in the map's iteration order: {a=1, b=2} gives
        // a'1^b'2, and a null value is written as an empty string.
        StringBuffer sbuf = new StringBuffer();
        Iterator it = map.entrySet().iterator();
        Map.Entry entry;
        String key, value;

        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            key = entry.getKey().toString();
            sbuf.append(key).append("'");
            value = entry.getValue() == null ? "" : entry.getValue().toString();
            sbuf.append(value).append(it.hasNext() ? "^" : "");
        }

        return sbuf.toString();

    }

    /**
     * 把字符串转换成map集合
     *
     * @param mapText　用transMapToString函数编码的字符串
     * @return 解码成的map集合，key 为空或没有value 的项不会保存
     */
    public static ConcurrentHashMap transStringToMap(String mapText) {
        // StringTokenizer skips empty tokens, so a'1^^b'2 still yields two entries; an entry like
        // k' has no value token and is dropped, and a value is kept only up to the next
        // apostrophe.
        ConcurrentHashMap map = new ConcurrentHashMap();
        if (TextUtils.isEmpty(mapText)) {
            return map;
        }

        StringTokenizer items;
        StringTokenizer entrys = new StringTokenizer(mapText, "^");

        while (entrys.hasMoreTokens()) {
            items = new StringTokenizer(entrys.nextToken(), "'");
            String key = items.nextToken();
            if (key != null && key.length() != 0 && items.hasMoreTokens()) {
                map.put(key, items.nextToken());
            }
        }

        return map;

    }

    /**
     * 版本号比较
     *
     * @return -1 小于，0 和等于， 1 大于
     */
    public static int compareVersion(String version1, String version2) {
        // Compares each dot-separated part as an int, so 1.10 vs 1.9 gives 1. When the shared
        // parts are equal, trailing zero parts are ignored: 1.2 vs 1.2.0 gives 0, and 1.2.1 vs 1.2
        // gives 1. A non-numeric part throws NumberFormatException.
        if (version1.equals(version2)) {
            return 0;
        }
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        int diff = 0;
        for (; index < minLen; index++) {
            diff = Integer.parseInt(version1Array[index]) - Integer.parseInt(version2Array[index]);
            if (diff != 0) {
                break;
            }
        }
        if (diff == 0) {
            // 公共部分相同时，较长版本号中剩余位有大于0的则更大
            for (int i = index; i < version1Array.length; i++) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; i++) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        }
        return diff > 0 ? 1 : -1;

    }

    /**
     * Joins with commas and no trailing comma: [a, b] gives a,b; an empty list gives "" and null
     * gives null.
     */
    public static String listToString(List<String> list)
    {

        if (list == null)
        {
            return null;
        }
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String string : list)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(",");
            }
            sb.append(string);
        }
        return sb.toString();
    }

    /**
     * Set by disableDiffService and consulted only after the stored marker shows that the setter
     * was called.
     */
    private static boolean disableDiffService = false;
    /**
     * Lazily loaded "config" object of the service GMU config; when that key is absent an empty
     * object is cached, so the config is not loaded again.
     */
    private static JSONObject serviceGmuConfig = null;

    /**
     * Keeps the choice in memory and persists a marker that the setter was called; the boolean
     * itself is not persisted.
     */
    public static void disableDiffService(boolean disable) {
        disableDiffService = disable;
        SharedPreferencesManager.setPreferenceValue("disableDiffServiceCalled","true");
    }

    /**
     * Order of precedence: an explicit setter call, then a Boolean disableDiffService field in the
     * service GMU config, else false; a non-Boolean value in the config is ignored.
     */
    public static boolean isDisableDiffService() {
        if ("true".equals(SharedPreferencesManager.getStringPreferenceSaveValue("disableDiffServiceCalled"))) {
            return disableDiffService;
        }

        if (serviceGmuConfig == null) {
            try {
                JSONObject gmuConfigJSONObject = GmuManager.getInstance().loadGmuConfig("service");
                if (gmuConfigJSONObject != null && gmuConfigJSONObject.has("config")) {
                    // If getJSONObject throws, the field stays null and the next call retries the
                    // load.
                    serviceGmuConfig = gmuConfigJSONObject.getJSONObject("config");
                    if (serviceGmuConfig.opt("disableDiffService") instanceof Boolean) {
                        return serviceGmuConfig.optBoolean("disableDiffService", false);
                    }
                } else {
                    serviceGmuConfig = new JSONObject();
                }
            } catch (JSONException e) {
                LogUtils.e("exception", e.getMessage());
            }
        } else {
            if (serviceGmuConfig.opt("disableDiffService") instanceof Boolean) {
                return serviceGmuConfig.optBoolean("disableDiffService", false);
            }
        }
        return false;
    }


    /**
     * 离线包更新服务数据存储相关
     **/
    private static final String OFFLINE_DIGEST_MAP = "offline_digest_map";//离线包是否摘要记录map
    private static final String OFFLINE_HASH_JSON = "offline_hash_json";//离线包hash记录
    private static final String OFFLINE_CONFIG_JSON = "offline_config_json";//离线包config记录
    private static final String OFFLINE_LOCAL_VERSION_MAP = "offline_local_version_map";
    /**
     * SharedPreferences key that the constructor reads to rebuild CurrentOfflineWidgetMap.
     */
    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
    private static final String OFFLINE_PAGE_DATA_MAP = "offline_pageData_map";
    /**
     * MultiProcessDataHelper key holding the protected package ids joined by ^.
     */
    private static final String PROTECTED_PKG_LIST = "protectedPkgList";
    // 是否为摘要   离线包
    public void updateOfflineGmuDigest(String offlineGmuId, String digest) {
        // Read-modify-write of the whole persisted map: it is loaded, one entry is put, replacing
        // any earlier value for the id, and the whole map is written back.
        String digestMapString = MultiProcessDataHelper.getInstance().get(OFFLINE_DIGEST_MAP);
        Map digestMap;
        if (TextUtils.isEmpty(digestMapString)) {
            digestMap = new HashMap(1);
        } else {
            digestMap = GmuUtils.transStringToMap(digestMapString);
        }
        digestMap.put(offlineGmuId, digest);
        MultiProcessDataHelper.getInstance().set(OFFLINE_DIGEST_MAP, GmuUtils.transMapToString(digestMap));
    }
    // 是否为摘要   离线包
    public boolean getOfflineGmuDigest(String offlineGmuId) {
        // True only when the stored value parses as Boolean true, which is "true" in any letter
        // case; a missing map or id gives false.
        String digestMapString = MultiProcessDataHelper.getInstance().get(OFFLINE_DIGEST_MAP);
        if (TextUtils.isEmpty(digestMapString)) {
            return false;
        } else {
            Map digestMap = GmuUtils.transStringToMap(digestMapString);
            Object obj = digestMap.get(offlineGmuId);
            if (obj != null) {
                return Boolean.parseBoolean(obj.toString());
            } else {
                return false;
            }
        }
    }

    // 更新digest结构 -> map.put(offlineGmuId + "_" +offlineGmuVersion, digest)
    public void updateOfflineGmuHashJSON(String offlineGmuId, String digest) {
        // Keys are id_version, as storePresetStreamHashJSON builds them; the value is stored as
        // read from disk and decrypted only when getOfflineGmuHashJSON reads it.
        String digestMapString = MultiProcessDataHelper.getInstance().get(OFFLINE_HASH_JSON);
        Map digestMap;
        if (TextUtils.isEmpty(digestMapString)) {
            digestMap = new HashMap(1);
        } else {
            digestMap = GmuUtils.transStringToMap(digestMapString);
        }
        digestMap.put(offlineGmuId, digest);
        MultiProcessDataHelper.getInstance().set(OFFLINE_HASH_JSON, GmuUtils.transMapToString(digestMap));
    }

    // 取摘要 所有manifest
    public String getOfflineGmuHashJSON(String offlineGmuId) {
        // The in-process cache is checked first; on a miss the stored entry is decrypted and the
        // result cached, including an empty result. updateOfflineGmuHashJSON does not touch this
        // cache, so a key already cached keeps its first value for the life of the process.
        if (MANIFEST_CACHE.containsKey(offlineGmuId)) {
            return MANIFEST_CACHE.get(offlineGmuId);
        }
        String digestMapString = MultiProcessDataHelper.getInstance().get(OFFLINE_HASH_JSON);
        if (TextUtils.isEmpty(digestMapString)) {
            return "";
        } else {
            Map digestMap = GmuUtils.transStringToMap(digestMapString);
            Object obj = digestMap.get(offlineGmuId);
            if (obj != null) {
                String result = this.decryptManifest(obj.toString());
                MANIFEST_CACHE.put(offlineGmuId, result);
                return result;
            } else {
                return "";
            }
        }
    }

    /**
     * Static cache of decrypted manifests keyed by id_version, shared by all callers in the
     * process.
     */
    private static ConcurrentHashMap<String, String> MANIFEST_CACHE =  new ConcurrentHashMap<String, String> () ;

    /**
     * Expects a JSON object with encryptionAlgorithm, timestamp and manifest; only gmu1.0 is
     * decrypted, with key and IV derived from the numeric timestamp through EncryptUtils. Any
     * other algorithm, a non-object input, an empty key or IV, or an exception gives "".
     */
    private String decryptManifest(String manifestHashJSON) {
        String result = "";
        try {
            Object obj = new JSONTokener(manifestHashJSON).nextValue();
            if(!TextUtils.isEmpty(manifestHashJSON) && obj instanceof JSONObject ){
                JSONObject manifest = new JSONObject(manifestHashJSON);
                String encryAlgorithm = manifest.optString("encryptionAlgorithm");
                String timeStamp = manifest.optString("timestamp");
                String encryManifest = manifest.optString("manifest");

                if("gmu1.0".equals(encryAlgorithm)){
                    String key = EncryptUtils.getEncryptionKey(Long.parseLong(timeStamp));
                    String iv = EncryptUtils.getEncryptionIV(Long.parseLong(timeStamp));
                    if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(iv)){
                        // 解密
                        result = EncryptUtils.decryptAES(encryManifest, key, iv);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 更新加密规则
    public void updateOfflineGmuConfigJSON(String offlineGmuId, String configJSON) {
        // Same read-modify-write as the hash map, under the config key; storePresetStreamHashJSON
        // and getEncryptConfigByUrl both write here.
        String configMapString = MultiProcessDataHelper.getInstance().get(OFFLINE_CONFIG_JSON);
        Map configMap;
        if (TextUtils.isEmpty(configMapString)) {
            configMap = new HashMap(1);
        } else {
            configMap = GmuUtils.transStringToMap(configMapString);
        }
        configMap.put(offlineGmuId, configJSON);
        MultiProcessDataHelper.getInstance().set(OFFLINE_CONFIG_JSON, GmuUtils.transMapToString(configMap));
    }

    // 取加密规则
    public String getOfflineGmuConfigJSON(String offlineGmuId) {
        // Returns the stored config for id_version, or "" when none is stored;
        // getEncryptConfigCache callers treat "" as a miss.
        String configMapString = MultiProcessDataHelper.getInstance().get(OFFLINE_CONFIG_JSON);
        if (TextUtils.isEmpty(configMapString)) {
            return "";
        } else {
            Map configMap = GmuUtils.transStringToMap(configMapString);
            Object obj = configMap.get(offlineGmuId);
            if (obj != null) {
                return obj.toString();
            } else {
                return "";
            }
        }
    }

    // 按相对路径从hash清单中取出对应文件的hash值
    public  String getOfflineFileHash(String relativePath, String offlineGmuHashJSON) throws JSONException {
        // Walks the manifest one path segment at a time: a nested object is descended into, a
        // string value is recorded, and a segment not found is skipped. /js/app.js with
        // {"js":{"app.js":"h"}} gives h.
        if(TextUtils.isEmpty(offlineGmuHashJSON)){
            return "";
        }
        JSONObject hashJO = new JSONObject(offlineGmuHashJSON);
        String hash = "";
        if(relativePath.startsWith("/")){
            relativePath = relativePath.substring(1);
        }
        String [] pathSegments = relativePath.split("/");
        for(String childName : pathSegments){
            if(hashJO.has(childName)  ){
                if(hashJO.get(childName) instanceof  String){
                    hash = hashJO.getString(childName);
                }else if(hashJO.get(childName) instanceof  JSONObject){
                    hashJO = hashJO.optJSONObject(childName);
                }
            }
        }

        return hash;
    }

    /**
     * 使用url中的离线包id和版本对应的摘要校验本地文件
     *
     * @param localURL
     * @return 校验结果
     */
    public LocalResourceInfo checkLocalOfflineFileSafe(String localURL) {
        // Derives id, version and relative path from the URL path, looks up the file's expected
        // hash in the id_version manifest, and compares it with the first seven characters of the
        // local file's MD5 string. A missing hash, a missing file and a mismatch each return their
        // own unsafe code; any exception is reported with the mismatch code.
        LocalResourceInfo resourceInfo = null;
        try {
            Uri localURI = Uri.parse(localURL);
            String localPath = localURI.getPath();

            GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(localPath);
            String offlineGmuId = pathData.getStreamId();
            String offlineGmuVersion = pathData.getStreamVersion();
            String streamRelativePath = pathData.getStreamRelativeFilePath();

            //取hash
            String key = offlineGmuId + "_" + offlineGmuVersion;
            // The manifest is found by id_version, so each version needs its own stored manifest.
            String hash = getInstance().getOfflineGmuHashJSON(key);//取摘要目录
            String fileHash = getInstance().getOfflineFileHash(streamRelativePath, hash);
            if(TextUtils.isEmpty(fileHash)){
                return LocalResourceInfo.generateLocalResUnSafeInfo(localURL, "10670010");
            }
            //检测本地文件
            File localFile = new File(localPath);
            if(!localFile.exists()){
                return LocalResourceInfo.generateLocalResUnSafeInfo(localURL, "10670009");
            }
            //计算本地文件hash并按照服务端字段长度截断
            String localFileHash = MD5Utils.getInstance().getProtectFileMD5String(localFile);
            // An MD5 string shorter than seven characters throws here and is reported through the
            // catch with the mismatch code.
            localFileHash = localFileHash.substring(0,7);
            // 比较Hash
            if(!fileHash.equals(localFileHash)){
                return LocalResourceInfo.generateLocalResUnSafeInfo(localURL, "10670011");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return LocalResourceInfo.generateLocalResUnSafeInfo(localURL, "10670011");
        }
        resourceInfo = LocalResourceInfo.generateLocalResSafeInfo();
        return resourceInfo;
    }

    /**
     * 判断当前离线文件是否需要进行安全检测
     * @param url
     * @return
     */
    public boolean needOfflineCheckSafe(String url){
        // All three must hold: the URL is an offline pack URL, its id is in the protected list,
        // and a decrypted manifest exists for id_version; the protected check uses the id alone,
        // the manifest check the exact version.
        if(!isOfflinePack(url)){
            return false;
        }

        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(path);
        String streamVersion = pathData.getStreamVersion();
        String streamID = pathData.getStreamId();

        //检查是否在保护列表
        String key = streamID + "_" + streamVersion;
        boolean isProtected = isInProtectedPkgList(streamID);
        if(!isProtected){
            return false;
        }

        //检查是否存在摘要文件
        String hash = getOfflineGmuHashJSON(key);
        if(TextUtils.isEmpty(hash)){
            // 没有hash文件则无需进行离线安全计算
            return false;
        }

        return true;
    }
    /**
     * 根据url，获取其中加密规则记录
     * */
    public String getEncryptConfigByUrl(String url){
        String configJSON = "";
        String encryptNameValue = "";
        LogUtils.d("gmubase", "[GmuOfflinePackManager.getEncryptConfig] [EncryptConfig] 获取开始: url=" + url);
        try {

            if(TextUtils.isEmpty(url)) return "";
            // Only html and js match in any letter case; json, css and txt must be lower case, and
            // any other extension returns "" before any lookup.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if(!"html".equalsIgnoreCase(extension) && !"js".equalsIgnoreCase(extension)
                    && !"json".equals(extension) && !"css".equals(extension) && !"txt".equals(extension)) {
                LogUtils.d("gmubase", "[GmuOfflinePackManager.getEncryptConfig] [EncryptConfig] 不支持的扩展名: ext=" + extension);
                return "";
            }
            //1.先判断是否是本地离线包文件或兜底地址
            if(!isOfflinePack(url) && !checkVhostFallbackUrl(url)){
                LogUtils.d("gmubase", "[GmuOfflinePackManager.getEncryptConfig] [EncryptConfig] 非离线资源: url=" + url);
                return "";
            }

            //取当前所请求URL所属的离线包id和版本,解析的同时会处理兼容的流程
            GmuStreamPathData streamPathData = getStreamPathData(url);
            String streamId = streamPathData.getStreamId();
            String streamVersion = streamPathData.getStreamVersion();

            LogUtils.d("gmubase", "[GmuOfflinePackManager.getEncryptConfig] [EncryptConfig] 已解析: streamId=" + streamId + ", version=" + streamVersion);

            //2.根据版本和离线包名称取出offline_config_json的map中的对应加密规则
            String encryptNameKey = streamId + "_" + streamVersion;
            // The stored config for id_version serves as the cache, including entries written by
            // storePresetStreamHashJSON from gmu-config-manifest.json files.
            encryptNameValue = getEncryptConfigCache(encryptNameKey);
            if (!TextUtils.isEmpty(encryptNameValue)) {
                LogUtils.d("gmubase", "[GmuOfflinePackManager.getEncryptConfig] [EncryptConfig] 缓存命中: cacheKey=" + encryptNameKey);
                return encryptNameValue;
            }

            // 非兜底场景不请求远程配置
            if (!checkVhostFallbackUrl(url)) {
                // A local file with no stored config is treated as unencrypted and gets "".
                return encryptNameValue;
            }

            // 兜底场景：通过streamID 查询该离线包信息
            JSONObject offlineWidgetInfo = getOfflineWidgetInfo(streamId);
            // Only an explicit is_enc_file of 2 skips the remote fetch; missing widget info or any
            // other value goes on to request the config.
            if (offlineWidgetInfo != null && offlineWidgetInfo.has("is_enc_file")) {
                int isEncFile = offlineWidgetInfo.optInt("is_enc_file", -1);
                LogUtils.d("gmubase", "[GmuOfflinePackManager.getEncryptConfig] [EncryptConfig] CheckIsEncFile: streamId=" + streamId + ", is_enc_file=" + isEncFile);
                // is_enc_file 为2 表示非加密离线包
                if (isEncFile == 2) {
                    LogUtils.i("gmubase", "[EncryptConfig] NotEncrypted: streamId=" + streamId);
                    return "";
                }
            }
            // 线上http请求加密规则配置：version(或 version_android)目录下的 gmu-config-manifest.json
            String downloadPathTail = "gmu-config-manifest.json";
            String requestStreamVersionUrl = streamVersion + "_android";// 默认为不带_android后缀的version，否则是带_android的
            if (url.contains(requestStreamVersionUrl)) {
                streamVersion = requestStreamVersionUrl;
            }
            // Keeps everything up to the last occurrence of the version plus one more character,
            // the slash: .../abc/1.0_android/js/a.js becomes .../abc/1.0_android/, and
            // gmu-config-manifest.json is appended.
            String versionBaseUrl = url.substring(0, url.lastIndexOf(streamVersion) + streamVersion.length() + 1);
            String requestUrl = versionBaseUrl + downloadPathTail;
            LogUtils.d("gmubase", "[GmuOfflinePackManager.getEncryptConfig] [EncryptConfig] RequestConfig: configUrl=" + requestUrl);
            // Blocking network fetch; getDecryptContent runs this method on a pool thread.
            encryptNameValue = GmuUtils.getString(ResourceReCoverUtil.getRemoteUrlResource(requestUrl));//兜底取加密配置
            // Only a JSON object is kept; any other response leaves configJSON empty, and that
            // empty value is still stored under id_version below.
            Object obj = new JSONTokener(encryptNameValue).nextValue();
            if (!(obj instanceof JSONObject)) {
                LogUtils.w("gmubase", "[EncryptConfig] InvalidJSON: configUrl=" + requestUrl);
            } else {
                LogUtils.i("gmubase", "[EncryptConfig] 配置已加载: configUrl=" + requestUrl);
                configJSON = encryptNameValue;
            }

            // 3.缓存
            updateEncryptConfigCache(encryptNameKey, configJSON);
            return configJSON;

        } catch (Exception e) {
            // On an exception the method returns encryptNameValue, which holds the cached value,
            // the raw fetched text or "", depending on where the failure happened.
            LogUtils.e("gmubase", "[EncryptConfig] Exception: url=" + url + ", error=" + e.getMessage());
            e.printStackTrace();
        }
        return encryptNameValue;
    }

    /**
     * Runs the lookup on HSThreadPool and posts the outcome to HybridCore.mainHandler:
     * onNotEncrypt when no config exists, otherwise onDecryptContent with the decrypted text,
     * which is "" on failure. With a null listener the work still runs but nothing is reported.
     */
    public void getDecryptContent(final String url, final OnDecryptContentListener onDecryptContentListener){
        HSThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(getEncryptConfigByUrl(url))){
                    /**
                     * 未加密文件
                     * */
                    if(onDecryptContentListener != null){
                        HybridCore.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDecryptContentListener.onNotEncrypt();
                            }
                        });
                    }
                }else{
                    /**
                     * 加密文件
                     * */
                    final String decryptContent = getDecryptContentByUrl(url);
                    if(onDecryptContentListener != null){
                        HybridCore.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDecryptContentListener.onDecryptContent(decryptContent);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The persisted config map is the only cache for encryption configs, so entries outlive the
     * process.
     */
    private void updateEncryptConfigCache(String key, String config) {
        updateOfflineGmuConfigJSON(key, config);
    }

    private String getEncryptConfigCache(String key) {
        return getOfflineGmuConfigJSON(key);
    }


    /**
     * 根据url，获取其中解密数据
     * */
    public String getDecryptContentByUrl(String url) {
        // Gets the config, loads the file bytes as Base64 (from the remote version folder for
        // fallback URLs, otherwise from the local path), then decrypts; an empty or non-JSON
        // config, empty data or any exception gives "".
        String decryptContent  = "";
        try {
            if(TextUtils.isEmpty(url))
                return "";


            // 解析离线包url
            Uri uri = Uri.parse(url);
            String path = uri.getPath();

            GmuStreamPathData streamPathData = getStreamPathData(url);
            String streamRelativePath = streamPathData.getStreamRelativeFilePath();
            String streamVersion = streamPathData.getStreamVersion();

            // 取加密规则
            String encryptNameValue = getEncryptConfigByUrl(url);
            // An empty config makes this constructor throw, and the catch turns that into "".
            JSONObject encryptJsonObj = new JSONObject(encryptNameValue);

            String encryptionAlgorithm = encryptJsonObj.optString("encryptionAlgorithm");
            String timestamp = encryptJsonObj.optString("timestamp");
            String data = "";
            // Fallback files are fetched from the remote version folder built as in
            // getEncryptConfigByUrl, with the relative file path appended instead of the config
            // file name.
            if(checkVhostFallbackUrl(url)){
                String downloadPathTail = streamRelativePath;
                String requestStreamVersionUrl = streamVersion + "_android";// 默认为不带_android后缀的version，否则是带_android的
                if(url.contains(requestStreamVersionUrl)){
                    streamVersion = requestStreamVersionUrl;
                }
                String versionBaseUrl = url.substring(0, url.lastIndexOf(streamVersion) + streamVersion.length() + 1);
                String requestUrl = versionBaseUrl + downloadPathTail;
                data = Base64Utils.encode(GmuUtils.readStreamByte(ResourceReCoverUtil.getRemoteUrlResource(requestUrl)));

            }else{
                data  = Base64Utils.encodeFile(path);
            }
            if(!TextUtils.isEmpty(data)){

                // The URL path is the decrypt cache key, so the same path is decrypted once while
                // it stays in the LRU cache.
                decryptContent = getDecryptContentByData(encryptionAlgorithm, timestamp, data, path);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptContent;
    }

    /**
     * Holds up to 10 decrypted files keyed by URL path; sizeOf returns 1, so the limit counts
     * entries, not bytes.
     */
    private LruCache<String, String> decryptFileCache;
    /**
     * 传入 加密信息，加密数据，解密结果按cacheKey缓存
     * @param encryptionAlgorithm
     * @param timestamp
     * @param data
     * @return
     */
    public String getDecryptContentByData(String encryptionAlgorithm, String timestamp, String data, String cacheKey) {
        // Only gmu1.0 is handled; any other algorithm returns "" without touching the cache. A
        // cached empty string counts as a miss, so decryption is tried again.
        String decryptContent = "";
        try {
            if("gmu1.0".equals(encryptionAlgorithm)){
                    if(!TextUtils.isEmpty(decryptFileCache.get(cacheKey))){
                        decryptContent = decryptFileCache.get(cacheKey);
                    }else{
                        String key = EncryptUtils.getEncryptionKey(Long.parseLong(timestamp));
                        String iv = EncryptUtils.getEncryptionIV(Long.parseLong(timestamp));
                        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(iv)){
                            // 解密
                            decryptContent = EncryptUtils.decryptAES(data, key, iv);
                            // 缓存
                            decryptFileCache.put(cacheKey, decryptContent);
                        }
                    }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptContent;
    }

    /**
     * Fallback URLs are tested first, so a fallback URL that also contains the stream folder path
     * is parsed as fallback; other URLs give an empty GmuStreamPathData.
     */
    public GmuStreamPathData getStreamPathData(String oriUrl){
        LogUtils.d("gmubase", "[OfflinePkg] getStreamPathData: url=" + oriUrl);
        if(TextUtils.isEmpty(oriUrl)){
            LogUtils.d("gmubase", "[OfflinePkg] getStreamPathData: url为空");
            return new GmuStreamPathData();
        }
        String path = Uri.parse(oriUrl).getPath();
        if(checkVhostFallbackUrl(oriUrl)){
            GmuStreamPathData fallbackData = GmuStreamPathData.generateStreamFallbackPathData(path);
            LogUtils.d("gmubase", "[OfflinePkg] getStreamPathData: fallback路径, streamId=" + fallbackData.getStreamId() + ", streamVersion=" + fallbackData.getStreamVersion());
            return  fallbackData;
        }else if(isLocalOfflinePack(oriUrl)){
            GmuStreamPathData localData = GmuStreamPathData.generateStreamPathData(path);
            LogUtils.d("gmubase", "[OfflinePkg] getStreamPathData: 本地离线包, streamId=" + localData.getStreamId() + ", streamVersion=" + localData.getStreamVersion());
            return  localData;
        } else {
            LogUtils.d("gmubase", "[OfflinePkg] getStreamPathData: 非离线包URL");
            return  new GmuStreamPathData();
        }
    }

    private String getFallbackFileSync(String url, String localPath){
        return ResourceReCoverUtil.reCoverFileSync(url, localPath);
    }

    private void getFallbackFileAsync(String url, String localPath, IInterceptListener l){
         ResourceReCoverUtil.reCoverFileAsync(url, localPath, l);
    }

    /**
     * 重新拉取离线包文件（同步）
     * @param ori
     * @return
     */
    public String reCoverOfflineSync(String ori){

        // Both recover methods use the URL path as the local target and take the remote URL from
        // the package's failbackUrl; with no widget info or failbackUrl the remote URL is "".
        String localPath = Uri.parse(ori).getPath();
        String url = getFallbackDownloadUrl(ori);
        return getFallbackFileSync(url, localPath);

    }

    /**
     * 重新拉取离线包文件（异步）
     * @param ori
     */
    public void reCoverOfflineAsync(String ori, IInterceptListener l){

        String localPath = Uri.parse(ori).getPath();
        String url = getFallbackDownloadUrl(ori);
        getFallbackFileAsync(url, localPath, l);

    }

    /**
     * Keeps failbackUrl up to and including its last slash and appends the relative file path, so
     * a failbackUrl ending /1.0/index.html keeps .../1.0/. Returns "" when the package is not
     * registered or has no failbackUrl.
     */
    private String getFallbackDownloadUrl(String ori){
        String url = "";
        GmuStreamPathData pathData = GmuStreamPathData.generateStreamPathData(Uri.parse(ori).getPath());
        JSONObject json = getInstance().getOfflineWidgetInfo(pathData.getStreamId());
        if( null == json){
            return url;
        }
        String failbackUrl = json.optString("failbackUrl");

        if(TextUtils.isEmpty(failbackUrl)){
            return url;
        }
        url = failbackUrl.substring(0, failbackUrl.lastIndexOf("/") + 1) + pathData.getStreamRelativeFilePath();
        return url;
    }

    /**
     * True when the scheme is empty, http or https and either the host is one of two fixed hosts
     * or the path from its first "fallback" onward splits into at least five parts.
     * /x/fallback/abc/1.0/js/a.js gives fallback, abc, 1.0, js, a.js: five parts, so true.
     */
    public boolean checkVhostFallbackUrl(String url){
        if(TextUtils.isEmpty(url)){
            return false;
        }

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        String authority = uri.getHost();
        String path = uri.getPath();

        boolean http = TextUtils.isEmpty(scheme) || "http".equals(scheme) || "https".equals(scheme);
        if(!http){
            return false;
        }
        boolean authorityExist = !TextUtils.isEmpty(authority)
                && (
                    "static-one.example".equals(authority)
                    || "static-two.example".equals(authority)
        );
        if(authorityExist){
            return true;
        }

        int index = path.indexOf("fallback");
        if(index != -1){
            path = path.substring(index);
            String[] paths = path.split("/");
            if("fallback".equals(paths[0]) && paths.length >= 5){
                return true;
            }
        }
        return false;
    }

    /**
     * For each package folder under QII_LOCAL_STREAM_PATH, only the highest version is read: a
     * hash manifest is stored, its id is added to the protected list and its digest flag set to
     * "true"; a config manifest is stored as encryption config. dirPath is joined to the id with
     * no separator, so the path constant must end with one.
     */
    public void storePresetStreamHashJSON(Context context){
        String dirPath = AppConfig.QII_LOCAL_STREAM_PATH;
        File file = new File(dirPath);
        File[] idFiles;
        if (file.exists() && file.isDirectory() && file.listFiles() != null && file.listFiles().length > 0) {
            // get id file list
            idFiles = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) return true;
                    return false;
                }
            });
            for (File idFile : idFiles) {
                String id = idFile.getName();
                String version = getStreamVersionById(dirPath, id);
                File dir = new File(dirPath + id + "/" + version);
                File[] files = dir.listFiles();
                if(null != files && files.length > 0){
                    for(File manifestFile : files){
                        if(manifestFile.isFile() && manifestFile.getName().equals(GMU_HASH_MANIFEST_JSON) ){
                            storeFileManifestJSON(context, manifestFile, id, version);
                            registerProtectedPkg(id);
                            updateOfflineGmuDigest(id, "true");
                        } else if(manifestFile.isFile() && "gmu-config-manifest.json".equals(manifestFile.getName())){
                            storeFileManifestJSON(context, manifestFile, id, version);
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns the highest version folder name, or null when the id has no version folders; the
     * caller then builds a path ending in "null" whose listing is null, and skips it.
     */
    private String getStreamVersionById(String dirPath, String id){
        File[] files = null;
        String targetVersion = null;
        files = getStreamFileList(dirPath, id);
        if (files != null && files.length > 0) {
            // 获取多个版本中的最高版本
            targetVersion = files[0].getName();
            for (File versionDir : files) {
                long result = BaseTool.compareVersion(versionDir.getName(), targetVersion);
                if (result == 1) {
                    targetVersion = versionDir.getName();
                }
            }

        }
        return targetVersion;
    }

    /**
     * Each manifest must parse as a JSON object before it is stored under id_version; unreadable
     * or invalid files are skipped with only a printed stack trace.
     */
    private void storeFileManifestJSON(Context context, File file, String id, String version){
        try {
            String content = GmuUtils.readFileFromStorage(context, file.getCanonicalPath());
            if (GMU_HASH_MANIFEST_JSON.equals(file.getName())) {
                Object obj  = new JSONTokener(content).nextValue();
                if (!TextUtils.isEmpty(content) && obj instanceof JSONObject) {
                        updateOfflineGmuHashJSON(id + "_" + version, content);
                }
            } else if ("gmu-config-manifest.json".equals(file.getName())) {
                Object obj  = new JSONTokener(content).nextValue();
                if (!TextUtils.isEmpty(content) && obj instanceof JSONObject) {
                    updateOfflineGmuConfigJSON(id + "_" + version, content);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 为未通过完整性检查的版本文件夹补建检查文件
     * */
    public void fillFolderIntegrity(){
        // Unlike storePresetStreamHashJSON, every version folder of every package is checked here,
        // not just the highest.
        String dirPath = AppConfig.QII_LOCAL_STREAM_PATH;
        File file = new File(dirPath);
        File[] idFiles;
        if (file.exists() && file.isDirectory() && file.listFiles() != null && file.listFiles().length > 0) {
            // An empty id lists the package folders themselves.
            idFiles = getStreamFileList(dirPath, "");
            for (File idFile : idFiles) {
                String id = idFile.getName();
                File[] versionFiles = getStreamFileList(dirPath, id);
                for(File versionFile : versionFiles){
                    String version = versionFile.getName();
                    if(!GmuUtils.checkFolderIntegrity(id, version)){
                        GmuUtils.createFolderCheckFile(id, version);
                    }
                }
            }
        }
    }

    /**
     * Lists only directories under dirPath + id; File.listFiles gives null when that path is not a
     * directory.
     */
    private File[] getStreamFileList(String dirPath, String id) {
        File streamfile = new File(dirPath + id);
        return streamfile.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory())
                    return true;
                return false;
            }
        });
    }

    /**
     * Name of the hash manifest file looked for in each version folder.
     */
    public static String GMU_HASH_MANIFEST_JSON = "gmu-hash-manifest-v2.json";
    /**
     * 检测某个url的本地文件夹的存在性
     * @param url
     * @return
     */
    public boolean checkLocalFileDirExists(String url) {

        // Only local stream URLs are checked; all others return true. When the id/version folder
        // is gone, that path is passed to GmuUtils.deleteFolder and false is returned so the
        // caller falls back.
        if(GmuOfflinePackManager.getInstance().isLocalOfflinePack(url)){
            //取当前所请求URL所属的离线包id和版本,解析的同时会处理兼容的流程
            GmuStreamPathData streamPathData = GmuOfflinePackManager.getInstance().getStreamPathData(url);
            File file = new File(AppConfig.QII_LOCAL_STREAM_PATH + streamPathData.getStreamId() + File.separator + streamPathData.getStreamVersion());
            if(!file.exists()){
                LogUtils.d("HSLight", "本地文件:" + file.getAbsolutePath() + "被删除，需要进行兜底");
                // 版本包文件夹已不存在，删除其所对应的残留

                GmuUtils.deleteFolder(AppConfig.QII_LOCAL_STREAM_PATH + streamPathData.getStreamId() + File.separator + streamPathData.getStreamVersion());

                return false;
            }
        }

        return true;
    }

    /**判断本地url是否为离线包资源
     * @param localUrl
     * @return
     */
    public boolean isLocalOfflinePack(String localUrl){
        // Narrower than isOfflinePack: only the stream folder path counts, not the virtual-domain
        // suffix.
        if(!TextUtils.isEmpty(localUrl)){
            return localUrl.contains(StreamDirectory);
        }
        return false;
    }

    /**
     * Per-package record of the URL a page was opened with and of how many pages are open; static,
     * so shared by all callers.
     */
    private static final HashMap<String, String> LOAD_OFFLINE_URL_MAP = new HashMap<>();
    private static final HashMap<String, AtomicInteger> LOAD_OFFLINE_COUNT_MAP = new HashMap<>();

    /**
     * 记录当前已打开的离线包文件，但是处于未关闭状态
     * @param id
     * @param url
     */
    public void recordOfflinePageIn(String id, String url) {
        // Reference counting per id: the first open stores the URL with a count of 1, later opens
        // only increment, so the first URL is kept. in(a,u1), in(a,u2), out(a) leaves count 1 with
        // u1; a second out(a) removes both entries.
        if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)){
            AtomicInteger count = LOAD_OFFLINE_COUNT_MAP.get(id);
            if(count != null && count.get() > 0){
                // 多次打开只计数不修改内容
                count.incrementAndGet();
            }else{
                // 未有记录一律记录下来
                LOAD_OFFLINE_URL_MAP.put(id, url);
                LOAD_OFFLINE_COUNT_MAP.put(id, new AtomicInteger(1));
            }
        }
    }

    /**
     * 离线包页面关闭时减少计数，计数为0时清除记录
     * @param id
     */
    public void recordOfflinePageOut(String id) {
        // With no positive count the URL record is removed anyway, so a URL set only through
        // updateOfflineUsedUrl is cleared by one page-out.
        if(TextUtils.isEmpty(id)){
            return;
        }

        AtomicInteger count = LOAD_OFFLINE_COUNT_MAP.get(id);
        if(count != null && count.get() > 0){
            // 计数减为0时清除记录
            if(count.decrementAndGet() == 0){
                LOAD_OFFLINE_URL_MAP.remove(id);
                LOAD_OFFLINE_COUNT_MAP.remove(id);
            }
        } else {
            LOAD_OFFLINE_URL_MAP.remove(id);
        }
    }

    /**
     * 记录一个离线包正在使用的url
     * @param id
     * @param url
     */
    public void updateOfflineUsedUrl(String id, String url) {
        // Overwrites the URL without touching the open count.
        if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)){
            LOAD_OFFLINE_URL_MAP.put(id, url);
        }
    }

    /**
     * 返回一个离线已经打开过的页面对应的打开url
     * @param id
     * @return
     */
    public String getOfflineHasOpenUrl(String id) {
        // Null when no page of the package is recorded.
        return LOAD_OFFLINE_URL_MAP.get(id);
    }

    /**
     * 清除对应离线包的记录
     * @param id
     */
    public void clearOfflineVersionRecord(String id){
        // Drops both the URL and the count, however many pages are still counted as open.
        LOAD_OFFLINE_URL_MAP.remove(id);
        LOAD_OFFLINE_COUNT_MAP.remove(id);
    }

    public void clearAllOfflineVersionRecord(){
        LOAD_OFFLINE_COUNT_MAP.clear();
        LOAD_OFFLINE_URL_MAP.clear();
    }

    /**
     * Delegates to the IOfflineUpdateManager registered with GmuManager; null when none is
     * registered.
     */
    public String getOfflineFallbackPath(String url){

        IOfflineUpdateManager manager = GmuManager.getInstance().getOfflineUpdateManager();
        if(manager != null){
            return manager.getFallbackPath(url);
        }

        return null;

    }

    /**
     * Reads the ^-joined list, removes the id if present and writes the list back; nothing is
     * written when the stored list is empty or lacks the id.
     */
    public void unRegisterProtectedPkg(String id){
        if(!TextUtils.isEmpty(id)){
            String protectedPkgListStr = MultiProcessDataHelper.getInstance().get(PROTECTED_PKG_LIST);
            if(!TextUtils.isEmpty(protectedPkgListStr)){
                ArrayList<String> protectedPkgList = transStringToList(protectedPkgListStr);
                if(protectedPkgList.contains(id)){
                    protectedPkgList.remove(id);

                    protectedPkgListStr = transListToString(protectedPkgList);
                    MultiProcessDataHelper.getInstance().set(PROTECTED_PKG_LIST, protectedPkgListStr);
                }
            }

        }
    }

    /**
     * Replaces the whole stored list; an empty list stores "", and null leaves the stored list as
     * it was.
     */
    public void registerProtectedPkgList(ArrayList<String> protectedPkgList){
        if(protectedPkgList != null){
            String protectedPkgListStr = transListToString(protectedPkgList);
            MultiProcessDataHelper.getInstance().set(PROTECTED_PKG_LIST, protectedPkgListStr);
        }
    }

    /**
     * Adds the id once; an id already present causes no write.
     */
    public void registerProtectedPkg(String id){
        if(!TextUtils.isEmpty(id)){
            String protectedPkgListStr = MultiProcessDataHelper.getInstance().get(PROTECTED_PKG_LIST);
            ArrayList<String> protectedPkgList;
            if(!TextUtils.isEmpty(protectedPkgListStr)){
                protectedPkgList = transStringToList(protectedPkgListStr);
            } else{
                protectedPkgList = new ArrayList<>();
            }
            if(!protectedPkgList.contains(id)){
                protectedPkgList.add(id);
                protectedPkgListStr = transListToString(protectedPkgList);
                MultiProcessDataHelper.getInstance().set(PROTECTED_PKG_LIST, protectedPkgListStr);
            }
        }
    }

    /**
     * Exact string match against the stored ids; an empty id or empty list gives false.
     */
    public boolean isInProtectedPkgList(String id){

        if(!TextUtils.isEmpty(id)){
            String protectedPkgListStr = MultiProcessDataHelper.getInstance().get(PROTECTED_PKG_LIST);
            if(!TextUtils.isEmpty(protectedPkgListStr)){
                ArrayList<String> protectedPkgList = transStringToList(protectedPkgListStr);
                return protectedPkgList.contains(id);
            }
        }
        return false;
    }


    /**
     * Joins with ^ and no trailing separator: [a, b] gives a^b, so an id containing ^ would be
     * read back as two ids.
     */
    private String transListToString(ArrayList list){
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i < list.size(); i++){
            buffer.append(list.get(i));
            if( i < list.size()-1){//list最后一个不带分隔符号
                buffer.append("^");
            }
        }
        return buffer.toString();
    }

    /**
     * Splits on ^, escaped for the regular expression; String.split drops trailing empty parts, so
     * a^b^ gives [a, b].
     */
    private ArrayList<String> transStringToList(String str){
        String[] elems = str.split("\\^");
        ArrayList<String> list = new ArrayList<>();
        for(String elem: elems){
            list.add(elem);
        }
        return list;
    }

    /**
     * 判断url是否为 vhost:// 协议的资源地址
     *
     * @param url
     * @return
     */
    public boolean checkVhostResourceUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("vhost://");
    }

    public VhostResourceData parseVhostResourceData(String url) {
        return VhostResourceData.parseData(url);
    }

    public static class VhostResourceData {
        private static final String PROTOCOL = "vhost://";

        private String vhostName;
        private String relativePath;

        public VhostResourceData(String vhostName, String relativePath) {
            this.vhostName = vhostName;
            this.relativePath = relativePath;
        }

        public static VhostResourceData parseData(String url) {
            if (!TextUtils.isEmpty(url) && url.startsWith(PROTOCOL)) {
                Uri uri = Uri.parse(url);
                String authority = uri.getAuthority();
                String path = uri.getPath();
                if (!TextUtils.isEmpty(authority) && !TextUtils.isEmpty(path)) {
                    return new VhostResourceData(authority, path);
                }
            }
            return null;
        }

        public String getVhostName() {
            return vhostName;
        }

        public void setVhostName(String vhostName) {
            this.vhostName = vhostName;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public void setRelativePath(String relativePath) {
            this.relativePath = relativePath;
        }
    }

/**
 * Lazily created instance; see getInstance.
 */
private static GmuOfflinePackManager mInstance = null;



/**
 * Rebuilds CurrentOfflineWidgetMap from the widget string saved in SharedPreferences, replacing
 * whatever the static field held, and creates the 10-entry decrypt cache that
 * getDecryptContentByData reads.
 */
private GmuOfflinePackManager() {
      CurrentOfflineWidgetMap = GmuOfflinePackManager.transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP));
   if(CurrentOfflineWidgetMap==null){
      CurrentOfflineWidgetMap=new ConcurrentHashMap<String, String>();
   }
   decryptFileCache = new LruCache<String, String>(10) {
      @Override
      protected int sizeOf(String key, String value) {
         return 1;
      }
   };
}

/**
 * The first call builds the instance and loads the widget map; later calls return the same object.
 */
public static GmuOfflinePackManager getInstance() {
   if (mInstance == null) {
      mInstance = new GmuOfflinePackManager();
   }
   return mInstance;
}

}
