/*
 * Covers the fragment's root view with a full-size view that draws the watermark text from the
 * main configuration repeatedly on a rotated grid. Nothing is added when the text is missing or
 * empty, or when the root is not a ViewGroup.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.manager.GmuManager;

/**
 * 页面水印：主配置 config.watermark 有文本时，在页面视图上铺一层倾斜的半透明文字
 */
public class WaterMarkViewUtils {

    public static void addWatermarkView(Fragment fragment) {
        Object text = JSONUtil.getJsonData(GmuManager.getInstance().loadGmuConfig("main"), "config.watermark");
        if (text == null || TextUtils.isEmpty(text.toString()) || !(fragment.getView() instanceof ViewGroup)) {
            return;
        }
        ViewGroup root = (ViewGroup) fragment.getView();
        View watermark = new WatermarkView(root.getContext(), text.toString());
        // Added as the last child, filling the parent.
        root.addView(watermark, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class WatermarkView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mText;

        WatermarkView(Context context, String text) {
            super(context);
            mText = text;
            // Alpha 40 of 255 gives black at about 16 percent opacity.
            mPaint.setColor(Color.argb(40, 0, 0, 0));
            mPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Example: text 100 px wide at a size of 42 px gives columns 200 px apart and rows 252
            // px apart.
            float stepX = mPaint.measureText(mText) * 2;
            float stepY = mPaint.getTextSize() * 6;
            canvas.save();
            canvas.rotate(-30, getWidth() / 2f, getHeight() / 2f);
            // Both ranges run from minus one size to two sizes, so the grid, rotated 30 degrees
            // about the centre, still reaches every corner.
            for (float y = -getHeight(); y < getHeight() * 2; y += stepY) {
                for (float x = -getWidth(); x < getWidth() * 2; x += stepX) {
                    canvas.drawText(mText, x, y, mPaint);
                }
            }
            canvas.restore();
        }
    }
}
