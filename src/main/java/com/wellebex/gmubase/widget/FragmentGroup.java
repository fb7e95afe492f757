package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A group of tab buttons, each switching the page (fragment) shown in a container.
 */
public class FragmentGroup extends LinearLayout {

    /**
     * Told before and after the checked tab changes.
     */
    public interface ITabBarCallback {
        boolean beforeTabChange(int oldTab, int newTab);

        void afterTabChanged(FragmentGroup fragmentGroup);
    }

    public FragmentGroup(Context context) {
        super(context);
    }

    public FragmentGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
