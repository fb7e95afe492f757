/*
 * Drives runtime permission requests through Robolectric activities. A test answers the system
 * dialog by feeding the last recorded request back into the activity's onRequestPermissionsResult.
 * It then checks what PermissionUtils and PermissionsHelper report. Callback results pile up in
 * lists in call order, so the final assertions also show that each request was answered exactly
 * once.
 */
package com.wellebex.gmubase.utils.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests: a granted permission answers at once, others are asked of the user and
 * the answer comes back through the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private final List<String> results = new ArrayList<>();

    /**
     * Each callback appends "all:" plus the overall grant result to the shared list.
     */
    private PermissionCallback record() {
        return new PermissionCallback() {
            @Override
            public void onAllPermissionResult(boolean hasBeenGranted) {
                results.add("all:" + hasBeenGranted);
            }
        };
    }

    private static void answer(FragmentActivity activity, int... grants) {
        // Idling first runs the posted work that issues the request, so a recorded request exists
        // to answer.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants must follow the order of the requested permissions, one code each.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        // Idling again delivers callbacks that the result handling posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void askedThenAnswered() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Camera is not granted yet, so a request is made; answering DENIED records all:false.
        PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, record());
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // the framework takes one request per activity at a time; a test answer does not end it there
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A second activity is used because the first still holds the request the test answered.
        final List<String> helper = new ArrayList<>();
        PermissionsHelper.checkPermission(other, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionCallBack() {
            @Override
            public void onSucessed(Bundle bundle) {
                // The success bundle lists the granted permissions; both location permissions are
                // expected, giving "ok 2".
                helper.add("ok " + bundle.getStringArray("permissions").length);
            }

            @Override
            public void onFailed(Bundle bundle) {
                helper.add("failed");
            }
        });
        answer(other, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        // Once granted at app level, the camera request must answer at once with all:true, with no
        // dialog to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionUtils.requestPermission(activity, new PermissionBean(Manifest.permission.CAMERA), record());
        assertEquals("[all:false, all:true]", results.toString());
        assertEquals("[ok 2]", helper.toString());
        // The helper's request fragment is removed after the result comes back.
        assertEquals("the request fragment is gone", 0, other.getSupportFragmentManager().getFragments().size());
        // With no page interceptor registered, the check returns null.
        assertNull("no page interceptor is registered",
                PermissionUtils.checkPermissionMessageInterceptor(1, new java.util.HashMap<String, Object>()));
    }
}
