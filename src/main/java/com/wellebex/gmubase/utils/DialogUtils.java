/*
 * Keeps at most one non-cancelable progress dialog through a singleton. Both public calls go
 * through runOnMain, which runs the work at once on the main thread or posts it there. That way
 * mDialog is only read and written on the main thread. Showing a dialog replaces any that is
 * already open.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 加载中对话框（如下载分享图片时），可在任意线程调用
 */
public class DialogUtils {
    private static final DialogUtils INSTANCE = new DialogUtils();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mDialog;

    public static DialogUtils getInstance() {
        return INSTANCE;
    }

    public void showDialog(final Context context) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // 对话框只能显示在未结束的 Activity 上
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                    return;
                }
                // Closes any previous dialog first, so a second show never leaves an orphan that
                // dismissDialog could no longer reach.
                dismiss();
                mDialog = new ProgressDialog(context);
                mDialog.setMessage("加载中...");
                // Back presses and outside taps do not close it; only dismissDialog does.
                mDialog.setCancelable(false);
                mDialog.show();
            }
        });
    }

    public void dismissDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private void dismiss() {
        if (mDialog != null) {
            try {
                // Dismissing can throw once the dialog's window is gone, for example after its
                // Activity has ended. The error is logged and the reference is still cleared.
                mDialog.dismiss();
            } catch (Exception e) {
                LogUtils.e("DialogUtils", e.getMessage());
            }
            mDialog = null;
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Posted runnables run in posting order, so a show followed by a dismiss from a
            // background thread still happen in that order.
            mMainHandler.post(runnable);
        }
    }
}
