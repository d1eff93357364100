package com.volcengine.onekit.core;

public final class R {
  private R() {
  }

  public static final class layout {
    public static final int activity_simulate = 0x7f0b0023;
    private layout() {
    }
  }

  public static final class id {
    public static final int text_tip = 0x7f080a00;
    private id() {
    }
  }

  public static final class color {
    public static final int black = 0x7f05005a;
    public static final int colorAccent = 0x7f050069;
    public static final int colorPrimaryDark = 0x7f05006c;
    public static final int colorControlActivated = 0x7f05006a;
    public static final int colorToolbarText = 0x7f05006e;
    public static final int colorTransparent = 0x7f05006f;
    public static final int colorSplashBackground = 0x7f05006d;
    public static final int switch_blue = 0x7f0501db;
    public static final int white = 0x7f050210;
    public static final int defaultMainText = 0x7f05008d;
    public static final int defaultHintText = 0x7f05008b;
    public static final int background_light_dark = 0x7f050054;
    public static final int w1 = 0x7f05020a;
    public static final int w2 = 0x7f05020b;
    public static final int w3 = 0x7f05020c;
    public static final int w4 = 0x7f05020d;
    public static final int w5 = 0x7f05020e;
    public static final int defaultLinkText = 0x7f05008c;
    public static final int defaultDivisionLine = 0x7f05008a;
    private color() {
    }
  }

  public static final class dimen {
    public static final int mohist_utility_large_pad_min_width = 0x7f0601ac;
    public static final int mohist_utility_large_pad_min_height = 0x7f0601ab;
    private dimen() {
    }
  }

  public static final class string {
    public static final int hours_ago = 0x7f10016f;
    public static final int just_now = 0x7f1001bf;
    public static final int minutes_ago = 0x7f100237;
    public static final int app_name = 0x7f100083;
    private string() {
    }
  }
}
