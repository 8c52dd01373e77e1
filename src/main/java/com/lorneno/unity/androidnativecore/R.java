package com.lorneno.unity.androidnativecore;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130903044;
        public static final int fontProviderAuthority = 2130903045;
        public static final int fontProviderCerts = 2130903046;
        public static final int fontProviderFetchStrategy = 2130903047;
        public static final int fontProviderFetchTimeout = 2130903048;
        public static final int fontProviderPackage = 2130903049;
        public static final int fontProviderQuery = 2130903050;
        public static final int fontStyle = 2130903052;
        public static final int fontWeight = 2130903054;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968589;
        public static final int notification_icon_bg_color = 2130968590;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034112;
        public static final int compat_button_inset_vertical_material = 2131034113;
        public static final int compat_button_padding_horizontal_material = 2131034114;
        public static final int compat_button_padding_vertical_material = 2131034115;
        public static final int compat_control_corner_material = 2131034116;
        public static final int notification_action_icon_size = 2131034119;
        public static final int notification_action_text_size = 2131034120;
        public static final int notification_big_circle_margin = 2131034121;
        public static final int notification_content_margin_start = 2131034122;
        public static final int notification_large_icon_height = 2131034123;
        public static final int notification_large_icon_width = 2131034124;
        public static final int notification_main_column_padding_top = 2131034125;
        public static final int notification_media_narrow_margin = 2131034126;
        public static final int notification_right_icon_size = 2131034127;
        public static final int notification_right_side_padding_top = 2131034128;
        public static final int notification_small_icon_background_padding = 2131034129;
        public static final int notification_small_icon_size_as_large = 2131034130;
        public static final int notification_subtext_size = 2131034131;
        public static final int notification_top_pad = 2131034132;
        public static final int notification_top_pad_large_text = 2131034133;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099669;
        public static final int notification_bg = 2131099670;
        public static final int notification_bg_low = 2131099671;
        public static final int notification_bg_low_normal = 2131099672;
        public static final int notification_bg_low_pressed = 2131099673;
        public static final int notification_bg_normal = 2131099674;
        public static final int notification_bg_normal_pressed = 2131099675;
        public static final int notification_icon_background = 2131099676;
        public static final int notification_template_icon_bg = 2131099677;
        public static final int notification_template_icon_low_bg = 2131099678;
        public static final int notification_tile_bg = 2131099679;
        public static final int notify_panel_notification_icon_bg = 2131099680;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131165218;
        public static final int action_divider = 2131165219;
        public static final int action_image = 2131165220;
        public static final int action_text = 2131165221;
        public static final int actions = 2131165222;
        public static final int async = 2131165226;
        public static final int blocking = 2131165228;
        public static final int chronometer = 2131165230;
        public static final int forever = 2131165234;
        public static final int icon = 2131165237;
        public static final int icon_group = 2131165238;
        public static final int info = 2131165240;
        public static final int italic = 2131165242;
        public static final int line1 = 2131165244;
        public static final int line3 = 2131165245;
        public static final int normal = 2131165248;
        public static final int notification_background = 2131165249;
        public static final int notification_main_column = 2131165250;
        public static final int notification_main_column_container = 2131165251;
        public static final int right_icon = 2131165252;
        public static final int right_side = 2131165253;
        public static final int tag_transition_group = 2131165265;
        public static final int text = 2131165269;
        public static final int text2 = 2131165270;
        public static final int time = 2131165271;
        public static final int title = 2131165272;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230721;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296258;
        public static final int notification_action_tombstone = 2131296259;
        public static final int notification_template_custom_big = 2131296260;
        public static final int notification_template_icon_group = 2131296261;
        public static final int notification_template_part_chronometer = 2131296262;
        public static final int notification_template_part_time = 2131296263;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131492870;
        public static final int status_bar_notification_info_overflow = 2131492901;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558402;
        public static final int TextAppearance_Compat_Notification_Info = 2131558403;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558404;
        public static final int TextAppearance_Compat_Notification_Time = 2131558405;
        public static final int TextAppearance_Compat_Notification_Title = 2131558406;
        public static final int Widget_Compat_NotificationActionContainer = 2131558410;
        public static final int Widget_Compat_NotificationActionText = 2131558411;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903044, 2130903052, 2130903053, 2130903054, 2130903062};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;

        private styleable() {
        }
    }
}
