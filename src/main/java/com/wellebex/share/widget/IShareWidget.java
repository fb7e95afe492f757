package com.wellebex.share.widget;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * One share target of the share sheet.
 */
public interface IShareWidget {

    String getName();

    /**
     * 图标的drawable资源id
     */
    int getIcon();

    /**
     * @param config the target's gmu config (app keys, flags); may be null
     */
    void init(Context context, JSONObject config);

    void setParams(Context context, String title, String url, String desc, Bitmap bitmap, String type,
                   String mpId, String mpPath, boolean mpShareTicket, String mpType);

    void setShareCallBack(IShareCallBack shareCallBack);

    void share();
}
