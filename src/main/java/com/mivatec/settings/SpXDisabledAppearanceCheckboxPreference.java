package com.mivatec.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

/**
 * Calls through to super.onClick() only while appearanceEnabled is true. The flag starts false.
 */
public class SpXDisabledAppearanceCheckboxPreference extends CheckBoxPreference {
    public boolean appearanceEnabled = false;

    public SpXDisabledAppearanceCheckboxPreference(Context context) {
        super(context);
    }

    public SpXDisabledAppearanceCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpXDisabledAppearanceCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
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
