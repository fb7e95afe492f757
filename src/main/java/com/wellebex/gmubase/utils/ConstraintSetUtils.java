/*
 * Updates chosen margins of a view's existing margin layout params in place and reapplies them.
 * Sides passed as Integer.MIN_VALUE are left unchanged.
 */
package com.wellebex.gmubase.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * 设置视图外边距
 */
public class ConstraintSetUtils {

    /**
     * 依次为左、上、右、下外边距（布局参数使用起始/结束边距时左右同时写入它们）；
     * Integer.MIN_VALUE 表示该边保持不变
     */
    public static void setViewMargin(View view, int left, int top, int right, int bottom) {
        // A null view, or a view whose params carry no margins, is ignored without error.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (left != Integer.MIN_VALUE) {
            params.leftMargin = left;
            // When start/end margins are in use they take precedence over left/right at layout, so
            // the value is mirrored into start as well.
            if (params.isMarginRelative()) {
                params.setMarginStart(left);
            }
        }
        if (top != Integer.MIN_VALUE) {
            params.topMargin = top;
        }
        if (right != Integer.MIN_VALUE) {
            params.rightMargin = right;
            if (params.isMarginRelative()) {
                params.setMarginEnd(right);
            }
        }
        if (bottom != Integer.MIN_VALUE) {
            params.bottomMargin = bottom;
        }
        // Setting the params again requests a new layout so the changed margins take effect.
        view.setLayoutParams(params);
    }
}
