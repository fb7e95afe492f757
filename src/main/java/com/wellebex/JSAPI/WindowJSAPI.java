package com.wellebex.JSAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 窗口相关的JS API
 */
public class WindowJSAPI {

    /**
     * 页面id -> 折叠屏展开/折叠后是否刷新页面
     */
    public static Map<String, Boolean> PAGE_REFRESH_ENABLE_MAP = new ConcurrentHashMap<>();
}
