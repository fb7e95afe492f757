/*
 * A header bar that inflates its own layout into itself and keeps references to its back button,
 * four side buttons, two titles and the title frame. applyNavigationBarConfig reads a page's JSON
 * style and, through applyItem, fills or hides each side button, so a new config replaces the
 * state the previous one left. setCustomTitleView and recoverDefaultTitleView swap a single custom
 * view with the default title inside the title frame. The mContentTouchAble flag lets the header
 * swallow every touch.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.utils.ImageTool;

import org.json.JSONObject;

/**
 * The header of a page: back button, left buttons 1 and 2, title and second title, right buttons
 * 1 and 2. Each side button sits alone in a FrameLayout. A custom view (the search box) can stand
 * in place of the title.
 */
public class NavBarLayout extends RelativeLayout {

    private GmuBackButton mBackBtn;
    private Button mLeftBtn1;
    private Button mLeftBtn2;
    private Button mRightBtn1;
    private Button mRightBtn2;
    private TextView mTitle;
    private TextView mSecondTitle;
    private View mDefaultTitleView;
    private FrameLayout mTitleFrame;
    private View mCustomTitleView;
    /**
     * Starts true. While false, both touch overrides return true without calling super, so no
     * child sees an event.
     */
    private boolean mContentTouchAble = true;

    public NavBarLayout(Context context) {
        super(context);
        init(context);
    }

    public NavBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this view makes the layout's children descendants of it, which the
        // findViewById calls below rely on. Every other method uses these fields, so both
        // constructors run init.
        LayoutInflater.from(context).inflate(R.layout.hlgb_nav_bar, this, true);
        mBackBtn = findViewById(R.id.hlgb_nav_back);
        mBackBtn.setBackgroundResource(R.drawable.hlgb_nav_back);
        mLeftBtn1 = findViewById(R.id.hlgb_nav_left1);
        mLeftBtn2 = findViewById(R.id.hlgb_nav_left2);
        mRightBtn1 = findViewById(R.id.hlgb_nav_right1);
        mRightBtn2 = findViewById(R.id.hlgb_nav_right2);
        mTitle = findViewById(R.id.hlgb_nav_title);
        mSecondTitle = findViewById(R.id.hlgb_nav_second_title);
        mDefaultTitleView = findViewById(R.id.hlgb_nav_title_default);
        mTitleFrame = findViewById(R.id.hlgb_nav_title_frame);
    }

    public GmuBackButton getBackBtn() {
        return mBackBtn;
    }

    public Button getLeftBtn1() {
        return mLeftBtn1;
    }

    public Button getLeftBtn2() {
        return mLeftBtn2;
    }

    public Button getRightBtn1() {
        return mRightBtn1;
    }

    public Button getRightBtn2() {
        return mRightBtn2;
    }

    public CharSequence getTitle() {
        return mTitle.getText();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * An empty second title hides its line.
     */
    public void setSecondTitle(String secondTitle) {
        mSecondTitle.setText(secondTitle);
        // TextUtils.isEmpty treats null and "" alike, so either one hides the line.
        mSecondTitle.setVisibility(TextUtils.isEmpty(secondTitle) ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts the view in place of the title (the page's search box).
     */
    public void setCustomTitleView(View view) {
        // Only one custom view is kept: the previous one is removed before the new one is added,
        // and the new one fills the whole frame.
        if (mCustomTitleView != null) {
            mTitleFrame.removeView(mCustomTitleView);
        }
        mCustomTitleView = view;
        mDefaultTitleView.setVisibility(View.GONE);
        mTitleFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void recoverDefaultTitleView() {
        if (mCustomTitleView != null) {
            mTitleFrame.removeView(mCustomTitleView);
            mCustomTitleView = null;
        }
        mDefaultTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * While false, touches on the header go nowhere (the side drawer is open).
     */
    public void setContentTouchAble(boolean touchAble) {
        mContentTouchAble = touchAble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: when blocked, super is not called, and returning true sends the gesture
        // to this view's own onTouchEvent instead of a child.
        return !mContentTouchAble || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so while blocked nothing below the header receives
        // it.
        return !mContentTouchAble || super.onTouchEvent(event);
    }

    /**
     * Shows a page's "navigationbar" style: show, backgroundColor, title, subtitle and the items
     * left_item, left_item2, right_item, right_item2 ({icon, title, action}; the action becomes
     * the button's tag). Buttons without an item are hidden. A null config only shows the header.
     */
    public void applyNavigationBarConfig(JSONObject navigationbar) {
        // An empty object makes every opt call fall back to its default: show is true, title and
        // subtitle are empty (so the second line is hidden), and all four buttons are hidden.
        if (navigationbar == null) {
            navigationbar = new JSONObject();
        }
        setVisibility(navigationbar.optBoolean("show", true) ? View.VISIBLE : View.GONE);
        String backgroundColor = navigationbar.optString("backgroundColor");
        if (!TextUtils.isEmpty(backgroundColor)) {
            try {
                // trim lets padded values such as " #FF0000 " parse. parseColor accepts forms such
                // as #RRGGBB and #AARRGGBB.
                setBackgroundColor(Color.parseColor(backgroundColor.trim()));
            } catch (IllegalArgumentException e) {
                // an unreadable colour keeps the current background
            }
        }
        setTitle(navigationbar.optString("title"));
        setSecondTitle(navigationbar.optString("subtitle"));
        applyItem(mLeftBtn1, navigationbar.optJSONObject("left_item"));
        applyItem(mLeftBtn2, navigationbar.optJSONObject("left_item2"));
        applyItem(mRightBtn1, navigationbar.optJSONObject("right_item"));
        applyItem(mRightBtn2, navigationbar.optJSONObject("right_item2"));
    }

    private void applyItem(Button button, JSONObject item) {
        // A missing item also clears text, background and tag, so a button reused by the next
        // config keeps nothing from the previous one.
        if (item == null) {
            button.setVisibility(View.GONE);
            button.setText(null);
            button.setBackgroundDrawable(null);
            button.setTag(null);
            return;
        }
        String icon = item.optString("icon");
        Bitmap bitmap = null;
        // optString returns "" for a missing icon, so startsWith is always safe here. When a
        // bitmap is decoded or loaded, it replaces the title text.
        if (icon.startsWith("base64://")) {
            bitmap = ImageTool.base64ToBitmap(icon.substring("base64://".length()));
        } else if (!TextUtils.isEmpty(icon)) {
            bitmap = ImageTool.getImageFromGmuIconFolder(getContext(), icon);
        }
        if (bitmap != null) {
            button.setText(null);
            button.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        } else {
            button.setText(item.optString("title"));
            button.setBackgroundDrawable(null);
        }
        String action = item.optString("action");
        // An empty action is stored as a null tag, so a null tag means the button has no action.
        button.setTag(TextUtils.isEmpty(action) ? null : action);
        ((View) button.getParent()).setVisibility(View.VISIBLE);
        // Both the parent frame and the button are made visible, whereas a null item hides only
        // the button.
        button.setVisibility(View.VISIBLE);
    }
}
