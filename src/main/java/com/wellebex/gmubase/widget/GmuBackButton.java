/*
 * A button that takes over its background: setBackgroundResource and setBackgroundDrawable store
 * the image in mDrawable instead of passing it to the base view. onDraw then paints that image on
 * top of the button's own content, inside the padding box. The image is placed through mMatrix,
 * which applyScaleType rebuilds on every draw from the chosen ImageView.ScaleType, FIT_START by
 * default. Because the matrix is recomputed each frame, setScaleType and the background setters
 * only need to invalidate.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

/**
 * gmu后退按钮。
 */
public class GmuBackButton extends AppCompatButton {

    public GmuBackButton(Context context) {
        super(context);
    }

    public GmuBackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GmuBackButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置背景资源
     * @param resid 背景资源ID
     */
    @Override
    public void setBackgroundResource(int resid) {
        // The base background is never set here; resource id 0, or any exception while loading the
        // drawable, clears mDrawable instead.
        if (resid != 0) {
            try {
                mDrawable = ContextCompat.getDrawable(getContext(), resid);
                invalidate();
            } catch (Exception e) {
                mDrawable = null;
            }
        } else {
            mDrawable = null;
        }
    }

    /**
     * 设置背景图片
     * @param drawable 背景图片
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // Null is accepted and simply stops the image from being drawn.
        mDrawable = drawable;
        invalidate();
    }

    /**
     * 用于重绘返回按钮
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after super.onDraw, so the image sits over the button's text.
        super.onDraw(canvas);
        if (mDrawable != null) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();
            // Content box excludes padding: a width of 100 with left and right padding of 10 each
            // gives 80.
            int contentWidth = getWidth() - paddingLeft - paddingRight;
            int contentHeight = getHeight() - paddingTop -
                    paddingBottom;
            // Nothing is drawn when the padding leaves no positive width or height.
            if (contentWidth > 0 && contentHeight > 0) {
                // The reset is required because the CENTER branch only post-translates; without
                // it, offsets from earlier frames would pile up, and the early return in
                // applyScaleType relies on an identity matrix.
                mMatrix.reset();
                applyScaleType(mDrawable, contentWidth, contentHeight);
                canvas.save();
                canvas.translate(paddingLeft, paddingTop);
                canvas.concat(mMatrix);
                // Bounds at the intrinsic size make the scale factors computed in applyScaleType
                // match what is drawn.
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
                        mDrawable.getIntrinsicHeight());
                mDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * 如果有背景图，缩放适配
     * @param drawable 背景图片
     * @param width 宽度
     * @param height 高度
     */
    private void applyScaleType(Drawable drawable, int width, int height) {
        int dWidth = drawable.getIntrinsicWidth();
        int dHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size keep the identity matrix and are not fitted.
        if (dWidth <= 0 || dHeight <= 0) {
            return;
        }
        switch (mScaleType) {
            // Stretches each axis independently: an 80x40 box with a 20x20 image scales by 4 and
            // 2.
            case FIT_XY: {
                float sx = (float) width / (float) dWidth;
                float sy = (float) height / (float) dHeight;
                mMatrix.setScale(sx, sy);
                break;
            }
            // Uniform scale by the smaller ratio, pinned to the top-left: 20x20 in 80x40 gives s =
            // 2, so the image is 40x40 at (0,0).
            case FIT_START: {
                float sx = (float) width / (float) dWidth;
                float sy = (float) height / (float) dHeight;
                float s = Math.min(sx, sy);
                mMatrix.setScale(s, s);
                break;
            }
            case FIT_END: {
                float sx = (float) width / (float) dWidth;
                float sy = (float) height / (float) dHeight;
                float s = Math.min(sx, sy);
                mMatrix.setScale(s, s);
                // Shifts the scaled image to the bottom-right: the same 40x40 result lands at
                // (40,0).
                mMatrix.postTranslate(width - dWidth * s, height - dHeight * s);
                break;
            }
            // No scaling: 20x20 in 80x40 is offset by (30,10); an image larger than the box gets
            // negative offsets.
            case CENTER: {
                mMatrix.postTranslate((width - dWidth) * 0.5f,
                        (height - dHeight) * 0.5f);
                break;
            }
            case CENTER_CROP: {
                float sx = (float) width / (float) dWidth;
                float sy = (float) height / (float) dHeight;
                // The larger ratio fills the box: s = 4 makes the image 80x80, shifted to (0,-20)
                // so it stays centred.
                float s = Math.max(sx, sy);
                mMatrix.setScale(s, s);
                mMatrix.postTranslate((width - dWidth * s) * 0.5f,
                        (height - dHeight * s) * 0.5f);
                break;
            }
            case CENTER_INSIDE: {
                float sx = (float) width / (float) dWidth;
                float sy = (float) height / (float) dHeight;
                // Never enlarges: min(1, 2) keeps 20x20, centred at (30,10); images larger than
                // the box shrink as in FIT_CENTER.
                float s = Math.min(1.0f, Math.min(sx, sy));
                mMatrix.setScale(s, s);
                mMatrix.postTranslate((width - dWidth * s) * 0.5f,
                        (height - dHeight * s) * 0.5f);
                break;
            }
            // FIT_CENTER and any other type, such as MATRIX: s = 2 gives a 40x40 image centred at
            // (20,0).
            case FIT_CENTER:
            default: {
                float sx = (float) width / (float) dWidth;
                float sy = (float) height / (float) dHeight;
                float s = Math.min(sx, sy);
                mMatrix.setScale(s, s);
                mMatrix.postTranslate((width - dWidth * s) * 0.5f,
                        (height - dHeight * s) * 0.5f);
                break;
            }
        }
    }

    /**
     * Takes effect on the next draw, because onDraw rebuilds the matrix from mScaleType.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
        invalidate();
    }

    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_START;
    private final Matrix mMatrix = new Matrix();
    private Drawable mDrawable;
}
