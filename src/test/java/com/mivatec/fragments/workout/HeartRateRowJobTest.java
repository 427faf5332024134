package com.mivatec.fragments.workout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.dialog.SelectDialog;
import ble.BleHeartRateProvider;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.services.DataCollectorService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The live screen's heart-rate row: the user picks heart rate for a row, the recording service
 * connects the belt stored in the settings, and the rate the belt sends shows in that row.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateRowJobTest {

    @Test
    public void rowShowsTheRateOfTheStoredBelt() throws Exception {
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // the belt as the sensor setting stores it
        String key = app.getString(R.string.key_ant_device_id);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_penyo), true)
                .putString(key, "00:11:22:33:44:55").putString(key + "_prov", "AndroidBLE")
                .putString(key + "_desc", "HRM belt").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        screen.getView().findViewById(R.id.bindableview0_textview1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((SelectDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG")).listView;
        choices.performItemClick(null, 6, 6); // heart rate
        shadowOf(Looper.getMainLooper()).idle();

        ServiceController<DataCollectorService> recording = Robolectric.buildService(DataCollectorService.class).create();
        DataCollectorService service = recording.get();
        Looper worker = service.workerThread.getLooper();
        shadowOf(worker).idle();
        // one connection to the stored belt
        assertEquals(1, shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().size());
        BleHeartRateProvider belt = (BleHeartRateProvider) service.heartRateConnection;
        BluetoothGatt gatt = belt.gatt;
        BluetoothGattService hrService = new BluetoothGattService(BleHeartRateProvider.HEART_RATE_SERVICE, 0);
        BluetoothGattCharacteristic hr = new BluetoothGattCharacteristic(BleHeartRateProvider.HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        hr.addDescriptor(new BluetoothGattDescriptor(BleHeartRateProvider.CLIENT_CONFIG_DESCRIPTOR, 0));
        hrService.addCharacteristic(hr);
        shadowOf(gatt).addDiscoverableService(hrService);
        belt.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        belt.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        hr.setValue(new byte[]{0x00, 72});
        belt.gattCallback.onCharacteristicChanged(gatt, hr);

        // the service's once-a-second tick hands the rate to the screens
        shadowOf(worker).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();

        TextView row = screen.getView().findViewById(R.id.bindableview0_textview1);
        assertEquals("72", row.getText().toString());
        recording.destroy();
    }
}
