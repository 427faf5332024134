/*
 * Builds preference summaries for two kinds. Kind 0 shows the on or off string for a checkbox, and
 * any other kind maps a list preference's stored index to a label from the BLE listen mode array.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.mivatec.R;
import com.mivatec.settings.SpXDisabledAppearanceCheckboxPreference;

public final class DisabledCheckboxSummaryProvider implements Preference.SummaryProvider {
    public final int kind;
    public final SettingsFragment fragment;

    public DisabledCheckboxSummaryProvider(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        switch (kind) {
            case 0:
                SpXDisabledAppearanceCheckboxPreference prefs = (SpXDisabledAppearanceCheckboxPreference) preference;
                if (prefs.isChecked()) {
                    return fragment.context.getString(R.string.on);
                }
                return fragment.context.getString(R.string.off);
            default:
                ListPreference listPreference = (ListPreference) preference;
                String valueOfList = listPreference.getValue();
                String[] data = fragment.getResources().getStringArray(R.array.sp_ble_listen_mode_values);
                // A non-numeric value makes parseInt throw. An index outside the array, such as 5
                // with three labels, gives an empty summary.
                int p = Integer.parseInt(valueOfList);
                if (p >= 0 && p < data.length) {
                    return data[p];
                }
                return "";

        }

    }
}
