package ble;

import android.annotation.TargetApi;
import android.text.TextUtils;

@TargetApi(16)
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
        // Falls back to the address when the name is null or empty.
        return TextUtils.isEmpty(this.name)?this.address:this.name;
    }
}
