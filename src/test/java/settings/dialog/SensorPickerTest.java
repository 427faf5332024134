package settings.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.test.core.app.ApplicationProvider;

import app.broadcast.SharedHelpers;
import ble.BluetoothDeviceInfo;
import com.mivatec.settings.SpXBluetoothDevicePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The heart-rate sensor row: a sensor picked in its dialog is stored under the row's key and shown
 * as the row's summary; cancelling puts the earlier sensor back.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorPickerTest {

    public static class Screen extends PreferenceFragmentCompat {
        SpXBluetoothDevicePreference sensor;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            sensor = new SpXBluetoothDevicePreference(requireContext());
            sensor.setKey("hr_sensor");
            sensor.setSummaryProvider(new SharedHelpers());
            screen.addPreference(sensor);
            setPreferenceScreen(screen);
        }
    }

    private SharedPreferences prefs;

    @Before
    public void bluetoothOnAndAllowed() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private BluetoothDevicePreferenceDialog open(Screen screen) {
        BluetoothDevicePreferenceDialog dialog = new BluetoothDevicePreferenceDialog();
        Bundle bundle = new Bundle();
        bundle.putString("key", "hr_sensor");
        dialog.setArguments(bundle);
        dialog.setTargetFragment(screen, 0);
        dialog.show(screen.getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void close(BluetoothDevicePreferenceDialog dialog, int button) {
        dialog.onClick(dialog.getDialog(), button);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedSensorIsStoredAndShownCancelKeepsTheEarlierOne() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Screen screen = new Screen();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();

        BluetoothDevicePreferenceDialog dialog = open(screen);
        // The scanner reports a heart-rate belt; the user taps its row and confirms.
        dialog.onDeviceFound(new BluetoothDeviceInfo("AndroidBLE", "Belt 1", "AA:BB:CC:DD:EE:01", 2));
        View row = dialog.adapter.getView(0, null, dialog.deviceList);
        dialog.onItemClick(dialog.deviceList, row, 0, 0);
        close(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("AA:BB:CC:DD:EE:01", prefs.getString("hr_sensor", ""));
        assertEquals("Belt 1", prefs.getString("hr_sensor_desc", ""));
        assertEquals("AndroidBLE", prefs.getString("hr_sensor_prov", ""));
        assertEquals("Belt 1", screen.sensor.getSummary().toString());

        // Opening the dialog clears the stored sensor while it scans; cancel writes it back.
        BluetoothDevicePreferenceDialog again = open(screen);
        assertEquals("", prefs.getString("hr_sensor", "x"));
        close(again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("AA:BB:CC:DD:EE:01", prefs.getString("hr_sensor", ""));
        assertEquals("Belt 1", screen.sensor.getSummary().toString());
    }
}
