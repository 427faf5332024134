/*
 * Connects to the Bluetooth LE sensor whose address is saved in preferences, subscribes to the
 * characteristics it knows, and turns each notification into a data set holding a filtered heart
 * rate and a battery level. setUpChannel leads to startConnect, which opens a GATT connection.
 * GattCallback then starts service discovery on connect, subscribes once services are found, and
 * publishes data on each characteristic change. Each notification also requests a battery read
 * whose result lands in mBatteryStatus for later data sets. The latest data set is kept under
 * SYNC2 and posted to the external sensor callback through the handler supplied at construction.
 */
package com.mivatec.sensor.sensors.btle;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.api.client.util.Maps;
import com.mivatec.R;
import com.mivatec.global_utils.Swatch;
import com.mivatec.sensor.content.Sensor.SensorData;
import com.mivatec.sensor.content.Sensor.SensorDataSet;
import com.mivatec.sensor.content.Sensor.SensorState;
import com.mivatec.sensor.sensors.ExternalSensorManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Deprecated
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeManager extends ExternalSensorManager {

    /**
     * Maps characteristic UUIDs to the sensors that parse them; it is static and rebuilt by each
     * constructor, so every instance uses whatever map the newest one created.
     */
    private static Map<UUID, BluetoothLeSensor> BTLE_CHARACTERISTIC_MAP;

    public static final boolean Debug = false;

    private static final String TAG = BluetoothLeManager.class.getSimpleName();

    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString(
            "0000180F-0000-1000-8000-00805f9b34fb");

    private final static UUID UUID_BATTERYLEVEL_CHARACTERISTICS = UUID.fromString(
            "00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Battery level from 0 to 3, set by onCharacteristicRead and copied into each outgoing data
     * set.
     */
    private int mBatteryStatus;

    private BluetoothGatt mBluetoothGatt;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Open GATT connections keyed by device name; while it is non-empty startConnect does nothing,
     * and tearDownChannel closes and clears every entry.
     */
    private final Map<String, BluetoothGatt> mLeSensorMap =
            Collections.synchronizedMap(new HashMap<String, BluetoothGatt>(5));
    private final GattCallback mGattCallback = new GattCallback();

    private SensorDataSet mSensorDataSet;
    private final Context mContext;
    private Handler mHandler;

    /**
     * SYNC guards the raw data set from the latest notification; SYNC2 guards the published data
     * set read by getSensorDataSet and by the posted callback.
     */
    private static final Object SYNC = new Object();
    private static final Object SYNC2 = new Object();
    private SensorDataSet mSensorDataSetPart;



    /**
     * Constructor for the bluetooth le manager.
     */
    public BluetoothLeManager(Context context, Handler handler) {
        BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
        mContext = context;
        mHandler = handler;
        BTLE_CHARACTERISTIC_MAP = Maps.newHashMap();
        // Registers the heart rate sensor under the key returned by its name(), replacing any map
        // built by an earlier instance.
        BTLE_CHARACTERISTIC_MAP.put(LeHrmSensor.INSTANCE.name(), LeHrmSensor.INSTANCE);
    }

    /**
     * Start the connection via bluetooth LE
     */
    public void startConnect() {
        if (mBluetoothAdapter == null)
            return;
        // Skips a second connection while any GATT connection is recorded.
        if(mLeSensorMap.size() > 0)
            return;
        String mBluetoothDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(mContext.getString(R.string.bluetooth_sensor_key), "");
        // An unset or blank address sets the state to NONE and opens nothing.
        if (mBluetoothDeviceAddress == null || mBluetoothDeviceAddress.trim().equals("")) {
            setSensorState(SensorState.NONE);
            return;
        }

        setSensorState(SensorState.CONNECTING);
        try {
            // Any earlier connection held by this instance is disconnected and closed before a new
            // one replaces it.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            final BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(
                    mBluetoothDeviceAddress);
            // With auto-connect requested, the connection is made when the device becomes
            // available, and its results arrive in mGattCallback.
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, true, mGattCallback);
            mLeSensorMap.put(mBluetoothDevice.getName(), mBluetoothGatt);
        } catch (IllegalArgumentException exception) {
            // getRemoteDevice rejects an invalid address with this exception; the state goes back
            // to NONE.
            setSensorState(SensorState.NONE);
        }
    }

    @Override
    public SensorType getSensorType() {
        return SensorType.BT40;
    }

    @Override
    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    protected void setUpChannel() {
        // Discovery is cancelled before connecting; when the adapter is missing or off, nothing is
        // opened.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.cancelDiscovery();
        } else {
            return;
        }
        startConnect();
    }

    @Override
    protected void tearDownChannel() {
        synchronized (mLeSensorMap) {
            for (Map.Entry<String, BluetoothGatt> gattEntry : mLeSensorMap.entrySet()) {
                gattEntry.getValue().close();
            }
            mLeSensorMap.clear();
        }
        // Every recorded connection is closed before the state becomes DISCONNECTED.
        setSensorState(SensorState.DISCONNECTED);
    }

    @Override
    public SensorDataSet getSensorDataSet() {
        // Returns null until the first notification has produced a data set.
        synchronized (SYNC2) {
            return mSensorDataSet;
        }
    }

    /**
     * Only queues a read; the value arrives later in onCharacteristicRead. Devices without the
     * battery service or characteristic are skipped without error.
     */
    public static void readBatteryAsync(BluetoothGatt gatt) {
        final BluetoothGattService batteryService = gatt.getService(UUID_BATTERY_SERVICE);
        if (batteryService == null) {
            return;
        }
        final BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(
                UUID_BATTERYLEVEL_CHARACTERISTICS);
        if (batteryCharacteristic == null) {
            return;
        }
        gatt.readCharacteristic(batteryCharacteristic);
    }


    class GattCallback extends BluetoothGattCallback {

        /** Weight of the newest heart rate value in the low pass filter */
        private double mATp = 0.5;

        /**
         * Filtered heart rate sent in each data set; 0 means no usable reading.
         */
        private int mLastHeartrate = 0;

        public GattCallback() {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failed status counts as a disconnect: the device's entry leaves the map, which
            // lets startConnect connect again.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                setSensorState(SensorState.DISCONNECTED);
                BluetoothDevice device = gatt.getDevice();
                mLeSensorMap.remove(device.getName());
                if(mLeSensorMap.isEmpty())
                    setSensorState(SensorState.DISCONNECTED);
                return;
            }
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    gatt.disconnect();
                    setSensorState(SensorState.DISCONNECTED);
                    BluetoothDevice device = gatt.getDevice();
                    mLeSensorMap.remove(device.getName());
                    if(mLeSensorMap.isEmpty())
                        setSensorState(SensorState.DISCONNECTED);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    setSensorState(SensorState.CONNECTED);
                    gatt.getDevice();
                    // Services must be discovered before onServicesDiscovered can subscribe to
                    // characteristics.
                    gatt.discoverServices();
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final BluetoothDevice device = gatt.getDevice();
            if (device == null) {
                return;
            }

            boolean foundSensor = false;
            final List<BluetoothGattService> services = gatt.getServices();
            for (final BluetoothGattService service : services) {
                final List<BluetoothGattCharacteristic> gattCharacteristics =
                        service.getCharacteristics();
                for (final BluetoothGattCharacteristic chara : gattCharacteristics) {
                    // Only characteristics registered in BTLE_CHARACTERISTIC_MAP are subscribed to
                    // and read; all others are ignored.
                    final BluetoothLeSensor bSensor = BTLE_CHARACTERISTIC_MAP.get(chara.getUuid());
                    if (bSensor == null) {
                        continue;
                    }
                    foundSensor = true;
                    bSensor.subscribe(gatt, chara);
                    bSensor.read(gatt, chara);
                }
            }
            if (foundSensor) {
                // A SENDING state is kept, so a late discovery does not downgrade it, and the
                // connection is recorded under the device name.
                if(getSensorState() != SensorState.SENDING) {
                    setSensorState(SensorState.CONNECTED);
                }
                mLeSensorMap.put(device.getName(), gatt);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            //Find value depending on the source
            BluetoothLeSensor lookup = BTLE_CHARACTERISTIC_MAP.get(characteristic.getUuid());
            if (lookup == null) {
                return;
            }

            // A null result means the sensor produced no data set for this change, so nothing is
            // published.
            SensorDataSet sDataSet = lookup.read(gatt, characteristic);
            if (sDataSet == null) {
                return;
            }
            if(getSensorState() != SensorState.SENDING) {
                setSensorState(SensorState.SENDING);
            }
            synchronized (SYNC) {
                mSensorDataSetPart = sDataSet;
            }
            // Because the read only completes later, each data set carries the battery level from
            // an earlier read, not the one just requested.
            readBatteryAsync(gatt);
            sendDataSet();
        }

        private int lowPass(int value, int last, double alpha) {
            // Example: value 90, last 80 and alpha 0.5 give 85.
            return (int) Math.round((1 - alpha)*last + alpha*value);
        }

        private void sendDataSet() {
            SensorDataSet sDataSet;

            synchronized (SYNC) {
                sDataSet = mSensorDataSetPart;
            }

            // Readings of 40 or less reset the rate to 0, the first reading above 40 after that is
            // taken as it is, and later ones are smoothed. Example: 0 then 72 gives 72, then 80
            // gives 76, then 30 gives 0. A data set without a heart rate leaves the previous value
            // unchanged.
            if(sDataSet.hasHeartRate()) {
                int hr = sDataSet.getHeartRate().getValue();
                if(mLastHeartrate > 40) {
                    if(hr > 40)
                        mLastHeartrate = lowPass(hr, mLastHeartrate, mATp);
                    else
                        mLastHeartrate = 0;
                } else {
                    if(hr > 40)
                        mLastHeartrate = hr;
                    else
                        mLastHeartrate = 0;
                }
            }

            SensorData.Builder hRateBuilder = SensorData.newBuilder()
                    .setState(SensorState.SENDING).setValue(mLastHeartrate);
            SensorData.Builder batteryBuilder = SensorData.newBuilder()
                    .setState(SensorState.SENDING).setValue(mBatteryStatus);
            synchronized (SYNC2) {
                mSensorDataSet = SensorDataSet.newBuilder()
                        .setCreationTime(Swatch.getInstance().syncedTimeMillis())
                        .setHeartRate(hRateBuilder)
                        .setBatteryLevel(batteryBuilder)
                        .build();
            }
            if(mHandler != null) {
                // The runnable reads mSensorDataSet when it runs on the handler's thread, so it
                // may deliver a newer data set than the one just built. Without a handler nothing
                // is pushed, and callers must poll getSensorDataSet.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mExternalSensorCallback != null) {
                            synchronized (SYNC2) {
                                mExternalSensorCallback.onSensorDataSet(mSensorDataSet);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (UUID_BATTERYLEVEL_CHARACTERISTICS.equals(characteristic.getUuid())) {
                // Reads the first byte as a signed 8-bit value; a null result leaves the previous
                // level in place.
                final Integer battery = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                if (battery == null) {
                    return;
                }
                // The percentage is bucketed: 60 gives 3, 30 gives 2, 15 gives 1, and 10 or less
                // gives 0.
                if (battery > 50) {
                    mBatteryStatus = 3;
                } else if (battery > 25) {
                    mBatteryStatus = 2;
                } else if (battery > 10) {
                    mBatteryStatus = 1;
                } else {
                    mBatteryStatus = 0;
                }
            }
        }

    }
}
