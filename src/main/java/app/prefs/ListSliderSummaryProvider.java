/*
 * Supplies summaries for two kinds. Kind 0 uses a slider's progress as an index into the
 * temperature values array and shows the value in Celsius or Fahrenheit according to the stored
 * unit. Any other kind maps a list preference's index to a simulation mode label.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.mivatec.R;
import com.mivatec.settings.SpXSliderPreference;

public final class ListSliderSummaryProvider implements Preference.SummaryProvider {
    public final int kind;
    public final SettingsFragment fragment;

    public ListSliderSummaryProvider(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        switch (kind) {
            case 0:
                SpXSliderPreference seek = (SpXSliderPreference) preference;
                int progress = seek.loadProgress();
                String summary = "";
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.context);
                    // The unit is stored as a string and defaults to "0". Unit 0 shows Celsius,
                    // and any other number converts to Fahrenheit.
                    int unit = Integer.parseInt(prefs.getString(fragment.context.getResources().getString(R.string.temperature_unit), "0"));
                    String[] values = fragment.context.getResources().getStringArray(R.array.temperature_values);
                    double temperature = Double.parseDouble(values[progress]);
                    if (unit == 0) {
                        summary = (int) temperature + " " + fragment.context.getResources().getString(R.string.degree_celcius);
                    } else {
                        // Example: 20 gives 20 * 9 / 5 + 32 = 68. The int cast truncates, so 21.5
                        // gives 70.7 and then 70.
                        summary = (int) (temperature * 9.0 / 5.0 + 32) + " " + fragment.context.getResources().getString(R.string.fahrenheit);
                    }
                } catch (Exception e) {
                }
                // Any failure, such as a progress outside the array or a non-numeric entry, leaves
                // the summary empty instead of throwing.
                return summary;
            default:
                ListPreference listPreference = (ListPreference) preference;
                String valueOfList = listPreference.getValue();
                String[] data = fragment.getResources().getStringArray(R.array.sp_simulation_mode_values);
                int p = Integer.parseInt(valueOfList);
                // An index out of range gives an empty summary; a non-numeric value makes parseInt
                // throw.
                if (p >= 0 && p < data.length) {
                    return data[p];
                }
                return "";
        }
    }
}
