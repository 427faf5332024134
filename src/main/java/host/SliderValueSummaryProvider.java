package host;

import androidx.preference.Preference;

import com.mivatec.settings.SpXSliderPreference;

/**
 * Summary of the settings' slider preferences: the selected entry with its unit. kind tells the
 * screen that set it (4 settings, 5 voice output); both show the same text.
 */
public final class SliderValueSummaryProvider implements Preference.SummaryProvider {
    public final int kind;

    public SliderValueSummaryProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        SpXSliderPreference slider = (SpXSliderPreference) preference;
        return slider.formatValue(slider.loadProgress());
    }
}
