/*
 * Shows the heart rate zone editor layout under a toolbar, enabling the up button only when the
 * base class returns an action bar controller. Each activity result goes to the base class first
 * and then to the editor fragment found by its id.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import base.ActionBarController;
import base.BaseActivity;
import callback.ResultCallback;

import com.mivatec.R;

public class HeartRateZoneEditorActivity extends BaseActivity implements ResultCallback {

	/**
	 * ResultCallback needs this method; nothing happens when it is called.
	 */
	@Override
	public final void onResult() {

	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(R.id.heart_rate_zone_editor_fragment_id).onActivityResult(requestCode,
				resultCode, data);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heart_rate_zone_editor_activity);

		setToolbar((Toolbar) findViewById(R.id.toolbar));
		ActionBarController actionBar = getActionBarController();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onStop() {
		super.onStop();
	}
}
