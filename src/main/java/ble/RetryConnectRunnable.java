/*
 * Posted by scheduleReconnect. It targets lastDevice again through setTarget, which connects only
 * from DETECTED or IDLE.
 */
package ble;

// Attempt to connect to device again
public final class RetryConnectRunnable implements Runnable {
    private final BleScanner provider;

    public RetryConnectRunnable(BleScanner provider) {
        this.provider = provider;
    }

    public final void run() {
        provider.setTarget(provider.lastDevice);
    }
}
