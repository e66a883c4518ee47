package dev.fenlario.navigation;

public final class R {
  private R() {}

  public static final class anim {
    public static int accelerate_interpolator = 0x7f01000c;

    public static int decelerate_interpolator = 0x7f010019;

    public static int enter_slide_in_bottom = 0x7f01001e;

    public static int enter_slide_in_left = 0x7f01001f;

    public static int enter_slide_in_right = 0x7f010020;

    public static int exit_slide_out_bottom = 0x7f010021;

    public static int exit_slide_out_left = 0x7f010022;

    public static int exit_slide_out_right = 0x7f010023;

    private anim() {}
  }

  public static final class color {
    public static int transparent = 0x7f050323;

    private color() {}
  }

  public static final class drawable {
    public static int ic_back = 0x7f0700a3;

    public static int ic_close = 0x7f0700ad;

    private drawable() {}
  }

  public static final class id {
    public static int app_bar = 0x7f080054;

    public static int fenlario_error_container = 0x7f080100;

    public static int fenlario_error_description = 0x7f080101;

    public static int fenlario_error_refresh = 0x7f080102;

    public static int fenlario_error_title = 0x7f080103;

    public static int fenlario_progress_container = 0x7f080104;

    public static int fenlario_screenshot = 0x7f080105;

    public static int fenlario_view = 0x7f080106;

    public static int fenlario_webView_container = 0x7f080107;

    public static int toolbar = 0x7f08021e;

    private id() {}
  }

  public static final class layout {
    public static int fenlario_error = 0x7f0b0032;

    public static int fenlario_fragment_web = 0x7f0b0033;

    public static int fenlario_fragment_web_bottom_sheet = 0x7f0b0034;

    public static int fenlario_progress = 0x7f0b0035;

    public static int fenlario_progress_bottom_sheet = 0x7f0b0036;

    public static int fenlario_view = 0x7f0b0037;

    public static int fenlario_view_bottom_sheet = 0x7f0b0038;

    private layout() {}
  }
}
