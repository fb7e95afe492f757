/*
 * Shrinks an image file in place so its short side is at most 1080 and its long side at most 1920.
 * It reads only the bounds first, then decodes with a power-of-two sample size and scales exactly
 * to the target. The result is written over the same path as JPEG at quality 90. Any exception is
 * logged, not thrown.
 */
package com.wellebex.imageacquisition.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.wellebex.gmubase.utils.LogUtils
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

object ImageUtils {
    private const val TAG = "ImageUtils"
    private const val MAX_SHORT_SIDE = 1080
    private const val MAX_LONG_SIDE = 1920

    /**
     * 将图片压缩到1080p以内（短边不超过1080，长边不超过1920），原路径覆盖保存。
     * 已在1080p以内的图片保持不变。
     */
    @JvmStatic
    fun compressImageTo1080p(path: String) {
        try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds, only the size is read and no pixels are loaded.
            BitmapFactory.decodeFile(path, options)
            val srcWidth = options.outWidth
            val srcHeight = options.outHeight
            if (srcWidth <= 0 || srcHeight <= 0) {
                LogUtils.e(TAG, "compressImageTo1080p 无法读取图片: $path")
                return
            }
            // For 4000x3000, the short-side ratio is 0.36 and the long-side ratio is 0.48, so the
            // smaller one, 0.36, gives 1440x1080.
            val scale = min(
                MAX_SHORT_SIDE.toFloat() / min(srcWidth, srcHeight),
                MAX_LONG_SIDE.toFloat() / max(srcWidth, srcHeight)
            )
            if (scale >= 1f) {
                return
            }
            val dstWidth = max(1, (srcWidth * scale).toInt())
            val dstHeight = max(1, (srcHeight * scale).toInt())
            var sampleSize = 1
            // For 4000x3000 to 1440x1080, sample size 2 gives 2000x1500, which is still at least
            // the target, and 4 would give 1000, so 2 is kept. The decoded image never falls below
            // the target.
            while (srcWidth / (sampleSize * 2) >= dstWidth && srcHeight / (sampleSize * 2) >= dstHeight) {
                sampleSize *= 2
            }
            val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: return
            val scaled = Bitmap.createScaledBitmap(decoded, dstWidth, dstHeight, true)
            // createScaledBitmap may return the same bitmap, so only a distinct source is
            // recycled.
            if (scaled != decoded) {
                decoded.recycle()
            }
            // Opening the stream truncates the original file, and it is rewritten as JPEG whatever
            // its earlier format; use() closes the stream.
            FileOutputStream(File(path)).use {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            scaled.recycle()
        } catch (e: Exception) {
            LogUtils.e(TAG, "compressImageTo1080p 出错", e)
        }
    }
}
