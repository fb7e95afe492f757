package com.wellebex.gmubase.manager;

/**
 * 应用被系统回收后重新打开时的处理者（HybridCore 持有，默认为 DefaultAppReloadService）
 */
public interface IAppKillBySystemReopenListener {
}
