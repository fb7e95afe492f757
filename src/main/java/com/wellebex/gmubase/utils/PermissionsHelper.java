/*
 * Adapts PermissionUtils' single boolean callback to the two-method PermissionCallBack, passing
 * the requested permissions back in a Bundle.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.os.Bundle;

import com.wellebex.gmubase.utils.permission.PermissionBean;
import com.wellebex.gmubase.utils.permission.PermissionCallback;
import com.wellebex.gmubase.utils.permission.PermissionUtils;

/**
 * 申请一组权限，全部授予回调 onSucessed，否则 onFailed
 */
public class PermissionsHelper {

    public static void checkPermission(Activity activity, final String[] permissions, final PermissionCallBack callBack) {
        PermissionUtils.requestPermission(activity, new PermissionBean(permissions), new PermissionCallback() {
            @Override
            public void onAllPermissionResult(boolean hasBeenGranted) {
                // A fresh Bundle for each result carries the original array under "permissions",
                // the same for success and failure.
                Bundle bundle = new Bundle();
                bundle.putStringArray("permissions", permissions);
                if (hasBeenGranted) {
                    // callBack is invoked without a null check, so it must be non-null.
                    callBack.onSucessed(bundle);
                } else {
                    callBack.onFailed(bundle);
                }
            }
        });
    }
}
