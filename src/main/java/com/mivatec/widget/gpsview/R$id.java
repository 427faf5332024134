/*
 * Holds a single int constant named decrement, with no instances allowed.
 */
package com.mivatec.widget.gpsview;

public final class R$id {
  public static final int decrement = 0x7f0a01bc;

  private R$id() {}
}
