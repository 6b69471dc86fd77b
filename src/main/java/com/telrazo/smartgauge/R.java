package com.telrazo.smartgauge;

/**
 * Class defining access to application resources
 */
public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f090001;
    private string() {}

  }

  public static final class xml {

    public static int ft232_device_filter = 0x7f0c0000;
    private xml() {}

  }

  public static final class drawable {
    public static int connect_mark = 0x7f040005;
    public static int connect_monochrome = 0x7f040006;
    public static int ic_launcher_background = 0x7f04000d;
    public static int ic_launcher_foreground = 0x7f04000e;
    public static int logo_app = 0x7f04000f;
    public static int ic_scan = 0x7f040010;
    public static int ic_scan_active = 0x7f040011;
    public static int ic_signal_bluetooth = 0x7f040012;
    public static int ic_signal_cable = 0x7f040013;
    private drawable() {}

  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
    private mipmap() {}

  }

  public static final class color {
    public static int black = 0x7f020002;
    public static int purple_200 = 0x7f020007;
    public static int purple_500 = 0x7f020008;
    public static int purple_700 = 0x7f020009;
    public static int teal_200 = 0x7f02000a;
    public static int teal_700 = 0x7f02000b;
    public static int white = 0x7f02000e;
    private color() {}

  }

  public static final class style {
    public static int Theme_Androidbtapp = 0x7f0a000a;
    private style() {}

  }
}
