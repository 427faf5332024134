/*
 * Opens a Bluetooth RFCOMM link to a bonded device and turns its byte stream into heart-rate and
 * sample-rate updates on the owning scanner. connect looks the device up, cancels any running
 * threads and starts a ConnectThread, which tries up to three socket strategies and on success
 * hands the socket to a ConnectedThread. That reader fills a 32-byte buffer, lets parsePacket find
 * a frame and pushes the results through setHeartRate and setSampleRate. The connectThread and
 * connectedThread fields mark the current threads; a ConnectThread that is no longer in its field
 * discards its socket. Every socket and stream close here holds the class monitor, since
 * closeSocket is static synchronized.
 */
package ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Manages the RFCOMM connection to a Polar WearLink device. After connecting,
 * incoming packets are parsed on a background thread. If any of the blocking
 * I/O operations fail, a reconnect is scheduled.
 */
public final class BluetoothWearLinkConnection extends BleScanner {
    /**
     * Service record UUID given to both RFCOMM socket factories in createSocket; strategy 2 uses
     * channel 1 instead of this UUID.
     */
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Thread used to connect the bluetooth device.*/
    public ConnectThread connectThread;

    /** ConnectedThread reads the data from the connected socket.*/
    public ConnectedThread connectedThread;

    /** Default BluetoothAdapter */
    public BluetoothAdapter bluetoothAdapter;


    /**
     * Closes the given socket, ignoring any error.
     */
    public static synchronized void closeSocket(BluetoothSocket s) {
        // A null socket does nothing, so a never-set field or a cleared weak reference may be
        // passed. Being static synchronized, this locks the same class monitor as the
        // stream-closing blocks in cancelThreads and ConnectedThread.run, so socket and stream
        // closes run one at a time.
        if (s != null) {
            try {
                s.close();
            } catch (Exception expected) {
                /* ignored */
            }
        }
    }


    /**
     * strategy picks how the socket is made: 0 secure, 1 insecure, 2 reflective insecure on channel 1; any other
     * value throws. If connect fails, the socket is closed before the exception propagates.
     */
    @SuppressLint("MissingPermission")
    public static BluetoothSocket createSocket(BluetoothDevice device, int strategy) throws IOException {
        BluetoothSocket socket = null;

        // Strategies 0 and 1 may throw from the factory call; strategy 2 and any unknown value
        // instead leave socket null, and the null check below turns that into one IOException.
        switch (strategy) {
            case 0:
                socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                break;
            case 1:
                socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                break;
            case 2:
                try {
                    // Looks up a public createInsecureRfcommSocket(int) on the device's runtime
                    // class; each of the four reflective failures is swallowed and leaves socket
                    // null.
                    final Method method = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { Integer.TYPE });
                    method.setAccessible(true);
                    socket = (BluetoothSocket)method.invoke(device, new Object[] { 1 });
                } catch (NoSuchMethodException ex) {
                } catch (IllegalArgumentException ex2) {
                } catch (InvocationTargetException ex3) {
                } catch (IllegalAccessException ex4) {
                }
                break;
            default:
                break;
        }

