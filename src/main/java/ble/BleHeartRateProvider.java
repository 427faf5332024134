/*
 * Connects to a Bluetooth LE heart rate monitor, turns on notifications for its heart rate
 * measurement and battery level characteristics, and stores each reading in the state that
 * BleScanner keeps. start2 prepares a scanner filtered on the heart rate service, startScan
 * reports each new address through DeviceFoundNotifier, and connect opens GATT with gattCallback.
 * That callback moves the provider to CONNECTED, discovers services and queues the descriptor
 * writes. A failed status goes to scheduleReconnect or handleFailure, which end in teardown. GATT
 * reads and writes run one at a time through writeQueue, guarded by busy, and each completion
 * callback clears busy and drains the next entry.
 */
package ble;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import androidx.core.content.ContextCompat;

import static ble.BlePermissions.hasBlePermissions;

// Handles interaction with a Bluetooth device using it's API
public final class BleHeartRateProvider extends BleScanner {
    /**
     * Current GATT connection. connect and onConnectionStateChange set it, and disconnect and
     * teardown clear it after closing. Every queued operation and every notification change is
     * issued on it.
     */
    public BluetoothGatt gatt; //BluetoothGatt instance

    public BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;

    public ScanSettings scanSettings;
    /**
     * Holds a single filter on the heart rate service UUID, built by start2 and reused by each
     * startScan.
     */
    public ArrayList scanFilters;
    public ScanCallback scanCallback;

    /**
     * Receives the short scan that connect starts for a device the stack has not cached; it
     * ignores every result.
     */
    public NoopScanCallback fallbackScanCallback;
    /**
     * True when the battery level characteristic has no client configuration descriptor, so no
     * notification is set up for it; getSampleRate then polls it with reads instead.
     */
    public boolean batteryFallback;

    /**
     * Pending GATT operations: descriptors to write, and characteristics to read (battery level)
     * or write. enqueue keeps at most 50 waiting entries and drops any beyond that.
     */
    public final ConcurrentLinkedQueue writeQueue = new ConcurrentLinkedQueue(); //For writing to the HRM
    /**
     * True while a GATT operation is in flight. The read and write completion callbacks clear it
     * before draining the next entry.
     */
    public boolean busy = false;
    /**
     * Addresses already reported in the current scan. startScan clears it, so each device is
     * reported once per scan.
     */
    public final HashSet<String> seenAddresses = new HashSet<>();
    /**
     * Counts getSampleRate calls from 0 to 9, so a battery read is queued on one call in ten.
     */
    public int pollCounter = 0;

