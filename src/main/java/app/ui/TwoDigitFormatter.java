/*
 * Formats picker values with at least two digits in the app's locale, as in "07".
 */
package app.ui;

import android.widget.NumberPicker;

import app.locale.LanguageLocale;

public final class TwoDigitFormatter implements NumberPicker.Formatter {

    @Override public String format(int value) {
        return String.format(LanguageLocale.getLocale(), "%02d", value);
    }
}
