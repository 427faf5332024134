/*
 * Builds the badge list screen on the shared host layout, with a toolbar and up arrow, then adds
 * one BadgesListFragment to the container.
 */
package com.mivatec.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.mivatec.R;
import com.mivatec.fragments.badge.BadgesListFragment;

import base.BaseActivity;

/**
 * Hosts the list of earned badges.
 */
public class BadgesListActivity extends BaseActivity {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_host_activity);

		setToolbar((Toolbar) findViewById(R.id.toolbar));
		getActionBarController().setDisplayHomeAsUpEnabled(true);
		// A saved state means the fragment manager already restored the list fragment, so it is
		// added only on a fresh start.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new BadgesListFragment()).commit();
		}
	}
}
