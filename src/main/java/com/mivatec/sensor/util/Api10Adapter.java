/*
 * Gives API level 10 and newer a version of getBluetoothSocket that can use the insecure RFCOMM
 * socket call.
 */
package com.mivatec.sensor.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mivatec.sensor.sensors.BluetoothConnectionManager;

import java.io.IOException;

/**
 * The Class Api10Adapter.
 */
@TargetApi(10)
public class Api10Adapter extends Api9Adapter {

  /*
   * Prefers an insecure RFCOMM socket and falls back to a secure one.
   */
  @Override
  public BluetoothSocket getBluetoothSocket(BluetoothDevice device) throws IOException {
    BluetoothSocket bluetoothSocket;
    try {
      // The socket is created for the fixed service UUID but not connected, so the caller still
      // has to connect it.
      bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnectionManager.MY_TRACKS_UUID);
    } catch (IOException e) {
      // This is reached only if the insecure call throws IOException; an IOException thrown here
      // goes to the caller.
      bluetoothSocket = device.createRfcommSocketToServiceRecord(BluetoothConnectionManager.MY_TRACKS_UUID);
    }
    return bluetoothSocket;
  }
}
