/*
 * Carries the outcome of an offline package lookup. Only the three static factories build it; each
 * sets errorCode to one of the three constants and fills just the fields that outcome uses.
 * Callers branch on getErrorCode() and then read the matching path.
 */
package com.wellebex.gmubase.bean;

/**
 * 离线包查询结果：1000 使用本地包，1001 失败，1002 使用兜底（fallback）地址
 */
public class OfflineResultData {
    public static final int CODE_LOCAL = 1000;
    public static final int CODE_FAIL = 1001;
    public static final int CODE_FALLBACK = 1002;

    private int errorCode;
    /**
     * The string fields start as "", so a fail result gives "" from every path getter instead of
     * null, and a fallback result leaves root path and version as "".
     */
    private String offlineFileRootPath = "";
    private String version = "";
    private String fallbackPath = "";

    public static OfflineResultData generateSuccessData(String offlineFileRootPath, String version) {
        OfflineResultData data = new OfflineResultData();
        data.errorCode = CODE_LOCAL;
        data.offlineFileRootPath = offlineFileRootPath;
        data.version = version;
        return data;
    }

    public static OfflineResultData generateFailData() {
        OfflineResultData data = new OfflineResultData();
        data.errorCode = CODE_FAIL;
        return data;
    }

    public static OfflineResultData generateFallbackData(String fallbackPath) {
        OfflineResultData data = new OfflineResultData();
        data.errorCode = CODE_FALLBACK;
        data.fallbackPath = fallbackPath;
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getOfflineFileRootPath() {
        return offlineFileRootPath;
    }

    public String getVersion() {
        return version;
    }

    public String getFallbackPath() {
        return fallbackPath;
    }
}
