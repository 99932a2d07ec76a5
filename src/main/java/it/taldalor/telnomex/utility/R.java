package it.taldalor.telnomex.utility;

public final class R {

    public static final class id {
        public static final int adjust_height = 2131558400;
        public static final int adjust_width = 2131558401;
        public static final int auto = 2131558406;
        public static final int dark = 2131558407;
        public static final int icon_only = 2131558403;
        public static final int light = 2131558408;
        public static final int none = 2131558402;
        public static final int standard = 2131558404;
        public static final int wide = 2131558405;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131427339;
        public static final int common_google_signin_btn_text_dark_default = 2131427329;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427330;
        public static final int common_google_signin_btn_text_dark_focused = 2131427331;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427332;
        public static final int common_google_signin_btn_text_light = 2131427340;
        public static final int common_google_signin_btn_text_light_default = 2131427333;
        public static final int common_google_signin_btn_text_light_disabled = 2131427334;
        public static final int common_google_signin_btn_text_light_focused = 2131427335;
        public static final int common_google_signin_btn_text_light_pressed = 2131427336;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492865;
    }

    public static final class xml {
        public static final int global_tracker = 2131034112;
    }

    public static final class string {
        public static final int accept = 2131165205;
        public static final int common_google_play_services_enable_button = 2131165184;
        public static final int common_google_play_services_enable_text = 2131165185;
        public static final int common_google_play_services_enable_title = 2131165186;
        public static final int common_google_play_services_install_button = 2131165187;
        public static final int common_google_play_services_install_text_phone = 2131165188;
        public static final int common_google_play_services_install_text_tablet = 2131165189;
        public static final int common_google_play_services_install_title = 2131165190;
        public static final int common_google_play_services_notification_ticker = 2131165191;
        public static final int common_google_play_services_unknown_issue = 2131165192;
        public static final int common_google_play_services_unsupported_text = 2131165193;
        public static final int common_google_play_services_unsupported_title = 2131165194;
        public static final int common_google_play_services_update_button = 2131165195;
        public static final int common_google_play_services_update_text = 2131165196;
        public static final int common_google_play_services_update_title = 2131165197;
        public static final int common_google_play_services_updating_text = 2131165198;
        public static final int common_google_play_services_updating_title = 2131165199;
        public static final int common_google_play_services_wear_update_text = 2131165200;
        public static final int common_open_on_phone = 2131165201;
        public static final int common_signin_button_text = 2131165202;
        public static final int common_signin_button_text_long = 2131165203;
        public static final int create_calendar_message = 2131165214;
        public static final int create_calendar_title = 2131165215;
        public static final int debug_menu_ad_information = 2131165216;
        public static final int debug_menu_creative_preview = 2131165217;
        public static final int debug_menu_title = 2131165218;
        public static final int debug_menu_troubleshooting = 2131165219;
        public static final int decline = 2131165220;
        public static final int default_web_client_id = 2131165221;
        public static final int ga_trackingId = 2131165233;
        public static final int gcm_defaultSenderId = 2131165234;
        public static final int google_api_key = 2131165235;
        public static final int google_app_id = 2131165236;
        public static final int google_crash_reporting_api_key = 2131165237;
        public static final int store_picture_message = 2131165267;
        public static final int store_picture_title = 2131165268;
    }

    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int buttonSize = 2130771974;
        public static final int circleCrop = 2130771973;
        public static final int colorScheme = 2130771975;
        public static final int imageAspectRatio = 2130771972;
        public static final int imageAspectRatioAdjust = 2130771971;
        public static final int scopeUris = 2130771976;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837557;
        public static final int common_google_signin_btn_icon_dark = 2130837558;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837559;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837560;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837561;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837562;
        public static final int common_google_signin_btn_icon_light = 2130837563;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837564;
        public static final int common_google_signin_btn_icon_light_focused = 2130837565;
        public static final int common_google_signin_btn_icon_light_normal = 2130837566;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837567;
        public static final int common_google_signin_btn_text_dark = 2130837568;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837569;
        public static final int common_google_signin_btn_text_dark_focused = 2130837570;
        public static final int common_google_signin_btn_text_dark_normal = 2130837571;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837572;
        public static final int common_google_signin_btn_text_light = 2130837573;
        public static final int common_google_signin_btn_text_light_disabled = 2130837574;
        public static final int common_google_signin_btn_text_light_focused = 2130837575;
        public static final int common_google_signin_btn_text_light_normal = 2130837576;
        public static final int common_google_signin_btn_text_light_pressed = 2130837577;
        public static final int common_ic_googleplayservices = 2130837578;
        public static final int pallino_bianco = 2130837623;
        public static final int pallino_rosso = 2130837627;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int Theme_IAPTheme = 2131296258;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }
}
