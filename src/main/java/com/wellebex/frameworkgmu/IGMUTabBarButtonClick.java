package com.wellebex.frameworkgmu;

/**
 * 页面监听自己所在Tab的点击（GMUActivity.setTabBarClickListener 注册）
 */
public interface IGMUTabBarButtonClick {

    /**
     * @param index 被点击的Tab索引
     */
    void onTabBarClick(int index);
}
