package com.mivatec.hrsensor2;

import android.annotation.TargetApi;

/**
 * Immutable description of a found device, built only through create.
 */
@TargetApi(16)
public class HRDeviceRef {

    public final String deviceName;    // The Bluetooth device name
    public final String deviceAddress; // MAC Address of the Bluetooth device
    public final String provider; // name of Provider this device belongs to
    public final int deviceType; // device type

    /*
     * This class represents the HR device reference
     * It may also contain the name of the provider library the device belongs to
     * */

    private HRDeviceRef(String providerName,String devName, String devAddress, int devType) {
        provider = providerName;
        deviceName = devName;
        deviceAddress = devAddress;
        deviceType = devType;
    }

    public static HRDeviceRef create(String providerName, String devName, String devAddress, int devType) {
        return new HRDeviceRef(providerName, devName, devAddress, devType);
    }

    public String getProvider() {
        return provider;
    }

    /**
     * A null or empty name falls back to the address, so callers always get something to display.
     */
    public String getName() {
        // Return the device name, or the MAC address if there is no name
        if (deviceName == null || "".contentEquals(deviceName)) {
            return deviceAddress;
        } else {
            return deviceName;
        }
    }

    public String getAddress() {
        return deviceAddress;
    }

    public int getDeviceType() { return deviceType;}
}
