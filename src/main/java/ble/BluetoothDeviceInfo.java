/*
 * Immutable description of a found device: provider name, display name, address and a type code.
 * getLabel and getDescription fall back to the address when the name is null or empty. equals and
 * hashCode use only the address, so duplicates collapse in sets and lists.
 */
package ble;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class BluetoothDeviceInfo {
    public final String providerName;
    public final String name;
    public final String address;
    public final int type;

    public BluetoothDeviceInfo(String providerName, String name, String address, int type) {
        this.providerName = providerName;
        this.name = name;
        this.address = address;
        this.type =  type;
    }

    public final String getLabel() {
        return TextUtils.isEmpty(this.name)?this.address:this.name;
    }

    public final String getName() { return name; }

    public final String getDescription() { return getLabel(); }

    /**
     * Devices are the same when their addresses are, so a device found again in a scan is not
     * listed twice.
     */
    @Override
    public final boolean equals(Object o) {
        return o instanceof BluetoothDeviceInfo && TextUtils.equals(address, ((BluetoothDeviceInfo) o).address);
    }

    @Override
    public final int hashCode() { return address == null ? 0 : address.hashCode(); }
}
