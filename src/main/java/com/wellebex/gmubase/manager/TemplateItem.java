/*
 * Holds one template's class name and a Bundle of string parameters that the parser fills while
 * reading the file. The Bundle is created with the item and never replaced.
 */
package com.wellebex.gmubase.manager;

import android.os.Bundle;

/**
 * template.xml 中的一个模板：名字、Activity 或 Fragment 类名，以及启动时附带的参数
 */
public class TemplateItem {
    private final String mClassname;
    private final Bundle mBundle = new Bundle();

    public TemplateItem(String classname) {
        mClassname = classname;
    }

    public String getClassname() {
        return mClassname;
    }

    /**
     * 模板的启动参数，不为 null
     */
    public Bundle getBundle() {
        return mBundle;
    }
}
