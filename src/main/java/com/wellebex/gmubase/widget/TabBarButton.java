/*
 * A vertical, centered LinearLayout that stacks a 24dp square ImageView above a TextView with a
 * 2dp top margin. Callers style both children through the getters. hideImage collapses the icon so
 * that only the title takes space, and setWidth caps the title's width but leaves the layout's own
 * width alone.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * TabBar上的普通Tab按钮：图标在上，标题在下
 */
public class TabBarButton extends LinearLayout {

    private final ImageView mButtonImage;
    private final TextView mButtonText;

    public TabBarButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // dp() truncates the pixel value, so 24dp at density 1.5 is 36px and 2dp at density 2.75
        // is 5px.
        int iconSize = dp(24);
        mButtonImage = new ImageView(context);
        mButtonImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mButtonImage, new LayoutParams(iconSize, iconSize));
        mButtonText = new TextView(context);
        mButtonText.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(2);
        addView(mButtonText, textParams);
    }

    public TextView getButtonText() {
        return mButtonText;
    }

    public ImageView getButtonImage() {
        return mButtonImage;
    }

    /**
     * 没有图标时只显示标题
     */
    public void hideImage() {
        // The drawable is cleared as well as hidden, so the view holds no image if it is made
        // visible again.
        mButtonImage.setImageDrawable(null);
        mButtonImage.setVisibility(View.GONE);
    }

    /**
     * Tab的宽度：标题最多占满这个宽度，超出部分省略
     */
    public void setWidth(int width) {
        // Only the title gets a maximum width; the icon and the layout's own width are not
        // affected.
        mButtonText.setMaxWidth(width);
    }

    private int dp(float value) {
        // applyDimension returns a float, and the int cast drops the fraction rather than
        // rounding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
