package com.mivatec.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * Calls through to super.onClick() only while appearanceEnabled is true. The flag starts false.
 */
public class SpXDisabledAppearanceListPreference extends ListPreference {
    public boolean appearanceEnabled = false;

    public SpXDisabledAppearanceListPreference(Context context) {
        super(context);
    }

    public SpXDisabledAppearanceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpXDisabledAppearanceListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onClick() {
        if(appearanceEnabled) {
            super.onClick();
        }
    }

    /** The settings screen redraws the row after changing appearanceEnabled. */
    @Override
    public final void notifyChanged() {
        super.notifyChanged();
    }
}
