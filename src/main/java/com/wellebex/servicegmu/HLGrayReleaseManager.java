/*
 * Holds one process-wide, lazily created JSON array of gray-release tags. getReleaseTags hands out
 * the live array itself, so callers add or read tags in place, since there is no setter.
 */
package com.wellebex.servicegmu;

import org.json.JSONArray;

/**
 * 灰度发布标签，作为离线包请求的 customTag 发送
 */
public class HLGrayReleaseManager {

    private static HLGrayReleaseManager mInstance;

    private final JSONArray releaseTags = new JSONArray();

    private HLGrayReleaseManager() {
    }

    public static synchronized HLGrayReleaseManager getInstance() {
        if (mInstance == null) {
            mInstance = new HLGrayReleaseManager();
        }
        return mInstance;
    }

    public JSONArray getReleaseTags() {
        return releaseTags;
    }
}
