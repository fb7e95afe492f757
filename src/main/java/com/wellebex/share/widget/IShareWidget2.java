/*
 * Extends IShareWidget with queries a share plugin answers: its JSON input, whether its app is
 * installed, whether its key is usable, and whether installation can be detected.
 */
package com.wellebex.share.widget;

import org.json.JSONObject;

public interface IShareWidget2 extends IShareWidget {
    /**
     * 输入的参数
     */
    JSONObject getInputParams();

    /**
     * 插件是否可用
     */
    boolean widgetAppInstall();

    /**
     * 插件是否key是否可用
     */
    boolean widgetKeyAvailable();

    /**
     * 是否可以判断app已安装
     */
    boolean judgeAppIsInstalled();
}
