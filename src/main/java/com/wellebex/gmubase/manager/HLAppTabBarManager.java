package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.ITabBarUpdateListener;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding an editable copy of the tab bar items. Edits stay in memory until update()
 * stores them under the current offline config version.
 */
public class HLAppTabBarManager {
	
	private static final String TAG = "HLAppTabBarManager";
	
    private static HLAppTabBarManager mInstance;
    
    
    public interface IAppTabBarCall{
    	public void success();
    	public void fail(String msg);
    }
    
    /**
     * init() runs inside the synchronized method, so the first caller loads the cached config
     * before any other caller gets the instance.
     */
    public static synchronized HLAppTabBarManager getInstance() {
        if (null == mInstance) {
        	mInstance = new HLAppTabBarManager();
        	mInstance.init();
        }
        
        return mInstance;
    }
    
    
    public final static String JSAPI_APP_LOCAL_CACHED_CONFIG_MAP = "jsapi_app_local_cached_config_map";  
    public final static String JSAPI_APP_LOCAL_UESD_CONFIG_Array = "jsapi_app_local_used_config_map";  
    public final static String LOCAL_UESD_CONFIG_MAP = "local_uesd_config_map";
    public static JSONArray JsApiTempConfig = null;
    
    /**
     * Writes key'value pairs joined by '^', with a null value written as empty. For example {a=1,
     * b=2} becomes "a'1^b'2", in the map's iteration order. Keys or values containing ' or ^ would
     * not read back the same through transStringToMap.
     */
    public static String transMapToString(Map map){
       java.util.Map.Entry entry;
       StringBuffer sb = new StringBuffer();
       for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();){
           entry = (java.util.Map.Entry)iterator.next();
           sb.append(entry.getKey().toString()).append( "'" ).append(null==entry.getValue()?"":
           entry.getValue().toString()).append ( iterator.hasNext() ? "^" : "" );
          }
       return sb.toString();
    }
    
    /**
     * Reverses transMapToString. Each '^' token is split on ', giving a key and a value, or null
     * when there is no second part, so "a'1^b" gives {a=1, b=null}. StringTokenizer skips empty
     * tokens, so "a'" also reads back as a=null.
     */
    public static Map transStringToMap(String mapString){
       Map map = new HashMap();
       StringTokenizer items;
       for(StringTokenizer entrys = new StringTokenizer(mapString, "^");
              entrys.hasMoreTokens();
              map.put(items.nextToken(), items.hasMoreTokens() ? ((Object) (items.nextToken())) : null))
           items = new StringTokenizer(entrys.nextToken(), "'");
       return map;
    }
    
    
    
    private final int MAX_TAB_COUNT = 5;
    
    private JSONArray currentTabArray = new JSONArray(); 
    
    private Map<String,String> JsapiAppLocalCachedConfigMap = new HashMap<String,String>();
	private String OfflineConfigVersion = "";
    
    /**
     * Finds the version key first: "app-" plus gmuConfVersion from the stored used config, or a
     * fixed default when nothing is stored. It then loads the tab array cached under that key, or
     * the main GMU menus if nothing is cached.
     */
    private void init(){
    	//获取本地缓存的其他离线包版本配置
    	String cached_configMap_String = SharedPreferencesManager.getStringPreferenceSaveValue(JSAPI_APP_LOCAL_CACHED_CONFIG_MAP);
    	JsapiAppLocalCachedConfigMap = (Map<String, String>) transStringToMap(cached_configMap_String);

    	if(JsapiAppLocalCachedConfigMap == null){
    		JsapiAppLocalCachedConfigMap = new HashMap<String, String>(); 
    	}
    	//获取本地缓存的config
        String usedConfigMapString = SharedPreferencesManager.getStringPreferenceSaveValue(LOCAL_UESD_CONFIG_MAP);
    	if(TextUtils.isEmpty(usedConfigMapString)){
    		OfflineConfigVersion = "app-noPck-0.0.0";
    	}else{
    		HashMap<String, Object> configMap = (HashMap<String, Object>) transStringToMap(usedConfigMapString);
    		JSONObject JsApiUsedConfig = null;
			try {
			    JsApiUsedConfig = new JSONObject((String) configMap.get("usedConfig"));
			} catch (Exception e1) {
			    e1.printStackTrace();
			}
    		
    		// If usedConfig is absent or does not parse, OfflineConfigVersion stays "" and the
    		// lookup below uses "" as the key.
    		if(JsApiUsedConfig != null){
    			OfflineConfigVersion = "app-" + JsApiUsedConfig.optString("gmuConfVersion");
    		}
    	}
    	
		String JSAPIUsedConfigArray = JsapiAppLocalCachedConfigMap.get(OfflineConfigVersion);
		
		try {
			if(!TextUtils.isEmpty(JSAPIUsedConfigArray)){
				currentTabArray = new JSONArray(JSAPIUsedConfigArray);
			} else {
				currentTabArray = GmuManager.getInstance().getMainGmuConfig().getMainMenus();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			currentTabArray = GmuManager.getInstance().getMainGmuConfig().getMainMenus();
		}
    	
    }
    
    /**
     * index -1 appends; any other index from 0 to length inserts before that position. Once
     * MAX_TAB_COUNT (5) tabs exist, every insert is refused.
     */
    public void insertItem(JSONObject params,IAppTabBarCall call){
		int index = params.optInt("index");
		// The item is built before the bounds checks, so icon files may be fetched or copied even
		// when the insert is then refused.
		JSONObject constructedItem = parseToGmuMenus(params,index);
		try {
			JSONArray newTabArray = null;
			// -1为插入到尾部
			if(index == -1){
				if(currentTabArray.length() >= MAX_TAB_COUNT){
					if(call != null){
						call.fail("Tab数量已达上限");
					}
					return;
				} else {
					currentTabArray.put(constructedItem);
				}
			} else {
				if(index > currentTabArray.length()){
					if(call != null){
						call.fail("[index]超出有效范围");
					}
					return;
				} else if(currentTabArray.length() >= MAX_TAB_COUNT){
					if(call != null){
						call.fail("Tab数量已达上限");
					}
					return;
				} else {
					// A new array is built because org.json JSONArray has no insert-at-index.
					newTabArray = new JSONArray();
					for(int i=0;i < index; i++){
						newTabArray.put(currentTabArray.getJSONObject(i));
					}
					newTabArray.put(constructedItem);
					for(int i= index; i< currentTabArray.length(); i++){
						newTabArray.put(currentTabArray.getJSONObject(i));
					}
					currentTabArray = newTabArray;
				}
			}
			
			if(call != null){
				call.success();
			}
		} catch (Exception e) {
			if(call != null){
				call.fail(e.getMessage());
			}
		}
		
	}
	
	/**
	 * At least one tab is always kept. index -1 removes the last tab; any other index must be
	 * within 0..4 and within the current length.
	 */
	public void removeItem(int index,IAppTabBarCall call){
		try {
			// -1为尾部
			if(index == -1){
				if(currentTabArray.length() <= 1){
					if(call != null){
						call.fail("Tab数量已达下限");
					}
					return;
				} else {
					currentTabArray.remove(currentTabArray.length() -1);
				}
			} else {
				if(index < 0 || index >= MAX_TAB_COUNT){
					if(call != null){
						call.fail("[index]超出有效范围");
					}
					return;
				} 
				if(index > (currentTabArray.length()-1)){
					if(call != null){
						call.fail("[index]超出有效范围");
					}
					return;
				}
				if(currentTabArray.length() <= 1){
					if(call != null){
						call.fail("Tab数量已达下限");
					}
					return;
				} else {
					currentTabArray.remove(index);
				}
			}
			if(call != null){
				call.success();
			}
		} catch (Exception e) {
			if(call != null){
				call.fail(e.getMessage());
			}
		}
	}
	
	/**
	 * 清空当前管理器中的tab队列配置
	 */
	public void clearTabArray() {
		// The length is read first because each remove(0) shrinks the array; removing the front
		// element count times empties it.
		int count = currentTabArray.length();
		for (int i = 1; i <= count; i++) {
			currentTabArray.remove(0);
		}
	}
	
	/**
	 * Discards edits and takes the "menus" array of the main GMU config, or an empty array when
	 * that config does not load.
	 */
	public void revert(IAppTabBarCall call){
		currentTabArray = getMainMenus();
		if(currentTabArray == null){
			currentTabArray = new JSONArray();
		}
		if(call != null){
			call.success();
		}
	}
	
	/**
	 * The array always goes into the in-memory cache map under the current version. With toRefresh
	 * and isTemp it is kept only in JsApiTempConfig; in every other case both preferences are
	 * written. The listener is called only when toRefresh is true.
	 */
	public void update(boolean toRefresh,boolean isTemp,IAppTabBarCall call){
		try {
			if(currentTabArray.length() == 0){
				if(call != null){
					call.fail("Tab数量已达下限");
				}
				return;
			} else if(currentTabArray.length() > MAX_TAB_COUNT){
				if(call != null){
					call.fail("Tab数量已达上限");
				}
				return;
			} else {
				// ' and ^ separate the stored map's entries (transMapToString), so they are written
				// as JSON escapes, which read back as the same array.
				JsapiAppLocalCachedConfigMap.put(OfflineConfigVersion, currentTabArray.toString().replace("'", "\\u0027").replace("^", "\\u005e"));
				
				if(toRefresh){
					if(isTemp){
						JsApiTempConfig = currentTabArray;
					} else {
						SharedPreferencesManager.setPreferenceValue(JSAPI_APP_LOCAL_CACHED_CONFIG_MAP, transMapToString(JsapiAppLocalCachedConfigMap));
				    	SharedPreferencesManager.setPreferenceValue(JSAPI_APP_LOCAL_UESD_CONFIG_Array, currentTabArray.toString());
					}
					
					if(updateListener != null){
						updateListener.onUpdate();
					}
				} else {
					SharedPreferencesManager.setPreferenceValue(JSAPI_APP_LOCAL_CACHED_CONFIG_MAP, transMapToString(JsapiAppLocalCachedConfigMap));
			    	SharedPreferencesManager.setPreferenceValue(JSAPI_APP_LOCAL_UESD_CONFIG_Array, currentTabArray.toString());
				}
				
				if(call != null){
					call.success();
				}
			}
			
		} catch (Exception e) {
			if(call != null){
				call.fail(e.getMessage());
			}
		}
		
	}
	
	private ITabBarUpdateListener updateListener;
	/**
	 * 设置更新监听器
	 * @param listener
	 */
	public void setUpdateListener(ITabBarUpdateListener listener){
		this.updateListener = listener;
	}
	
	/**
	 * 根据main配置判断是否使用左侧tabBar
	 */
	public boolean shouldUseLeftTabBar(Activity activity) {
		if (activity == null) {
			return false;
		}
		JSONObject mainConfig = null;
		try {
			JSONObject mainProperties = GmuManager.getInstance().loadGmuConfig("main");
			if (mainProperties != null) {
				mainConfig = mainProperties.optJSONObject("config");
				if (mainConfig != null) {
					JSONArray breakPoints = mainConfig.optJSONArray("leftBreakpoints");
					JSONArray supportDevices = mainConfig.optJSONArray("leftSupportedDevices");
					int width = activity.getResources().getConfiguration().screenWidthDp;
					int height = activity.getResources().getConfiguration().screenHeightDp;
				}
			}
		} catch (Exception e) {
			 LogUtils.e(TAG, "[LeftTabBar] shouldUseLeftTabBar异常: " + e.getMessage());
			 e.printStackTrace();
			 return false;
		}

		return TabBarLayoutHelper.shouldUseLeftTabBar(activity, mainConfig);
	}
	
	/**
	 * index -1 becomes the current length so the default icon names match the slot, e.g. appending
	 * to 3 tabs gives "menu_3" and "menu_3_sel". Icon values that are not strings fall back to
	 * these names. "jutting" style is set only for a Boolean true. juttedPercent is 0.375 unless a
	 * number is given.
	 */
	private JSONObject parseToGmuMenus(JSONObject params,int index){
		if(index == -1){
			index = currentTabArray.length();
		}
		JSONObject menu = new JSONObject();
		try {
			if(params.has("url")){
				menu.put("action",params.optString("url"));
			}
			if(params.has("text")){
				menu.put("title", params.optString("text"));
			}
			String baseUrl = "";
			if(params.has("bundleurl")){
				baseUrl = params.optString("bundleurl");
			}

			String menu_icon = "menu_" + index;
			if(params.has("icon")){
				Object obj = params.opt("icon");
				if(obj instanceof String){
					menu_icon = params.optString("icon");
				}
			}

			String menu_icon_sel = "menu_" + index + "_sel";
			if(params.has("selectedIcon")){
				Object obj = params.opt("selectedIcon");
				if(obj instanceof String){
					menu_icon_sel = params.optString("selectedIcon");
				}
			}

			menu.put("icon", copyIconToGmuIcon(menu_icon, baseUrl));
			menu.put("icon_sel", copyIconToGmuIcon(menu_icon_sel, baseUrl));

			if(params.has("jutting") && params.opt("jutting") instanceof Boolean && params.optBoolean("jutting")){
				menu.put("style", "jutting");
			}
			if(params.has("juttedPercent")){
				if(params.opt("juttedPercent") instanceof Number){
					menu.put("juttedPercent", params.optDouble("juttedPercent"));
				} else {
					// 默认凸起百分比
					menu.put("juttedPercent", 0.375);
				}
			} else {
				menu.put("juttedPercent", 0.375);
			}
		} catch (Exception e) {
			// The menu is still returned, with whatever fields were set before the error.
			LogUtils.e(TAG,e.getMessage());
		}
		
		return menu;
		
	}

	private JSONArray getMainMenus(){

		JSONArray mMenus = null;
		JSONObject mainProperties = GmuManager.getInstance().loadGmuConfig("main");
		if (null != mainProperties){
			mMenus = mainProperties.optJSONArray("menus");
		}
		
		return mMenus;
	}
	
	/**
	 * Returns the icon file name without its directory or a trailing ".png", as stored in the menu
	 * item. With an http(s) base, the image is downloaded and saved as PNG under gmu/gmu_icon.
	 * With any other non-empty base, the file is copied there from the local bundle.
	 */
	private String copyIconToGmuIcon(String icon, String baseUrl) {
		// 预处理当前路径
		if (!TextUtils.isEmpty(icon)) {
			// Strips one leading "." and then one leading "/", so "./img/a.png" becomes
			// "img/a.png".
			if (icon.startsWith(".")) {
				icon = icon.substring(1);
			}
			if (icon.startsWith("/")) {
				icon = icon.substring(1);
			}
		}
		
		String[] values = icon.split("/");
		String iconName = values[values.length - 1];
		
		if(!TextUtils.isEmpty(baseUrl)){
			if(baseUrl.startsWith("http://") || baseUrl.startsWith("https://")){
				Uri uri = Uri.parse(baseUrl);
				
				// Only the scheme and authority of baseUrl are kept, so the icon path is resolved
				// from the server root.
				String url = uri.getScheme() + "://" + uri.getAuthority() + "/" + icon;
				Bitmap bmp = ImageTool.getImageFromUrl(url);
				
				if(bmp != null){
					File file = new File(GmuManager.getInstance().getGmuFilePath() + "gmu/gmu_icon/" + iconName);
					try
					{
						if(!file.getParentFile().exists()){
							file.getParentFile().mkdirs();
						}
						if(!file.exists()){
							file.createNewFile();
						}
						BufferedOutputStream bos  = new BufferedOutputStream( new FileOutputStream(file));
						bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bos.flush();
						bos.close();
					}catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			} else {
				File baseFile;
				// Plain paths are turned into file URLs for the URL resolution below. baseFile
				// always holds the plain filesystem path.
				if(!baseUrl.startsWith("file://")){
					baseFile = new File(baseUrl);
					if(baseUrl.startsWith("/")){
						baseUrl = "file://" + baseUrl;
					} else {
						baseUrl = "file:///" + baseUrl;
					}
				} else {
					baseFile = new File(baseUrl.substring(7));
				}
				try {
					URL baseURL = new URL(baseUrl);
					String iconPath = "";
					File baseDir;
					// For a directory base, the icon is resolved under that directory. For a file
					// base, it is resolved against the file's URL, i.e. next to that file.
					if(baseFile.isDirectory()){
						baseDir = baseFile;
						try
						{
							iconPath = baseFile.getCanonicalPath() + "/" + icon;
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					} else {
						baseDir = baseFile.getAbsoluteFile().getParentFile();
						URL configURL = new URL(baseURL, icon);
						iconPath = configURL.getPath();
					}
					// An icon whose canonical path lies outside the base directory, such as
					// "../x.png", is not copied and "" is returned.
					if(!TextUtils.isEmpty(iconPath) && !isInsideDirectory(baseDir, iconPath)){
						return "";
					}
					String target = GmuManager.getInstance().getGmuFilePath() + "gmu/gmu_icon/" + iconName;
					
					GmuUtils.copyFile(iconPath, target);
				} catch (MalformedURLException e) {
					return "";
				}
				
				
			}
		}
		// "tab/home.png" yields "home".
		if(iconName.endsWith(".png")) {
			iconName = iconName.substring(0, iconName.lastIndexOf(".png"));
		}
		return iconName;
	}

	/**
	 * A separator is added to the base so that "/a/bc" does not count as inside "/a/b". Any I/O
	 * error counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, String path) {
		if (dir == null) {
			return false;
		}
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
    
}
