package ble;

public final class StopScanRunnable implements Runnable {
    public final BleHeartRateProvider owner;

    public StopScanRunnable(BleHeartRateProvider owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        BleHeartRateProvider provider = this.owner;

        try {
            // Stops the scan only with a context, a scanner and permission. A reconnect is
            // scheduled either way, also when stopScan throws; that exception is swallowed.
            if(provider.context != null && provider.scanner != null && BlePermissions.hasBlePermissions(provider.context)) {
                provider.scanner.stopScan(provider.fallbackScanCallback);
            }
        } catch (Exception e) {
            // ignored
        }
        provider.scheduleReconnect();
    }
}
