/*
 * Writes a premium flag, a value under the online key and the two premium display settings into
 * the default preferences. It then runs the preference migration and checks that both display
 * settings come back reset.
 */
package app.workout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.mivatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Premium display settings stay locked without a verified purchase, whatever is stored. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {

    @Test
    public void storedFlagAndDateDoNotUnlock() {
        Context context = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(context.getString(R.string.preferences_premium_enabled_key), true)
                .putString(context.getString(R.string.is_online_key), "2099-01-01")
                .putBoolean(context.getString(R.string.workout_fragment_landscape_mode_key), true)
                .putString(context.getString(R.string.workout_display_number_of_grids_key), "4")
                .commit();

        // After the migration, the default passed to getBoolean is true, so reading false proves
        // the stored value was rewritten rather than removed; likewise "0" rather than the null
        // default shows the grid count was written.
        PreferenceMigrator.migrateDefaults(context);

        assertFalse(prefs.getBoolean(context.getString(R.string.workout_fragment_landscape_mode_key), true));
        assertEquals("0", prefs.getString(context.getString(R.string.workout_display_number_of_grids_key), null));
    }
}
