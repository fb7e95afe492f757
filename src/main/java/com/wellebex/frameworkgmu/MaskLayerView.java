/*
 * A plain view that consumes every touch it receives, so touches landing on it never reach views
 * underneath.
 */
package com.wellebex.frameworkgmu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * 侧滑菜单打开时覆盖在页面上的黑色遮罩，遮罩下的页面不再接收点击
 */
public class MaskLayerView extends View {

    public MaskLayerView(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
