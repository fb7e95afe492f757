package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.wellebex.gmubase.R;

/**
 * The page part of a page activity: the content the pages are put in and the footer under it
 * (the tab bar of the main page). The footer is kept even when a caller moves it elsewhere.
 */
public class PageLayout extends ConstraintLayout {

    private LinearLayout mContent;
    private ViewGroup mFooter;
    private boolean mContentTouchAble = true;

    public PageLayout(Context context) {
        super(context);
    }

    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = findViewById(R.id.hlgb_page_content);
        mFooter = findViewById(R.id.hlgb_page_footer);
    }

    public LinearLayout getContent() {
        return mContent;
    }

    public ViewGroup getFooter() {
        return mFooter;
    }

    public void hideFooter() {
        mFooter.setVisibility(View.GONE);
    }

    /**
     * Adds the view at the bottom start corner, giving it an id if it has none.
     */
    public void addViewToBottomStart(View view) {
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
        LayoutParams params;
        if (view.getLayoutParams() instanceof LayoutParams) {
            params = (LayoutParams) view.getLayoutParams();
        } else {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        params.bottomToBottom = LayoutParams.PARENT_ID;
        params.startToStart = LayoutParams.PARENT_ID;
        addView(view, params);
    }

    public boolean getContentTouchAble() {
        return mContentTouchAble;
    }

    /**
     * While false, touches stop here and never reach the page.
     */
    public void setContentTouchAble(boolean touchAble) {
        mContentTouchAble = touchAble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mContentTouchAble || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mContentTouchAble || super.onTouchEvent(event);
    }
}
