/*
 * Holds the permission names for one runtime request as the array it was given.
 */
package com.wellebex.gmubase.utils.permission;

/**
 * 一次运行时权限申请的内容
 */
public class PermissionBean {
    private final String[] permissions;

    public PermissionBean(String... permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
