/*
 * Builds a two-step lookup from a security error code to its message once, when the class loads:
 * errorcodeMap turns the code into a key, and errorinfoMap turns the key into text.
 */
package com.wellebex.gmubase.error;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误码定义
 */
public class ErrorDefs {

    /** 错误码 -> 错误信息键 */
    public static Map<String, String> errorcodeMap = new HashMap<>();

    /** 错误信息键 -> 错误信息 */
    public static Map<String, String> errorinfoMap = new HashMap<>();

    /** 离线包本地文件安全校验：错误码 -> 错误信息 */
    public static Map<String, String> OFFLINE_SECURITY_MAP = new HashMap<>();

    static {
        OFFLINE_SECURITY_MAP.put("10670009", "离线包本地文件不存在");
        OFFLINE_SECURITY_MAP.put("10670010", "离线包文件摘要不存在");
        OFFLINE_SECURITY_MAP.put("10670011", "离线包本地文件校验失败");

        // Each code gets the key "error_" plus the code, so "10670009" maps to "error_10670009",
        // which maps back to that code's message.
        for (Map.Entry<String, String> entry : OFFLINE_SECURITY_MAP.entrySet()) {
            errorcodeMap.put(entry.getKey(), "error_" + entry.getKey());
            errorinfoMap.put("error_" + entry.getKey(), entry.getValue());
        }
    }
}
