package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;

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
 * formatter the other screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMainTest {

    @After
    public void dropSettings() {
        UserSettings.instance = null;
    }

    /** Picks the list setting's entry at index through its dialog, as a user does. */
    public static void pick(SettingsFragment settings, ListPreference list, int index) {
        list.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        Dialog shown = dialog.getDialog();
        ListView items = ((AlertDialog) shown).getListView();
        items.performItemClick(items.getChildAt(index), index, items.getItemIdAtPosition(index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void temperatureUnitPickedInSettingsIsUsedForDisplay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("5");
        ListPreference unit = settings.findPreference(main.getString(R.string.key_intervalcue));

        pick(settings, unit, 1);
        assertEquals("68.0 " + main.getString(R.string.fahrenheit), new UnitFormatter(main).formatTemperature(20));
        pick(settings, unit, 0);
        assertEquals("20.0 " + main.getString(R.string.celsius), new UnitFormatter(main).formatTemperature(20));
    }
}
