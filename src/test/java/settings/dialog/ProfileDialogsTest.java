/*
 * Checks that the maximum heart rate and weight dialogs write their picked values through to
 * UserSettings, by hosting two preference rows in a bare fragment on a plain activity and showing
 * each dialog by hand. open clears the UserSettings singleton and attaches the host screen; show
 * binds a dialog to a row's key and to the screen as target, then runs the main looper; pressOk
 * simulates the positive button and dismisses. Each test calls open before show, because show
 * needs the screen as target and parent fragment manager, and the dialog pickers are touched only
 * after show has idled the looper.
 */
package settings.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.test.core.app.ApplicationProvider;

import app.workout.model.UserSettings;
import com.mivatec.R;
import com.mivatec.settings.SpXMaxHrPreference;
import com.mivatec.settings.SpXZalreTecPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user-data rows of the settings: the maximum heart rate and the weight picked in their
 * dialogs reach UserSettings, where the recording and the calorie figures read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileDialogsTest {

    /**
     * A preference screen holding only the two rows under the app's own keys, so a dialog's key
     * argument resolves to one of them through its target fragment.
     */
    public static class Screen extends PreferenceFragmentCompat {
        SpXMaxHrPreference maxHr;
        SpXZalreTecPreference weight;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            // The attribute set is null because the row is built in code, not inflated.
            maxHr = new SpXMaxHrPreference(requireContext(), null);
            maxHr.setKey(getString(R.string.key_shared_hr_max));
            weight = new SpXZalreTecPreference(requireContext());
            weight.setKey(getString(R.string.key_shared_weight));
            weight.unitType = 2;
            screen.addPreference(maxHr);
            screen.addPreference(weight);
            setPreferenceScreen(screen);
        }
    }

    private Screen open() {
        // The app's start made the settings singleton for an earlier test's application.
        UserSettings.instance = null;
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Screen screen = new Screen();
        // commitNow runs the transaction synchronously, so onCreatePreferences has already filled
        // maxHr and weight when open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return screen;
    }

    private void show(Screen screen, PreferenceDialogFragmentCompat dialog, String key) {
        Bundle bundle = new Bundle();
        // "key" is the argument PreferenceDialogFragmentCompat reads to find its preference.
        bundle.putString("key", key);
        dialog.setArguments(bundle);
        // The dialog looks its preference up on its target fragment, so the screen must be the
        // target.
        dialog.setTargetFragment(screen, 0);
        dialog.show(screen.getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        // Idling runs the pending show transaction, so the dialog exists before the test reaches
        // its pickers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressOk(PreferenceDialogFragmentCompat dialog) {
        // The positive click only records which button was pressed; dismiss then closes the dialog
        // as accepted, and idling lets that dismissal run.
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void maxHeartRateIsStoredResetRestoresTheAgeEstimate() {
        Context context = ApplicationProvider.getApplicationContext();
        Screen screen = open();
        // Fetched after open, so this is the fresh instance for this test's application.
        UserSettings settings = UserSettings.getInstance(context);

        MaxHrDialog dialog = new MaxHrDialog();
        show(screen, dialog, screen.maxHr.getKey());
        dialog.hrPicker.setValue(185);
        pressOk(dialog);
        assertEquals(185, settings.getMaxHeartRate());

        // Reset writes the estimate from age and gender at once (no age known: 226 + 1).
        MaxHrDialog again = new MaxHrDialog();
        show(screen, again, screen.maxHr.getKey());
        // Clicking the reset view goes through the dialog's own click handler, so no OK press
        // follows.
        again.onClick(again.getDialog().findViewById(R.id.reset_max_hr));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(227, again.hrPicker.getValue());
        // Read straight from the default shared preferences under the global max-HR key, not
        // through UserSettings.
        assertEquals(227, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.global_settings_user_maxhr_key), 0));
    }

    @Test
    public void weightPickedInKilogramsReachesUserSettings() {
        Screen screen = open();
        ZalreTecDialog dialog = new ZalreTecDialog();
        show(screen, dialog, screen.weight.getKey());
        // The two pickers combine as whole and tenths: 72 and 5 give 72 + 5/10 = 72.5.
        dialog.integerPicker.setValue(72);
        dialog.decimalPicker.setValue(5);
        pressOk(dialog);

        assertEquals(72.5f, UserSettings.getInstance(ApplicationProvider.getApplicationContext()).metric, 0.001f);
        // The row's storedValue must match too, so the screen would show the same weight.
        assertEquals(72.5f, screen.weight.storedValue, 0.001f);
    }
}
