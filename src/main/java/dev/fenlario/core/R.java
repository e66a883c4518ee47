package dev.fenlario.core;

public final class R {
  private R() {}

  public static final class string {
    public static int fenlario_dialog_cancel = 0x7f0f0052;

    public static int fenlario_dialog_ok = 0x7f0f0053;

    public static int fenlario_error_message = 0x7f0f0054;

    public static int fenlario_file_chooser_select = 0x7f0f0055;

    public static int fenlario_file_chooser_select_multiple = 0x7f0f0056;

    public static int webview_error_chrome_description = 0x7f0f00d2;

    public static int webview_error_store_unavailable = 0x7f0f00d3;

    public static int webview_error_system_description = 0x7f0f00d4;

    public static int webview_error_title = 0x7f0f00d5;

    public static int webview_error_update = 0x7f0f00d6;

    private string() {}
  }

  public static final class xml {
    public static int file_provider_paths = 0x7f120001;

    private xml() {}
  }
}
