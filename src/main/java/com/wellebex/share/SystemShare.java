/*
 * Builds an ACTION_SEND intent from the values the nested Builder collects and opens it inside the
 * system chooser. Callers chain Builder setters, call build(), then shareBySystem(), and the built
 * object's fields never change after that. When a file Uri is set it takes priority, and the share
 * text is not sent.
 */
package com.wellebex.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * Shares text, a link or a file through the system chooser (ACTION_SEND).
 */
public class SystemShare {

    private final Context mContext;
    private final String mTitle;
    private final String mShareText;
    private final Uri mShareFileUri;
    private final String mContentType;

    private SystemShare(Builder builder) {
        mContext = builder.context;
        mTitle = builder.title;
        mShareText = builder.shareText;
        mShareFileUri = builder.shareFileUri;
        mContentType = builder.contentType;
    }

    public void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (mShareFileUri != null) {
            String type = mContentType;
            if (TextUtils.isEmpty(type)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(mShareFileUri.toString()));
            }
            intent.setType(TextUtils.isEmpty(type) ? "*/*" : type);
            intent.putExtra(Intent.EXTRA_STREAM, mShareFileUri);
            // Receivers can read the content Uri only through the read grant this intent carries.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
            // Text shares go out as text/plain, and a null text is put as it is.
            intent.putExtra(Intent.EXTRA_TEXT, mShareText);
        }
        Intent chooser = Intent.createChooser(intent, mTitle);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs NEW_TASK or startActivity throws.
        if (!(mContext instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(chooser);
    }

    /**
     * Collects the share fields; each setter returns the same builder so calls can be chained, and
     * fields never set stay null.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String shareText;
        private Uri shareFileUri;
        private String contentType;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShareText(String shareText) {
            this.shareText = shareText;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public SystemShare build() {
            return new SystemShare(this);
        }
    }
}
