/*
 * Shows short centered toasts and a single modal alert dialog with one button. The static
 * sAlertDialog tracks the open dialog, so each showDialog dismisses the previous one first.
 */
package com.wellebex.share.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 消息提示工具类。
 * 
 * 目前可提示Toast （短消息）Dialog（模态对话框）。
 */
public class MessageUtils {

	/**
	 * At most one dialog at a time; cleared by its button or by dismissDialog.
	 */
	private static AlertDialog sAlertDialog;
	
	public static void showToast(Context context, String text) {
		// A null context or empty text shows nothing.
		if (context == null || TextUtils.isEmpty(text)) {
			return;
		}
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// Centered, then shifted 20 pixels down.
		toast.setGravity(Gravity.CENTER, 0, 20);
		toast.show();
	}
	
	public static void showDialog(Context context, String text, final DialogInterface.OnClickListener onClickListener, String title, String negativeButtonText) {
		
		if (context == null) {
			return;
		}
		
		if (ActivityUtils.isActivityFinished(context)) {
			return;
		}
		
		dismissDialog();
		
		// Null strings become empty so the builder always gets text.
		title = title != null ? title : "";
		text = text != null ? text : "";
		negativeButtonText = negativeButtonText != null ? negativeButtonText : "";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title).setMessage(text);
		// The field is cleared before dismissing, so a later dismissDialog does not touch this
		// closed dialog; then the caller's listener gets the click.
		builder.setNegativeButton(negativeButtonText, (dialog, which) -> {
            sAlertDialog = null;
            dialog.dismiss();
            if (onClickListener != null) {
                onClickListener.onClick(dialog,which);
            }
        });
		
		// Neither back nor an outside touch closes it; only the button or dismissDialog does.
		builder.setCancelable(false);
		sAlertDialog = builder.show();
		if (sAlertDialog != null) {
			sAlertDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	public static void dismissDialog() {
		if (sAlertDialog != null) {
			// An exception from dismiss is swallowed, and the field is cleared anyway.
			try {
				sAlertDialog.dismiss();
			} catch (Exception e) {

			}
			sAlertDialog = null;
		}
	}
	
}
