package compat;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.mivatec.settings.SpXNumeric2Preference;

import java.util.Locale;

/**
 * Summary of a settings row; kind tells the screen that set it: 4 the settings' unit list (the
 * chosen entry), 5 the voice output's numeric rows (the stored value with one decimal).
 */
public final class ListNumericSummaryProvider implements Preference.SummaryProvider {
    public final Object target;
    public final int kind;

    public ListNumericSummaryProvider(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        if (kind == 4) {
            CharSequence entry = ((ListPreference) preference).getEntry();
            return entry != null ? entry : "";
        }
        return String.format(Locale.getDefault(), "%.1f", ((SpXNumeric2Preference) preference).loadValue());
    }
}
