package com.pelnenix.player;

public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 2131558400;

    private string() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;
    public static int ic_launcher_round = 2131427329;

    private mipmap() {
    }
  }

  public static final class drawable {
    public static int banner = 2131034112;
    public static int brand_bowtie = 2131034113;
    public static int ic_launcher_background = 2131034195;
    public static int ic_launcher_foreground = 2131034196;
    public static int icon = 2131034197;

    private drawable() {
    }
  }
}
