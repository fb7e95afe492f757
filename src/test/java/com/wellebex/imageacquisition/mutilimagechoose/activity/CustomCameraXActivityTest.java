/*
 * Runs the custom camera activity under Robolectric with native graphics, where no camera device
 * exists, and checks what can be seen without one. That covers the permission flow, the mask
 * geometry, the controls, the close result, the 1080p shrink of a saved photo and the private crop
 * step. start builds the activity from an intent carrying the mask ratio, the aspect ratio, a
 * background and an output path, and answerPermission replies to the camera request the activity
 * made. The crop test calls cropBitmap through reflection on a two-colour image, so left, right
 * and rotation can be told apart in the output.
 */
package com.wellebex.imageacquisition.mutilimagechoose.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.View;

import com.wellebex.imageacquisition.R;
import com.wellebex.imageacquisition.mutilimagechoose.customcamerax.CustomCameraMaskView;
import com.wellebex.imageacquisition.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/** Job 30: the camera screen without a camera device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCameraXActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private CustomCameraXActivity start() {
        // swRation 0.9 and aspectRatio 1.5 set the mask checked later; outpath points into the
        // app's files folder.
        Intent intent = new Intent(app, CustomCameraXActivity.class)
                .putExtra("swRation", 0.9).putExtra("aspectRatio", 1.5)
                .putExtra("bgPath", "tab_home").putExtra("outpath", app.getFilesDir() + "/photo/out.jpg");
        // setup and visible lay out the views, so the mask and preview have sizes when they are
        // read.
        CustomCameraXActivity activity = Robolectric.buildActivity(CustomCameraXActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void answerPermission(Activity activity, int result) {
        // The activity must already have asked for the camera; the result is delivered to it and
        // the looper is idled so its reaction runs.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        ShadowLooper.idleMainLooper();
    }

    private static boolean logged(String text) {
        // Scans every log line ShadowLog has captured so far for the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (String.valueOf(item.msg).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void grantedScreenShowsMaskAndClosesCancelled() throws Exception {
        CustomCameraXActivity activity = start();
        // Granting in the app shadow before answering makes any later permission check by the
        // activity see the camera as held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // CameraX starts and finds no camera: the binding fails and is logged, the screen stays
        long end = System.currentTimeMillis() + 15000;
        while (!logged("Use case binding failed") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(logged("Use case binding failed"));

        // mask: 0.9 of the width, height by the 1.5 aspect ratio, centred
        CustomCameraMaskView mask = activity.findViewById(R.id.custom_camera_mask_view);
        Rect rect = mask.getMaskRect();
        assertTrue(mask.getWidth() > 0);
        // For example, a mask view 1080 wide gives a rect 972 wide and 648 high (972 / 1.5), both
        // cast down to int.
        assertEquals((int) (mask.getWidth() * 0.9), rect.width());
        assertEquals((int) (rect.width() / 1.5), rect.height());
        // Equal gaps on both sides mean the rect is centred horizontally.
        assertEquals(mask.getWidth() - rect.right, rect.left);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_camera_take_photo_iv).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.custom_camera_confirm_preview_iv).getVisibility());

        // torch and shutter without a camera change nothing harmful
        View light = activity.findViewById(R.id.custom_camera_light_iv);
        light.performClick();
        light.performClick();
        activity.findViewById(R.id.custom_camera_take_photo_iv).performClick();
        ShadowLooper.idleMainLooper();

        // Closing before any photo is taken finishes the activity with RESULT_CANCELED.
        activity.findViewById(R.id.custom_camera_close_iv).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void photoIsShrunkTo1080p() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 3000 by 2000 JPEG: shrinking the short side to 1080 gives a factor of 0.54 and a
            // long side of 1620.
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageUtils.compressImageTo1080p(photo.getPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the new size without loading the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertEquals(1620, bounds.outWidth);
        assertEquals(1080, bounds.outHeight);
    }

    @Test
    public void refusedPermissionShowsToast() {
        CustomCameraXActivity activity = start();
        // No grant is made in the app shadow here, so the denial answer alone must show the toast.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("请授予相机权限", ShadowToast.getTextOfLatestToast());
    }

    /** The capture is cropped to the mask (centre-crop maths) and turned back by the device rotation. */
    @Test
    public void cropFollowsMaskAndDeviceRotation() throws Exception {
        CustomCameraXActivity activity = start();
        View preview = activity.findViewById(R.id.custom_camera_preview_view);
        Rect mask = ((CustomCameraMaskView) activity.findViewById(R.id.custom_camera_mask_view)).getMaskRect();
        // cropBitmap is private, so it is reached by reflection; its second argument is 0 in every
        // call here.
        Method crop = CustomCameraXActivity.class.getDeclaredMethod("cropBitmap", Bitmap.class, int.class, int.class);
        crop.setAccessible(true);

        // an image twice the preview's size: the mask maps to twice its size
        Bitmap upright = (Bitmap) crop.invoke(activity, image(preview), 0, Surface.ROTATION_0);
        // The delta of 2 allows for rounding when the mask rect is scaled by two.
        assertEquals(mask.width() * 2, upright.getWidth(), 2);
        assertEquals(mask.height() * 2, upright.getHeight(), 2);
        // left half red, right half blue: the crop keeps red at its left edge
        assertEquals(Color.RED, upright.getPixel(1, upright.getHeight() / 2));

        // ROTATION_90 and ROTATION_270 turn the crop a quarter turn in opposite directions, so
        // width and height swap.
        Bitmap r90 = (Bitmap) crop.invoke(activity, image(preview), 0, Surface.ROTATION_90);
        Bitmap r270 = (Bitmap) crop.invoke(activity, image(preview), 0, Surface.ROTATION_270);
        assertEquals(upright.getHeight(), r90.getWidth());
        assertEquals(upright.getHeight(), r270.getWidth());
        // turned by -90 the red side is at the bottom, turned by +90 at the top
        assertEquals(Color.RED, r90.getPixel(r90.getWidth() / 2, r90.getHeight() - 2));
        assertEquals(Color.RED, r270.getPixel(r270.getWidth() / 2, 1));
        // The top rows differ, which shows the two rotations turn opposite ways.
        assertNotEquals(r90.getPixel(r90.getWidth() / 2, 1), r270.getPixel(r270.getWidth() / 2, 1));
    }

    private static Bitmap image(View preview) {
        // The image is twice the preview size in each direction, so the scale from preview to
        // image is 2.
        int w = preview.getWidth() * 2;
        int h = preview.getHeight() * 2;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers the left half and blue the rest.
        canvas.drawRect(0, 0, w / 2f, h, red);
        // immutable, as BitmapFactory decodes the capture
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
