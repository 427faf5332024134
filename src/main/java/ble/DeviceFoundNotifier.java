/*
 * Posted once for each newly seen device. When it runs, it passes the device to the provider's
 * listener under the provider lock, but only while the provider is still scanning.
 */
package ble;

public final class DeviceFoundNotifier implements Runnable {
    public final BluetoothDeviceInfo device;
    public final BleScanner provider;

    public DeviceFoundNotifier(BleScanner provider, BluetoothDeviceInfo device) {
        this.provider = provider;
        this.device = device;
    }

    public final void run() {
        synchronized (provider.lock) {
            if (provider.isScanning()) {
                provider.listener.onDeviceFound(device);
            }
            return;
        }
    }
}
