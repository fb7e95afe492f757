/*
 * Requests runtime permissions and reports a single boolean through PermissionCallback. If the
 * permissions are already held, it answers true at once. Otherwise a headless RequestFragment
 * carrying the permissions and callback is committed to the FragmentActivity. The fragment
 * launches the system request in onCreate, then reports the result and removes itself. An activity
 * that is not a FragmentActivity, or is finishing, gets false without asking.
 */
package com.wellebex.gmubase.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.Map;

/**
 * 运行时权限申请：已全部授予时直接回调；否则在 FragmentActivity 上加一个无界面的 Fragment
 * 发起申请，结果回来后回调并移除它
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    private static final String FRAGMENT_TAG = "light_permission_request";

    /**
     * 供应用替换某类权限申请（type 1 为相机，params 含页面 url）的拦截点；未设置拦截时返回 null，
     * 调用方使用自己的申请
     */
    public static PermissionBean checkPermissionMessageInterceptor(int type, Map<String, Object> params) {
        return null;
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        requestPermission(activity, new PermissionBean(permission), callback);
    }

    public static void requestPermission(Activity activity, PermissionBean bean, PermissionCallback callback) {
        // An empty permission array counts as all granted and answers true.
        if (isAllGranted(activity, bean.getPermissions())) {
            callback.onAllPermissionResult(true);
            return;
        }
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            LogUtils.w(TAG, "cannot request permissions from " + activity);
            callback.onAllPermissionResult(false);
            return;
        }
        // The fields are set before the fragment is added, so onCreate finds them.
        // commitAllowingStateLoss avoids an exception when the activity has already saved its
        // state.
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = bean.getPermissions();
        fragment.mCallback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    private static boolean isAllGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 无界面的申请 Fragment
     */
    public static class RequestFragment extends Fragment {
        String[] mPermissions;
        PermissionCallback mCallback;
        /**
         * Registered at construction, before the fragment is created, which the activity result
         * API requires.
         */
        private final ActivityResultLauncher<String[]> mLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> onResult(result));

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mPermissions == null) {
                // 被系统重建的实例没有回调，直接移除
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Launching from onCreate starts the request as soon as the fragment is added.
            mLauncher.launch(mPermissions);
        }

        private void onResult(Map<String, Boolean> result) {
            // An empty result counts as denied; otherwise every entry must be true. Example:
            // camera true and microphone false gives false.
            boolean granted = !result.isEmpty();
            for (Boolean value : result.values()) {
                granted &= Boolean.TRUE.equals(value);
            }
            if (mCallback != null) {
                mCallback.onAllPermissionResult(granted);
            }
            // Skipped when the fragment is no longer attached, since getParentFragmentManager
            // would then throw.
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
