package com.wellebex.gmubase.widget;

import androidx.fragment.app.FragmentActivity;

/**
 * A page the PageManager keeps on its stack: a PageBaseActivity or a PageBaseFragment.
 */
public interface IHybridPage {

    /**
     * The id the page registered itself under.
     */
    String getPageId();

    boolean isCached();

    /**
     * Called by PageManager right before the page is closed or dropped.
     */
    void prepareToClose();

    void close();

    /**
     * The activity that holds the page (the page itself for an activity).
     */
    FragmentActivity getActivity();

    void setTabBarCallback(FragmentGroup.ITabBarCallback tabBarCallback);
}
