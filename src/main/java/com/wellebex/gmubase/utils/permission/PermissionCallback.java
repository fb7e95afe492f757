/*
 * Receives one result for a request: whether every permission was granted.
 */
package com.wellebex.gmubase.utils.permission;

/**
 * 权限申请结果：全部授予时为 true
 */
public abstract class PermissionCallback {

    public abstract void onAllPermissionResult(boolean hasBeenGranted);
}
