package com.wellebex.gmubase.manager;

/**
 * 默认的回收后重开处理：不做额外处理，由系统恢复页面
 */
public class DefaultAppReloadService implements IAppKillBySystemReopenListener {
}
