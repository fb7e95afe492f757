/*
 * Copies one string to the clipboard as a share target. setParams picks the string, and share()
 * writes it as a plain-text clip labelled with the widget's name, shows a toast and reports the
 * outcome to the callback. init only stores the context.
 */
package com.wellebex.share.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wellebex.share.manager.ShareManager;
import com.wellebex.share.utils.MessageUtils;

import org.json.JSONObject;

/**
 * "复制": puts the shared link (the text, for a text share) on the clipboard.
 */
public class CopyShareWidget implements IShareWidget {

    private final String mName;
    private final int mIcon;
    private Context mContext;
    private String mCopyText;
    private IShareCallBack mShareCallBack;

    public CopyShareWidget(String name, int icon) {
        this.mName = name;
        this.mIcon = icon;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getIcon() {
        return mIcon;
    }

    @Override
    public void init(Context context, JSONObject config) {
        mContext = context;
    }

    @Override
    public void setParams(Context context, String title, String url, String desc, Bitmap bitmap, String type,
                          String mpId, String mpPath, boolean mpShareTicket, String mpType) {
        mContext = context;
        // Text shares and shares without a url copy the description; any other share copies the
        // url. For example, an image share with a url copies the url, while a text share copies
        // desc even when a url is set.
        mCopyText = ShareManager.SHARE_TYPE_TEXT.equals(type) || TextUtils.isEmpty(url) ? desc : url;
    }

    @Override
    public void setShareCallBack(IShareCallBack shareCallBack) {
        mShareCallBack = shareCallBack;
    }

    @Override
    public void share() {
        // Nothing is copied without a context or with an empty string. The toast is shown and the
        // callback gets shareFailed, so share() before setParams always fails.
        if (mContext == null || TextUtils.isEmpty(mCopyText)) {
            MessageUtils.showToast(mContext, "没有可复制的内容");
            if (mShareCallBack != null) {
                mShareCallBack.shareFailed();
            }
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(mName, mCopyText));
        MessageUtils.showToast(mContext, "已复制到剪贴板");
        if (mShareCallBack != null) {
            mShareCallBack.shareSuccess();
        }
    }
}
