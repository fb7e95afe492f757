/*
 * A text badge that draws over another view. setTargetView wraps the target in a new FrameLayout
 * that takes the target's old slot and layout params, with the badge layered on top. The other
 * setters take dp values and convert them with the screen density before applying them. Gravity
 * and margins live in the badge's FrameLayout params, which are reused when the badge is added to
 * the container, so they can be set before or after attaching.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 红点/数字角标。setTargetView 把目标View原地换成 FrameLayout[目标, 角标]，
 * 角标按 setBadgeGravity/setBadgeMargin(dp) 摆放在目标之上。
 */
public class BadgeRedView extends TextView {

    public BadgeRedView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // The default corner is top end, the same as the fallback in badgeParams.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
    }

    public void setRedPointTextSize(float sizeSp) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    /**
     * 内边距，单位dp
     */
    public void setRedPointPadding(int left, int top, int right, int bottom) {
        setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * 圆角背景
     *
     * @param radius 圆角半径，单位dp
     * @param color  背景色
     */
    public void setBackground(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(radius));
        drawable.setColor(color);
        // Calls the platform setBackground(Drawable) overload, not this (int, int) one.
        setBackground(drawable);
    }

    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = badgeParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * 外边距，单位dp
     */
    public void setBadgeMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = badgeParams();
        params.leftMargin = dp(left);
        params.topMargin = dp(top);
        params.rightMargin = dp(right);
        params.bottomMargin = dp(bottom);
        setLayoutParams(params);
    }

    /**
     * 把角标挂到目标View上：目标在其父View中的位置由一个 FrameLayout 取代(沿用目标的布局参数)，
     * FrameLayout 的第0个子View是目标，第1个是角标
     */
    public void setTargetView(View target) {
        // Detaches the badge from any earlier container so it can be added again; a null target or
        // one without a ViewGroup parent then leaves the badge detached.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null) {
            return;
        }
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup parentGroup = (ViewGroup) parent;
        // The index must be read before removeView, because afterwards the target is no longer a
        // child of this parent.
        int index = parentGroup.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parentGroup.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added second, so it draws above the target.
        container.addView(this, badgeParams());
        if (targetParams != null) {
            parentGroup.addView(container, index, targetParams);
        } else {
            parentGroup.addView(container, index);
        }
    }

    private FrameLayout.LayoutParams badgeParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Reuses the badge's current params so earlier gravity or margin changes survive.
        if (params instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) params;
        }
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
    }

    private int dp(float value) {
        // Truncates toward zero: 5 dp at density 2.75 gives 13.75, hence 13 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
