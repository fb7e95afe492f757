/*
 * Receives the outcome of a PermissionsHelper request, with one method for each outcome.
 */
package com.wellebex.gmubase.utils;

import android.os.Bundle;

/**
 * 权限申请结果，bundle 的 "permissions" 为申请的权限
 */
public interface PermissionCallBack {

    void onSucessed(Bundle bundle);

    void onFailed(Bundle bundle);
}
