/*
 * Bluetooth sensor manager that parses its data with a PolarMessageParser and reports the Polar
 * BT20 sensor type.
 */
package com.mivatec.sensor.sensors;

import android.content.Context;

@Deprecated
public class PolarSensorManager extends BluetoothSensorManager {
    /**
     * Default constructor
     *
     * @param context a valid context
     */
    public PolarSensorManager(Context context) {
        super(context, new PolarMessageParser());
    }

    @Override
    public SensorType getSensorType() {
        return SensorType.POLAR_BT20;
    }
}
