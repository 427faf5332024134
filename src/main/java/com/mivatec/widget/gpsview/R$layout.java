/*
 * Holds two int constants named main and test, with no instances allowed.
 */
package com.mivatec.widget.gpsview;

public final class R$layout {
  public static final int main = 0x7f0d00a2;
  public static final int test = 0x7f0d012c;

  private R$layout() {}
}
