/*
 * Storage module contract for reading or clearing all data of a named scope. App_lightgmu is the
 * only scope type, and DataMigrateInterface is a migration hook.
 */
package com.wellebex.gmubase.Interface;

import org.json.JSONObject;

/**
 * 存储模块接口（可选模块 com.wellebex.storage.LightStorageManager 实现，由 HybridCore 反射加载）
 */
public interface ILightStorageManager {

    /**
     * 存储作用域
     */
    enum Scope_type {
        App_lightgmu
    }

    /**
     * 旧数据迁移
     */
    interface DataMigrateInterface {
        void doMigrate();
    }

    boolean clearScopeData(Scope_type scopeType, String scopeName);

    JSONObject getScopeData(Scope_type scopeType, String scopeName);
}
