package com.wellebex.servicegmu;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int hlsc_loading_animation = 0x7f010047;
        public static final int hlsc_spinner = 0x7f010048;

    }

    public static final class color {
        private color() {
        }

        public static final int hlsc_dark_red = 0x7f05006e;
        public static final int hlsc_qii_feedback_reply_bgc = 0x7f05006f;
        public static final int hlsc_qii_quote_nomal_text_color = 0x7f050070;
        public static final int hlsc_red = 0x7f050071;
        public static final int hlsc_window_background = 0x7f050072;

    }

    public static final class drawable {
        private drawable() {
        }

        public static final int hlsc_progress_custom_bg = 0x7f0700e1;
        public static final int hlsc_progressdrawable = 0x7f0700e2;
        public static final int hlsc_qii_list_divider = 0x7f0700e3;
        public static final int hlsc_spinner_0 = 0x7f0700e4;
        public static final int hlsc_spinner_black_48 = 0x7f0700e5;
        public static final int hlsc_x_style_rounded_rectangle_system_notification = 0x7f0700e6;

    }

    public static final class id {
        private id() {
        }

        public static final int body = 0x7f08007c;
        public static final int cb_isShow = 0x7f080093;
        public static final int dialogRoot = 0x7f0800d3;
        public static final int doUpdate = 0x7f0800dd;
        public static final int ignoreUpdate = 0x7f08014e;
        public static final int lineaView = 0x7f080187;
        public static final int loading_img = 0x7f080191;
        public static final int message = 0x7f0801a6;
        public static final int progress = 0x7f0801e5;
        public static final int progress_number = 0x7f0801e9;
        public static final int progress_percent = 0x7f0801ea;
        public static final int qii_msg_loadding_clew = 0x7f0801ff;
        public static final int quotre_bid_sell_table = 0x7f080201;
        public static final int screen = 0x7f080218;
        public static final int spinnerImageView = 0x7f08025b;
        public static final int system_notification_button = 0x7f080276;
        public static final int system_notification_content = 0x7f080277;
        public static final int system_notification_title = 0x7f080278;
        public static final int txt_msg = 0x7f0802b7;
        public static final int txt_title = 0x7f0802b8;

    }

    public static final class layout {
        private layout() {
        }

        public static final int hlsc_alert_dialog_progress = 0x7f0b0068;
        public static final int hlsc_checked_dialog = 0x7f0b0069;
        public static final int hlsc_logindialog = 0x7f0b006a;
        public static final int hlsc_normal_dialog = 0x7f0b006b;
        public static final int hlsc_progress_dialog = 0x7f0b006c;
        public static final int hlsc_qii_progress_dialog = 0x7f0b006d;
        public static final int hlsc_qii_widget_system_notification = 0x7f0b006e;

    }

    public static final class string {
        private string() {
        }

        public static final int jsapi_grayrelease = 0x7f0e003f;

    }

    public static final class style {
        private style() {
        }

        public static final int dialog_style = 0x7f0f0223;
        public static final int hlsc_Custom_Progress = 0x7f0f022c;
        public static final int hlsc_qii_progress_dialog = 0x7f0f022d;
        public static final int hlsc_theme_custom_dialog = 0x7f0f022e;
        public static final int hlsc_theme_upgrade = 0x7f0f022f;
        public static final int update_cst_dialog_style = 0x7f0f0232;

    }

    public static final class xml {
        private xml() {
        }

        public static final int apk_paths = 0x7f110000;

    }
}
