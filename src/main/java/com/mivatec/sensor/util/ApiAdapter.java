/*
 * Declares the operations whose implementation depends on the Android API level: array adapter
 * filling, strict mode, byte array copying, Bluetooth sockets, preference commits, menu and action
 * bar setup, search handling and geocoder checks. Callers get one shared implementation from
 * ApiAdapterFactory.getApiAdapter.
 */
package com.mivatec.sensor.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences.Editor;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.List;

/**
 * The Interface ApiAdapter.
 */
public interface ApiAdapter {
  
  /**
   * Adds the all to array adapter.
   *
   * @param <T> the generic type
   * @param adapter the adapter
   * @param items the items
   */
  public <T> void addAllToArrayAdapter(ArrayAdapter<T> adapter, List<T> items);
  
  public void enableStrictMode();
  
  public byte[] copyByteArray(byte[] original, int offset, int length);
  
  /**
   * May throw IOException when no socket can be created; Api10Adapter tries an insecure socket
   * first and then a secure one.
   */
  BluetoothSocket getBluetoothSocket(BluetoothDevice bluetoothDevice) throws IOException;
  
  void applyPreferenceChanges(Editor editor);
  
  void invalidMenu(Activity activity);
  
  /**
   * The callback's onClick receives the chosen menu item id, the list position and the adapter id.
   */
  void configureListViewContextualMenu(Activity activity, ListView listView, ContextualActionModeCallback contextualActionModeCallback);
  
  void configureActionBarHomeAsUp(Activity activity);
  
  void hideTitle(Activity activity);

  void configureSearchWidget(final Activity activity, MenuItem searchMenuItem);

  boolean handleSearchKey(MenuItem searchMenuItem);
  
  boolean handleSearchMenuSelection(Activity activity);
  
  public boolean isGeoCoderPresent();
  
}
