/*
 * Hands the current share content to the system chooser through SystemShare. setParams stores the
 * content, and share() picks one branch by type: an image bitmap written as a PNG to the cache and
 * shared by content Uri, an existing local file shared by Uri, plain text, or else title,
 * description and url joined by newlines. Any exception along the way becomes a log line, a toast
 * and shareFailed.
 */
package com.wellebex.share.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.share.ShareFileUtils;
import com.wellebex.share.SystemShare;
import com.wellebex.share.manager.ShareManager;
import com.wellebex.share.utils.MessageUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * "更多": the system share chooser with the content (an image or file through its content Uri,
 * otherwise the text: title, description and link).
 */
public class MoreShareWidget implements IShareWidget {

    private final String mName;
    private final int mIcon;
    private Context mContext;
    private String mTitle;
    private String mUrl;
    private String mDesc;
    private Bitmap mBitmap;
    private String mType;
    private IShareCallBack mShareCallBack;

    public MoreShareWidget(String name, int icon) {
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
        mTitle = title;
        mUrl = url;
        mDesc = desc;
        mBitmap = bitmap;
        mType = type;
    }

    @Override
    public void setShareCallBack(IShareCallBack shareCallBack) {
        mShareCallBack = shareCallBack;
    }

    @Override
    public void share() {
        try {
            SystemShare.Builder builder = new SystemShare.Builder(mContext).setTitle("分享到");
            if (ShareManager.SHARE_TYPE_IMAGE.equals(mType) && mBitmap != null) {
                // Each image share overwrites the same file, cacheDir/share/share_image.png.
                // getFileUri accepts it only if that directory is covered by the FileProvider
                // paths.
                File file = new File(mContext.getCacheDir(), "share/share_image.png");
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                // The quality value is ignored for PNG, which is lossless.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                builder.setShareFileUri(ShareFileUtils.getFileUri(mContext, file)).setContentType("image/png");
            } else if (ShareManager.SHARE_TYPE_FILE.equals(mType) && !TextUtils.isEmpty(mUrl) && new File(mUrl).exists()) {
                // For a file share the url is read as a local path. No content type is set, so
                // SystemShare derives it from the file extension. A file share whose path does not
                // exist ends in the joined-text branch.
                builder.setShareFileUri(ShareFileUtils.getFileUri(mContext, new File(mUrl)));
            } else if (ShareManager.SHARE_TYPE_TEXT.equals(mType)) {
                builder.setShareText(mDesc);
            } else {
                // Non-empty parts are joined with newlines and no leading separator, so title "A",
                // an empty desc and url "u" give "A\nu".
                StringBuilder text = new StringBuilder();
                for (String part : new String[]{mTitle, mDesc, mUrl}) {
                    if (!TextUtils.isEmpty(part)) {
                        text.append(text.length() > 0 ? "\n" : "").append(part);
                    }
                }
                builder.setShareText(text.toString());
            }
            builder.build().shareBySystem();
            // Success is reported as soon as the chooser is started; it does not mean that a
            // target app received the content.
            if (mShareCallBack != null) {
                mShareCallBack.shareSuccess();
            }
        } catch (Exception e) {
            LogUtils.e("MoreShareWidget", "system share failed: " + e);
            MessageUtils.showToast(mContext, "分享失败");
            if (mShareCallBack != null) {
                mShareCallBack.shareFailed();
            }
        }
    }
}
