package com.wellebex.gmubase.utils;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 把网页 input 的 accept 值（".jpg"、"image/*" 等）转为逗号分隔的 Android MIME 类型；
 * 无可用类型时为 "*&#47;*"
 */
public class MimeTypeConverter {

    public static String convertToAndroidMimeTypes(String[] acceptTypes) {
        // LinkedHashSet keeps first-seen order and drops repeats: ".jpg,.jpeg" yields "image/jpeg"
        // once.
        Set<String> types = new LinkedHashSet<>();
        if (acceptTypes != null) {
            for (String accept : acceptTypes) {
                if (accept == null) {
                    continue;
                }
                for (String item : accept.split(",")) {
                    String type = toMimeType(item.trim().toLowerCase(Locale.ROOT));
                    if (!TextUtils.isEmpty(type)) {
                        types.add(type);
                    }
                }
            }
        }
        return types.isEmpty() ? "*/*" : TextUtils.join(",", types);
    }

    private static String toMimeType(String item) {
        if (item.isEmpty()) {
            // Empty items, such as one left by a trailing comma, are skipped.
            return null;
        }
        if (item.contains("/")) {
            return item;
        }
        String ext = item.startsWith(".") ? item.substring(1) : item;
        // Adds a dummy base name so MIMEHelper sees an extension after a file name: ".pdf" is
        // looked up as "a.pdf".
        String type = MIMEHelper.getInstance().getMimeType("a." + ext);
        return "application/octet-stream".equals(type) ? "*/*" : type;
    }
}
