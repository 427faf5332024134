/*
 * Runs the real main activity under Robolectric: openSettings reaches the settings fragment
 * through the drawer entry, and pick, openDialog and pressOk tap rows and dialog buttons as a user
 * does. Every click posts its work to the paused main looper, so each helper idles the looper
 * before the next lookup. Results are read back through UnitFormatter, the rows' summaries and a
 * freshly loaded UserSettings, so a value counts only once it has been stored.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import app.workout.model.UserSettings;
import app.workout2.UnitFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings opened from the main screen: a unit picked in its list is stored and read back by the
 * formatter the other screens use; a max heart rate picked in its dialog is stored on OK.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMainTest {

    @After
    public void dropSettings() {
        // Clears the cached settings singleton so the next test loads settings anew instead of
        // seeing values this one stored.
        UserSettings.instance = null;
    }

    /** The drawer's Settings entry on the main screen. */
    public static SettingsFragment openSettings(MainActivity main) {
        main.showFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on showFragment(4) adding the settings fragment under tag "5"; any other fragment
        // there makes the cast fail.
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("5");
    }

    /** Taps a row that opens a dialog and returns the dialog shown. */
    public static DialogFragment openDialog(PreferenceFragmentCompat screen, Preference row) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // PreferenceFragmentCompat shows preference dialogs under this tag in its parent fragment
        // manager, so the lookup goes there and not to the child manager.
        return (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
    }

    /** Taps the dialog's OK button. */
    public static void pressOk(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the list setting's entry at index through its dialog, as a user does. */
    public static void pick(SettingsFragment settings, ListPreference list, int index) {
        DialogFragment dialog = openDialog(settings, list);
        Dialog shown = dialog.getDialog();
        ListView items = ((AlertDialog) shown).getListView();
        // The click selects the entry and closes the list dialog, which stores its value; idling
        // afterwards lets the dismissal and change listeners finish.
        items.performItemClick(items.getChildAt(index), index, items.getItemIdAtPosition(index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void temperatureUnitPickedInSettingsIsUsedForDisplay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(main);
        ListPreference unit = settings.findPreference(main.getString(R.string.key_intervalcue));

        pick(settings, unit, 1);
        // 20 °C in Fahrenheit is 20 × 9/5 + 32 = 68.0; picking index 0 below switches back and the
        // same 20 is shown unconverted.
        assertEquals("68.0 " + main.getString(R.string.fahrenheit), new UnitFormatter(main).formatTemperature(20));
        pick(settings, unit, 0);
        assertEquals("20.0 " + main.getString(R.string.celsius), new UnitFormatter(main).formatTemperature(20));
    }

    @Test
    public void temperatureThresholdShownInPickedUnit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(main);
        // Index 1 selects Fahrenheit, as the first test shows, and the threshold row's summary is
        // rendered again: 10 × 9/5 + 32 = 50, shown without decimals.
        pick(settings, settings.findPreference(main.getString(R.string.key_intervalcue)), 1);
        // the slider's default 10 °C
        assertEquals("50 " + main.getString(R.string.fahrenheit),
                settings.findPreference(main.getString(R.string.key_sensor_descr)).getSummary().toString());
    }

    @Test
    public void maxHeartRatePickedInItsDialogIsStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(main);
        Preference row = settings.findPreference(main.getString(R.string.key_shared_hr_max));

        DialogFragment dialog = openDialog(settings, row);
        NumberPicker picker = dialog.getDialog().findViewById(R.id.picker_body_measure_left);
        // setValue does not fire the picker's change listener, so the stored 182 can only come
        // from the dialog reading the picker when OK is pressed.
        picker.setValue(182);
        pressOk(dialog);

        // Dropping the cached instance makes getInstance read the stored settings again, so 182
        // proves a write rather than a value held in memory.
        UserSettings.instance = null;
        assertEquals(182, UserSettings.getInstance(main).getMaxHeartRate());
        assertEquals("182 " + main.getString(R.string.sp_bpm), row.getSummary().toString());
    }
}
