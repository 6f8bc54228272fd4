package com.appnext.core;

public final class R {
    public R() {
    }

    public static final class attr {
        public static final int buttonSize = 2130772366;
        public static final int circleCrop = 2130772321;
        public static final int colorScheme = 2130772367;
        public static final int imageAspectRatio = 2130772320;
        public static final int imageAspectRatioAdjust = 2130772319;
        public static final int scopeUris = 2130772368;

        public attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131689890;
        public static final int common_google_signin_btn_text_dark_default = 2131689475;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689476;
        public static final int common_google_signin_btn_text_dark_focused = 2131689477;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689478;
        public static final int common_google_signin_btn_text_light = 2131689891;
        public static final int common_google_signin_btn_text_light_default = 2131689479;
        public static final int common_google_signin_btn_text_light_disabled = 2131689480;
        public static final int common_google_signin_btn_text_light_focused = 2131689481;
        public static final int common_google_signin_btn_text_light_pressed = 2131689482;
        public static final int common_google_signin_btn_tint = 2131689892;

        public color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837868;
        public static final int common_google_signin_btn_icon_dark = 2130837869;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837870;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837871;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837872;
        public static final int common_google_signin_btn_icon_disabled = 2130837873;
        public static final int common_google_signin_btn_icon_light = 2130837874;
        public static final int common_google_signin_btn_icon_light_focused = 2130837875;
        public static final int common_google_signin_btn_icon_light_normal = 2130837876;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837877;
        public static final int common_google_signin_btn_text_dark = 2130837878;
        public static final int common_google_signin_btn_text_dark_focused = 2130837879;
        public static final int common_google_signin_btn_text_dark_normal = 2130837880;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837881;
        public static final int common_google_signin_btn_text_disabled = 2130837882;
        public static final int common_google_signin_btn_text_light = 2130837883;
        public static final int common_google_signin_btn_text_light_focused = 2130837884;
        public static final int common_google_signin_btn_text_light_normal = 2130837885;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837886;
        public static final int googleg_disabled_color_18 = 2130838028;
        public static final int googleg_standard_color_18 = 2130838029;

        public drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131755128;
        public static final int adjust_width = 2131755129;
        public static final int auto = 2131755102;
        public static final int dark = 2131755149;
        public static final int icon_only = 2131755146;
        public static final int light = 2131755150;
        public static final int none = 2131755078;
        public static final int standard = 2131755147;
        public static final int wide = 2131755148;

        public id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492882;

        public integer() {
        }
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131230739;
        public static final int common_google_play_services_enable_text = 2131230740;
        public static final int common_google_play_services_enable_title = 2131230741;
        public static final int common_google_play_services_install_button = 2131230742;
        public static final int common_google_play_services_install_text = 2131230743;
        public static final int common_google_play_services_install_title = 2131230744;
        public static final int common_google_play_services_notification_ticker = 2131230745;
        public static final int common_google_play_services_unknown_issue = 2131230746;
        public static final int common_google_play_services_unsupported_text = 2131230747;
        public static final int common_google_play_services_update_button = 2131230748;
        public static final int common_google_play_services_update_text = 2131230749;
        public static final int common_google_play_services_update_title = 2131230750;
        public static final int common_google_play_services_updating_text = 2131230751;
        public static final int common_google_play_services_wear_update_text = 2131230752;
        public static final int common_open_on_phone = 2131230753;
        public static final int common_signin_button_text = 2131230754;
        public static final int common_signin_button_text_long = 2131230755;

        public string() {
        }
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130772319, 2130772320, 2130772321};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772366, 2130772367, 2130772368};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public styleable() {
        }
    }
}