        if (socket == null) {
            throw new IOException("Create socket failed!");
        }
        try {
            socket.connect();
        }
        catch (IOException ie) {
            // Closing before rethrowing keeps a half-open socket from lingering; the caller sees
            // the original IOException, and ConnectThread then moves on to the next strategy.
            closeSocket(socket);
            throw ie;
        }
        return socket;
    }

    /**
     * Stops both threads and clears their fields. ConnectThread.run compares connectThread with
     * itself after connecting, so clearing the field here makes a connect still in progress close
     * its socket instead of starting a reader.
     */
    public final void cancelThreads() {
        if (connectThread != null) {
            closeSocket(connectThread.socket);
            connectThread = null;
        }

        if (connectedThread != null) {
            // Clearing running ends the reader loop at its next check; the socket comes from a
            // weak reference and may already be null, which closeSocket accepts.
            connectedThread.running = false;
            BluetoothSocket socket = connectedThread.socketRef.get();
            InputStream stream = connectedThread.inputStream;

            // Takes the class monitor, the same lock closeSocket holds, so this close and the
            // reader's own close at the end of ConnectedThread.run never run at the same time.
            synchronized (BluetoothWearLinkConnection.class) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception expected) {
                        /* ignored */
                    }
                }
            }
            closeSocket(socket);
            connectedThread = null;
        }
    }

    @Override
    public void start2() {
        // The adapter is fetched only while the field is null, so a found adapter is kept;
        // availability is reported true exactly when an adapter is present.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter != null) {
            notifyAvailability(true);
        } else {
            notifyAvailability(false);
        }
    }

    @Override
    public void setTarget(BluetoothDeviceInfo target) {
        // Choosing a target pauses scanning; super.pauseScan is called directly, bypassing this
        // class's override, which only delegates to it anyway.
        super.setTarget(target);
        super.pauseScan();
    }

    @Override
    public boolean isSupported() {
        // Reports support regardless of whether an adapter was found.
        return true;
    }

    @Override
    public void disconnect() {
        cancelThreads();
        // Disconnecting resets the sample rate to 100 and the heart rate to 0.
        setSampleRate(100);
        setHeartRate(0);
        reset();
    }

    @Override
    public void connect() {
        // Expects lastDevice and a default adapter to be present; the device is looked up by the
        // saved address.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lastDevice.address);

        // Cancelling first clears both thread fields, so an earlier ConnectThread that finishes
        // later sees it is no longer current and closes its socket.
        cancelThreads();

        connectThread = new ConnectThread(this);

        // The thread is started before the null check below; with a null device its run takes the
        // scheduleReconnect path.
        connectThread.start();

        if (device == null) {
            Log.d("y8.a", "BluetoothDevice returned null");
            handleFailure();
        }
    }


    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    public static final class ConnectThread extends Thread {
        /**
         * Set by run once a strategy returns; cancelThreads closes it through this field, and it
         * stays null when no strategy yields a socket.
         */
        public BluetoothSocket socket;
        /**
         * Weak, so this thread does not keep the connection object reachable; run does nothing if
         * it has been collected.
         */
        public final WeakReference<BluetoothWearLinkConnection> connectionRef;

        public ConnectThread(BluetoothWearLinkConnection connection) {
            setName("ConnectThread");
            connectionRef = new WeakReference<>(connection);
        }

        @Override
        public void run() {
            BluetoothWearLinkConnection connection = connectionRef.get();
            BluetoothDevice device;

            if (connection != null) {
                device = connection.device;

                if (connection.bluetoothAdapter != null && device != null) {
                    // Tries strategies 0, 1 and 2 in order, moving on only when createSocket
                    // throws; the first pass that does not throw ends the loop. Without a context
                    // or permission nothing is attempted, the loop stops after one pass and socket
                    // stays null.
                    for (int i = 0; i < 3; ++i) {
                        try {
                            if(connection.context != null && BlePermissions.hasBlePermissions(connection.context)) {
                                socket = createSocket(device, i);
                            }
                        } catch (Exception e) {
                            continue;
                        }
                        break;
                    }

                    if (socket != null) {
                        // A connect that finished after this thread was cancelled or replaced is discarded.
                        if (connection.connectThread != this) {
                            closeSocket(socket);
                            return;
                        }
                        // CONNECTED is set before the reader thread starts.
                        connection.setState(PROVIDER_CONNECTED);
                        connection.connectedThread = new ConnectedThread(socket, connection);
                        connection.connectedThread.start();
                        return;
                    }
                    // socket == null
                    connection.scheduleReconnect();
                    return;
                }
                // bluetoothAdapter null || device null
                connection.scheduleReconnect();
                return;
            }
            // connection null
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It reads and parses the incoming data.
     */
    public static final class ConnectedThread extends Thread {
        /**
         * Null when getInputStream failed; run then skips its loop and goes straight to cleanup
         * and scheduleReconnect.
         */
        public final InputStream inputStream;
        public final WeakReference<BluetoothWearLinkConnection> connection;
        /**
         * May read as null once the socket has been collected; both readers pass the result to
         * closeSocket, which ignores null.
         */
        public final WeakReference<BluetoothSocket> socketRef;
        /**
         * Volatile because cancelThreads clears it from another thread while run polls it on each
         * pass.
         */
        public volatile boolean running = true;
        /**
         * Running heart-rate average kept across parsePacket calls; 0 means no average has been
         * started.
         */
        public int averagedValue = 0;

        public ConnectedThread(BluetoothSocket socket, BluetoothWearLinkConnection instance) {
            connection = new WeakReference<>(instance);
            socketRef = new WeakReference<>(socket);
            InputStream inputStream;
            try {
                inputStream = socket.getInputStream();
            } catch (IOException e) {
                // A socket whose stream cannot be obtained is closed at once.
                closeSocket(socket);
                inputStream = null;
            }
            this.inputStream = inputStream;
        }

        /**
         * Scans start offsets 0 to length-9 for a frame header and fills result from the first
         * match only. result[0] is cleared first and stays null when nothing matches, while
         * result[1] and result[2] then keep their earlier values. The length-8 limit keeps index
         * i+5 in range; with the 32-byte buffer, offsets 0 to 23 are tried, and a buffer of 8
         * bytes or fewer is never scanned.
         */
        public final void parsePacket(byte[] buffer, Integer[] result) {
            result[0] = null;
            for (int i = 0, lim = buffer.length - 8; i < lim; ++i) {
                boolean c1 = ((buffer[i] & 0xFF) == 0xFE);
                // Example in hex: FE, 12, ED, 08 passes, since ED equals FF minus 12 and 08 is
                // below 16.
                boolean c2 = (((buffer[i + 2] & 0xFF) == (0xFF - (buffer[i + 1] & 0xFF))));
                boolean c3 = (((buffer[i + 3] & 0xFF) < 16));

                // first byte must be FE and third byte must be (FF - second byte) and forth byte must be < 16
                if (c1 && c2 && c3) {
                    // The byte at offset 5, masked to 0 to 255, is the reading that feeds the
                    // average.
                    int heartRate = buffer[i + 5] & 255;
                    if (averagedValue > 40) {
                        // Example: an average of 80 and a reading of 90 give round(40 + 45) = 85;
                        // a reading of 38 instead sets the average to 0.
                        if (heartRate > 40) {
                            // blend the new value into the running average
                            averagedValue = (int) Math.round((0.5 * averagedValue) + (0.5 * heartRate));
                        } else {
                            // values of 40 or below reset the average
                            averagedValue = 0;
                        }
                    } else {
                        // Example: with an average of 0, a reading of 72 replaces it outright,
                        // giving 72.
                        if (heartRate > 40) {
                            // skip average and start with new value
                            averagedValue = heartRate;
                        } else {
                            // values of 40 or below reset the average
                            averagedValue = 0;
                        }
                    }
                    // Reports the average, not the raw reading: a first frame of 72 yields 72, and
                    // a following frame of 90 yields round(36 + 45) = 81.
                    result[0] = averagedValue;
                    // Bits 5 and 6 of the byte at offset 4 give a value from 0 to 3; for 0x40 that
                    // is 2. Bit 4 of the same byte goes to result[2].
                    result[1] = (buffer[i + 4] & 0xFF) >> 5 & 3;
                    result[2] = (buffer[i + 4] & 0xFF) >> 4 & 1;
                    return;
                }else{
                    continue;
                }
            }
            /* no signature match in buffer */
        }

        @Override
        public void run() {
            BluetoothWearLinkConnection connection = this.connection.get();
            BluetoothSocket socket = this.socketRef.get();
            // Reused for every parsePacket call; slots 1 and 2 only hold this frame's values when
            // slot 0 is non-null.
            Integer[] result = new Integer[3];
            // 24 candidate header offsets plus 8 trailing bytes, matching parsePacket's length-8
            // limit.
            byte[] buffer = new byte[32 /* 24 +8 */];
            int bytes = 0;

            // Each pass reads into the free tail of the buffer, scans the whole buffer and then
            // sleeps a second, so at most one frame is handled per second.
            while (running && this.inputStream != null) {
                final int read;
                try {
                    // Reads only into the unused tail; the buffer is cleared whenever it fills, so
                    // the requested length is never zero here.
                    read = this.inputStream.read(buffer, bytes, buffer.length - bytes);

                    // End of stream becomes an IOException so it leaves the loop through the same
                    // break as a read error.
                    if (read == -1) {
                        throw new IOException("EOF reached.");
                    }

                    bytes += read;

                    // searches the buffer from the beginning, one byte at a time,
                    // until a packet header is found or buffer.length - 8 is reached
                    parsePacket(buffer, result);

                    if (result[0] != null) {
                        final int heartRate = result[0];
                        final int sampleRate;

                        // 25, 50, 75 or 100
                        sampleRate = (result[1] * 25) + 25;

                        final long curr = System.currentTimeMillis();

                        // An average of 0, after a reset, updates neither heart rate nor last
                        // activity, but the sample rate below is still applied.
                        if (heartRate > 0) {
                            connection.setHeartRate(heartRate);
                            connection.setLastActivity(curr);
                            connection.notifyConnected();
                        }

                        connection.setSampleRate(sampleRate);
                    }

                    // Once a frame is parsed or the buffer is full, it is cleared and writing
                    // restarts at index 0.
                    if (result[0] != null || bytes == buffer.length) {
                        Arrays.fill(buffer, (byte) 0);
                        bytes = 0;
                    }

                    try {
                        // An interrupt only cuts the pause short; the loop goes on until running
                        // is false or a read fails.
                        sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                } catch (IOException e) {
                    // Any read failure, including the end of stream above, ends the loop and falls
                    // through to cleanup.
                    break;
                }
            }
            InputStream inputStream = this.inputStream;

            // Same class monitor as cancelThreads uses for this stream, so the two closes never
            // run at the same time.
            synchronized (BluetoothWearLinkConnection.class) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception expected) {
                        /* ignored */
                    }
                }
            }
            closeSocket(socket);
            // Whatever ended the loop, a connection that is still reachable is asked to reconnect.
            if (connection != null) {
                connection.scheduleReconnect();
            }
        }
    }

    @Override
    public void teardown() {
        // Clears both threads and returns to the detected state with default rates; a pending
        // retry schedules a reconnect and skips the stopped notification.
        cancelThreads();
        setSampleRate(100);
        setHeartRate(0);
        setState(PROVIDER_DETECTED);
        if (this.retryPending) {
            scheduleReconnect();
            return;
        }
        // Copied to a local so the null check and the post use the same handler.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new StoppedNotifier(this));
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public void startScan() {
        Set<BluetoothDevice> bondedDevices = new HashSet<>();

        // Without a context or permission the scan reports nothing.
        if (this.context == null || !BlePermissions.hasBlePermissions(this.context)) {
            return;
        }

        // Expects bluetoothAdapter to be set, as start2 leaves it when an adapter exists; the
        // bonded set is copied before iterating.
        bondedDevices.addAll(this.bluetoothAdapter.getBondedDevices());
        if (!bondedDevices.isEmpty()) {
            Iterator it = bondedDevices.iterator();

            while (it.hasNext()) {
                BluetoothDevice bd = (BluetoothDevice)it.next();
                BluetoothDeviceInfo device = null;
                // Permission is checked again for each device; a device met without it is not
                // reported.
                if (BlePermissions.hasBlePermissions(this.context)) {
                    device = new BluetoothDeviceInfo("PolarWearLink", bd.getName(), bd.getAddress(), 1);
                }
                Handler handler = this.handler;
                // A device is posted only when both a handler and a listener are attached; the
                // notifier runs on the handler's thread.
                if (handler != null && this.listener != null && device != null) {
                    handler.post(new DeviceFoundNotifier(this, device));
                }
            }
        }
    }

    @Override
    public void stopScan() {
        // startScan() only enumerates bonded devices
    }

    @Override
    public void resumeScan() {
        super.resumeScan();
    }

    @Override
    public void pauseScan() {
        super.pauseScan();
    }

    @Override
    public String getProviderName() {
        return "PolarWearLink";
    }

    @Override
    public String getProviderLabel() {
        // Name and label are the same string.
        return "PolarWearLink";
    }

    @Override
    public void attach(Context context, Handler handler, BleScanner.Listener listener) {
        super.attach(context, handler, listener);
    }
}
