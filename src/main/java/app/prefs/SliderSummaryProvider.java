/*
 * Supplies summaries for two kinds. Kind 0 reads a slider's progress as an index into the
 * temperature values array and shows it in Celsius or Fahrenheit according to the stored unit. Any
 * other kind shows the title of the selected temperature unit.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.mivatec.R;
import com.mivatec.settings.SpXSliderPreference;

public final class SliderSummaryProvider implements Preference.SummaryProvider {
    public final int kind;
    public final SettingsFragment fragment;

    public SliderSummaryProvider(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        switch (kind) {
            case 0:
                SpXSliderPreference brightnessPreference = (SpXSliderPreference) preference;
                int progress = brightnessPreference.loadProgress();
                String summary = "";
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.context);
                    // The unit is stored as a string that defaults to "0"; 0 selects Celsius, and
                    // any other number selects Fahrenheit.
                    int unit = Integer.parseInt(prefs.getString(fragment.context.getResources().getString(R.string.temperature_unit), "0"));
                    String[] values = fragment.context.getResources().getStringArray(R.array.temperature_values);
                    double temperature = Double.parseDouble(values[progress]);
                    if (unit == 0) {
                        summary = (int) temperature + " " + fragment.context.getResources().getString(R.string.degree_celcius);
                    } else {
                        // temperature is a double, so the integer literals still give exact
                        // arithmetic. For example, 25 gives 77, and 21.5 gives 70.7, truncated to
                        // 70.
                        summary = (int) (temperature * 9 / 5 + 32) + " " + fragment.context.getResources().getString(R.string.fahrenheit);
                    }
                } catch (Exception e) {
                }
                // An exception, such as a progress beyond the array or a non-numeric entry, leaves
                // this empty.
                return summary;

            default:
                ListPreference listPreference = (ListPreference) preference;
                String valueOfList = listPreference.getValue();
                String[] titles = fragment.getResources().getStringArray(R.array.temperature_unit_titles);
                int p = Integer.parseInt(valueOfList);
                // A non-numeric value makes parseInt throw; an index out of range shows nothing.
                return p >= 0 && p < titles.length ? titles[p] : "";
        }
    }
}
