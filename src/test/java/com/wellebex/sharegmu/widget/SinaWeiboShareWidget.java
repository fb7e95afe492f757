package com.wellebex.sharegmu.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;

import org.json.JSONObject;

/**
 * Tests only: the Weibo share module's widget, which ShareManager loads by this class name (the
 * module itself is an outside SDK). It keeps what it was asked to share and reports success.
 */
public class SinaWeiboShareWidget implements IShareWidget {

    /** The last share's url and mini-program id, or null before any share. */
    public static String sharedUrl;
    public static String sharedMpId;

    private final String mName;
    private String mUrl;
    private String mMpId;
    private IShareCallBack mShareCallBack;

    public SinaWeiboShareWidget(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getIcon() {
        return 0;
    }

    public void init(Context context, JSONObject config) {
    }

    public void setParams(Context context, String title, String url, String desc, Bitmap bitmap, String type,
                          String mpId, String mpPath, boolean mpShareTicket, String mpType) {
        mUrl = url;
        mMpId = mpId;
    }

    public void setShareCallBack(IShareCallBack shareCallBack) {
        mShareCallBack = shareCallBack;
    }

    public void share() {
        sharedUrl = mUrl;
        sharedMpId = mMpId;
        if (mShareCallBack != null) {
            mShareCallBack.shareSuccess();
        }
    }
}
