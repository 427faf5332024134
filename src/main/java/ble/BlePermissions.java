/*
 * Tells whether the BLE calls in this package may run: true for a null context, true below API
 * level S, and otherwise only when both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are granted.
 */
package ble;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class BlePermissions {
    public static boolean hasBlePermissions(Context context) {
        return  context == null ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        );
    }
}
