/*
 * A dialog preference holding a maximum heart rate in maxHr. A supplied default is truncated to an
 * int and saved through the shared UserSettings instance, clampMaxHr bounds the field, and
 * notifyChanged is made public for the dialog.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.workout.model.UserSettings;

public class SpXMaxHrPreference extends DialogPreference {
	public int maxHr;
	public final UserSettings heartRateStore;
	
	public SpXMaxHrPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SpXMaxHrPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, 2130969102, 2130969102);
		heartRateStore = UserSettings.getInstance(context);
		
	}

	public SpXMaxHrPreference() {
		super(null);
		throw null;
	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
	    // A missing or unreadable default reads as 0; onSetInitialValue later truncates it, so
	    // 185.7 becomes 185.
	    return a.getFloat(index, 0.f);
	  }	
	
	 @Override   
	  public final void onSetInitialValue(Object defaultValue) {
		 
		 // A null default leaves maxHr and the stored settings untouched.
		 if(defaultValue == null) {
		 }
		 else {
			 maxHr = ((Number) defaultValue).intValue();
			 heartRateStore.saveHeartRateSettings(maxHr, null);
		 }
	  }
	
	@Override
	public final int getDialogLayoutResource() {
		return 2131558678;
	}
	
	/**
	 * Example: 300 becomes 255 and 90 becomes 120, while 150 stays as it is.
	 */
	public final void clampMaxHr() {
		if (maxHr > 255) {
			maxHr = 255;
		}
		if (maxHr < 120) {
			maxHr = 120;
		}
	}

	/** The max heart rate dialog redraws the row after storing a new value. */
	@Override
	public final void notifyChanged() {
		super.notifyChanged();
	}
}
