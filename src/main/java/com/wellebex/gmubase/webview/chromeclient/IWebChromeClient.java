/*
 * Framework types for chrome client callbacks; the chrome client proxy wraps the system objects in
 * these and relays each call unchanged.
 */
package com.wellebex.gmubase.webview.chromeclient;

/**
 * WebChromeClient回调使用的类型
 */
public interface IWebChromeClient {

    /**
     * 视频全屏的退出回调
     */
    interface CustomViewCallback {
        void onCustomViewHidden();
    }

    /**
     * 页面定位权限的回调
     */
    interface GeolocationPermissionsCallback {
        void invoke(String origin, boolean allow, boolean retain);
    }

    /**
     * 文件选择参数，getMode()为1时表示多选
     */
    interface FileChooserParams {
        String[] getAcceptTypes();

        boolean isCaptureEnabled();

        int getMode();
    }
}
