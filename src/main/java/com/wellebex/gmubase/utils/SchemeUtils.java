/*
 * Holds one static list of scheme callbacks that callers read and change directly through the
 * returned reference.
 */
package com.wellebex.gmubase.utils;

import com.wellebex.gmubase.Interface.ISchemeCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过 URL Scheme 打开应用时要通知的回调（页面以 system.addSchemeListener 加入）
 */
public class SchemeUtils {
    private static final List<ISchemeCallBack> mCallBackList = new ArrayList<>();

    public static List<ISchemeCallBack> getCallBackList() {
        // Returns the live list itself, not a copy, so every caller sees the same entries.
        return mCallBackList;
    }
}
