/*
 * A Runnable that calls stopScan on the BluetoothDevicePreferenceV2 it was built with, so the call
 * can be posted to run later.
 */
package settings.dialog;

import com.mivatec.settings.BluetoothDevicePreferenceV2;

public final class BluetoothRefreshTask implements Runnable {
    public final BluetoothDevicePreferenceV2 preference;

    public BluetoothRefreshTask(BluetoothDevicePreferenceV2 pref) {
        this.preference = pref;
    }

    @Override
    public final void run() {
        preference.stopScan();
    }
}
