/*
 * Resolves resource names to ids in the app's own package, and generates fresh view ids.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * 按名称查找资源
 */
public class ResUtil {

    public static int getID(Context context, String name) {
        // Returns 0 when no id of that name exists.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int generateId() {
        // Generated ids are unique within the process and do not clash with ids assigned at build
        // time.
        return View.generateViewId();
    }

    /**
     * 名称对应的 drawable，不存在返回 null
     */
    public static Drawable getDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // An id of 0 means there is no drawable of that name.
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
}
