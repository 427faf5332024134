/*
 * Serves a settings screen in two roles. As a summary provider it shows either the weather data
 * source (default kind) or the clamped maximum heart rate (kind 1). As a click listener it counts
 * taps, keeping the count and first-tap time in the SettingsFragment fields counter and timestamp,
 * so they persist across calls. The tenth quick tap sets a developer flag in both the fragment's
 * shared preferences and ProviderPreferences.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;

import app.prefs2.ProviderPreferences;

import com.mivatec.R;
import com.mivatec.settings.SpXListPreference;
import com.mivatec.settings.SpXMaxHrPreference;

public final class DeveloperUnlockPreference implements Preference.OnPreferenceClickListener, Preference.SummaryProvider {
    public final int kind;
    public final SettingsFragment fragment;

    public DeveloperUnlockPreference(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        switch (kind) {
            default:
                SpXListPreference listPreference = (SpXListPreference) preference;
                String valueOfList = listPreference.getValue();
                String[] values = fragment.getResources().getStringArray(R.array.sp_weather_profider_enum_values);
                // A null or non-numeric stored value makes parseInt throw. Values 0 and 1 pick
                // from the enum array, and any other number falls back to the in-app source text.
                int p = Integer.parseInt(valueOfList);
                switch (p) {
                    case 0:
                        return values[0];
                    case 1:
                        return values[1];
                    default:
                        return fragment.getString(R.string.weather_data_source_inapp);
                }

            case 1:
                SpXMaxHrPreference maxHrPreference = (SpXMaxHrPreference) preference;
                // Reloads and clamps the stored maximum before formatting, so the summary shows
                // the clamped value, followed by a space and the bpm string.
                maxHrPreference.maxHr = maxHrPreference.heartRateStore.getMaxHeartRate();
                maxHrPreference.clampMaxHr();
                return maxHrPreference.maxHr + " " + fragment.getString(R.string.sp_bpm);

        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        {
            // Ten clicks within five seconds of the first one unlock the developer options.
            long now = System.currentTimeMillis();
            if (fragment.counter == 0) {
                fragment.timestamp = now;
                fragment.counter++;
            } else {
                long diff = now - fragment.timestamp;
                // Example: taps at 0 s, then nine more all under 5 s after the first, bring
                // counter to 10.
                if (diff < 5000L) {
                    fragment.counter++;

                    if (fragment.counter >= 10) {
                        // Pinning counter at 10 means every further quick tap shows the toast
                        // again and rewrites the flag.
                        fragment.counter = 10;
                        Toast.makeText(fragment.context, R.string.developer_unlocked, Toast.LENGTH_SHORT).show();
                        SharedPreferences.Editor editor =
                                fragment.getPreferenceManager().getSharedPreferences().edit();
                        editor.putBoolean(fragment.getString(R.string.developer_unlock_key), true);
                        editor.apply();
                        ProviderPreferences prefs = ProviderPreferences.getInstance(preference.getContext().getApplicationContext());
                        // ProviderPreferences is written only while the status is still 0, so any
                        // other stored value is kept.
                        if (prefs.getInt("developer_status", 0) == 0) {
                            ProviderPreferences.ProviderEditor edit = (ProviderPreferences.ProviderEditor) prefs.edit();
                            edit.putInt("developer_status", 1);
                            edit.apply();
                        }
                    }
                } else if (diff > 10000L) {
                    fragment.counter = 0;
                    fragment.timestamp = 0;
                }
            }
            return true;
        }
    }
}
