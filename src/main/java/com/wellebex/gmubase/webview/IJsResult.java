/*
 * Lets a handler of a page alert confirm the dialog.
 */
package com.wellebex.gmubase.webview;

/**
 * 页面alert等对话框的结果
 */
public interface IJsResult {
    void confirm();
}
