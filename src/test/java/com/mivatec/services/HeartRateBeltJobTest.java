/*
 * Sets up a Bluetooth LE adapter whose scanner reports two heart-rate belts, plus a billing
 * manager holding a bought subscription, then walks the settings. There the sensors checkbox is
 * switched on and the device picker chooses the belt whose address ends in 66. The live screen's
 * first row is switched to heart rate, and the recording service, once started, must open a GATT
 * connection to that belt only. A value pushed through the belt's callback must appear on the row
 * after the service's one-second tick. A short recording must then store 72 as the workout's
 * maximum heart rate.
 */
package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.test.core.app.ApplicationProvider;

import app.billing.BillingManager;
import app.billing.SignedPurchase;
import app.dialog.SelectDialog;
import app.prefs.SettingsFragment;
import app.prefs.SettingsFromMainTest;
import app.prefs2.ProviderPreferences;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.UserSettings;
import ble.BleHeartRateProvider;
import ble.BleHeartRateProviderTest;

import com.android.billingclient.api.ProductDetails;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.fragments.workout.WorkoutFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * A heart-rate belt, set up in the settings: with a plan bought, the sensors row switches on and
 * the sensor row's picker lists the belts the scan finds; the recording service connects the
 * picked one, the live screen's heart-rate row shows its rate and the stored workout keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateBeltJobTest {

    /**
     * Clears the billing and user-settings singletons so the next test does not inherit this
     * test's purchase state.
     */
    @After
    public void dropBilling() {
        BillingManager.instance = null;
        UserSettings.instance = null;
    }

    /** A belt advertising the heart-rate service under its name, as the scanner's shadow reports it. */
    private static ScanResult belt(BluetoothAdapter adapter, String address, String name) {
        // The shadow device's name and LE type are set before the result is built, so the picker
        // can list it by name.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        byte[] advertised = new byte[]{3, 0x03, 0x0D, 0x18};
        // ScanRecord has no public parser or constructor in the SDK, so its hidden static parser
        // is called through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertised));
        return new ScanResult(device, record, -60, 0L);
    }

    @Test
    public void beltPickedInSettingsIsRecorded() throws Exception {
        // Nulls LocalBroadcastManager's cached instance so a new one is made for this test's
        // application instead of reusing one from an earlier test's application.
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // AsyncTasks then run at once on the calling thread, so their results are there before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = ApplicationProvider.getApplicationContext();
        // Both Bluetooth permissions and both location permissions are granted before any screen
        // or service is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The package manager must report classic and LE Bluetooth support, and the adapter must
        // be on, before the scan results are used.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(belt(adapter, "00:11:22:33:44:55", "HRM belt"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(belt(adapter, "00:11:22:33:44:66", "Chest strap"));
        // The test's own purchase of the plan, verified by a billing manager that Play answered.
        ProviderPreferences.getInstance(app).edit().putString("bilpdi1", "premium_monthly").commit();
        BillingManager billing = SignedPurchase.hand(app, true);
        billing.connected = true;
        // ProductDetails is built from its JSON through its non-public constructor; its product id
        // matches the one stored under bilpdi1 above.
        billing.skuDetailsList.add(ReflectionHelpers.callConstructor(ProductDetails.class,
                ReflectionHelpers.ClassParameter.from(String.class,
                        "{\"productId\":\"premium_monthly\",\"type\":\"subs\",\"title\":\"Premium\",\"name\":\"Premium\"}")));

        // Settings: sensors on, then the sensor row's picker, which lists both belts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = SettingsFromMainTest.openSettings(activity);
        CheckBoxPreference sensors = settings.findPreference(activity.getString(R.string.key_penyo));
        sensors.performClick();
        // The sensors row needs the bought plan, so its staying checked shows the billing setup
        // above was accepted.
        assertTrue(sensors.isChecked());
        DialogFragment picker = SettingsFromMainTest.openDialog(settings,
                settings.findPreference(activity.getString(R.string.key_ant_device_id)));
        ListView belts = picker.getDialog().findViewById(R.id.bt_device_list);
        // Both scan results are listed, one entry per belt.
        assertEquals(2, belts.getAdapter().getCount());
        // The test does not rely on list order: it finds the index of the entry whose address ends
        // in 66, the Chest strap, and clicks that one.
        int chest = ((ble.BluetoothDeviceInfo) belts.getAdapter().getItem(0)).address.endsWith("66") ? 0 : 1;
        shadowOf(belts).performItemClick(chest);
        SettingsFromMainTest.pressOk(picker);

        // The live screen: heart rate for its first row.
        activity.showFragment(0);
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Clicking the first row's value opens the selection dialog, tagged DIALOG, that lists
        // what the row can show.
        screen.getView().findViewById(R.id.bindableview0_textview1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((SelectDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG")).listView;
        choices.performItemClick(null, 6, 6); // heart rate
        shadowOf(Looper.getMainLooper()).idle();

        // The service is started only after the belt has been picked and saved in the settings.
        ServiceController<DataCollectorService> recording = RecordingJobTest.startedService(app);
        DataCollectorService service = recording.get();
        Looper worker = service.workerThread.getLooper();
        // Running the worker looper's queued tasks lets the service open its connection before
        // connections are counted below.
        shadowOf(worker).idle();
        // one connection, to the picked belt
        assertEquals(1, shadowOf(adapter.getRemoteDevice("00:11:22:33:44:66")).getBluetoothGatts().size());
        assertEquals(0, shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().size());
        BleHeartRateProvider belt = (BleHeartRateProvider) service.heartRateConnection;
        BluetoothGatt gatt = belt.gatt;
        // connectBelt completes the belt's connection and hands back the heart-rate characteristic
        // whose value is set next.
        BluetoothGattCharacteristic hr = BleHeartRateProviderTest.connectBelt(belt);
        hr.setValue(new byte[]{0x00, 72});
        // Calling the GATT callback directly delivers the value the way a notification from the
        // belt would.
        belt.gattCallback.onCharacteristicChanged(gatt, hr);

        // the service's once-a-second tick hands the rate to the screens
        shadowOf(worker).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        TextView row = screen.getView().findViewById(R.id.bindableview0_textview1);
        // The row shows the rate as a bare number.
        assertEquals("72", row.getText().toString());

        // A recording while the belt keeps sending 72.
        service.eventReceiver.sendStartRecording(1, -1L);
        // Runs the worker tasks that the start request queued, so recording is active before the
        // first fix arrives.
        RecordingJobTest.runWorkers(service);
        // There are four rounds, each a rate of 72 followed by one GPS fix, so a fresh rate
        // precedes every recorded fix.
        for (int i = 0; i < 4; i++) {
            belt.gattCallback.onCharacteristicChanged(gatt, hr);
            RecordingJobTest.feedFixes(service, 1, 0.0001, 3f);
        }
        // The workout's id is read before stopping, while the service still holds the workout.
        long workoutId = service.workout.summary.id;
        service.eventReceiver.sendStopRecording();
        // The stop request is handled by the worker tasks, which must run before the stored
        // workout is loaded back.
        RecordingJobTest.runWorkers(service);
        // Every sample was 72, so the stored maximum heart rate is 72.
        assertEquals(72, new MatDbProviderUtils(app).loadWorkoutById(workoutId).maxHr);
        // Destroying the service ends the recording session and its connection for this test.
        recording.destroy();
    }
}
