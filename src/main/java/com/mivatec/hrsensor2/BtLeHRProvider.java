/*
 * Finds Bluetooth Low Energy heart-rate sensors by scanning, connects to one over GATT and feeds
 * decoded heart-rate and battery values to the base provider through setHeartrate and setBattery.
 * Scan results arrive through a ScanCallback on API 21 and later or a LeScanCallback before it,
 * and each address is reported once per scan. After services are discovered, notification
 * subscriptions and battery reads go through a one-at-a-time command queue that the GATT
 * completion callbacks advance. Disconnect and close turn off heart-rate notifications,
 * disconnect, wait up to two seconds, close the connection and reset battery to 100 and heart rate
 * to 0.
 */
package com.mivatec.hrsensor2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(21)
public class BtLeHRProvider extends HRProvider {
    public static final boolean DEBUG = false;
    public static final String TAG = BtLeHRProvider.class.getCanonicalName();

    /**
     * Commands arriving while this many already wait are dropped by write(), not queued; the
     * command currently outstanding is not counted.
     */
    private static final int MAXWITEQUEULENGTH = 50; // limit on queue to prevent the queue to grow indefinitely

    public static final String NAME = "AndroidBLE"; // provide identifier for this HRProvider

    /**
     * Services looked up with getService once discovery has finished.
     */
    private static final UUID HRP_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private static final UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE_MEASUREMENT_CHARAC = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARAC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * The client characteristic configuration descriptor: writing ENABLE or
     * DISABLE_NOTIFICATION_VALUE to it turns a characteristic's notifications on or off at the
     * sensor.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private boolean mMustRequestBattery; // set when the battery characteristic can't notify, so the battery level is polled instead
    /**
     * Set from connectGatt's return value and again from every onConnectionStateChange; doWrite,
     * enableNotification and the teardown code treat null as having no connection.
     */
    private BluetoothGatt mBluetoothGatt;

    // Write Queue
    private final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<Object>();
    /**
     * While true, write() queues instead of sending and nextWrite() does nothing, so at most one
     * GATT command is outstanding at a time.
     */
    private boolean sIsWriting = false;

    private final HashSet<String> mScanDevices = new HashSet<>(); // Scanned device addresses
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings mSettings;
    /**
     * An empty filter list means no filtering, so every advertising BLE device reaches the scan
     * callback, heart-rate sensor or not.
     */
    private List<ScanFilter> mFilters;

    private ScanCallback mScanCallback = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

    BtLeHRProvider(Context context) {
        super(context);

        // Only one of the two scan callbacks is created, matching the API that providerStartScan
        // and providerStopScan choose by the same SDK check.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // The reference is always tagged as an LE device, whatever type the device
                    // itself reports.
                    HRDeviceRef deviceRef = HRProvider.createDeviceRef(BtLeHRProvider.NAME, device, BluetoothDevice.DEVICE_TYPE_LE);
                    String deviceAddress = device.getAddress();

                    // Advertisements repeat while a scan runs; the address set makes scanResult
                    // fire once per device until providerStartScan clears it.
                    if (!mScanDevices.contains(deviceAddress)) {
                        mScanDevices.add(deviceAddress);
                        scanResult(deviceRef);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult sr : results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        } else {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String deviceAddress = device.getAddress();

                    if (!mScanDevices.contains(deviceAddress)) {
                        mScanDevices.add(deviceAddress);

                        HRDeviceRef deviceRef = HRProvider.createDeviceRef(BtLeHRProvider.NAME, device, BluetoothDevice.DEVICE_TYPE_LE);

                        scanResult(deviceRef);
                    }
                }
            };
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isBondingDevice() {
        return false;
    }

    @Override
    public void connect(HRDeviceRef hrDeviceRef) {
        super.connect(hrDeviceRef);

        // Scanning is stopped once a device has been picked for connection.
        stopScan();
    }

    @Override
    protected void providerConnect() {

        // The device is looked up by the address held in sHRDeviceRef.
        sBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sHRDeviceRef.deviceAddress);

