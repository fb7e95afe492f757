package com.wellebex.share.consts;

import com.wellebex.gmubase.R;

/**
 * Icons of the built-in share sheet items.
 */
public class WidgetNameConstants {
    public static final int COPY_ICON = R.drawable.hlgb_share_copy;
    public static final int MORE_ICON = R.drawable.hlgb_share_more;
}
