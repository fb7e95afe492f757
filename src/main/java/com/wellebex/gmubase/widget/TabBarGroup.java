/*
 * A FragmentGroup whose direct children act as tabs. Every added child gets the shared click
 * listener, which maps the clicked view to a child index and calls setChecked. setChecked lets the
 * listener veto the change by View id, then marks only the chosen child selected, plays that
 * index's animation and reports afterTabChanged. mCheckedId and the per-index animations are reset
 * by removeAllViews.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * 底部(水平)或左侧(垂直)的TabBar：子View为各个Tab按钮，点击或 setChecked 选中一个Tab。
 * 选中时先以View id回调 ITabBarCallback.beforeTabChange(原选中id, 新选中id)，回调返回true则不切换，
 * 切换后回调 afterTabChanged；
 * 被 BadgeRedView 包在 FrameLayout 里的Tab以其第一个子View的id为准。
 */
public class TabBarGroup extends FragmentGroup {

    private FragmentGroup.ITabBarCallback mOnCheckedChangeListener;
    /**
     * -1 means no tab is checked. It is also the id that tabId gives for an out-of-range index.
     */
    private int mCheckedId = -1;
    /**
     * Keyed by child position, not by id, so reordering children leaves each animation on its old
     * position.
     */
    private final HashMap<Integer, Animation> mButtonAnimations = new HashMap<>();

    private final OnClickListener mChildClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // 点击可能来自被包裹的Tab按钮，向上找到本组的直接子View
            View child = v;
            ViewParent parent = child.getParent();
            // Climbs until the parent is this group, null, or not a View. If the group is never
            // reached, indexOfChild gives -1 and the click is ignored.
            while (parent != null && parent != TabBarGroup.this && parent instanceof View) {
                child = (View) parent;
                parent = child.getParent();
            }
            int index = indexOfChild(child);
            if (index >= 0) {
                setChecked(index);
            }
        }
    };

    public TabBarGroup(Context context) {
        super(context);
    }

    public TabBarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(FragmentGroup.ITabBarCallback listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * 选中第index个子View；index超出范围时以id -1回调，不选中任何Tab
     */
    public void setChecked(int index) {
        // With 3 children, index 5 gives a null child and id -1, and the loop below deselects
        // every child because i never equals 5.
        View child = (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
        int newId = tabId(child);
        // The veto comes before any state change, so returning true leaves mCheckedId and each
        // child's selection untouched.
        if (mOnCheckedChangeListener != null && mOnCheckedChangeListener.beforeTabChange(mCheckedId, newId)) {
            return;
        }
        mCheckedId = newId;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        // The lookup is by index. The animation only plays when the index matched a real child.
        Animation animation = mButtonAnimations.get(index);
        if (child != null && animation != null) {
            child.startAnimation(animation);
        }
        if (mOnCheckedChangeListener != null) {
            // This is also called when the same tab is checked again, since old and new ids are
            // never compared.
            mOnCheckedChangeListener.afterTabChanged(this);
        }
    }

    /**
     * 选中第index个Tab时播放的动画
     */
    public void setButtonAnimation(int index, Animation animation) {
        if (animation == null) {
            mButtonAnimations.remove(index);
        } else {
            mButtonAnimations.put(index, animation);
        }
    }

    private static int tabId(View child) {
        if (child == null) {
            return -1;
        }
        // A FrameLayout with no children falls through and uses its own id.
        if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() > 0) {
            return ((FrameLayout) child).getChildAt(0).getId();
        }
        return child.getId();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Replaces any click listener the child already had.
        child.setOnClickListener(mChildClickListener);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Cleared so the next setChecked reports -1 as the previous id.
        mCheckedId = -1;
        mButtonAnimations.clear();
    }
}
