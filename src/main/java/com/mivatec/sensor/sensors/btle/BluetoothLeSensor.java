/*
 * Base class for Bluetooth LE sensors that each handle one GATT characteristic, identified by the
 * UUID from name(). subscribe turns on notifications for that characteristic, and read, which
 * subclasses implement, turns its value into a Sensor.SensorDataSet.
 */
package com.mivatec.sensor.sensors.btle;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.mivatec.sensor.content.Sensor;

import java.util.UUID;

@Deprecated
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BluetoothLeSensor {

	private static final String TAG = BluetoothLeSensor.class.getSimpleName();

	/**
	 * UUID of the standard client characteristic configuration descriptor, which subscribe writes
	 * ENABLE_NOTIFICATION_VALUE into.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	protected BluetoothLeSensor() {
	}

	public abstract UUID name();

	/**
	 * Returns true only if the characteristic's UUID equals name(), local notifications were
	 * enabled, and the descriptor write was started; writeDescriptor only queues the write, and
	 * its outcome arrives later through the GATT callback.
	 */
	public boolean subscribe(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

		if (!name().equals(characteristic.getUuid())) {
			return false;
		}

		// subscribe to the notifications of the service
		if (!gatt.setCharacteristicNotification(characteristic, true)) {
			return false;
		}

		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!gatt.writeDescriptor(descriptor)) {
				return false;
			}
		} else {
			// A characteristic without the configuration descriptor cannot be subscribed, so it
			// returns false.
			return false;
		}

		return true;
	}

	public abstract Sensor.SensorDataSet read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
