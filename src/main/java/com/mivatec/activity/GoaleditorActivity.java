/*
 * Shows the goal editor layout under a toolbar with the up button enabled. Each activity result is
 * first passed to the base class and then handed on to the fragment looked up by a fixed numeric
 * id.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import callback.ResultCallback;

public class GoaleditorActivity extends BaseActivity implements ResultCallback {
	/**
	 * Required by ResultCallback; it does nothing here.
	 */
	@Override
	public final void onResult() {

	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(2131361820).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goaleditor_activity);

		setToolbar((Toolbar) findViewById(R.id.toolbar));
		getActionBarController().setDisplayHomeAsUpEnabled(true);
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