        if(sBluetoothDevice != null) {

            // autoConnect false asks for a direct connection attempt; the outcome arrives later in
            // onConnectionStateChange on mBluetoothGattCallback.
            mBluetoothGatt = sBluetoothDevice.connectGatt(sContext, false, mBluetoothGattCallback);

            if (null == mBluetoothGatt) {
                Log.d(TAG, "connectGatt returned null or BluetoothDevice returend 0");
                // Without a GATT object no connection callback can arrive, so the connection is
                // torn down at once.
                disconnect();
            }
        }
    }

    @Override
    protected void providerDisconnect() {
        if (mBluetoothGatt != null) {
            BluetoothGattService heartRateService = null;

            // The lookup is guarded so that a failing getService still lets the disconnect below
            // run.
            try {
                heartRateService = mBluetoothGatt.getService(HRP_SERVICE);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            if (heartRateService == null) {
                Log.v(TAG, "providerDisconnect: HRS service not found!");
            } else {
                BluetoothGattCharacteristic heartRateCharacteristic = heartRateService.getCharacteristic(HEART_RATE_MEASUREMENT_CHARAC);

                if (heartRateCharacteristic == null) {
                    Log.v(TAG, "providerDisconnect: HRS charateristic not found!");
                } else if (enableNotification(false, heartRateCharacteristic)) {
                    Log.v(TAG, "providerDisconnect: Successful disable Notfication");
                }
            }

            mBluetoothGatt.disconnect(); // let the Connection go.

            // wait at most two seconds for the connection to go away
            synchronized (this) {
                // The loop ends when mBluetoothGatt is null or two seconds have passed, waking at
                // least every 500 ms to re-check; a notify on this object ends a wait early.
                long timeout = System.currentTimeMillis() + 2 * 1000;

                while (mBluetoothGatt != null) {
                    if (System.currentTimeMillis() >= timeout) break;

                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                    }
                }

                // If the field is still set after the wait, the connection is closed here and
                // forgotten.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt.close();

                    mBluetoothGatt = null;
                }
            }
        }
        sBluetoothDevice = null;

        // Queued commands belong to the dropped connection; clearing them and the busy flag keeps
        // the next connection's first write from being queued behind a flag no callback will
        // clear.
        delWriteQueue(); // flush Queue

        // Battery and heart rate return to their idle values of 100 and 0 before disconnected()
        // reports the change.
        setBattery(100);
        setHeartrate(0);

        disconnected();
    }


    @Override
    public void open(Handler handler, HRClient client) {
        super.open(handler, client);
    }

    @Override
    protected void providerOpen() {

        // The adapter is fetched once and kept for later opens.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // getDefaultAdapter returns null on hardware without Bluetooth, and open then reports
        // failure.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            openedResult(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode scans most aggressively, trading power for faster discovery.
                mSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                mFilters = new ArrayList<ScanFilter>();
            }

            openedResult(true);
        }
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    protected void providerClose() {
        // Scanning stops first; the teardown that follows mirrors providerDisconnect, but ends
        // with closed() instead of disconnected().
        stopScan(); //Stop scanning

        if (mBluetoothGatt != null) {
            BluetoothGattService heartRateService = null;

            heartRateService = mBluetoothGatt.getService(HRP_SERVICE);

            if (heartRateService == null) {
                Log.v(TAG, "providerDisconnect: HRS service not found!");
            } else {
                BluetoothGattCharacteristic heartRateCharacteristic = heartRateService.getCharacteristic(HEART_RATE_MEASUREMENT_CHARAC);

                if (heartRateCharacteristic == null) {
                    Log.v(TAG, "providerDisconnect: HRS charateristic not found!");
                } else if (enableNotification(false, heartRateCharacteristic)) {
                    Log.v(TAG, "providerDisconnect: Successful disable Notfication");
                }
            }

            mBluetoothGatt.disconnect(); // let the Connection go.

            // wait at most two seconds for the connection to go away
            synchronized (this) {
                long timeout = System.currentTimeMillis() + 2 * 1000;

                while (mBluetoothGatt != null) {
                    if (System.currentTimeMillis() >= timeout) break;

                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                    }
                }

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();

                    mBluetoothGatt = null;
                }
            }
        }
        sBluetoothDevice = null;

        delWriteQueue(); // flush Queue

        setBattery(100);
        setHeartrate(0);

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = null;
        }

        closed();
    }


    @Override
    public void startScan() {
        super.startScan();
    }

    @Override
    protected void providerStartScan() {
        // Clearing the set lets every device seen in an earlier scan be reported again in this
        // one.
        mScanDevices.clear();

        // mLEScanner, mFilters and mSettings are set in providerOpen, so a scan must follow a
        // successful open.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mLEScanner.startScan(mFilters, mSettings, mScanCallback);
        }
    }

    @Override
    public void stopScan() {
        super.stopScan();
    }

    @Override
    protected void providerStopScan() {
        // Scanner calls are made only while the adapter is on; the null check also covers stopScan
        // before any open, since both connect and close call it.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    // Battery request counter
    private int mBatteryReadCounter = 0;

    @Override
    public synchronized int getBatteryLevel() {
        /* When the device can't notify the battery level, request it on every tenth call */
        if (mMustRequestBattery && isConnected()) {

            // Worked count: a read is queued whenever the counter is 0, which happens on calls 1,
            // 11, 21 and so on, because the counter runs 0 to 9 and wraps after its tenth
            // increment.
            if (mBatteryReadCounter == 0)
                readBatteryAsync(mBluetoothGatt);

            mBatteryReadCounter ++;

            if(mBatteryReadCounter > 9)
                mBatteryReadCounter = 0;
        }

        // The read completes asynchronously, so the value returned is the one stored by an earlier
        // read or notification.
        return super.getBatteryLevel();
    }

    /* Write queue serialising the bluetooth commands, one at a time.
     *
     * Currently the queue is limited to 50 (MAXWITEQUEULENGTH) bluetooth commands.
     *
     */
    private synchronized void delWriteQueue() {
        sWriteQueue.clear();
        sIsWriting = false;
    }

    /**
     * Sends at once when nothing is pending and returns whether the stack accepted it; otherwise
     * queues and returns false, so false for a queued command is not a failure. When 50 commands
     * already wait, the new one is silently dropped.
     */
    private synchronized boolean write(final Object obj) {
        if (sWriteQueue.isEmpty() && !sIsWriting) {
            return doWrite(obj);
        } else {
            /* only queue a limited number of write commands
             * if there is no progress in writings */
            if (sWriteQueue.size() < BtLeHRProvider.MAXWITEQUEULENGTH)
                sWriteQueue.add(obj);
        }

        return false;
    }

    /**
     * Takes the head of the queue only when no command is outstanding; called from each completion
     * callback and from sent() after a refusal, so the queue drains one command per round trip.
     */
    private synchronized boolean nextWrite() {
        if (!sWriteQueue.isEmpty() && !sIsWriting)
            return doWrite(sWriteQueue.poll());

        return false;
    }

    /**
     * The queue carries reads as well as writes: the Battery Level characteristic is read, and any
     * other characteristic is written. sIsWriting stays true until a completion callback,
     * delWriteQueue or a command the stack refuses clears it.
     */
    private synchronized boolean doWrite(final Object obj) {
        if (obj instanceof BluetoothGattCharacteristic) {
            sIsWriting = true;
            if (mBluetoothGatt != null) {
                // Battery Level is the only characteristic this class reads, so its UUID selects a
                // read; any other characteristic is written with the value already set on it.
                if (((BluetoothGattCharacteristic) obj).getUuid().equals(BATTERY_LEVEL_CHARAC)) {
                    return sent(mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) obj));
                } else {
                    return sent(mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) obj));
                }
            } else {
                return false;
            }
        } else if (obj instanceof BluetoothGattDescriptor) {
            sIsWriting = true;
            if (mBluetoothGatt != null) {
                return sent(mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) obj));
            } else {
                return false;
            }
        } else {
            nextWrite(); // skip the unknown object and continue with the next queued one
        }

        return false;
    }

    /**
     * When the stack does not accept a command no completion callback follows, so the busy flag
     * is cleared here and the next queued command is sent.
     */
    private synchronized boolean sent(boolean accepted) {
        if (!accepted) {
            sIsWriting = false;
            nextWrite();
        }
        return accepted;
    }

    /**
     * The read, characteristic-write and descriptor-write callbacks clear sIsWriting and call
     * nextWrite, which is what moves the command queue forward.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            try {
                if (characteristic.getUuid().equals(HEART_RATE_MEASUREMENT_CHARAC)) {
                    // An empty value is skipped because extractHeartRate reads the flags byte at
                    // index 0.
                    if (characteristic.getValue().length > 0) {
                        int hr = extractHeartRate(characteristic);
                        long timestamp = System.currentTimeMillis();

                        // Zero readings are ignored, so the stored heart rate and timestamp keep
                        // their last non-zero values.
                        if(hr > 0) {
                            setHeartrate(hr);
                            setTimestamp(timestamp);
                            receivedHeartrate();
                        }
                    }
                } else if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARAC)) {
                    // The battery level is a single byte at offset 0, in percent.
                    int battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);

                    setBattery(battery);
                }


            } catch (Exception e) {
                // Any failure while decoding, such as a value too short for the format its flags
                // select, drops the connection.
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // A failed read leaves the stored battery level unchanged but still releases the queue
            // below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    int battery;

                    if (characteristic.getUuid().equals(FIRMWARE_REVISON_UUID));
                    else if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARAC)) {
                        battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        setBattery(battery);
                    }
                } catch (Exception e) {}
            }

            // The read ends a queued command whatever its status, so the busy flag is cleared and
            // the next command goes out.
            sIsWriting = false;
            nextWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            sIsWriting = false;
            nextWrite();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // The notification-enable writes queued in onServicesDiscovered complete here, which
            // is how the battery subscription gets sent after the heart-rate one.
            sIsWriting = false;
            nextWrite();
        }


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            try {
                // The callback's gatt replaces the stored one, so later commands use the object
                // the stack reported on.
                mBluetoothGatt = gatt;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery results come back in onServicesDiscovered, where notifications
                        // are set up; connected() is reported without waiting for them.
                        mBluetoothGatt.discoverServices();
                        connected();
                    } else {
                        // A clean disconnect and an error status both lead to retry(true).
                        retry(true);
                    }
                } else {
                    retry(true);
                }
            } catch (Exception e) {
                retry(true);
            }
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            BluetoothGattService service = null;

            // The cache refresh runs on every discovery result, before the status check, and its
            // result is ignored.
            HRManager.refreshDeviceCacheAndroid(gatt);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                service = gatt.getService(HRP_SERVICE);
                if (service != null) {
                    BluetoothGattCharacteristic heartRateCharacteristic = service.getCharacteristic(HEART_RATE_MEASUREMENT_CHARAC);

                    if (heartRateCharacteristic != null) {
                        BluetoothGattDescriptor clientConfig = heartRateCharacteristic.getDescriptor(CCC);

                        if (clientConfig != null) {
                            // The local switch only routes incoming values to
                            // onCharacteristicChanged; the sensor starts sending once its CCC
                            // descriptor holds ENABLE_NOTIFICATION_VALUE.
                            gatt.setCharacteristicNotification(heartRateCharacteristic, true);
                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // Going through the queue matters: if accepted, this write is still
                            // outstanding when the battery descriptor write below is issued, so
                            // that one waits for onDescriptorWrite.
                            write(clientConfig);
                        }
                    }
                }

                // Initialisation to get battery value if notification not possyble
                service = gatt.getService(BATTERY_SERVICE);

                if (service != null) {
                    BluetoothGattCharacteristic batteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL_CHARAC);

                    if (batteryCharacteristic != null) {

                        BluetoothGattDescriptor clientConfig = batteryCharacteristic.getDescriptor(CCC);

                        // A battery characteristic with a CCC descriptor is subscribed to; without
                        // one, getBatteryLevel polls it by reads. If the service or characteristic
                        // is missing, the flag keeps its earlier value.
                        if (clientConfig != null) {
                            mMustRequestBattery = false;
                            gatt.setCharacteristicNotification(batteryCharacteristic, true);
                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            write(clientConfig);
                        } else {
                            mMustRequestBattery = true;
                        }
                    }
                }

            } else {
                // A failed discovery is handled like a failed connection.
                retry(true);
            }
        }
    };


    private static int extractHeartRate(BluetoothGattCharacteristic characteristic) {
        int heartRate = 0;

        if (characteristic != null && characteristic.getValue() != null) {
            // bit 0 of the flags byte selects the heart rate value format
            final int format = (characteristic.getValue()[0] & 0x01)
                    != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16
                    : BluetoothGattCharacteristic.FORMAT_UINT8;

            // Values are read little-endian from offset 1: bytes 00 48 give 72, bytes 01 2C 01
            // give 0x012C = 300. A value too short for the chosen format makes getIntValue return
            // null, and unboxing it throws.
            heartRate = characteristic.getIntValue(format, 1);
        }

        return heartRate;
    }


    /**
     * Returns true only when the local switch, the CCC descriptor lookup and the stack's
     * acceptance of the descriptor write all succeed; acceptance does not mean the sensor has
     * applied the change.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic heartRateCharacteristic) {
        if (mBluetoothGatt == null) {
            return false;
        }

        if (!mBluetoothGatt.setCharacteristicNotification(heartRateCharacteristic, enable)) {
            Log.v(TAG, "enableNotification: setCharacteristicNotification() failed");
            return false;
        }

        BluetoothGattDescriptor clientConfig = heartRateCharacteristic.getDescriptor(CCC);

        if (clientConfig == null) {
            Log.v(TAG, "clientConfig == null");
            return false;
        }

        if (enable) clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return mBluetoothGatt.writeDescriptor(clientConfig);
    }

    /**
     * Reads the battery level.
     */
    private void readBatteryAsync(BluetoothGatt gatt) {
        // The read is queued, so it may wait behind other commands or be dropped when the queue is
        // full; the value arrives in onCharacteristicRead.
        if (isConnected()) {
            BluetoothGattService service = gatt.getService(BATTERY_SERVICE);

            if (service != null) {
                BluetoothGattCharacteristic batteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL_CHARAC);
                if (batteryCharacteristic != null) {
                    write(batteryCharacteristic);
                }
            }
        }
    }
}
