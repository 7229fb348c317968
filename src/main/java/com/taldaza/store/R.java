package com.taldaza.store;

public final class R {
  private R() {}
  public static final class mipmap {
private mipmap(){}
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_foreground = 0x7f090001;
    public static int ic_launcher_monochrome = 0x7f090002;
    public static int ic_launcher_round = 0x7f090003;
  }
  public static final class color {
private color(){}
    public static int brand = 0x7f030002;
    public static int brand_dark = 0x7f030003;
    public static int white = 0x7f03000a;
  }
  public static final class drawable {
private drawable(){}
    public static int taldaza_logo_dark = 0x7f050001;
    public static int taldaza_logo_light = 0x7f050002;
    public static int ic_launcher_background = 0x7f050009;
  }
  public static final class style {
private style(){}
    public static int Theme_Store = 0x7f0b000a;
  }
  public static final class string {
private string(){}
    public static int app_name = 0x7f0a0001;
  }
  public static final class xml {
private xml(){}
    public static int locales_config = 0x7f0d0000;
  }
}
