/*
 * Page console output; the level names must match the system ones, because they are converted by
 * name.
 */
package com.wellebex.gmubase.webview;

/**
 * 页面console输出
 */
public interface IConsoleMessage {

    enum MessageLevel {
        TIP, LOG, WARNING, ERROR, DEBUG
    }

    String message();

    MessageLevel messageLevel();

    String sourceId();
}
