package com.beans.music;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int splash_background = 2130837513;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 2130968577;
    public static int brand_applemusic = 2130968578;
    public static int brand_kugou = 2130968579;
    public static int brand_netease = 2130968580;
    public static int brand_qq = 2130968581;
    public static int brand_spotify = 2130968582;
    public static int splash_bg = 2130968678;
    public static int splash_cat = 2130968679;
    public static int splash_dog = 2130968680;
    public static int splash_icon = 2130968681;
  }

  public static final class font {
    private font() {}

    public static int sacramento = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
    public static int ic_launcher_background = 2131296257;
    public static int ic_launcher_foreground = 2131296258;
    public static int ic_launcher_round = 2131296259;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;
  }

  public static final class style {
    private style() {}

    public static int Theme_Beans = 2131427343;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131558400;
    public static int network_security_config = 2131558401;
    public static int update_paths = 2131558402;
  }
}
