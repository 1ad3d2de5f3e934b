package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 2130968617; // attr.alpha
        public static int font = 2130968709; // attr.font
        public static int fontProviderAuthority = 2130968711; // attr.fontProviderAuthority
        public static int fontProviderCerts = 2130968712; // attr.fontProviderCerts
        public static int fontProviderFetchStrategy = 2130968714; // attr.fontProviderFetchStrategy
        public static int fontProviderFetchTimeout = 2130968715; // attr.fontProviderFetchTimeout
        public static int fontProviderPackage = 2130968716; // attr.fontProviderPackage
        public static int fontProviderQuery = 2130968717; // attr.fontProviderQuery
        public static int fontStyle = 2130968719; // attr.fontStyle
        public static int fontVariationSettings = 2130968720; // attr.fontVariationSettings
        public static int fontWeight = 2130968721; // attr.fontWeight
        public static int ttcIndex = 2130968870; // attr.ttcIndex

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 2131099733; // color.notification_action_color_filter
        public static int notification_icon_bg_color = 2131099734; // color.notification_icon_bg_color
        public static int ripple_material_light = 2131099744; // color.ripple_material_light
        public static int secondary_text_default_material_light = 2131099746; // color.secondary_text_default_material_light

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165267; // dimen.compat_button_inset_horizontal_material
        public static int compat_button_inset_vertical_material = 2131165268; // dimen.compat_button_inset_vertical_material
        public static int compat_button_padding_horizontal_material = 2131165269; // dimen.compat_button_padding_horizontal_material
        public static int compat_button_padding_vertical_material = 2131165270; // dimen.compat_button_padding_vertical_material
        public static int compat_control_corner_material = 2131165271; // dimen.compat_control_corner_material
        public static int compat_notification_large_icon_max_height = 2131165272; // dimen.compat_notification_large_icon_max_height
        public static int compat_notification_large_icon_max_width = 2131165273; // dimen.compat_notification_large_icon_max_width
        public static int notification_action_icon_size = 2131165284; // dimen.notification_action_icon_size
        public static int notification_action_text_size = 2131165285; // dimen.notification_action_text_size
        public static int notification_big_circle_margin = 2131165286; // dimen.notification_big_circle_margin
        public static int notification_content_margin_start = 2131165287; // dimen.notification_content_margin_start
        public static int notification_large_icon_height = 2131165288; // dimen.notification_large_icon_height
        public static int notification_large_icon_width = 2131165289; // dimen.notification_large_icon_width
        public static int notification_main_column_padding_top = 2131165290; // dimen.notification_main_column_padding_top
        public static int notification_media_narrow_margin = 2131165291; // dimen.notification_media_narrow_margin
        public static int notification_right_icon_size = 2131165292; // dimen.notification_right_icon_size
        public static int notification_right_side_padding_top = 2131165293; // dimen.notification_right_side_padding_top
        public static int notification_small_icon_background_padding = 2131165294; // dimen.notification_small_icon_background_padding
        public static int notification_small_icon_size_as_large = 2131165295; // dimen.notification_small_icon_size_as_large
        public static int notification_subtext_size = 2131165296; // dimen.notification_subtext_size
        public static int notification_top_pad = 2131165297; // dimen.notification_top_pad
        public static int notification_top_pad_large_text = 2131165298; // dimen.notification_top_pad_large_text

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131230846; // drawable.notification_action_background
        public static int notification_bg = 2131230847; // drawable.notification_bg
        public static int notification_bg_low = 2131230848; // drawable.notification_bg_low
        public static int notification_bg_low_normal = 2131230849; // drawable.notification_bg_low_normal
        public static int notification_bg_low_pressed = 2131230850; // drawable.notification_bg_low_pressed
        public static int notification_bg_normal = 2131230851; // drawable.notification_bg_normal
        public static int notification_bg_normal_pressed = 2131230852; // drawable.notification_bg_normal_pressed
        public static int notification_icon_background = 2131230853; // drawable.notification_icon_background
        public static int notification_template_icon_bg = 2131230855; // drawable.notification_template_icon_bg
        public static int notification_template_icon_low_bg = 2131230856; // drawable.notification_template_icon_low_bg
        public static int notification_tile_bg = 2131230857; // drawable.notification_tile_bg
        public static int notify_panel_notification_icon_bg = 2131230858; // drawable.notify_panel_notification_icon_bg

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 2131296302; // id.action_container
        public static int action_divider = 2131296304; // id.action_divider
        public static int action_image = 2131296305; // id.action_image
        public static int action_text = 2131296311; // id.action_text
        public static int actions = 2131296312; // id.actions
        public static int async = 2131296320; // id.async
        public static int blocking = 2131296323; // id.blocking
        public static int chronometer = 2131296336; // id.chronometer
        public static int forever = 2131296361; // id.forever
        public static int icon = 2131296367; // id.icon
        public static int icon_group = 2131296368; // id.icon_group
        public static int info = 2131296372; // id.info
        public static int italic = 2131296373; // id.italic
        public static int line1 = 2131296376; // id.line1
        public static int line3 = 2131296377; // id.line3
        public static int normal = 2131296386; // id.normal
        public static int notification_background = 2131296387; // id.notification_background
        public static int notification_main_column = 2131296388; // id.notification_main_column
        public static int notification_main_column_container = 2131296389; // id.notification_main_column_container
        public static int right_icon = 2131296398; // id.right_icon
        public static int right_side = 2131296399; // id.right_side
        public static int tag_transition_group = 2131296454; // id.tag_transition_group
        public static int tag_unhandled_key_event_manager = 2131296455; // id.tag_unhandled_key_event_manager
        public static int tag_unhandled_key_listeners = 2131296456; // id.tag_unhandled_key_listeners
        public static int text = 2131296458; // id.text
        public static int text2 = 2131296459; // id.text2
        public static int time = 2131296463; // id.time
        public static int title = 2131296464; // id.title

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361798; // integer.status_bar_notification_info_maxnum

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 2131492904; // layout.notification_action
        public static int notification_action_tombstone = 2131492905; // layout.notification_action_tombstone
        public static int notification_template_custom_big = 2131492906; // layout.notification_template_custom_big
        public static int notification_template_icon_group = 2131492907; // layout.notification_template_icon_group
        public static int notification_template_part_chronometer = 2131492908; // layout.notification_template_part_chronometer
        public static int notification_template_part_time = 2131492909; // layout.notification_template_part_time

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131755158; // string.status_bar_notification_info_overflow

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131820790; // style.TextAppearance_Compat_Notification
        public static int TextAppearance_Compat_Notification_Info = 2131820791; // style.TextAppearance_Compat_Notification_Info
        public static int TextAppearance_Compat_Notification_Line2 = 2131820792; // style.TextAppearance_Compat_Notification_Line2
        public static int TextAppearance_Compat_Notification_Time = 2131820793; // style.TextAppearance_Compat_Notification_Time
        public static int TextAppearance_Compat_Notification_Title = 2131820794; // style.TextAppearance_Compat_Notification_Title
        public static int Widget_Compat_NotificationActionContainer = 2131820905; // style.Widget_Compat_NotificationActionContainer
        public static int Widget_Compat_NotificationActionText = 2131820906; // style.Widget_Compat_NotificationActionText

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3; // styleable.ColorStateListItem_alpha
        public static int ColorStateListItem_android_alpha = 1; // styleable.ColorStateListItem_android_alpha
        public static int ColorStateListItem_android_color = 0; // styleable.ColorStateListItem_android_color
        public static int ColorStateListItem_android_lStar = 2; // styleable.ColorStateListItem_android_lStar
        public static int ColorStateListItem_lStar = 4; // styleable.ColorStateListItem_lStar
        public static int FontFamilyFont_android_font = 0; // styleable.FontFamilyFont_android_font
        public static int FontFamilyFont_android_fontStyle = 2; // styleable.FontFamilyFont_android_fontStyle
        public static int FontFamilyFont_android_fontVariationSettings = 4; // styleable.FontFamilyFont_android_fontVariationSettings
        public static int FontFamilyFont_android_fontWeight = 1; // styleable.FontFamilyFont_android_fontWeight
        public static int FontFamilyFont_android_ttcIndex = 3; // styleable.FontFamilyFont_android_ttcIndex
        public static int FontFamilyFont_font = 5; // styleable.FontFamilyFont_font
        public static int FontFamilyFont_fontStyle = 6; // styleable.FontFamilyFont_fontStyle
        public static int FontFamilyFont_fontVariationSettings = 7; // styleable.FontFamilyFont_fontVariationSettings
        public static int FontFamilyFont_fontWeight = 8; // styleable.FontFamilyFont_fontWeight
        public static int FontFamilyFont_ttcIndex = 9; // styleable.FontFamilyFont_ttcIndex
        public static int FontFamily_fontProviderAuthority = 0; // styleable.FontFamily_fontProviderAuthority
        public static int FontFamily_fontProviderCerts = 1; // styleable.FontFamily_fontProviderCerts
        public static int FontFamily_fontProviderFallbackQuery = 2; // styleable.FontFamily_fontProviderFallbackQuery
        public static int FontFamily_fontProviderFetchStrategy = 3; // styleable.FontFamily_fontProviderFetchStrategy
        public static int FontFamily_fontProviderFetchTimeout = 4; // styleable.FontFamily_fontProviderFetchTimeout
        public static int FontFamily_fontProviderPackage = 5; // styleable.FontFamily_fontProviderPackage
        public static int FontFamily_fontProviderQuery = 6; // styleable.FontFamily_fontProviderQuery
        public static int FontFamily_fontProviderSystemFontFamily = 7; // styleable.FontFamily_fontProviderSystemFontFamily
        public static int GradientColorItem_android_color = 0; // styleable.GradientColorItem_android_color
        public static int GradientColorItem_android_offset = 1; // styleable.GradientColorItem_android_offset
        public static int GradientColor_android_centerColor = 7; // styleable.GradientColor_android_centerColor
        public static int GradientColor_android_centerX = 3; // styleable.GradientColor_android_centerX
        public static int GradientColor_android_centerY = 4; // styleable.GradientColor_android_centerY
        public static int GradientColor_android_endColor = 1; // styleable.GradientColor_android_endColor
        public static int GradientColor_android_endX = 10; // styleable.GradientColor_android_endX
        public static int GradientColor_android_endY = 11; // styleable.GradientColor_android_endY
        public static int GradientColor_android_gradientRadius = 5; // styleable.GradientColor_android_gradientRadius
        public static int GradientColor_android_startColor = 0; // styleable.GradientColor_android_startColor
        public static int GradientColor_android_startX = 8; // styleable.GradientColor_android_startX
        public static int GradientColor_android_startY = 9; // styleable.GradientColor_android_startY
        public static int GradientColor_android_tileMode = 6; // styleable.GradientColor_android_tileMode
        public static int GradientColor_android_type = 2; // styleable.GradientColor_android_type
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968617, 2130968740}; // styleable.ColorStateListItem
        public static int[] FontFamily = {2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716,
                2130968717, 2130968718}; // styleable.FontFamily
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968709, 2130968719,
                2130968720, 2130968721, 2130968870}; // styleable.FontFamilyFont
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
                16843275, 16844048, 16844049, 16844050, 16844051}; // styleable.GradientColor
        public static int[] GradientColorItem = {16843173, 16844052}; // styleable.GradientColorItem

        private styleable() {}
    }
}
