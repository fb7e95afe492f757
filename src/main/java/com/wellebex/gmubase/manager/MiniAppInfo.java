/*
 * Looks up a mini app's manifest configuration through the framework instance, returning null when
 * no instance exists or the key is null.
 */
package com.wellebex.gmubase.manager;

import org.json.JSONObject;

/**
 * 小程序信息
 */
public class MiniAppInfo {

    /**
     * 小程序的配置（其 manifest，含 splashPage 等），没有框架实例时为 null
     */
    public static JSONObject getConfig(String miniAppKey) {
        if (HybridCore.getInstance() == null || miniAppKey == null) {
            return null;
        }
        return HybridCore.getInstance().getMiniManifestConfig(miniAppKey);
    }
}
