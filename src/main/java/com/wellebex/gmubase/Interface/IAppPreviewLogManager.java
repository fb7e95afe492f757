/*
 * Saves one log entry; even the millisecond time arrives as a string.
 */
package com.wellebex.gmubase.Interface;

/**
 * 应用预览日志模块（可选模块，由 HybridCore 反射加载）
 */
public interface IAppPreviewLogManager {
    void saveLog(String level, String message, String sourceId, String timeMillis);
}
