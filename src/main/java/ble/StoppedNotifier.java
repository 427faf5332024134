/*
 * Posted by teardown when no retry is pending. It delivers onStopped under the provider lock if a
 * listener is still bound.
 */
package ble;

public final class StoppedNotifier implements Runnable {
    private final BleScanner provider;

    public StoppedNotifier(BleScanner provider) {
        this.provider = provider;
    }

    public final void run() {
        synchronized (provider.lock) {
            if (provider.listener != null) {
                provider.listener.onStopped();
            }
            return;
        }
    }
}
