package com.mivatec.sensor.util;

/**
 * Simple callback interface for contextual action mode.
 */
public interface ContextualActionModeCallback {

  /**
   * On click.
   * 
   * @param menuItemId the menu item id
   * @param position the position
   * @param adapterId the adapter id
   * 
   * @return true, if successful
   */
  boolean onClick(int menuItemId, int position, long adapterId);

}
