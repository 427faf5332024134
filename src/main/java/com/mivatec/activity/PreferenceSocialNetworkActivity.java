/*
 * Hosts the social-network preference screen. It inflates the layout, installs the toolbar with an
 * Up arrow, and forwards every activity result to the fragment in the preferences container. The
 * remaining overrides add nothing beyond their super calls.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mivatec.R;

import base.ActionBarController;
import base.BaseActivity;

import prefs.PreferenceHelper;

public class PreferenceSocialNetworkActivity extends BaseActivity implements PreferenceHelper.PreferenceCallback{

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The fragment must be present in the layout under this id, because it is dereferenced
		// below without a null check.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.preferences);
		super.onActivityResult(requestCode, resultCode, data);

		f.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences_social);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		setToolbar(myToolbar);

		ActionBarController actionBar = getActionBarController();
		actionBar.setHomeUpEnabled(true);

	}

	@Override
	public final void onStart() {
		super.onStart();

	}

	@Override
	public final void onStop() {
		super.onStop();

	}

	@Override
	public final void onRefresh() {
	}

}
