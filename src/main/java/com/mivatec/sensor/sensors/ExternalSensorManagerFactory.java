/*
 * Keeps one process-wide external sensor manager in a static field and builds it from the saved
 * Bluetooth sensor address. getSystemSensorManager stops and drops any previous manager before
 * creating and starting a new one, so callers must not keep using a manager obtained earlier. The
 * implementation depends on whether the device reports Bluetooth LE support and, if it does, on
 * the type of the remote device at the saved address. A missing address or any exception yields
 * null.
 */
package com.mivatec.sensor.sensors;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.mivatec.R;
import com.mivatec.sensor.sensors.btle.BluetoothLeManager;

/**
 * Static factory that creates external sensor managers
 */
@Deprecated
public class ExternalSensorManagerFactory {
    private static final String TAG = ExternalSensorManagerFactory.class.getName();
    /**
     * Shared by every caller; replaced on each getSystemSensorManager call and set to null by
     * releaseSystemSensorManager.
     */
    private static ExternalSensorManager systemSensorManager;

    private ExternalSensorManagerFactory() {}

    /**
     * Gets the system-wide external sensor manager.
     *
     * @param context the context for the sensor manager
     * @return a sensor manager, or null if none is available
     */
    public static ExternalSensorManager getSystemSensorManager(Context context, Handler handler) {
        // Stopping the old manager first keeps at most one manager started through this factory at
        // a time.
        releaseSystemSensorManager();
        systemSensorManager = getSensorManager(context, handler);
        if (systemSensorManager != null) {
            systemSensorManager.startSensor();
        }
        return systemSensorManager;
    }

    /**
     * Release the system-wide external sensor manager
     */
    public static void releaseSystemSensorManager() {
        if (systemSensorManager != null) {
            systemSensorManager.stopSensor();
        }
        systemSensorManager = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static ExternalSensorManager getSensorManager(Context context, Handler handler) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ExternalSensorManager ant;
        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                final String sensorMac = pref.getString(
                        context.getString(R.string.bluetooth_sensor_key),
                        context.getString(R.string.settings_sensor_type_none_key));
                // The preference falls back to the none key when unset, so an explicit none
                // choice, an unset value and an empty string all mean no sensor is configured.
                if (sensorMac.equals(context.getString(R.string.settings_sensor_type_none_key))
                        || sensorMac.isEmpty()) {
                    return null;
                }
                final BluetoothDevice device = BluetoothAdapter
                        .getDefaultAdapter()
                        .getRemoteDevice(sensorMac);
                // Unknown, LE and dual-mode devices get the LE manager; only classic devices get
                // the Polar manager, and any other type leaves the result null.
                switch (device.getType()) {
                case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                case BluetoothDevice.DEVICE_TYPE_LE:
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    ant = new BluetoothLeManager(context, handler);
                    break;
                case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                    ant = new PolarSensorManager(context);
                    break;
                default:
                    ant = null;
                }
            } else {
                // Without LE support the Polar manager is created without reading the saved
                // address.
                ant = new PolarSensorManager(context);
            }
        } catch (Exception e) {
            // Failures such as a malformed address rejected by getRemoteDevice, or a missing
            // default adapter, end up here and are reported as no manager.
            return null;
        }
        return ant;
    }
}
