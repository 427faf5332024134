/*
 * Checks how ProFeatureManager treats a stored tester expiry date. Each case stores three premium
 * settings as on together with an expiry string, then runs initProFeatures and reads the settings
 * back. A date of today or earlier, an empty string, or a string that is not a date must switch
 * all three settings off. A date two days ahead makes the paid checks true, but initialisation
 * still clears the settings.
 */
package com.mivatec.utils.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.mivatec.R;
import com.mivatec.utils.ProFeatureManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tester trial the server grants (an expiry date): auto pause and an always-on display stay on
 * only until that day begins; without a date, or once it has passed, they are switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialExpiryTest {

    /**
     * One day in milliseconds, 86,400,000, used as the offset unit for expiry dates.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Uses commit rather than apply, so the values are on disk before ProFeatureManager reads
     * them.
     */
    private SharedPreferences premiumSettingsOn(Context context, String expiry) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(context.getString(R.string.settings_automatic_pause_key), true)
                .putBoolean(context.getString(R.string.settings_tts_autopause_key), true)
                .putBoolean(context.getString(R.string.settings_display_always_on_key), true)
                .putString(context.getString(R.string.pref_testerexpiredate_key), expiry)
                .commit();
        return prefs;
    }

    private static String day(long offset) {
        // Formats now plus the offset as yyyy-MM-dd in the default time zone, so day(0) is today's
        // date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + offset));
    }

    @Test
    public void passedOrMissingTrialSwitchesPremiumSettingsOff() {
        Context context = ApplicationProvider.getApplicationContext();
        // day(0) counts as passed because the trial ends when that day begins; "" and "soon" cover
        // a missing date and one that cannot be parsed.
        for (String expiry : new String[]{day(0), day(-DAY), "", "soon"}) {
            SharedPreferences prefs = premiumSettingsOn(context, expiry);
            ProFeatureManager.initProFeatures(context);
            // Each read defaults to true, so only a stored false passes.
            assertFalse(expiry, prefs.getBoolean(context.getString(R.string.settings_automatic_pause_key), true));
            assertFalse(expiry, prefs.getBoolean(context.getString(R.string.settings_tts_autopause_key), true));
            assertFalse(expiry, prefs.getBoolean(context.getString(R.string.settings_display_always_on_key), true));
        }
    }

    @Test
    public void runningTrialCountsButSigningOutStillClears() {
        Context context = ApplicationProvider.getApplicationContext();
        // Two days ahead keeps the trial running whatever the time of day.
        SharedPreferences prefs = premiumSettingsOn(context, day(2 * DAY));
        assertTrue(ProFeatureManager.isPaidAutopause(context));
        assertTrue(ProFeatureManager.isPaidDisplayOn(context));
        // Not signed in to the back end: the first step clears them anyway.
        ProFeatureManager.initProFeatures(context);
        assertFalse(prefs.getBoolean(context.getString(R.string.settings_automatic_pause_key), true));
        assertFalse(prefs.getBoolean(context.getString(R.string.settings_display_always_on_key), true));
    }
}
