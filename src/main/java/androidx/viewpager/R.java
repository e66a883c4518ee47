package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 0x7f030031;

    public static int font = 0x7f030214;

    public static int fontProviderAuthority = 0x7f030216;

    public static int fontProviderCerts = 0x7f030217;

    public static int fontProviderFetchStrategy = 0x7f030219;

    public static int fontProviderFetchTimeout = 0x7f03021a;

    public static int fontProviderPackage = 0x7f03021b;

    public static int fontProviderQuery = 0x7f03021c;

    public static int fontStyle = 0x7f03021e;

    public static int fontVariationSettings = 0x7f03021f;

    public static int fontWeight = 0x7f030220;

    public static int ttcIndex = 0x7f030505;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f05030b;

    public static int notification_icon_bg_color = 0x7f05030c;

    public static int ripple_material_light = 0x7f050316;

    public static int secondary_text_default_material_light = 0x7f050318;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f060058;

    public static int compat_button_inset_vertical_material = 0x7f060059;

    public static int compat_button_padding_horizontal_material = 0x7f06005a;

    public static int compat_button_padding_vertical_material = 0x7f06005b;

    public static int compat_control_corner_material = 0x7f06005c;

    public static int compat_notification_large_icon_max_height = 0x7f06005d;

    public static int compat_notification_large_icon_max_width = 0x7f06005e;

    public static int notification_action_icon_size = 0x7f06030e;

    public static int notification_action_text_size = 0x7f06030f;

    public static int notification_big_circle_margin = 0x7f060310;

    public static int notification_content_margin_start = 0x7f060311;

    public static int notification_large_icon_height = 0x7f060312;

    public static int notification_large_icon_width = 0x7f060313;

    public static int notification_main_column_padding_top = 0x7f060314;

    public static int notification_media_narrow_margin = 0x7f060315;

    public static int notification_right_icon_size = 0x7f060316;

    public static int notification_right_side_padding_top = 0x7f060317;

    public static int notification_small_icon_background_padding = 0x7f060318;

    public static int notification_small_icon_size_as_large = 0x7f060319;

    public static int notification_subtext_size = 0x7f06031a;

    public static int notification_top_pad = 0x7f06031b;

    public static int notification_top_pad_large_text = 0x7f06031c;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f0700f9;

    public static int notification_bg = 0x7f0700fa;

    public static int notification_bg_low = 0x7f0700fb;

    public static int notification_bg_low_normal = 0x7f0700fc;

    public static int notification_bg_low_pressed = 0x7f0700fd;

    public static int notification_bg_normal = 0x7f0700fe;

    public static int notification_bg_normal_pressed = 0x7f0700ff;

    public static int notification_icon_background = 0x7f070100;

    public static int notification_template_icon_bg = 0x7f070102;

    public static int notification_template_icon_low_bg = 0x7f070103;

    public static int notification_tile_bg = 0x7f070104;

    public static int notify_panel_notification_icon_bg = 0x7f070105;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 0x7f08003b;

    public static int action_divider = 0x7f08003d;

    public static int action_image = 0x7f08003e;

    public static int action_text = 0x7f080044;

    public static int actions = 0x7f080045;

    public static int async = 0x7f080057;

    public static int blocking = 0x7f080063;

    public static int chronometer = 0x7f080083;

    public static int forever = 0x7f0800eb;

    public static int icon = 0x7f080109;

    public static int icon_group = 0x7f08010a;

    public static int info = 0x7f080113;

    public static int italic = 0x7f080117;

    public static int line1 = 0x7f080121;

    public static int line3 = 0x7f080122;

    public static int normal = 0x7f08017c;

    public static int notification_background = 0x7f08017e;

    public static int notification_main_column = 0x7f08017f;

    public static int notification_main_column_container = 0x7f080180;

    public static int right_icon = 0x7f0801ae;

    public static int right_side = 0x7f0801af;

    public static int tag_transition_group = 0x7f080204;

    public static int tag_unhandled_key_event_manager = 0x7f080205;

    public static int tag_unhandled_key_listeners = 0x7f080206;

    public static int text = 0x7f080209;

    public static int text2 = 0x7f08020a;

    public static int time = 0x7f080219;

    public static int title = 0x7f08021a;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f090045;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 0x7f0b006e;

    public static int notification_action_tombstone = 0x7f0b006f;

    public static int notification_template_custom_big = 0x7f0b0070;

    public static int notification_template_icon_group = 0x7f0b0071;

    public static int notification_template_part_chronometer = 0x7f0b0072;

    public static int notification_template_part_time = 0x7f0b0073;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f0f00d1;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f1001cb;

    public static int TextAppearance_Compat_Notification_Info = 0x7f1001cc;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1001cd;

    public static int TextAppearance_Compat_Notification_Time = 0x7f1001ce;

    public static int TextAppearance_Compat_Notification_Title = 0x7f1001cf;

    public static int Widget_Compat_NotificationActionContainer = 0x7f100339;

    public static int Widget_Compat_NotificationActionText = 0x7f10033a;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 0x00000003;

    public static int ColorStateListItem_android_alpha = 0x00000001;

    public static int ColorStateListItem_android_color = 0x00000000;

    public static int ColorStateListItem_android_lStar = 0x00000002;

    public static int ColorStateListItem_lStar = 0x00000004;

    public static int FontFamilyFont_android_font = 0x00000000;

    public static int FontFamilyFont_android_fontStyle = 0x00000002;

    public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;

    public static int FontFamilyFont_android_fontWeight = 0x00000001;

    public static int FontFamilyFont_android_ttcIndex = 0x00000003;

    public static int FontFamilyFont_font = 0x00000005;

    public static int FontFamilyFont_fontStyle = 0x00000006;

    public static int FontFamilyFont_fontVariationSettings = 0x00000007;

    public static int FontFamilyFont_fontWeight = 0x00000008;

    public static int FontFamilyFont_ttcIndex = 0x00000009;

    public static int FontFamily_fontProviderAuthority = 0x00000000;

    public static int FontFamily_fontProviderCerts = 0x00000001;

    public static int FontFamily_fontProviderFallbackQuery = 0x00000002;

    public static int FontFamily_fontProviderFetchStrategy = 0x00000003;

    public static int FontFamily_fontProviderFetchTimeout = 0x00000004;

    public static int FontFamily_fontProviderPackage = 0x00000005;

    public static int FontFamily_fontProviderQuery = 0x00000006;

    public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;

    public static int GradientColorItem_android_color = 0x00000000;

    public static int GradientColorItem_android_offset = 0x00000001;

    public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130903089, 2130903692 };

    public static int GradientColor_android_centerColor = 0x00000007;

    public static int GradientColor_android_centerX = 0x00000003;

    public static int GradientColor_android_centerY = 0x00000004;

    public static int GradientColor_android_endColor = 0x00000001;

    public static int GradientColor_android_endX = 0x0000000a;

    public static int GradientColor_android_endY = 0x0000000b;

    public static int GradientColor_android_gradientRadius = 0x00000005;

    public static int GradientColor_android_startColor = 0x00000000;

    public static int GradientColor_android_startX = 0x00000008;

    public static int GradientColor_android_startY = 0x00000009;

    public static int GradientColor_android_tileMode = 0x00000006;

    public static int GradientColor_android_type = 0x00000002;

    public static int[] FontFamily = { 2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903580, 2130903581 };

    public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903572, 2130903582, 2130903583, 2130903584, 2130904325 };

    public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static int[] GradientColorItem = { 16843173, 16844052 };

    private styleable() {}
  }
}
