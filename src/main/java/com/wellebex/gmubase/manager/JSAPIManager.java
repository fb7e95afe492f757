/*
 * Decides whether a page may call a named JS API. requestAction lets every call through when
 * checks are off or the API is whitelisted, then splits pages into offline package pages and all
 * others. Offline pages are checked against per-package allow lists taken from stored preferences,
 * the in-memory preset map, or the package's manifest.json, which is cached into
 * preset_offlineVersionJsApiMap on first read. Other pages depend only on the main config's
 * disableH5JSAPI flag. Both maps are static and shared by the whole process.
 */
package com.wellebex.gmubase.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.DebugTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSAPIManager {

	private static String StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
	
	//application 内存缓存
	public static HashMap<String, List> offlineVersionJsApiMap = new HashMap<String, List>();
	/**
	 * Matched case-insensitively in isWhiteJSAPI; a listed API skips every page check.
	 */
	public static final String[] WHITE_JSAPI = new String[]{"native"};
	//内置的离线包兜底域名
	private static final List<String> FALLBACK_HOSTS = Arrays.asList("fallback.qinglight.com", "fallback.lightyy.com");
	
	//preset 内存缓存版本
	public static  HashMap<String, List> preset_offlineVersionJsApiMap = new HashMap<String, List>();
	
    private static JSAPIManager mInstance = null;
    /**
     * Reloaded from the main GMU config by each check that reads it, so it holds only the last
     * loaded copy.
     */
    private JSONObject mGmuConfig = null;
    
    public static synchronized JSAPIManager getInstance() {
        if (null == mInstance) {
        	mInstance = new JSAPIManager();
        }
        return mInstance;
    }
    
	private boolean isWhiteJSAPI(String jsapi){
		for(int i = 0; i < WHITE_JSAPI.length; i++){
			if(jsapi.equalsIgnoreCase(WHITE_JSAPI[i])){
				return true;
			}
		}
		
		return false;
	}
    
	
	/**
	 * 1 如果path是stream目录下的本地文件，或兜底域名下的页面
	 * 		返回结果 requestOfflinePagePermission(path,apiName);
	 * 2 否则
	 * 		返回结果 requestNormalPagePermission();
	 */
	public boolean requestAction(String path, String apiName) {
		//全局开关,以及白名单判断
		if(!getPermissionSwitch() || isWhiteJSAPI(apiName)){
			return true;
		}
		
		// An empty path is denied only when checks are on, since a whitelisted API or a disabled
		// switch returns before this.
		if(TextUtils.isEmpty(path)){
			LogUtils.d("gmubase", "无权限的API:" + apiName +",path:" + path);
			return false;
		}
		
		// Offline package pages are file URLs under the stream directory and pages whose host is a
		// fallback host (see isFallbackPage). Text elsewhere in the URL, such as the query, does
		// not count.
		Uri uri = Uri.parse(path);
		if(isStreamPage(uri) || isFallbackPage(uri)){
			//离线页面判断
			return requestOfflinePagePermission(path,apiName);
		} else {
			//非离线包页面
			return requestNormalPagePermission();
		}
	
	}
	
	/**
	 * 沙盒stream目录下的本地文件
	 */
	private boolean isStreamPage(Uri uri){
		// The trailing '/' keeps a sibling directory whose name merely starts with the stream
		// directory name from matching.
		return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith(StreamDirectory + "/");
	}

	/**
	 * 兜底域名下的页面：内置的兜底域名，或service配置的fallbackServer的域名
	 */
	private boolean isFallbackPage(Uri uri){
		String host = uri.getHost();
		if(TextUtils.isEmpty(host)){
			return false;
		}
		// Built-in hosts must match exactly; the fallbackServer setting is compared by host only,
		// ignoring its scheme, port and path.
		Object fallbackServer = JSONUtil.getJsonData(GmuManager.getInstance().loadGmuConfig("service"), "config.fallbackServer");
		return FALLBACK_HOSTS.contains(host) || (fallbackServer != null && host.equals(Uri.parse(fallbackServer.toString()).getHost()));
	}

	/**
	 * 返回true:校验权限
	 * @return
	 */
	public boolean getPermissionSwitch(){
		// true means checks are on. Debug mode always checks. Otherwise a stored jsapiPerSwitch of
		// 1 turns checks on and any other stored value turns them off; only when nothing is stored
		// does the main config's jsapiPerSwitch decide, defaulting to off.
		if(DebugTool.isDebug() || DebugTool.isDebugGlobalJSAPIPermissionSwitch()){
			//测试模式先返回true
			return true; //测试开关
			
		}else{
			
			if (SharedPreferencesManager.containsKey("jsapiPerSwitch")){
				int debugSwitch = SharedPreferencesManager.getIntegerPreferenceSaveValue("jsapiPerSwitch");
				return debugSwitch == 1? true:false;
			}else{
				mGmuConfig = GmuManager.getInstance().loadGmuConfig("main");
				if (mGmuConfig != null){
					JSONObject config = mGmuConfig.optJSONObject("config");
					if (null != config){
						return config.optBoolean("jsapiPerSwitch", false);
					}
				}
				return false;
			}
		}
	}

	
	public boolean requestOfflinePagePermission(String path, String apiName){
		
		try {
			
			Uri uri = Uri.parse(path);
			String appName = "";
			String module = "";
			
			// For stream paths, app and module are the two segments after the stream directory, so
			// "file://<stream>/app1/modA/index.html" gives app1 and modA.
			if(isStreamPage(uri)){
				
				String[] segments = uri.getPath().substring(StreamDirectory.length()).split("/");
				appName = segments.length > 2 ? segments[1] : "";
				module = segments.length > 2 ? segments[2] : "";
			} else if (isFallbackPage(uri)){
				String path_fallback = uri.getPath();
				
				String subString = "";
				
				// For a fallback host, "/a/app1/modA_1/index.html" splits to ["", "a", "app1",
				// "modA_1", ...], giving app1 and module modA once the text from the first '_' is
				// cut.
				if(uri.getHost().contains("fallback")){
					subString = path_fallback;
					String[] segments = subString.split("/");
					appName = segments.length > 3 ? segments[2] : "";
					module = segments.length > 3 ? segments[3] : "";
					if(module.contains("_")){
						module = module.substring(0,module.indexOf("_"));
					}
					
				} 
				else if(path_fallback.contains("fallback")){
					// Otherwise the path is cut from its first "fallback", so
					// "/x/fallback/y/app1/modA/i.html" gives app1 and modA.
					subString = path_fallback.substring(path_fallback.indexOf("fallback"));
					String[] segments = subString.split("/");
					appName = segments.length > 3 ? segments[2] : "";
					module = segments.length > 3 ? segments[3] : "";
					if(module.contains("_")){
						module = module.substring(0,module.indexOf("_"));
					}
				}
				
			}
			// A path too short to name an app and a module names no package.
			if(TextUtils.isEmpty(appName) || TextUtils.isEmpty(module)){
				LogUtils.d("gmubase", "无权限的API:" + apiName +",path:" + path);
				return false;
			}

			String devName = appName + ".vhost.light.com";
			
			SharedPreferencesManager config = new SharedPreferencesManager(HybridCore.getInstance().getContext());
			HashMap<String, List> light_offlineVersionJsApiMap = config.getListMapDataFromSharePreference("light_jsapiPermission_map");
			String key = devName + "_" + module;
			// Lookup order is the stored light map, then the preset memory map, then the manifest.
			// A key found in an earlier source ends the search even when the API is not listed
			// there.
			if(light_offlineVersionJsApiMap.containsKey(key)) {
				List<String> pageJsApiList = light_offlineVersionJsApiMap.get(key);
				if (pageJsApiList.contains(apiName)) {
					return true;
				}
			} else if (preset_offlineVersionJsApiMap.containsKey(key)) {
				List<String> pageJsApiList = preset_offlineVersionJsApiMap.get(key);
				if (pageJsApiList.contains(apiName)) {
					return true;
				}
			} else {

				// Reached only when neither map has the key. With no manifest or no config object
				// nothing is cached, so the file is checked again on the next call.
				String manifestPath = StreamDirectory + File.separator + appName + File.separator + module + File.separator + "manifest.json";
				File manifestFile = new File(manifestPath);
				if (manifestFile.exists()) {
					InputStream inputStream = null;
					inputStream = new FileInputStream(manifestFile);
					String configStr = GmuUtils.getString(inputStream);
					JSONObject manifestObject = new JSONObject(configStr);
					JSONObject configobject = manifestObject.optJSONObject("config");
					if (configobject != null) {
						JSONArray permit = null;
						String[] strArray = {};
						if (configobject.has("jsapi_permission")) {
							permit = configobject.optJSONArray("jsapi_permission");
							if (permit != null) {
								strArray = new String[permit.length()];
								try {
									int i = 0;
									for (; i < permit.length(); i++) {
										strArray[i] = permit.getString(i);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						} else {                                        //无jsapi权限配置项
							// An empty list is cached, so later calls for this package deny
							// without reading the manifest.
							strArray = new String[]{};
						}
						//预置离线包，内存缓存
						preset_offlineVersionJsApiMap.put(devName + "_" + module, Arrays.asList(strArray));
						//判断传入jsapi是否和此页面的匹配
						List<String> pageJsApiList = preset_offlineVersionJsApiMap.get(key);
						if (pageJsApiList != null) {
							if (pageJsApiList.contains(apiName)) {
								return true;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Read and parse errors fall through to the denial below.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();

		}
		
		LogUtils.d("gmubase", "无权限的API:" + apiName +",path:" + path);
		return false;
	}
	
	//非离线包页面
	public boolean requestNormalPagePermission(){
		//系统配置开关 true 关闭jsapi
		mGmuConfig = GmuManager.getInstance().loadGmuConfig("main");
		// With no main config, or no config object in it, normal pages are allowed.
		if (mGmuConfig != null){
			JSONObject config = mGmuConfig.optJSONObject("config");
			if (null != config){
				return !config.optBoolean("disableH5JSAPI", false);
			}
		} 
		return true;
	}
	
	
}
