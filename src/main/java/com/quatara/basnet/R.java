package com.quatara.basnet;

/** Application resources (minimal). */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040006;
    public static int ic_launcher_foreground = 0x7f040007;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090003;
    public static int peer_channel_name = 0x7f090059;
    public static int peer_channel_desc = 0x7f090058;
    public static int monitor_channel_name = 0x7f090055;
    public static int monitor_channel_desc = 0x7f090054;

    private string() {}
  }
}
