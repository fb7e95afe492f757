/*
 * A FrameLayout that takes over a downward drag once the finger passes the touch slop and canPull
 * agrees. Interception and onTouchEvent share mDownY and mDragging. While dragging, the first
 * child is translated by half the finger travel. On release past the threshold, the content is
 * held at the threshold, onRefresh runs and mRefreshing blocks new pulls until stopRefresh.
 * stopLoadMore only resets the offset.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 下拉刷新容器：内容在顶部时向下拖动超过阈值并松开，回调onRefresh，
 * 直到stopRefresh()才能再次刷新。
 */
public class XPullRefreshView extends FrameLayout {

    /**
     * 下拉刷新的回调，以及内容是否已在顶部
     */
    public interface IPullRefreshListener {
        void onRefresh();

        /**
         * @return true 内容已到顶部，可下拉刷新
         */
        Boolean computeScrollVerticalDistance();
    }

    private IPullRefreshListener mListener;
    /**
     * When false, canPull refuses every drag, but an offset already applied stays until a stop
     * call or the gesture ends.
     */
    private boolean mPullRefreshEnable = true;
    private boolean mRefreshing;
    /**
     * True while this container owns the current gesture; each ACTION_DOWN resets it.
     */
    private boolean mDragging;
    private float mDownY;
    private final int mTouchSlop;

    public XPullRefreshView(Context context) {
        this(context, null);
    }

    public XPullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullRefreshListener(IPullRefreshListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void stopRefresh() {
        mRefreshing = false;
        moveContent(0);
    }

    public void stopLoadMore() {
        moveContent(0);
    }

    private int getRefreshDistance() {
        // 60dp in pixels; at density 3 this is 180px.
        return (int) (60 * getResources().getDisplayMetrics().density);
    }

    private boolean canPull() {
        // Boolean.TRUE.equals treats a null answer from the listener as "not at top".
        return mPullRefreshEnable && !mRefreshing && mListener != null
                && Boolean.TRUE.equals(mListener.computeScrollVerticalDistance());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward moves beyond the slop can start a drag. Once this returns true,
                // the rest of the gesture goes to onTouchEvent.
                if (!mDragging && ev.getY() - mDownY > mTouchSlop && canPull()) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 内容没有接收按下时，由本容器接收后续的拖动
                mDownY = event.getY();
                mDragging = false;
                // Returning canPull here decides whether this container receives the rest of a
                // gesture that no child accepted.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && event.getY() - mDownY > mTouchSlop && canPull()) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Half the finger travel, so a 300px drag moves the content 150px. max() keeps
                    // the content from moving above its resting place when the finger goes above
                    // the start.
                    moveContent(Math.max(0f, (event.getY() - mDownY) / 2));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                // At density 3 the threshold is 180px, so the finger must travel at least 360px.
                // Shorter drags snap back.
                if ((event.getY() - mDownY) / 2 >= getRefreshDistance()) {
                    mRefreshing = true;
                    moveContent(getRefreshDistance());
                    // Dragging could only start through canPull, which needed a listener at that
                    // time. The content stays at the threshold until stopRefresh.
                    mListener.onRefresh();
                } else {
                    moveContent(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // A cancelled gesture always snaps the content back and ends the drag.
                moveContent(0);
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only while dragging.
                return mDragging;
        }
    }

    private void moveContent(float offset) {
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            // Only the first child moves. A translation does not change layout, so the other
            // children stay put.
            content.setTranslationY(offset);
        }
    }
}
