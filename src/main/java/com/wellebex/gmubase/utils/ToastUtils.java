/*
 * Shows a short toast using HybridCore's context, and logs the text instead when no context
 * exists.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 在主线程显示短提示
 */
public class ToastUtils {

    public static void showToast(final String text) {
        HybridCore core = HybridCore.getInstance();
        final Context context = core == null ? null : core.getContext();
        if (context == null) {
            LogUtils.w("ToastUtils", "no context for toast: " + text);
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        };
        // Runs at once on the main thread; from any other thread the toast is posted to the main
        // looper, since a toast needs a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
