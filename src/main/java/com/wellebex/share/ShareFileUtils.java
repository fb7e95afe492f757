package com.wellebex.share;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content Uris for files other apps receive, through the FileProvider the manifest declares
 * (authority: package name + ".share.fileprovider", paths in res/xml/hlgb_share_file_paths.xml).
 */
public class ShareFileUtils {

    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".share.fileprovider", file);
    }
}
