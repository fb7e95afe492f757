/*
 * Lets a handler read, grant or deny a page's resource request.
 */
package com.wellebex.gmubase.webview;

/**
 * 页面请求的权限（摄像头、麦克风）
 */
public interface IPermissionRequest {
    String[] getResources();

    void grant(String[] resources);

    void deny();
}
