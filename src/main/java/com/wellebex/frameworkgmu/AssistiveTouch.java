/*
 * Adds a draggable floating button to the given layout that opens a configured url on tap. init
 * builds the ImageView, pins it to the parent's bottom-end corner, and installs a touch listener
 * that moves it by translation once the finger passes the touch slop. A gesture that never moved
 * is turned into a click, which GmuManager handles by opening the url.
 */
package com.wellebex.frameworkgmu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.BaseConstraintLayout;

import org.json.JSONObject;

/**
 * 悬浮球：可拖动的悬浮按钮，点击打开配置(assistivetouch)的url
 */
public class AssistiveTouch {

    private final Activity mActivity;
    private final BaseConstraintLayout mParent;
    private ImageView mButton;

    public AssistiveTouch(Activity activity, BaseConstraintLayout parent) {
        mActivity = activity;
        mParent = parent;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init(JSONObject config) {
        if (mActivity == null || mParent == null || config == null) {
            return;
        }
        // optString gives "" for a missing key, and the click handler ignores an empty url.
        final String url = config.optString("url");
        int size = GmuUtils.dip2px(mActivity, 48);
        mButton = new ImageView(mActivity);
        mButton.setId(View.generateViewId());
        mButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable icon = null;
        // When no icon is named, or the drawable fails to load, a semi-transparent black circle is
        // used.
        if (!TextUtils.isEmpty(config.optString("icon"))) {
            icon = GmuUtils.getDrawable(mActivity, GmuManager.getInstance().getGMUIconDirectory(config.optString("icon")));
        }
        if (icon == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor("#99000000"));
            icon = circle;
        }
        mButton.setImageDrawable(icon);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(size, size);
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightMargin = GmuUtils.dip2px(mActivity, 16);
        // The end margin is what the end constraint uses; both margins get the same 16 dp.
        params.setMarginEnd(params.rightMargin);
        params.bottomMargin = GmuUtils.dip2px(mActivity, 120);
        mParent.addView(mButton, params);

        final int touchSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
        mButton.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY, startTransX, startTransY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view moves under the finger,
                        // which would shift view-relative ones.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startTransX = v.getTranslationX();
                        startTransY = v.getTranslationY();
                        moved = false;
                        // Consuming DOWN is required to receive the MOVE and UP of the same
                        // gesture.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // Once moved is set, the button follows the finger even inside the slop.
                        // With a slop of 8 px, dx 5 leaves it still, while dx 12 sets translationX
                        // to its start plus 12.
                        if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            moved = true;
                            v.setTranslationX(startTransX + dx);
                            v.setTranslationY(startTransY + dy);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The listener consumes every event, so the view's own click detection
                        // never runs; performClick stands in for it on a tap.
                        if (!moved) {
                            v.performClick();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(url)) {
                    GmuManager.getInstance().openGmu(mActivity, url);
                }
            }
        });
    }
}
