/*
 * Moves bitmaps between the network, files, assets and Base64 text. Downloads go through
 * ResourceReCoverUtil.getRemoteUrlResource and BitmapFactory. saveImageToStorage builds on
 * getImageFromUrl and writes the result as PNG. Icon lookup checks the local gmu folder before the
 * app's assets. Failures come back as null or an empty string.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.wellebex.gmubase.manager.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片的下载、Base64 转换与 gmu 图标读取
 */
public class ImageTool {
    private static final String TAG = "ImageTool";

    /**
     * 同步下载图片，失败返回 null
     */
    public static Bitmap getImageFromUrl(String url) {
        InputStream in = ResourceReCoverUtil.getRemoteUrlResource(url);
        // A failed request has already been logged inside ResourceReCoverUtil; the null passes
        // straight through.
        if (in == null) {
            return null;
        }
        try {
            // Bytes that are not a decodable image also give null here.
            return BitmapFactory.decodeStream(in);
        } finally {
            // Closing in finally frees the stream even when decoding fails; close errors are
            // ignored.
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * PNG 编码后的 Base64；bitmap 为 null 时返回 ""
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(String base64) {
        try {
            // A malformed string throws inside decode and comes back as null. Valid Base64 of
            // non-image bytes also gives null from decodeByteArray.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            LogUtils.e(TAG, "base64ToBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * gmu/gmu_icon 下的图标：先找沙盒，再找 assets；名称无扩展名时补 ".png"
     */
    public static Bitmap getImageFromGmuIconFolder(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Any dot counts as an extension: "home" becomes "home.png", but "v1.home" is used as it
        // is.
        String fileName = name.contains(".") ? name : name + ".png";
        File file = new File(AppConfig.QII_LOCAL_GMU_PATH + "gmu_icon/" + fileName);
        // A sandbox copy takes priority over an asset of the same name.
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        // Without a context, only the sandbox can be searched.
        if (context == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(GmuUtils.constructAssetName("gmu/gmu_icon") + "/" + fileName);
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any failure to open or read the asset is logged and treated as absent.
            LogUtils.w(TAG, "gmu图标不存在: " + fileName);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 下载图片保存为 dir/name.png，返回文件路径；失败返回 ""
     */
    public static String saveImageToStorage(String url, String dir, String name) {
        // Downloads and decodes synchronously, so this blocks the calling thread for the length of
        // the request.
        Bitmap bitmap = getImageFromUrl(url);
        if (bitmap == null) {
            return "";
        }
        File file = new File(dir, name + ".png");
        FileOutputStream out = null;
        try {
            // Creates missing parent directories; an existing file of the same name is
            // overwritten.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtils.e(TAG, "saveImageToStorage: " + e.getMessage());
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
