/*
 * Picks and builds a heart-rate provider, either by provider name or, given only a device address,
 * by the Bluetooth device type the adapter reports. It also wraps a reflective call to the hidden
 * refresh method of BluetoothGatt, which the BLE provider uses after service discovery.
 */
package com.mivatec.hrsensor2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class HRManager {

    private static final String TAG = HRManager.class.getCanonicalName();
    private static final boolean DEBUG = false;

    /**
     * Refreshes the Android BLE device cache through the hidden refresh() method of BluetoothGatt.
     */
    static boolean refreshDeviceCacheAndroid(BluetoothGatt gatt){
        boolean success = false;
        if(gatt != null) {
            // Any failure, from a missing method to an exception inside refresh, is swallowed and
            // reported as false.
            try {
                BluetoothGatt localBluetoothGatt = gatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    success = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
                }
            } catch (Exception localException) {
            }
        }

        return success;
    }

    @TargetApi(18)
    public static HRProvider getProvider(Context context, String address, String providerName) {
        HRProvider provider = null;

        // A provider name takes precedence over the address; with neither given, null is returned.
        if(providerName != null && (!providerName.isEmpty()) ) {
            provider = HRManager.getHRProvider(context, providerName);
        } else {
            if (address != null && (!address.isEmpty()) ) {
                // Device types exist only from API 18; before that every address gets the BLE
                // provider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    int deviceType = btDevice.getType();
                    // Unknown, LE and dual-mode devices get the BLE provider and classic devices
                    // the classic provider; any other type leaves the result null.
                    switch (deviceType) {
                        case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                        case BluetoothDevice.DEVICE_TYPE_LE:
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            provider = HRManager.getHRProvider(context, BtLeHRProvider.NAME);
                            break;
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            provider = HRManager.getHRProvider(context,"PolarWearLink");
                            break;
                    }
                } else {
                    provider = HRManager.getHRProvider(context, BtLeHRProvider.NAME);
                }
            }
        }
        return provider;
    }

    public static HRProvider getHRProvider(Context context, String providerName) {
        return getHRProviderImpl(context, providerName);
    }

    private static HRProvider getHRProviderImpl(Context context, String providerName) {

        // providerName must not be null, since contentEquals is called on it; a name matching
        // neither provider, or a provider whose checkLibrary fails, yields null.
        if (providerName.contentEquals(BtLeHRProvider.NAME)) {
            if (!BtLeHRProvider.checkLibrary(context))
                return null;
            return new BtLeHRProvider(context);
        }
        else if (providerName.contentEquals("PolarWearLink")) {
            if (!Bt20HrProvider.checkLibrary(context))
                return null;
            return new Bt20HrProvider(context);
        }

        return null;
    }
}
