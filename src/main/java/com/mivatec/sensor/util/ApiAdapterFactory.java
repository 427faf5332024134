/*
 * Picks one ApiAdapter for the running SDK level on the first call and caches it in a static
 * field, so every later call returns the same instance.
 */
package com.mivatec.sensor.util;

import android.os.Build;

/**
 * The Class ApiAdapterFactory.
 */
public class ApiAdapterFactory {
  
  /** The api adapter. */
  private static ApiAdapter apiAdapter;
  
  /**
   * Gets the api adapter.
   * 
   * @return the api adapter
   */
  public static ApiAdapter getApiAdapter() {
    if (apiAdapter == null) {
      // The checks run from newest to oldest, so the first threshold met wins; for example,
      // SDK_INT 12 fails ICE_CREAM_SANDWICH (14), passes HONEYCOMB (11) and gets Api11Adapter.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        apiAdapter = new Api14Adapter();
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        apiAdapter = new Api11Adapter();
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        apiAdapter = new Api10Adapter();
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        apiAdapter = new Api9Adapter();
      } else {
        apiAdapter = new Api8Adapter();
      }
    }
    return apiAdapter;
  }

}
