package com.wellebex.share.widget;

import org.json.JSONObject;

/**
 * Opens a mini program of one platform.
 */
public interface ILaunchExternalMiniAppWidget {

    void setLaunchCallback(ILaunchCallback callback);

    /**
     * @param type  release, test or preview
     * @param extra extra launch data, may be null
     */
    void launchMiniProgram(String id, String path, String type, JSONObject extra);
}
