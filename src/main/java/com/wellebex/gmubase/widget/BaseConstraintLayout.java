package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.wellebex.gmubase.R;

/**
 * The root layout of a page activity (status bar part, filler, container) and the container in
 * it that holds the header and the page layout. Views added to it always get an id, because
 * callers connect them with ConstraintSet.
 */
public class BaseConstraintLayout extends ConstraintLayout {

    private int mStatusBarColor;

    public BaseConstraintLayout(Context context) {
        super(context);
    }

    public BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The container with the header and the page; the container itself answers itself.
     */
    public BaseConstraintLayout getContainer() {
        return findViewById(R.id.hlgb_base_container);
    }

    public View getStatusbarContent() {
        return findViewById(R.id.hlgb_base_statusbar_content);
    }

    /**
     * The view under the status bar part that carries the header colour.
     */
    public View getFillEmptyPositionView() {
        return findViewById(R.id.hlgb_base_fill_empty_position);
    }

    public int getStatusBarColor() {
        return mStatusBarColor;
    }

    public void setStatusBarColor(int color) {
        mStatusBarColor = color;
        View statusbarContent = getStatusbarContent();
        if (statusbarContent != null) {
            statusbarContent.setBackgroundColor(color);
        }
    }

    /**
     * Adds the view as a direct child covering this whole layout.
     */
    public void addViewToFullContent(View view) {
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
        LayoutParams params = new LayoutParams(0, 0);
        params.topToTop = LayoutParams.PARENT_ID;
        params.bottomToBottom = LayoutParams.PARENT_ID;
        params.startToStart = LayoutParams.PARENT_ID;
        params.endToEnd = LayoutParams.PARENT_ID;
        addView(view, params);
    }

    /**
     * Scrolls the container's content, so getContainer().getScrollX() becomes (int) x.
     */
    public void scrollContentTo(float x, float y) {
        BaseConstraintLayout container = getContainer();
        if (container != null) {
            container.scrollTo((int) x, (int) y);
        }
    }
}
