/*
 * A ListPreference that adds no behaviour of its own: each constructor passes its arguments
 * straight to the matching ListPreference constructor, and onSetInitialValue is overridden only as
 * a final pass-through, so subclasses cannot replace how the initial value is applied.
 */
package com.mivatec.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class SpXListPreference extends ListPreference {
	
	public SpXListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SpXListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpXListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpXListPreference(Context context) {
        super(context);
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
    }
	
}
