/*
 * Drives BleHeartRateProvider through Robolectric's Bluetooth shadows instead of a real radio. The
 * test grants the scan and connect permissions, enables the adapter and makes an LE device, then
 * calls the provider's scan and GATT callbacks directly, standing in for the device's answers.
 * Listener calls travel through the main-looper handler given to attach, so the looper is idled
 * before each check. connectBelt is public and static, so it can play the belt's side of a
 * connection for other tests too.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BLE heart-rate sensor: scan finds the belt, connect subscribes, readings give heart rate and battery. */
@RunWith(RobolectricTestRunner.class)
public class BleHeartRateProviderTest {

    @Test
    public void scansConnectsAndReadsHeartRateAndBattery() {
        Application app = ApplicationProvider.getApplicationContext();
        // Without these permissions the provider's scan and connect calls would be refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice belt = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(belt).setName("HRM belt");
        shadowOf(belt).setType(BluetoothDevice.DEVICE_TYPE_LE);

        List<BluetoothDeviceInfo> found = new ArrayList<>();
        // A one-element array lets the anonymous listener count onConnected calls.
        int[] connected = {0};
        BleHeartRateProvider provider = new BleHeartRateProvider();
        // attach takes a handler on the main looper; listener callbacks arrive through it only
        // after the looper is idled.
        provider.attach(app, new Handler(Looper.getMainLooper()), new BleScanner.ScanListener() {
            @Override public void onDeviceFound(BluetoothDeviceInfo device) { found.add(device); }
            @Override public void onConnected() { connected[0]++; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleScanner.PROVIDER_IDLE, provider.getState());

        provider.resumeScan();
        ScanResult result = new ScanResult(belt, null, -60, 0L);
        // The same scan result is delivered twice; one found device shows duplicates are reported
        // once.
        provider.scanCallback.onScanResult(1, result);
        provider.scanCallback.onScanResult(1, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertEquals("HRM belt", found.get(0).getDescription());
        assertEquals("AndroidBLE", found.get(0).providerName);

        // Setting the same target twice still leaves the provider connecting, and onConnected is
        // counted once at the end.
        provider.setTarget(found.get(0));
        provider.setTarget(found.get(0));
        assertEquals(BleScanner.PROVIDER_CONNECTING, provider.getState());

        // The GATT object exists once a target is set; the callbacks below are called with it.
        BluetoothGatt gatt = provider.gatt;
        BluetoothGattCharacteristic hr = connectBelt(provider);
        assertTrue(provider.isConnected());

        // The heart rate checked below, 72, is this value's second byte.
        hr.setValue(new byte[]{0x00, 72});
        provider.gattCallback.onCharacteristicChanged(gatt, hr);
        // A notification on the battery-level characteristic carrying 80; getSampleRate is checked
        // to return that value.
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BleHeartRateProvider.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        battery.setValue(new byte[]{80});
        provider.gattCallback.onCharacteristicChanged(gatt, battery);
        shadowOf(Looper.getMainLooper()).idle();

        // The provider counts as polling only after the connection and the readings.
        assertEquals(BleScanner.PROVIDER_CONNECTED_POLLING, provider.getState());
        assertEquals(1, connected[0]);
        assertEquals(72, provider.heartRate);
        assertEquals(80, provider.getSampleRate());
        // Each reading updates the time of last activity, so it is past zero.
        assertTrue(provider.getLastActivity() > 0);
    }

    /** The belt answers the provider's connection with its heart-rate service; returns the service's measurement. */
    public static BluetoothGattCharacteristic connectBelt(BleHeartRateProvider provider) {
        BluetoothGatt gatt = provider.gatt;
        // The service holds the measurement characteristic with its client configuration
        // descriptor, and the shadow GATT lists it as discoverable.
        BluetoothGattService hrService = new BluetoothGattService(BleHeartRateProvider.HEART_RATE_SERVICE, 0);
        BluetoothGattCharacteristic hr = new BluetoothGattCharacteristic(BleHeartRateProvider.HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        hr.addDescriptor(new BluetoothGattDescriptor(BleHeartRateProvider.CLIENT_CONFIG_DESCRIPTOR, 0));
        hrService.addCharacteristic(hr);
        shadowOf(gatt).addDiscoverableService(hrService);
        // Connection state comes first and service discovery second, as a device reports them.
        provider.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        provider.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        return hr;
    }
}