    // Service UUIDs that Bluetooth LE devices have
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    // Attribute types that Bluetooth LE devices use for communication
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Client characteristic configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it
     * makes the device push changes of its characteristic.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Gets characteristic changes
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        // Handles notifications. A heart rate measurement with a positive value updates the heart
        // rate and the last activity time, then calls notifyConnected; a zero value is dropped. A
        // battery level notification is stored through setSampleRate. Any exception while parsing
        // tears the connection down through handleFailure.
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            try
            {
                if(characteristic.getUuid().equals(HEART_RATE_MEASUREMENT))
                {
                    if(characteristic.getValue().length > 0)
                    {
                        int heartRate = 0;
                        if (characteristic.getValue() != null) {
                            // Bit 0 of the flags byte selects the value width. For the bytes 0x00
                            // 0x48 the format is UINT8 and the rate is 72. For 0x01 0x48 0x00 it
                            // is UINT16, read little-endian, which also gives 72.
                            int flag =  ((characteristic.getValue()[0] & 0x01) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
                            // Reading starts at offset 1, after the flags byte.
                            heartRate = characteristic.getIntValue(flag, 1);
                        }

                        long last_activity_time = System.currentTimeMillis();

                        if(heartRate > 0) {
                            BleHeartRateProvider.this.setHeartRate(heartRate);
                            BleHeartRateProvider.this.setLastActivity(last_activity_time);
                            BleHeartRateProvider.this.notifyConnected();
                        }

                    }
                }
                else if(characteristic.getUuid().equals(BATTERY_LEVEL))
                {
                    // The battery level is one byte at offset 0. It is kept in the sampleRate
                    // field, which getSampleRate returns.
                    int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                    BleHeartRateProvider.this.setSampleRate(batteryLevel);

                }
            }
            catch(Exception ex)
            {
                BleHeartRateProvider.this.handleFailure();
            }
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Completes a queued read, which in this class is the battery level poll. The value is
        // stored only on success, but busy is cleared and the queue drained for every status, so a
        // failed read does not stall later operations.
        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                try
                {
                    if(characteristic.getUuid().equals(FIRMWARE_REVISION))
                    {
                    }
                    else
                    {
                        if(characteristic.getUuid().equals(BATTERY_LEVEL))
                        {
                            int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            BleHeartRateProvider.this.setSampleRate(batteryLevel);
                        }
                    }
                }
                catch(Exception ex)
                {

                }
            }
            busy = false;
            BleHeartRateProvider.this.drainQueue();
        }

        // Completion of a queued characteristic write. It frees the queue for the next operation
        // whatever the status.
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            busy = false;
            BleHeartRateProvider.this.drainQueue();
        }

        // Completion of a descriptor write, such as the heart rate notification setup. The battery
        // descriptor queued behind that write starts from here.
        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            busy = false;
            BleHeartRateProvider.this.drainQueue();
        }

        @Override
        public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        // After discovery, enables notifications for heart rate measurement and then battery level
        // by setting their descriptors and enqueuing them in that order. The battery write
        // therefore runs only after the heart rate write completes. A battery characteristic
        // without a descriptor sets batteryFallback so the level is polled instead. A failed
        // discovery calls scheduleReconnect, which tears down from a connected state.
        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if(gatt != null)
            {
                try
                {
                    // Looks up a public no-argument refresh method on the gatt object's class by
                    // reflection and calls it. The result is unused and any exception is
                    // swallowed, so the descriptor setup below runs either way.
                    Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                    if (localMethod != null) {
                        boolean booleanValue = ((Boolean)localMethod.invoke(gatt, new Object[0])).booleanValue();
                    }
                }
                catch(Exception ex)
                {

                }
            }

            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                BluetoothGattService hr_service = gatt.getService(HEART_RATE_SERVICE);

                if(hr_service != null){
                    BluetoothGattCharacteristic hr_ch = hr_service.getCharacteristic(HEART_RATE_MEASUREMENT);
                    if(hr_ch != null)
                    {
                        BluetoothGattDescriptor hr_desc = hr_ch.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                        if(hr_desc != null)
                        {
                            // The heart rate setup runs only with a context and BLE permissions;
                            // without them no heart rate notification is enabled.
                            if (context != null && hasBlePermissions(context)) {
                                gatt.setCharacteristicNotification(hr_ch, true);
                                hr_desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);


                                //join the write queue to set-up notifications. Other ble capability after it.
                                BleHeartRateProvider.this.enqueue(hr_desc);
                            }
                        }
                    }
                }

                BluetoothGattService battery_service = gatt.getService(BATTERY_SERVICE);

                if(battery_service != null){
                    BluetoothGattCharacteristic battery_ch = battery_service.getCharacteristic(BATTERY_LEVEL);
                    if(battery_ch != null)
                    {
                        BluetoothGattDescriptor battery_desc = battery_ch.getDescriptor (CLIENT_CONFIG_DESCRIPTOR);

                        if(battery_desc != null)
                        {
                            batteryFallback = false;

                            gatt.setCharacteristicNotification(battery_ch, true);
                            battery_desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            //join the write queue to set-up notifications. Other ble capability after it.
                            BleHeartRateProvider.this.enqueue(battery_desc);
                        }
                        else
                        {
                            batteryFallback = true;
                        }
                    }
                }
            }
            else
            {
                BleHeartRateProvider.this.scheduleReconnect();
            }
        }

        // Stores the gatt passed in. On a successful connect it starts service discovery and sets
        // PROVIDER_CONNECTED. Any other status or state, a missing context or permission, or an
        // exception goes to scheduleReconnect instead.
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);


            try
            {
                BleHeartRateProvider.this.gatt = gatt;

                if(status == BluetoothGatt.GATT_SUCCESS)
                {
                    if(newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        if (context == null || !hasBlePermissions(context)) {
                            BleHeartRateProvider.this.scheduleReconnect();
                            return;
                        }
                        //connection successful.
                        BleHeartRateProvider.this.gatt.discoverServices();
                        //We've not finished connecting yet until we know the capabilities of the heart rate monitor.
                        BleHeartRateProvider.this.setState(BleHeartRateProvider.PROVIDER_CONNECTED);
                    }
                    else
                    {
                        BleHeartRateProvider.this.scheduleReconnect();
                    }
                }
                else
                {
                    BleHeartRateProvider.this.scheduleReconnect();
                }
            }
            catch(Exception ex)
            {
                // never should happen but just in case schedule recon
                BleHeartRateProvider.this.scheduleReconnect();
            }
        }
    };

    /**
     * Drops queued operations and clears busy. disconnect and teardown call it so that a new
     * connection starts with an empty queue.
     */
    public synchronized void resetQueue() {
        writeQueue.clear();
        busy = false;
    }

    // Executes operation in the write queue. Only 1 at a time allowed
    public synchronized boolean executeOperation(Object op) {
        // Sets busy before issuing the call. A battery level characteristic is read, any other
        // characteristic is written, and a descriptor is written. With no gatt, context or
        // permission, or when the stack refuses the call, busy is cleared and the next entry is
        // tried. Returns true only when the stack accepted the call; the completion callback then
        // clears busy.
        boolean success = false;
        if (op instanceof BluetoothGattCharacteristic) {
            busy = true;
            if (this.gatt == null || context == null || !hasBlePermissions(context)) {
                busy = false;
                drainQueue();
                return false;
            }
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)op;

            if(ch.getUuid().equals(BATTERY_LEVEL))
            {
                //We are asking to READ the battery level
                success = this.gatt.readCharacteristic(ch);
            }
            else
            {
                success = this.gatt.writeCharacteristic(ch);
            }
            if (!success) {
                busy = false;
                drainQueue();
            }
        } else {
            if (op instanceof BluetoothGattDescriptor) {
                busy = true;
                if (this.gatt == null || context == null || !hasBlePermissions(context)) {
                    busy = false;
                    drainQueue();
                    return false;
                }
                success = this.gatt.writeDescriptor((BluetoothGattDescriptor)op);
                if (!success) {
                    busy = false;
                    drainQueue();
                }
            } else {
                // An object that is neither a characteristic nor a descriptor is skipped, and the
                // next entry is tried.
                drainQueue();
            }
        }
        return success;
    }

    // disable HRS notifications
    public boolean disableNotification(BluetoothGattCharacteristic characteristic) {
        // Turns off local notification delivery for the characteristic, then writes
        // DISABLE_NOTIFICATION_VALUE to its configuration descriptor directly, without going
        // through writeQueue. Returns false if any step fails or if there is no descriptor.
        if (this.gatt == null || context == null || !hasBlePermissions(context)) {
            return false;
        }
        BluetoothGattDescriptor descriptor;
        if(this.gatt != null && (gatt.setCharacteristicNotification(characteristic, false)) == false) {
            Log.v("y8.c", "enableNotification: setCharacteristicNotification() failed");
            return false;
        }

        descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        if(descriptor == null) {
            Log.v("y8.c", "clientConfig == null");
            return false;
        }

        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return this.gatt.writeDescriptor(descriptor);
    }

    // Schedule a write operation if one isn't already running
    public synchronized boolean drainQueue() {
        // Does nothing while an operation is in flight, because the completion callback calls back
        // in once busy clears. Otherwise it runs the head of the queue. A failed entry leads back
        // here through executeOperation, so consecutive failures are skipped one after another.
        if(writeQueue.isEmpty() || busy) return false;

        Object op = writeQueue.poll();
        if(op != null) return executeOperation(op);

        return false;
    }

    // Submit write operation to be executed
    public synchronized boolean enqueue(Parcelable descriptor) {
        // Runs the operation at once when nothing is queued or in flight, and returns whether the
        // stack accepted it. Otherwise it queues the operation, or drops it when 50 entries are
        // already waiting, and returns false in both cases.
        boolean canExecute = writeQueue.isEmpty() && !busy;
        if (canExecute) {
            return executeOperation(descriptor);
        }
        if (writeQueue.size() < 50) {
            writeQueue.add(descriptor);
        }
        return false;
    }

    // Find bluetooth devices
    @Override
    public final void startScan() {
        // Cleared first, so every device can be reported again in the new scan.
        seenAddresses.clear();
        if (context == null || !hasBlePermissions(context)) {
            return;
        }
        if (scanner != null) {
            scanner.startScan(scanFilters, scanSettings, scanCallback);
        }
    }

    @Override
    public final void resumeScan()
    {
        super.resumeScan();
    }

    @Override
    public final void pauseScan()
    {
        super.pauseScan();
    }

    @Override
    public final void shutdown()
    {
        super.shutdown();

    }

    // Pause bluetooth scanning
    @Override
    public final void stopScan() {
        // Calls the scanner only when Bluetooth is on and BLUETOOTH_SCAN is granted; otherwise the
        // scan is left as it is.
        if (context != null && adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON) {
            if (scanner != null && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    // Sets up the LE scanner and reports whether Bluetooth is available
    @Override
    public final void start2() {
        // Reuses an adapter that is already set, or else takes the default one. With no adapter,
        // availability is reported as false and the state goes to CLOSED. Otherwise it builds
        // low-latency settings and a heart rate service filter for startScan, and reports
        // availability, which moves the state to IDLE.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (adapter != null) {
            scanner = adapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(HEART_RATE_SERVICE.toString())).build();
            scanFilters.add(scanFilter);
            notifyAvailability(true);
        } else {
            notifyAvailability(false);
        }
    }

    // Connect to bluetooth device
    @Override
    public final void connect() {
        // Needs lastDevice set, as setTarget does. A device of unknown type, not cached by the
        // stack, gets a low-latency heart rate scan through fallbackScanCallback, with
        // StopScanRunnable posted 2000 ms later, and no connection is opened in this call. A known
        // device is connected with autoConnect false, and gattCallback carries on from there. A
        // null gatt tears down through handleFailure.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lastDevice.address);
        if (device != null && hasBlePermissions(context)) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                Log.d("y8.c", "The peripheral is not cached");
                // Scan briefly for heart rate devices
                boolean hasPermission = false;
                if (context != null) {
                    hasPermission = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }
                if (hasPermission) {
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                            .setReportDelay(0L)
                            .build();
                    List<ScanFilter> serviceUuids = new ArrayList();
                    ScanFilter filter = new ScanFilter.Builder()
                            .setServiceUuid(ParcelUuid.fromString(HEART_RATE_SERVICE.toString()))
                            .build();
                    serviceUuids.add(filter);
                    if (scanner != null) {
                        scanner.startScan(serviceUuids, settings, fallbackScanCallback);
                    }
                    // Stop scan automatically after designated amount of time
                    if (handler != null) {
                        handler.postDelayed(new StopScanRunnable(this), 2000L);
                    }
                } else {
                    Log.e("y8.c", "No Permission");
                }
            } else {
                // Connect directly if device is cached
                gatt = device.connectGatt(context, false, gattCallback);
                if (gatt == null) {
                    Log.d("y8.c", "connectGatt returned null or BluetoothDevice returend 0");
                    handleFailure();
                }
            }
        }
    }

    // Disconnect from heart rate monitor and close gatt
    @Override
    public final void disconnect() {
        // Full shutdown. It pauses scanning, disables heart rate notifications, disconnects and
        // closes GATT, then clears the queue, restores sampleRate 100 and heartRate 0, and drops
        // the adapter and device. It ends with reset, which sets CLOSED and posts onClosed.
        // shutdown calls it after setting STOPPING.
        BluetoothGattCharacteristic characteristic = null;
        BluetoothGattService localBluetoothGattService;

        // Stop scanning
        pauseScan();

        // Disconnect from GATT server
        if (gatt != null && context != null && hasBlePermissions(context)) {
            localBluetoothGattService =
                    gatt.getService(HEART_RATE_SERVICE);
            if (localBluetoothGattService == null) {
                Log.v("y8.c", "providerDisconnect: HRS service not found!");
            } else {
                characteristic = localBluetoothGattService.getCharacteristic(HEART_RATE_MEASUREMENT);
                if (characteristic == null) {
                    Log.v("y8.c", "providerDisconnect: HRS charateristic not found!");
                } else if (disableNotification(characteristic)) {
                    Log.v("y8.c", "providerDisconnect: Successful disable Notfication");
                }
            }
            gatt.disconnect();

            // Wait for the disconnection to complete
            synchronized (this) {
                // Waits in steps of DELAY_INTERVAL (500 ms) for at most DISCONNECT_DELAY (2000 ms)
                // while gatt is still set, which means about four waits. wait releases this
                // object's lock in the meantime. Whatever connection remains is then closed.
                long endTime = System.currentTimeMillis() + DISCONNECT_DELAY;
                while (gatt != null && System.currentTimeMillis() < endTime) {
                    try { wait(DELAY_INTERVAL); } catch (InterruptedException e) { }
                }
                if (gatt != null) {
                    gatt.close();
                    gatt = null;
                }
            }
        }
        device = null;

        // Close GATT client
        resetQueue();
        // Restores the BleScanner defaults: sampleRate 100, heartRate 0.
        setSampleRate(100);
        setHeartRate(0);
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // Dropped so that the next start2 fetches the default adapter again.
        if (adapter != null) {
            adapter = null;
        }
        reset();
    }

    /**
     * Error path from scheduleReconnect and handleFailure. It closes the connection like
     * disconnect but keeps the context, handler and listener, and sets DETECTED. With retryPending
     * set it calls scheduleReconnect, which from DETECTED posts a retry after CONNECT_DELAY;
     * otherwise the listener gets onStopped.
     */
    @Override
    public final void teardown() {
        BluetoothGattCharacteristic characteristic = null;
        BluetoothGattService localBluetoothGattService;

        // Disconnect from GATT server
        if (gatt != null && context != null && hasBlePermissions(context)) {
            try {
                localBluetoothGattService =
                        gatt.getService(HEART_RATE_SERVICE);
            } catch (Exception ex) {
                ex.printStackTrace();
                localBluetoothGattService = null;
            }
            if (localBluetoothGattService == null) {
                Log.v("y8.c", "providerDisconnect: HRS service not found!");
            } else {
                characteristic = localBluetoothGattService.getCharacteristic(HEART_RATE_MEASUREMENT);
                if (characteristic == null) {
                    Log.v("y8.c", "providerDisconnect: HRS charateristic not found!");
                } else if (disableNotification(characteristic)) {
                    Log.v("y8.c", "providerDisconnect: Successful disable Notfication");
                }
            }
            gatt.disconnect();

            // Wait for the disconnection to complete
            synchronized (this) {
                long endTime = System.currentTimeMillis() + DISCONNECT_DELAY;
                while (gatt != null && System.currentTimeMillis() < endTime) {
                    try { wait(DELAY_INTERVAL); } catch (InterruptedException e) { }
                }
                if (gatt != null) {
                    gatt.close();
                    gatt.close();
                    gatt = null;
                }
            }
        }
        device = null;

        // Close GATT client
        resetQueue();
        setSampleRate(100);
        setHeartRate(0);
        setState(PROVIDER_DETECTED);

        // If connection shutdown was a temporary error, then retry after a delay
        if (retryPending) {
            scheduleReconnect();
        } else if (handler != null) {
            handler.post(new StoppedNotifier(this));
        }
    }

    @Override
    public final String getProviderName() {
        return "AndroidBLE";
    }

    @Override
    public final boolean isSupported() {
        return false;
    }

    /**
     * Stores the target and connects when the state is DETECTED or IDLE, then stops a running
     * scan. Called while SCANNING, the base method does not connect; the pause stops the scan and
     * leaves the state at IDLE.
     */
    @Override
    public final void setTarget(BluetoothDeviceInfo device) {
        super.setTarget(device);

        // Stop scanning
        super.pauseScan();
    }

    /**
     * Returns the last battery level stored through setSampleRate, or 100 when none has been
     * stored. With batteryFallback set and a connection open, a battery read is queued on the
     * first call and then on every tenth. The counter runs 0 to 9 and wraps, so calls 1, 11 and 21
     * enqueue. The value read arrives later in onCharacteristicRead.
     */
    @Override
    public final synchronized int getSampleRate() {

        //Poll the HRS battery every now and then if the HRS supports battery readings

        if(batteryFallback && isConnected()) {

            if (pollCounter == 0) {
                BluetoothGattCharacteristic batteryLevel = null;
                BluetoothGatt localBluetoothGatt = gatt;
                if (isConnected()) {
                    BluetoothGattService batteryService = localBluetoothGatt.getService(BATTERY_SERVICE);
                    if(batteryService != null) {
                        batteryLevel =
                                batteryService.getCharacteristic(BATTERY_LEVEL);

                        if(batteryLevel != null)
                        {
                            enqueue(batteryLevel);
                        }
                    }
                }
            }

            //poll less often - once every 10 requests
            ++pollCounter;
            if(pollCounter > 9)
            {
                pollCounter = 0;
            }
        }
        return super.getSampleRate();
    }

    /**
     * Binds through the base attach, which may call start2, then builds the scan callbacks.
     * scanCallback turns each result into a BluetoothDeviceInfo of type 2 and posts a
     * DeviceFoundNotifier for the first sighting of each address.
     */
    @Override
    public final void attach(Context context, Handler handler, Listener listener) {
        super.attach(context, handler, listener);
        scanCallback =
            new ScanCallback() {
                @Override
                public final void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    BluetoothDeviceInfo info = null;

                    if (hasBlePermissions(context)) {
                        String deviceName = device.getName();
                        String deviceAddress = device.getAddress();
                        info = new BluetoothDeviceInfo(BleHeartRateProvider.this.getProviderName(), deviceName, deviceAddress, 2);
                    }

                    // The address is recorded even when permissions were missing and info is null,
                    // so that device is not reported again until the next startScan.
                    String addr = device.getAddress();
                    if (!seenAddresses.contains(addr)) {
                        seenAddresses.add(addr);
                        if (BleHeartRateProvider.this.handler != null && BleHeartRateProvider.this.listener != null && info != null) {
                            BleHeartRateProvider.this.handler.post(new DeviceFoundNotifier(BleHeartRateProvider.this, info));
                        }
                    }
                }

                @Override
                public final void onBatchScanResults(List<ScanResult> results) {
                    Iterator iterator = results.iterator();
                    while (iterator.hasNext()) {
                        ScanResult result = (ScanResult)iterator.next();
                    }
                }

                @Override
                public final void onScanFailed(int errorCode) {
                }
            };
        fallbackScanCallback = new NoopScanCallback();
    }
}
