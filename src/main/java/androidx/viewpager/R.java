package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2114191409;
        public static int font = 2114191548;
        public static int fontProviderAuthority = 2114191550;
        public static int fontProviderCerts = 2114191551;
        public static int fontProviderFetchStrategy = 2114191553;
        public static int fontProviderFetchTimeout = 2114191554;
        public static int fontProviderPackage = 2114191555;
        public static int fontProviderQuery = 2114191556;
        public static int fontStyle = 2114191558;
        public static int fontVariationSettings = 2114191559;
        public static int fontWeight = 2114191560;
        public static int ttcIndex = 2114191805;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2114322525;
        public static int notification_icon_bg_color = 2114322526;
        public static int ripple_material_light = 2114322538;
        public static int secondary_text_default_material_light = 2114322540;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2114388054;
        public static int compat_button_inset_vertical_material = 2114388055;
        public static int compat_button_padding_horizontal_material = 2114388056;
        public static int compat_button_padding_vertical_material = 2114388057;
        public static int compat_control_corner_material = 2114388058;
        public static int compat_notification_large_icon_max_height = 2114388059;
        public static int compat_notification_large_icon_max_width = 2114388060;
        public static int notification_action_icon_size = 2114388111;
        public static int notification_action_text_size = 2114388112;
        public static int notification_big_circle_margin = 2114388113;
        public static int notification_content_margin_start = 2114388114;
        public static int notification_large_icon_height = 2114388115;
        public static int notification_large_icon_width = 2114388116;
        public static int notification_main_column_padding_top = 2114388117;
        public static int notification_media_narrow_margin = 2114388118;
        public static int notification_right_icon_size = 2114388119;
        public static int notification_right_side_padding_top = 2114388120;
        public static int notification_small_icon_background_padding = 2114388121;
        public static int notification_small_icon_size_as_large = 2114388122;
        public static int notification_subtext_size = 2114388123;
        public static int notification_top_pad = 2114388124;
        public static int notification_top_pad_large_text = 2114388125;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2114453703;
        public static int notification_bg = 2114453704;
        public static int notification_bg_low = 2114453705;
        public static int notification_bg_low_normal = 2114453706;
        public static int notification_bg_low_pressed = 2114453707;
        public static int notification_bg_normal = 2114453708;
        public static int notification_bg_normal_pressed = 2114453709;
        public static int notification_icon_background = 2114453710;
        public static int notification_template_icon_bg = 2114453712;
        public static int notification_template_icon_low_bg = 2114453713;
        public static int notification_tile_bg = 2114453714;
        public static int notify_panel_notification_icon_bg = 2114453715;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2114584624;
        public static int action_divider = 2114584626;
        public static int action_image = 2114584629;
        public static int action_text = 2114584637;
        public static int actions = 2114584638;
        public static int async = 2114584650;
        public static int blocking = 2114584653;
        public static int chronometer = 2114584669;
        public static int forever = 2114584751;
        public static int icon = 2114584759;
        public static int icon_group = 2114584761;
        public static int info = 2114584765;
        public static int italic = 2114584767;
        public static int line1 = 2114584771;
        public static int line3 = 2114584772;
        public static int normal = 2114584784;
        public static int notification_background = 2114584785;
        public static int notification_main_column = 2114584786;
        public static int notification_main_column_container = 2114584787;
        public static int right_icon = 2114584806;
        public static int right_side = 2114584807;
        public static int tag_transition_group = 2114584862;
        public static int tag_unhandled_key_event_manager = 2114584863;
        public static int tag_unhandled_key_listeners = 2114584864;
        public static int text = 2114584866;
        public static int text2 = 2114584867;
        public static int time = 2114584871;
        public static int title = 2114584872;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2114650121;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2114781235;
        public static int notification_action_tombstone = 2114781236;
        public static int notification_template_custom_big = 2114781243;
        public static int notification_template_icon_group = 2114781244;
        public static int notification_template_part_chronometer = 2114781248;
        public static int notification_template_part_time = 2114781249;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2115108990;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2115174713;
        public static int TextAppearance_Compat_Notification_Info = 2115174714;
        public static int TextAppearance_Compat_Notification_Line2 = 2115174716;
        public static int TextAppearance_Compat_Notification_Time = 2115174719;
        public static int TextAppearance_Compat_Notification_Title = 2115174721;
        public static int Widget_Compat_NotificationActionContainer = 2115174832;
        public static int Widget_Compat_NotificationActionText = 2115174833;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2114191409, 2114191590};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;

        public static int[] FontFamily = {2114191550, 2114191551, 2114191552, 2114191553, 2114191554, 2114191555, 2114191556, 2114191557};
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;

        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2114191548, 2114191558, 2114191559, 2114191560, 2114191805};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;

        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;

        private styleable() {
        }
    }
}
