/*
 * Base state machine for a heart rate provider. It holds the bound context, handler and listener,
 * the current PROVIDER_ state with its scanning, connected and pending flags, and the latest heart
 * rate and sample rate. attach moves CLOSED through AVAILABLE and start2 to IDLE. resumeScan and
 * pauseScan switch between IDLE and SCANNING, setTarget goes to CONNECTING and calls connect, and
 * the first reading moves CONNECTED to CONNECTED_POLLING. Failures pass through scheduleReconnect
 * or handleFailure into teardown. Listener callbacks are posted to the handler and read the
 * listener under lock, because reset clears it.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

// Provides the ability to connect to a Bluetooth device using its Provider API and gather its data
public abstract class BleScanner {
    public String getProviderLabel() { return getProviderName(); }

    public interface Listener {
        void onClosed();
        void onAvailabilityChanged(boolean available);
        void onDeviceFound(BluetoothDeviceInfo device);
        void onConnected();
        void onStopped();
    }

    /**
     * Listener of a settings dialog or the recording service: each callback it does not need
     * stays a no-op.
     */
    public interface ScanListener extends Listener {
        default void onClosed() {}
        // The recording service answers availability with its onSensorReconnect(boolean).
        default void onAvailabilityChanged(boolean available) { onSensorReconnect(available); }
        default void onSensorReconnect(boolean available) {}
        default void onDeviceFound(BluetoothDeviceInfo device) {}
        default void onConnected() {}
        default void onStopped() {}
        default void onScanStarted() {}
        default void onScanCleared() {}
        default void onScanError() {}
        default void onScanFinished(boolean found) {}
        default void onScanResult(BluetoothDeviceInfo device) {}
    }

    public Handler handler;
    public Listener listener;
    public Context context;
    public BluetoothDeviceInfo lastDevice;
    /**
     * Set by scheduleReconnect. teardown reads it to choose between a retry and onStopped.
     */
    public boolean retryPending;

    /**
     * Changed only through setState, which keeps scanning, connected and pending in step with it.
     */
    public int state = PROVIDER_CLOSED;
    public boolean scanning = false;
    public boolean connected = false;
    public boolean pending = false;

    /**
     * The starting state; attach starts the provider only from here.
     */
    protected final static int PROVIDER_CLOSED = 7;
    public final static int PROVIDER_IDLE = 8;			//not scanning
    public final static int PROVIDER_SCANNING = 2;
    public final static int PROVIDER_CONNECTED = 4;
    public final static int PROVIDER_CONNECTING = 5;
    public final static int PROVIDER_DISCONNECTED = 6;
    public final static int PROVIDER_AVAILABLE = 9;
    public final static int PROVIDER_DETECTED = 3;
    public final static int PROVIDER_STOPPING = 10;

    public final static int PROVIDER_CONNECTED_POLLING = 11;

    public int heartRate = 0;
    public int sampleRate = 100;
    public BluetoothDevice device = null;
    /**
     * DELAY_INTERVAL and DISCONNECT_DELAY are the milliseconds used by the disconnect wait loops.
     * CONNECT_DELAY is the reconnect delay in milliseconds.
     */
    protected final static int DELAY_INTERVAL = 500;
    protected final static int DISCONNECT_DELAY = 2000;
    public long lastActivity;
    private static final int CONNECT_DELAY = 10000;

    /**
     * Guards listener. It is held while the listener is assigned or cleared and while posted
     * notifiers call it, so a notifier does not call a listener while reset is clearing it.
     */
    public final Object lock = new Object();

    public final synchronized void setLastActivity(long curActivity){ lastActivity = curActivity; }

    // Shut down and release resources
    public void shutdown() {
        // Skips a provider that is already CLOSED or STOPPING, so repeated calls disconnect once.
        // Otherwise it marks STOPPING before calling disconnect.
        int currentState = getState();
        if ((currentState != PROVIDER_CLOSED) && (currentState != PROVIDER_STOPPING)) {
            setState(PROVIDER_STOPPING);
            disconnect();
        }
    }


    public void resumeScan()
    {
        // Starts scanning only from IDLE; in any other state it does nothing.
        int curState = getState();
        if(curState == PROVIDER_IDLE)
        {
            setState(PROVIDER_SCANNING);
            // Start device discovery
            startScan();
        }
    }

    public void pauseScan()
    {
        // Stops scanning only from SCANNING, then returns to IDLE.
        int curState = getState();
        if(curState == PROVIDER_SCANNING)
        {
            stopScan();
            setState(PROVIDER_IDLE);
        }
    }
    
    public abstract void disconnect();
    public abstract void connect();
    public abstract void teardown();
    public abstract void start2();
    public abstract void startScan();
    public abstract void stopScan();

    public void setTarget(BluetoothDeviceInfo device) {
        // The device is recorded unconditionally, so a later RetryConnectRunnable reuses it, but a
        // connection starts only from DETECTED or IDLE.
        this.lastDevice = device;
        int currentState = getState();
        if ((currentState == PROVIDER_DETECTED) || (currentState == PROVIDER_IDLE)) {
            setState(PROVIDER_CONNECTING);
            connect();
        }
    }


    // Utility function for managing reconnections. Call this function in the event of a
    // failure of a BLE connection. This function marks a retry as pending. While waiting to
    // reconnect, the connection is retried after CONNECT_DELAY milliseconds; an active
    // connection is torn down.
    public final void scheduleReconnect() {
        // Trace from CONNECTED: this sets DISCONNECTED and calls teardown, which sets DETECTED
        // and, seeing retryPending, calls back here. The second pass then posts
        // RetryConnectRunnable with a 10000 ms delay, and that runnable calls setTarget with
        // lastDevice. In other states such as IDLE only the flag is set.
        retryPending = true;
        int currentState = getState();
        if (currentState == PROVIDER_DETECTED) {
            if (handler != null) {
                handler.postDelayed(new RetryConnectRunnable(this), CONNECT_DELAY);
            }
        } else if ((currentState == PROVIDER_CONNECTED) || (currentState == PROVIDER_CONNECTING) || (currentState == PROVIDER_CONNECTED_POLLING)) {
            setState(PROVIDER_DISCONNECTED);
            teardown();
        }
    }

    // Tears down an active connection after an error
    public final void handleFailure() {
        // Like scheduleReconnect, but it does not set retryPending, so teardown posts onStopped
        // unless a retry is already pending.
        int currentState = getState();
        if ((currentState == PROVIDER_CONNECTED) || (currentState == PROVIDER_CONNECTING) || (currentState == PROVIDER_CONNECTED_POLLING)) {
            setState(PROVIDER_DISCONNECTED);
            teardown();
        }
    }

    public synchronized int getSampleRate() { return sampleRate; }

    // Getters
    public final synchronized long getLastActivity() { return lastActivity; }
    public final synchronized int getState() { return state; }
    public final synchronized boolean isConnected() {
        return this.connected;
    }
    public final synchronized boolean isPending() {
        return this.pending;
    }
    public final synchronized boolean isScanning() {
        return this.scanning;
    }

    // Setters
    public final synchronized void setSampleRate(int rate) { sampleRate = rate; }
    public final synchronized void setHeartRate(int rate) { heartRate = rate; }
    /**
     * A call with the current state is ignored. CONNECTED and CONNECTED_POLLING set connected,
     * CONNECTING sets pending, and SCANNING sets scanning. Every other code clears all three
     * flags.
     */
    public final synchronized void setState(int newState) {
        if (state != newState) {
            switch (newState) {
                case PROVIDER_SCANNING:
                    this.scanning = true;
                    this.connected = false;
                    this.pending = false;
                    break;
                case PROVIDER_CONNECTING:
                    this.scanning = false;
                    this.connected = false;
                    this.pending = true;
                    break;
                case PROVIDER_CONNECTED:
                    this.scanning = false;
                    this.connected = true;
                    this.pending = false;
                    break;
                case PROVIDER_CONNECTED_POLLING:
                    this.scanning = false;
                    this.connected = true;
                    this.pending = false;
                    break;
                case PROVIDER_DETECTED:
                    this.scanning = false;
                    this.connected = false;
                    this.pending = false;
                    break;
                case PROVIDER_DISCONNECTED:
                    this.scanning = false;
                    this.connected = false;
                    this.pending = false;
                    break;
                default:
                    this.scanning = false;
                    this.connected = false;
                    this.pending = false;
                    break;
            }
            state = newState;
        }
    }

    // Binds to a context, handler and listener and starts up if closed
    public void attach(Context context, Handler handler, Listener listener) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        synchronized (lock) {
            this.listener = listener;
        }
        // Only a CLOSED provider starts. It passes through AVAILABLE to start2, which reports
        // availability and settles on IDLE or CLOSED. A second attach only rebinds the context,
        // handler and listener.
        if (getState() == PROVIDER_CLOSED) {
            setState(PROVIDER_AVAILABLE);
            start2();
        }
    }

    /**
     * A device dialog's scan: binds as attach() does, and a scanner that came up available counts
     * as scanning for the startScan() that follows, so the devices it finds are passed on.
     */
    public final void initialize(Context context, Handler handler, Listener listener) {
        attach(context, handler, listener);
        // start2 reports availability before returning, so the state is already IDLE here when an
        // adapter was found.
        if (getState() == PROVIDER_IDLE) {
            setState(PROVIDER_SCANNING);
        }
    }

    public final void release() { reset(); }

    /**
     * Sets CLOSED, then posts onClosed to the listener captured first. The field is cleared right
     * after and would be null by the time the runnable runs. The handler and context are dropped
     * too, so attach must be called again before the provider is used.
     */
    public final void reset() {
        setState(PROVIDER_CLOSED);
        if (handler != null) {
            final Listener closedListener;
            synchronized (lock) {
                closedListener = listener;
            }
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (closedListener != null) {
                            closedListener.onClosed();
                        }
                        return;
                    }
                }
            });
        }
        synchronized (lock) {
            listener = null;
        }
        handler = null;
        context = null;
    }

    public final void notifyAvailability(final boolean available) {
        // Moves to IDLE or CLOSED before posting onAvailabilityChanged. The runnable reads
        // listener when it runs, so a reset in between skips the call.
        if (available) {
            setState(PROVIDER_IDLE);
        } else {
            setState(PROVIDER_CLOSED);
        }
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (listener != null) {
                            listener.onAvailabilityChanged(available);
                        }
                        return;
                    }
                }
            });
        }
    }

    // Notifies the listener on the first reading after connecting, then marks the connection as polling
    public final void notifyConnected() {
        // Only the CONNECTED to CONNECTED_POLLING step notifies, so onConnected fires once per
        // connection. Later readings leave the state as it is.
        if (getState() == PROVIDER_CONNECTED) {
            if (handler != null && listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            if (listener != null) {
                                listener.onConnected();
                            }
                            return;
                        }
                    }
                });
            }
            setState(PROVIDER_CONNECTED_POLLING);
        }
    }

    public abstract String getProviderName();

    public abstract boolean isSupported();
}
