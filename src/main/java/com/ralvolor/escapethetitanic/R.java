package com.ralvolor.escapethetitanic;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_background_dark = 0x7f050036;

    public static int brand_background_light = 0x7f050037;

    public static int brand_primary = 0x7f050038;

    public static int brand_primary_variant = 0x7f050039;

    public static int brand_secondary = 0x7f05003a;

    public static int ic_launcher_background = 0x7f050088;

    public static int notify_accent = 0x7f050316;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f0700df;

    public static int ic_launcher_play_store = 0x7f0700e0;

    public static int ic_stat_notify = 0x7f0700e9;
  }

  public static final class id {
    private id() {}

    public static int game_surface = 0x7f0800ed;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_launch_placeholder = 0x7f11001c;

    public static int app_name = 0x7f11001d;

    public static int gcm_defaultSenderId = 0x7f110058;

    public static int google_api_key = 0x7f110059;

    public static int google_app_id = 0x7f11005a;

    public static int google_crash_reporting_api_key = 0x7f11005b;

    public static int google_storage_bucket = 0x7f11005c;

    public static int notify_channel_desc = 0x7f1100c4;

    public static int notify_channel_name = 0x7f1100c5;

    public static int project_id = 0x7f1100cb;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_EscapeTitanic = 0x7f120059;

    public static int Theme_EscapeTitanic = 0x7f12022a;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 0x7f140002;
  }
}
