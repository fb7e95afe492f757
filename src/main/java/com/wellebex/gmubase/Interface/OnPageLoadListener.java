/*
 * One flag reports loading state: true while loading, false otherwise.
 */
package com.wellebex.gmubase.Interface;

/**
 * 页面加载状态回调
 */
public interface OnPageLoadListener {
    void onLoading(boolean isLoading);
}
