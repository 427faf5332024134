/*
 * Exercises NumericPreferenceDialog against two SpXNumeric2Preference rows, weight and height,
 * hosted in a bare preference fragment. Each test writes a unit choice and a metric value into the
 * default shared preferences, opens the dialog for a key, checks the whole and fraction pickers,
 * then presses OK and reads the stored float back. The second weight dialog is opened only after
 * the unit choice changes, so a value written in pounds is checked again in kilograms.
 */
package settings.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.mivatec.R;
import com.mivatec.settings.SpXNumeric2Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The numeric dialog of a weight row: the weight picked in pounds is stored in kilograms and
 * shown again in the unit system the user chose.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    /** A settings screen with a weight row and a height row. */
    public static class Screen extends PreferenceFragmentCompat {
        SpXNumeric2Preference weight;
        SpXNumeric2Preference height;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The screen holds just these two rows, so the dialog's key argument finds them
            // through the target fragment.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            weight = new SpXNumeric2Preference(requireContext());
            weight.setKey("weight");
            weight.type = 2;
            screen.addPreference(weight);
            height = new SpXNumeric2Preference(requireContext());
            height.setKey("height");
            height.type = 1;
            screen.addPreference(height);
            setPreferenceScreen(screen);
        }
    }

    private Screen open() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Screen screen = new Screen();
        // commitNow makes weight and height exist when open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return screen;
    }

    private void show(Screen screen, PreferenceDialogFragmentCompat dialog, String key) {
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        dialog.setArguments(bundle);
        // The dialog finds its row on the target fragment, so the screen must be the target.
        dialog.setTargetFragment(screen, 0);
        dialog.show(screen.getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        // Idling runs the show transaction before the pickers are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressOk(PreferenceDialogFragmentCompat dialog) {
        // The positive press and dismissal are delegated, so both dialogs close the same way.
        app.prefs.SettingsFromMainTest.pressOk(dialog);
    }

    @Test
    public void weightIsPickedInPoundsAndStoredInKilograms() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                androidx.test.core.app.ApplicationProvider.getApplicationContext());
        Screen screen = open();
        String weightUnits = screen.getString(R.string.pref_weight_units_key);
        // With units "1" the dialog labels the value "lb", as asserted below; commit writes
        // synchronously, so the dialog sees both values.
        prefs.edit().putString(weightUnits, "1").putFloat("weight", 70f).commit();

        NumericPreferenceDialog dialog = new NumericPreferenceDialog();
        show(screen, dialog, "weight");
        // 70 kg shows as 154.3 lb.
        assertEquals(154, dialog.wholePicker.getValue());
        // 70 / 0.45359236 = 154.32 lb, which gives whole 154 and first decimal 3.
        assertEquals(3, dialog.fractionPicker.getValue());
        assertEquals("lb", dialog.unitLabel.getText().toString());

        dialog.wholePicker.setValue(165);
        dialog.fractionPicker.setValue(0);
        pressOk(dialog);
        // 165 lb times 0.45359236 stores 74.84 kg, checked within 0.01.
        assertEquals(165f * 0.45359236f, prefs.getFloat("weight", 0f), 0.01f);

        // Back in metric the same stored weight reads as 74.8 kg.
        prefs.edit().putString(weightUnits, "0").commit();
        NumericPreferenceDialog metric = new NumericPreferenceDialog();
        show(screen, metric, "weight");
        assertEquals(74, metric.wholePicker.getValue());
        // 74.84 kg splits into whole 74 and tenths 8.
        assertEquals(8, metric.fractionPicker.getValue());
    }

    @Test
    public void heightJustUnderSixFeetIsPickedAsSixFeet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                androidx.test.core.app.ApplicationProvider.getApplicationContext());
        Screen screen = open();
        prefs.edit().putString(screen.getString(R.string.pref_height_units_key), "1").putFloat("height", 182f).commit();

        NumericPreferenceDialog dialog = new NumericPreferenceDialog();
        show(screen, dialog, "height");
        // 182 cm is 71.65 in, which rounds to 6'0".
        assertEquals(6, dialog.wholePicker.getValue());
        // For height the whole picker holds feet and the fraction picker inches, so 72 in reads as
        // 6 and 0.
        assertEquals(0, dialog.fractionPicker.getValue());
        pressOk(dialog);
        // OK stores the picked 6'0" back: 72 in × 2.54 = 182.88 cm, not the original 182.
        assertEquals(182.88f, prefs.getFloat("height", 0f), 0.01f);
    }
}
