/*
 * Starts the license manager and optional service modules, supplies the device id and requests the
 * notice feed. Optional modules are reached by reflection on class names, and a missing class or
 * method is caught and logged. The constructor reads the flow-gateway flag and the notice path
 * from one such class, keeping the built-in defaults if that fails. init runs the start-up
 * sequence once, while reset reruns it on every call. requestLightNotice builds a JSON body and
 * passes it to the request helper's request method, wrapping the caller's callback.
 */
package com.wellebex.gmubase.network;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.Map;

import org.json.JSONObject;

public class GMUServiceHelper {

    private static GMUServiceHelper mInstance;
    /**
     * When non-empty this public value takes precedence over AppConfig's id in getDeviceUUID.
     */
    public String mUUID = "";
    private boolean hasInit = false;

    /**
     * These defaults are used whenever the reflective lookup in the constructor fails.
     */
    private String SERVER_FLAG_FLOW_GW = "flowgw";
    private String API_NOTICE_JSON = "/notice/notice.json"; // Light所显示的快讯接口地址

    private GMUServiceHelper() {
        // 设置服务地址和查找接口地址
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.LightServiceBean");
            // Static getters are invoked with a null target; a non-String result would throw and
            // be caught, leaving the defaults in place.
            SERVER_FLAG_FLOW_GW = (String) clazz.getMethod("getServerFlagFlowGw").invoke(null);
            API_NOTICE_JSON = (String) clazz.getMethod("getApiNoticeJson").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static GMUServiceHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GMUServiceHelper();
        }
        return mInstance;
    }

    public void init(String path) {
        if (!hasInit) {
            doInit(path);
        }
        // Later init calls with a different path are ignored once this flag is set; reset must be
        // used to reload.
        hasInit = true;
    }

    public void reset(String path) {
        doInit(path);
    }

    private void doInit(String path) {
        // 1.初始化license管理器
        GMULicenseManager.getInstance().init(path);

        // 2.初始化网络业务
        try {
            Class<?> clazz = Class.forName("com.wellebex.servicegmu.LightRequestHelper");
            // Class.forName throws ClassNotFoundException when the class is absent, and the catch
            // below logs it.
            if (clazz != null) {
                // Only the side effect of creating the helper's singleton is needed; the returned
                // instance is discarded.
                clazz.getMethod("getInstance").invoke(null);
            }
        } catch (Exception e) {
            LogUtils.d(getClass().getName(), e.getMessage());
        }

        // 3.初始化热更业务
        try {
            Class<?> clazz = Class.forName("com.wellebex.miniapp.network.LMAUpdateManager");
            if (clazz != null) {
                clazz.getMethod("getInstance").invoke(null);
            }
        } catch (Exception e) {
            LogUtils.d(getClass().getName(), e.getMessage());
        }
    }

    /**
     * 获取设备UUID，隐私页面下不返回
     */
    public String getDeviceUUID() {
        if (!TextUtils.isEmpty(mUUID)) {
            return mUUID;
        }

        // Returns null on the privacy page, so callers must accept a null id.
        return AppConfig.isPrivacyPage() ? null : AppConfig.getDeviceUUID();
    }

    /**
     * 设置设备UUID
     */
    public void setDeviceUUID(String uuid) {
        mUUID = uuid;
    }

    public interface Callback {
        void onResult(JSONObject result);
    }

    /**
     * 获取消息盒子快讯
     */
    public void requestLightNotice(final Callback callback) {
        try {
            // 1.请求数据
            Class<?> requestHelperClaz = Class.forName("com.wellebex.servicegmu.LightRequestHelper");
            if (requestHelperClaz != null) {
                String mPaasLightAppid = GMULicenseManager.getInstance().getLightId();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("light_appid", mPaasLightAppid);
                jsonObject.put("platform", "android");
                jsonObject.put("appVersion", AppConfig.getServiceAppVersion());
                // udid may be null here on the privacy page.
                jsonObject.put("udid", getDeviceUUID());

                // Adapts the request helper's callback type to this class's Callback and tolerates
                // a null caller callback.
                IGMUServiceCallback igmuServiceCallback = new IGMUServiceCallback() {

                    @Override
                    public void onResult(JSONObject result) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                };

                Object requestHelper = requestHelperClaz.getMethod("getInstance").invoke(null);

                // The method is looked up by its exact parameter types, and the Map argument is
                // passed as null. If any reflective step throws, the callback is never invoked.
                requestHelperClaz.getMethod("request", String.class, String.class, Map.class, JSONObject.class, IGMUServiceCallback.class)
                        .invoke(requestHelper, SERVER_FLAG_FLOW_GW, API_NOTICE_JSON, null, jsonObject, igmuServiceCallback);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
