/*
 * Formats picker values with at least two digits, so 7 becomes "07". Variant 0 uses the app's
 * chosen locale, and any other variant uses the JVM default locale.
 */
package app.ui;

import android.widget.NumberPicker;

import app.locale.LanguageLocale;
import app.dialog.SpeedPaceDialogFragment;

public final class VariantDigitFormatter implements NumberPicker.Formatter {

    public final int variant;

    public VariantDigitFormatter(int variant) {
        this.variant = variant;
    }

    @Override
    public String format(int value) {
        switch (variant) {
            case 0:
                return String.format(LanguageLocale.getLocale(), "%02d", value);
            default:
                int initialValue = SpeedPaceDialogFragment.INITIAL_VALUE;
                return String.format("%02d", value);
        }
    }
}
