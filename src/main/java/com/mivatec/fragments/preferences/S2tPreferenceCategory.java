/*
 * A preference category whose header row can be clicked. setOnPreferenceClickListener stores the
 * listener in a field of this class, and onCreateView attaches a view click handler that forwards
 * taps on the header to it. The header text is drawn black on a background resource set in code.
 */
package com.mivatec.fragments.preferences;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Default PreferenceCategory isn't clickable, we'd like to have this.
 */
public class S2tPreferenceCategory extends android.preference.PreferenceCategory {

	/**
	 * Held here because the setter is overridden to store it, so the base class never receives it
	 * and only the view handler below calls it.
	 */
	public Preference.OnPreferenceClickListener clickListener;

	public S2tPreferenceCategory(Context context) {
		super(context);
	}

	public S2tPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public S2tPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public final void setOnPreferenceClickListener(
			Preference.OnPreferenceClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public final View onCreateView(ViewGroup parent) {

		View view = super.onCreateView(parent);

		// The colour changes only when the root view itself is a TextView.
		if (view instanceof TextView)
			((TextView) view).setTextColor(Color.BLACK);

		// Set on each view built, replacing any background the base layout supplied.
		view.setBackgroundResource(2131100439);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, taps on the header do nothing.
				if (clickListener != null)
					clickListener.onPreferenceClick(S2tPreferenceCategory.this);
			}
		});

		return view;
	}
}
