/*
 * Decrypts a license file, parses it as JSON and holds the app credentials and gateway addresses
 * in a lazily created singleton. init takes appId, appKey, lightId, crashPrefix and timestamp from
 * the license. For the DNS, auth and config gateways and the h5 host suffix, it prefers a value
 * cached in SharedPreferences, falls back to the license, and then writes the chosen value back to
 * the cache. Each gateway and suffix setter updates both the field and the same preference key, so
 * a later init keeps the override instead of the license value. Until init succeeds the getters
 * return "" or null.
 */
package com.wellebex.gmubase.network;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import org.json.JSONObject;

/**
 * License文件管理
 */
public class GMULicenseManager {

    private static GMULicenseManager mInstance;
    private String LICENSE_APP_ID = "";
    /**
     * Stays null until init has parsed the license, unlike the string fields that start as "".
     */
    private String APP_KEY = null;
    private String SERVER_AUTH_GW = ""; //网关分配的认证网关地址
    private String SERVER_CONFIG_GW = ""; //网关分配的小程序配置下载网关地址
    private String CRASH_PREFIX = ""; //崩溃问题追踪前缀，如crash-xxx
    private String SERVER_DNS_GW = ""; //DNS网关地址
    private String H5HOST_SUFFIX = "";//h5域名后缀
    private String LIGHT_ID = null;
    private String TIMESTAMP = "";

    /**
     * Static, so a path given to one init call stays in use for later calls that pass an empty
     * path, and is what getLicensePath reports.
     */
    private static String licensePath = "LIGHT_LICENSE";

    private GMULicenseManager() {
    }

    public static GMULicenseManager getInstance() {
        if (mInstance == null) {
            mInstance = new GMULicenseManager();
        }
        return mInstance;
    }

    public void init(String tempPath) {
        if (!TextUtils.isEmpty(tempPath)) {
            licensePath = tempPath;
        }
        JSONObject licenseObject = null;
        try {
            LogUtils.d("gmubase", "读取的LIGHT_LICENSE路径:" + licensePath);
            // Decryption and JSON parsing must both succeed. On failure control jumps to the
            // catch, licenseObject stays null and the earlier field values are kept.
            String encrypt_context = EncryptUtils.decryptAES(licensePath, HybridCore.getInstance().getContext());
            licenseObject = new JSONObject(encrypt_context);
            LogUtils.d("gmubase", "LIGHT_LICENSE文件解密成功");
            LICENSE_APP_ID = licenseObject.optString("appId", "");
            APP_KEY = licenseObject.optString("appKey", "");
            LIGHT_ID = licenseObject.optString("lightId", "");
            CRASH_PREFIX = licenseObject.optString("crashPrefix", "");
            // With no default given, org.json returns "" when the key is missing.
            TIMESTAMP = licenseObject.optString("timestamp");
            SERVER_DNS_GW = SharedPreferencesManager.getStringPreferenceSaveValue("light_dnsgw_server");
            SERVER_AUTH_GW = SharedPreferencesManager.getStringPreferenceSaveValue("light_authgw_server");
            SERVER_CONFIG_GW = SharedPreferencesManager.getStringPreferenceSaveValue("light_configgw_server");
            H5HOST_SUFFIX = SharedPreferencesManager.getStringPreferenceSaveValue("light_h5_host_suffix");

            //先读取缓存的 如果没有再读licence的
            if (TextUtils.isEmpty(SERVER_DNS_GW)) {
                SERVER_DNS_GW = licenseObject.optString("gwUrl", "");
            }
            if (TextUtils.isEmpty(SERVER_AUTH_GW)) {
                SERVER_AUTH_GW = licenseObject.optString("authUrl", "");
            }
            if (TextUtils.isEmpty(SERVER_CONFIG_GW)) {
                // When the license has no confUrl, the config gateway reuses the auth gateway;
                // authUrl "X" with no confUrl gives config "X".
                String conf = licenseObject.optString("confUrl", "");
                if (TextUtils.isEmpty(conf)) {
                    SERVER_CONFIG_GW = SERVER_AUTH_GW;
                } else {
                    SERVER_CONFIG_GW = conf;
                }
            }
            if (TextUtils.isEmpty(H5HOST_SUFFIX)) {
                H5HOST_SUFFIX = licenseObject.optString("h5HostSuffix", "");
            }
            // Writing the values back makes them cached, so from then on any non-empty cached
            // value wins over the license on later init calls.
            SharedPreferencesManager.setPreferenceValue("light_dnsgw_server", SERVER_DNS_GW);
            SharedPreferencesManager.setPreferenceValue("light_authgw_server", SERVER_AUTH_GW);
            SharedPreferencesManager.setPreferenceValue("light_configgw_server", SERVER_CONFIG_GW);
            SharedPreferencesManager.setPreferenceValue("light_h5_host_suffix", H5HOST_SUFFIX);
        } catch (Exception e) {
            // If a step after parsing throws, the fields set before it keep their new values.
            LogUtils.e("gmubase", e.getMessage());
        }

        // This fires only when decryption or parsing failed; later failures leave licenseObject
        // set and log only the exception message.
        if (licenseObject == null) {
            LogUtils.e("gmubase", "LIGHT_LICENSE文件解析失败!");
        }
    }

    /**
     * 获取 License 路径
     */
    public String getLicensePath() {
        return licensePath;
    }

    /*
     * 获取 License appId
     * */
    public String getLicenseAppId() {
        return LICENSE_APP_ID;
    }

    public String getServerDnsGw() {
        return SERVER_DNS_GW;
    }

    public void setServerDnsGw(String dnsGw) {
        SERVER_DNS_GW = dnsGw;
        // Persisted so that the next init picks this value ahead of the license's gwUrl.
        SharedPreferencesManager.setPreferenceValue("light_dnsgw_server", SERVER_DNS_GW);
    }

    public String getServerAuthGw() {
        return SERVER_AUTH_GW;
    }

    public void setServerAuthGw(String authGwServer) {
        SERVER_AUTH_GW = authGwServer;
        SharedPreferencesManager.setPreferenceValue("light_authgw_server", SERVER_AUTH_GW);
    }

    public String getServerConfigGw() {
        return SERVER_CONFIG_GW;
    }

    public void setServerConfigGw(String configGwServer) {
        SERVER_CONFIG_GW = configGwServer;
        SharedPreferencesManager.setPreferenceValue("light_configgw_server", SERVER_CONFIG_GW);
    }

    public String getCrashPrefix() {
        return CRASH_PREFIX;
    }

    public String getAppKey() {
        return APP_KEY;
    }

    public String getLightId() {
        return LIGHT_ID;
    }

    /**
     * 获取h5host后缀
     */
    public String getH5HostSuffix() {
        return H5HOST_SUFFIX;
    }

    /**
     * 修改h5host后缀并缓存
     */
    public void setH5hostSuffix(String host) {
        H5HOST_SUFFIX = host;
        SharedPreferencesManager.setPreferenceValue("light_h5_host_suffix", H5HOST_SUFFIX);
    }

}
