/*
 * Holds two int constants for style names, with no instances allowed.
 */
package com.mivatec.widget.gpsview;

public final class R$style {
  public static final int AppBaseTheme = 0x7f14000b;
  public static final int AppTheme = 0x7f14000c;

  private R$style() {}
}
