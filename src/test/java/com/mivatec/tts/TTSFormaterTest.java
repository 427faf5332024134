/*
 * Checks spoken pace and duration texts. The pace is metric or imperial according to the
 * unit-length setting, and both pace and duration are truncated to whole seconds.
 */
package com.mivatec.tts;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Spoken pace and duration: metric or imperial by the unit setting, truncated to whole seconds. */
@RunWith(RobolectricTestRunner.class)
public class TTSFormaterTest {

    @Test
    public void paceFollowsUnitSettingAndDurationSplitsIntoUnits() {
        // A fixed locale keeps the wording and number format of the spoken text independent of the
        // machine.
        Locale.setDefault(Locale.US);
        Context context = ApplicationProvider.getApplicationContext();
        TTSFormater formater = TTSFormater.getInstance(context);

        // 1000 m / 3.0 = 333.33 s per kilometre, truncated to 5 min 33 s.
        String metric = formater.paceTTSfromSpeed(3.0);
        assertTrue(metric, metric.contains("5 minutes 33 seconds") && metric.contains("per kilometer"));
        // A speed this low is spoken as "no pace" instead of a time.
        assertTrue(formater.paceTTSfromSpeed(0.2).contains("no pace"));

        // The value "1" selects imperial units; commit writes synchronously, so the next call
        // already sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_app_unit_length_key", "1").commit();
        String imperial = formater.paceTTSfromSpeed(3.0);
        // 1609.344 m / 3.0 = 536.45 s per mile, truncated to 8 min 56 s.
        assertTrue(imperial, imperial.contains("8 minutes 56 seconds") && imperial.contains("per mile"));

        // 3,725,999 ms is 3725.999 s = 1 h 2 min 5.999 s, which truncates to 5 seconds; the hour
        // part is not checked.
        String duration = formater.durationTTS(3725999L);
        assertTrue(duration, duration.contains("2 minutes") && duration.contains("5 seconds"));
    }
}
