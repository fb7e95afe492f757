/*
 * Draws a semi-transparent overlay with a clear, centered viewfinder rectangle. Its width is the
 * view width times swRatio, and its height is that width divided by aspectRatio. An optional
 * drawable is stretched into the rectangle, and a white 2dp border goes around it. Each setter
 * invalidates so the next draw uses the new values.
 */
package com.wellebex.imageacquisition.mutilimagechoose.customcamerax

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * 相机遮罩：半透明遮罩层中间留出取景框，取景框宽度为控件宽度乘以宽比例，高度按宽高比计算，居中显示，
 * 可在取景框内绘制背景图。
 */
class CustomCameraMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** 宽比例 */
    private var swRatio = 0.8

    /** 宽高比 */
    private var aspectRatio = 1.0

    private var maskDrawable: Drawable? = null

    private val maskPaint = Paint().apply {
        color = Color.parseColor("#99000000")
        style = Paint.Style.FILL
    }

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // A 2dp stroke converted to pixels once, when the view is created.
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setCameraSWRatio(ratio: Double) {
        swRatio = ratio
        invalidate()
    }

    fun setCameraAspectRatio(ratio: Double) {
        aspectRatio = ratio
        invalidate()
    }

    fun setMaskDrawable(drawable: Drawable) {
        maskDrawable = drawable
        invalidate()
    }

    /**
     * 取景框在控件中的位置
     */
    fun getMaskRect(): Rect {
        // Width 1000, height 1600, swRatio 0.8 and aspectRatio 1.5 give 800x533, left 100, top
        // 533, so the rect is (100,533,900,1066).
        val maskWidth = (width * swRatio).toInt()
        // A zero or negative aspect ratio falls back to a square frame.
        val maskHeight = if (aspectRatio > 0) (maskWidth / aspectRatio).toInt() else maskWidth
        val left = (width - maskWidth) / 2
        // If the frame is taller than the view, top goes negative and the frame extends past the
        // view's edges.
        val top = (height - maskHeight) / 2
        return Rect(left, top, left + maskWidth, top + maskHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = getMaskRect()
        // 取景框四周的遮罩
        canvas.drawRect(0f, 0f, width.toFloat(), rect.top.toFloat(), maskPaint)
        canvas.drawRect(0f, rect.bottom.toFloat(), width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, rect.top.toFloat(), rect.left.toFloat(), rect.bottom.toFloat(), maskPaint)
        canvas.drawRect(rect.right.toFloat(), rect.top.toFloat(), width.toFloat(), rect.bottom.toFloat(), maskPaint)
        maskDrawable?.let {
            // Bounds are reset on every draw, so the drawable always fills the current frame,
            // stretched if needed.
            it.bounds = rect
            it.draw(canvas)
        }
        // The border is drawn last so it sits above the drawable. The stroke is centered on the
        // frame's edges.
        canvas.drawRect(rect, framePaint)
    }
}
