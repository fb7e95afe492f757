/*
 * A no-argument notification that carries no details of the change.
 */
package com.wellebex.gmubase.Interface;

/**
 * 底部/左侧TabBar菜单更新监听（HLAppTabBarManager.update 刷新时回调）
 */
public interface ITabBarUpdateListener {

    void onUpdate();
}
