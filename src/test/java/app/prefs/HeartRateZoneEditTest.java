/*
 * Drives the heart-rate zone editor under Robolectric. The first test reaches it through the
 * settings screen's row, raises the maximum in the zone dialog and confirms with OK. It then
 * expects UserSettings to report the new maximum. The second test stores a maximum directly,
 * resets it in the editor and leaves without OK. UserSettings is a singleton that is dropped after
 * each test, so the next test reads the preferences anew.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.mivatec.R;
import com.mivatec.activity.HeartRateZoneEditorActivity;

import app.dialog.HeartRateZoneDialog;
import base.BaseActivity;
import app.workout.model.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Heart-rate zones, edited from the settings screen: a bound picked in the zone dialog is stored
 * and read back by the user settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateZoneEditTest {

    @After
    public void dropSettings() {
        UserSettings.instance = null;
    }

    @Test
    public void pickedMaximumHeartRateIsStored() {
        // Opened from the settings screen's zone editor row.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SettingsFragment screen = new SettingsFragment();
        // commitNow attaches the fragment at once, so its preferences exist for findPreference on
        // the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        screen.findPreference(host.getString(R.string.key_zone_editor)).performClick();
        // Clicking the row starts the editor; the intent is taken from the host and used to build
        // the editor activity.
        Intent editor = shadowOf(host).getNextStartedActivity();
        HeartRateZoneEditorActivity activity = Robolectric.buildActivity(HeartRateZoneEditorActivity.class, editor).setup().get();
        UserSettings settings = UserSettings.getInstance(ApplicationProvider.getApplicationContext());
        // The value is five above the current maximum, so the stored value is certain to change.
        int picked = settings.getMaxHeartRate() + 5;

        activity.findViewById(R.id.zone5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HeartRateZoneDialog dialog = (HeartRateZoneDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG");
        // The number picker must be laid out on screen, not just created.
        assertTrue(dialog.picker.getGlobalVisibleRect(new Rect()));
        // Calls the picker's change listener as a scroll would, passing the dialog's current value
        // and the picked one.
        dialog.onValueChange(dialog.picker, dialog.heartRate, picked);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The value is stored only when the editor's OK button is pressed, after the dialog's own
        // confirmation.
        activity.findViewById(R.id.bt_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(picked, settings.getMaxHeartRate());
    }

    /** Reset recalculates the zones on screen only: leaving the editor without OK keeps the stored maximum. */
    @Test
    public void resetLeftWithoutOkKeepsStoredMaximum() {
        Context context = ApplicationProvider.getApplicationContext();
        // commit writes the preferences synchronously, before the editor reads them at start.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.global_settings_user_birthday_key), "1990-05-01")
                .putInt(context.getString(R.string.global_settings_user_maxhr_key), 200).commit();
        // as the settings screen's zone editor row opens it
        ActivityController<HeartRateZoneEditorActivity> editor = Robolectric.buildActivity(HeartRateZoneEditorActivity.class).setup();

        editor.get().findViewById(R.id.bt_reset).performClick();
        editor.get().onBackPressed();
        // Stopping and destroying the editor runs its teardown, which must not write the reset
        // zones.
        editor.pause().stop().destroy();

        assertEquals(200, UserSettings.getInstance(context).getMaxHeartRate());
    }
}
