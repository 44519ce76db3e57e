package com.example.qingcheng;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launch_splash_bg_dark = 2114322511;

    public static int launch_splash_bg_light = 2114322512;
  }

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 2114453702;

    public static int splash_first_frame = 2114453717;

    public static int splash_first_frame_dark = 2114453718;

    public static int splash_first_frame_light = 2114453719;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2114912256;

    public static int ic_launcher_round = 2114912257;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2115174602;

    public static int LaunchThemeDark = 2115174603;

    public static int NormalTheme = 2115174604;

    public static int Theme_Transparent = 2115174748;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2115305473;

    public static int gdt_file_path = 2115305476;

    public static int mb_provider_paths = 2115305482;

    public static int network_security_config = 2115305483;

    public static int provider_paths = 2115305484;

    public static int sigmob_provider_paths = 2115305485;
  }
}
