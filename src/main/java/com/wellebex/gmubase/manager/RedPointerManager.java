/*
 * Creates and drives badge views on the four navigation-bar buttons of a page. register fills a
 * caller-supplied array with badges. The per-index mShown flags remember which badges were
 * requested, and mViewAppear decides whether a newly shown badge becomes visible at once.
 * hideRedPointer and the no-argument showRedPointer hide all badges and restore the requested ones
 * as page visibility changes. unRegister drops the array so later calls do nothing.
 */
package com.wellebex.gmubase.manager;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.NavBarLayout;

import org.json.JSONObject;

/**
 * 导航栏按钮上的红点。下标：0、1为右按钮1、2，2、3为左按钮1、2。
 * 页面不可见时红点隐藏，页面再次可见时恢复。
 */
public class RedPointerManager {

    private BadgeRedView[] mRedPointViews;
    /**
     * Per-index record of badges that showRedPointer(badges, index) set and deleteRedPointer has
     * not cleared. It survives hiding, so the no-argument showRedPointer can restore them.
     */
    private final boolean[] mShown = new boolean[4];
    private int mTagKeyId;
    private boolean mViewAppear;

    public RedPointerManager() {
    }

    /**
     * 为导航栏的四个按钮各建一个红点，填入views
     */
    public void register(FragmentActivity activity, NavBarLayout header, BadgeRedView[] views) {
        if (activity == null || header == null || views == null) {
            return;
        }
        mRedPointViews = views;
        View[] targets = new View[]{header.getRightBtn1(), header.getRightBtn2(), header.getLeftBtn1(), header.getLeftBtn2()};
        // Fills views in place, so the caller's array and mRedPointViews are the same object. A
        // missing button leaves its slot untouched, and isValid later rejects that index if the
        // slot is null.
        for (int i = 0; i < targets.length && i < views.length; i++) {
            if (targets[i] == null) {
                continue;
            }
            BadgeRedView badgeRedView = new BadgeRedView(activity);
            badgeRedView.setTargetView(targets[i]);
            badgeRedView.setVisibility(View.GONE);
            views[i] = badgeRedView;
        }
    }

    public void setViewAppear(boolean appear) {
        mViewAppear = appear;
    }

    /**
     * 页面可见时恢复已添加的红点
     */
    public void showRedPointer() {
        if (mRedPointViews == null) {
            return;
        }
        for (int i = 0; i < mRedPointViews.length && i < mShown.length; i++) {
            if (mShown[i] && mRedPointViews[i] != null) {
                mRedPointViews[i].setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideRedPointer() {
        if (mRedPointViews == null) {
            return;
        }
        for (BadgeRedView view : mRedPointViews) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 显示红点；badges带text时显示数字，否则显示小圆点
     */
    public void showRedPointer(JSONObject badges, int index) {
        if (!isValid(index)) {
            return;
        }
        BadgeRedView view = mRedPointViews[index];
        String text = badges == null ? "" : badges.optString("text");
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setTextColor(Color.parseColor("#ffffff"));
            view.setRedPointTextSize(9f);
            view.setRedPointPadding(5, 1, 5, 1);
            view.setBackground(9, Color.parseColor("#d3321b"));
        } else {
            // Without text, the badge shows "0" in the same colour as its small background, so it
            // reads as a plain dot.
            view.setText("0");
            view.setRedPointTextSize(5f);
            view.setTextColor(Color.parseColor("#d3321b"));
            view.setRedPointPadding(3, 1, 3, 1);
            view.setBackground(5, Color.parseColor("#d3321b"));
        }
        mShown[index] = true;
        // While the page is hidden the badge stays gone but mShown keeps it, so the next
        // no-argument showRedPointer call reveals it.
        if (mViewAppear) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 给红点记下标记值，移除按钮时据此判断
     */
    public void setRedPointTag(int tagKeyId, int index, String markValue) {
        if (!isValid(index)) {
            return;
        }
        // Only the last tag key id is kept, and deleteRedPointer clears the tag under that key. A
        // value of zero means no tag has been set yet, so nothing is cleared.
        mTagKeyId = tagKeyId;
        mRedPointViews[index].setTag(tagKeyId, markValue);
    }

    public void deleteRedPointer(int index) {
        if (!isValid(index)) {
            return;
        }
        mShown[index] = false;
        mRedPointViews[index].setVisibility(View.GONE);
        if (mTagKeyId != 0) {
            mRedPointViews[index].setTag(mTagKeyId, null);
        }
    }

    public void unRegister() {
        hideRedPointer();
        mRedPointViews = null;
    }

    private boolean isValid(int index) {
        return mRedPointViews != null && index >= 0 && index < mRedPointViews.length && index < mShown.length
                && mRedPointViews[index] != null;
    }
}
