/*
 * Holds int constants named for drawables, in a class that cannot be instantiated.
 */
package com.mivatec.widget.gpsview;

public final class R$drawable {
  public static final int animation00 = 0x7f080079;
  public static final int animation01 = 0x7f08007a;
  public static final int animation02 = 0x7f08007b;
  public static final int animation03 = 0x7f08007c;
  public static final int animation04 = 0x7f08007d;
  public static final int animation05 = 0x7f08007e;
  public static final int animation06 = 0x7f08007f;
  public static final int animation07 = 0x7f080080;
  public static final int animation08 = 0x7f080081;
  public static final int animation09 = 0x7f080082;
  public static final int animation_location = 0x7f080083;
  public static final int ic_launcher = 0x7f080107;

  /**
   * The private constructor blocks instances, so only the static fields are used.
   */
  private R$drawable() {}
}
