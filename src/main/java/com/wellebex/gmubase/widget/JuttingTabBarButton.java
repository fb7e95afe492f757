/*
 * A raised tab button built from an image and a single-line caption in a RelativeLayout. The
 * caption is pinned to the bottom centre, and the image fills the space above it. Selecting the
 * button plays an optional animation on the image only.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 凸起的Tab按钮：浮在TabBar之上，图片在上(直接位于RelativeLayout中)，标题贴底
 */
public class JuttingTabBarButton extends RelativeLayout {

    private final ImageView mImage;
    private final TextView mText;
    private Animation mButtonAnimation;

    public JuttingTabBarButton(Context context) {
        super(context);
        mText = new TextView(context);
        mText.setId(View.generateViewId());
        mText.setGravity(Gravity.CENTER);
        mText.setSingleLine(true);
        mText.setTextSize(12);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(ALIGN_PARENT_BOTTOM);
        textParams.addRule(CENTER_HORIZONTAL);
        addView(mText, textParams);

        mImage = new ImageView(context);
        mImage.setId(View.generateViewId());
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The MATCH_PARENT height is bounded by the ABOVE rule, so the image stretches from the
        // top down to the caption and is scaled to fit inside that space.
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.addRule(ALIGN_PARENT_TOP);
        imageParams.addRule(CENTER_HORIZONTAL);
        // Refers to the caption's id, which is why the caption is created and given an id before
        // the image.
        imageParams.addRule(ABOVE, mText.getId());
        addView(mImage, imageParams);
    }

    public TextView getText() {
        return mText;
    }

    public ImageView getImage() {
        return mImage;
    }

    public void setImageDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    /**
     * 选中时播放的动画
     */
    public void setButtonAnimation(Animation animation) {
        mButtonAnimation = animation;
    }

    /**
     * 选中本按钮：播放动画
     */
    public void performAnimation() {
        performAnimation(true);
    }

    /**
     * @param play true 播放动画；false 停止动画回到原状
     */
    public void performAnimation(boolean play) {
        // With no animation set, even play=true takes the else branch and only clears any running
        // animation.
        if (play && mButtonAnimation != null) {
            mImage.startAnimation(mButtonAnimation);
        } else {
            mImage.clearAnimation();
        }
    }
}
