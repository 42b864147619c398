package com.renmero.lite;

public final class R {
    private R() {}

    public static final class font {
        public static int montserrat_bold = 2131230720;
        public static int montserrat_semibold = 2131230724;
        public static int montserrat_medium = 2131230722;
        public static int montserrat_regular = 2131230723;
        public static int montserrat_thin = 2131230725;
        public static int montserrat_italic = 2131230721;
        private font() {}
    }
    public static final class color {
        public static int colorPrimary = 2131034173, colorPrimaryVariant = 2131034174,
                colorAccent = 2131034159, colorAccentDark = 2131034160,
                colorMediumGrey = 2131034172, colorBackgroundBlue = 2131034162,
                colorBackgroundGrey = 2131034163,
                colorBackgroundLightGrey = 2131034164, colorBackgroundLiteYellow = 2131034165,
                colorTextLightGrey = 2131034177,
                colorTextDarkGrey = 2131034176, colorButtonSoftBlue = 2131034167,
                colorTextYellow = 2131034178, colorAccentYellow = 2131034161,
                colorButtonAccentYellow = 2131034166, colorButtonSoftGrey = 2131034168,
                colorText = 2131034175,
                ic_launcher_background = 2131034230, colorTintAccent = 2131034179,
                ic_launcher_round_background = 2131034231,
                confidenceVLightRed = 2131034181, confidenceVLightGreen = 2131034180,
                colorDividerGrey = 2131034171,
                colorConfidenceLightGreen = 2131034169, colorConfidenceLightRed = 2131034170;
    private color() {}
    }
    public static final class id {
        public static int chatLayout = 2131296372, text_header = 2131296723,
                button_tts_toggle = 2131296358, button_user_language = 2131296359,
                recyclerView_chat = 2131296628, editText_message = 2131296433,
                button_send = 2131296357, label_scan_to_join_user = 2131296494,
                logo_image = 2131296505, image_qr_code = 2131296483,
                button_qr_refresh_timer = 2131296356,
                progress_bar = 2131296622, splash_logo = 2131296677,
                messageBubble = 2131296533, messageInputRow = 2131296535,
                messageContainer = 2131296534,
                textMessage = 2131296717, textTimestamp = 2131296721,
                textConfidence = 2131296715, button_end_chat = 2131296355;
        private id() {}
    }
    public static final class drawable {
        public static int bubble_other = 2131165313, bubble_self = 2131165314;
        public static int ic_qr_code = 2131165339;
        public static int ic_volume_on = 2131165342, ic_volume_on1 = 2131165343,
        ic_volume_off = 2131165341, chat_input_bg = 2131165315,  kdsay_logo = 2131165344,
        kdsay_logo_2 = 2131165345, send_icon = 2131165419,
        ic_launcher_round_background = 2131165331, rounded_button = 2131165418;
        private drawable() {}
    }
    public static final class layout {
        public static int activity_home = 2131492893, activity_chat = 2131492892,
                activity_splash = 2131492894,
                item_chat_message_self = 2131492915, item_chat_message_other = 2131492914,
                item_chat_message = 2131492913;
        private layout() {}
    }
    public static final class string {
        public static int to = 2131755187, from = 2131755062, type_message = 2131755188,
                confirm = 2131755056, session_expired = 2131755182,
                start_chat = 2131755185, qr_code_image = 2131755173,
                scan_to_join = 2131755174, select_guest_language = 2131755179,
                select_language = 2131755180, mic_label = 2131755105,
                mic_disabled = 2131755104,
                send = 2131755181, app_name = 2131755037, app_logo_description = 2131755036;
        private string() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936, ic_launcher_round_foreground = 2131623938,
                ic_launcher_round_round = 2131623939,
                ic_launcher_round = 2131623937;
        private mipmap() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131951617, backup_rules = 2131951616;
        private xml() {}
    }

public static final class style {
    public static int Theme_RenmeroLite = 2131821097;
    public static int LiteButtonStyle = 2131820835;
    public static int CompactHeaderButton = 2131820834;
    private style() {}
}
}
