/*
 * Takes the search header's text on tap and returns a string.
 */
package com.wellebex.gmubase.Interface;

/**
 * 搜索导航栏点击回调
 */
public interface ISearchHeaderCallBack {
    String searchOnClick(String text);
}
