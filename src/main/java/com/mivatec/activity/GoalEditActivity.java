/*
 * Builds the goal editor screen on the shared host layout with an up-arrow toolbar and adds one
 * GoalEditFragment.
 */
package com.mivatec.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.mivatec.R;
import com.mivatec.fragments.goals.installed.GoalEditFragment;

import base.BaseActivity;

/**
 * Hosts the goal editor; the fragment reads the extras of this activity's intent.
 */
public class GoalEditActivity extends BaseActivity {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_host_activity);

		setToolbar((Toolbar) findViewById(R.id.toolbar));
		getActionBarController().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			// This goes through getFragmentManager() rather than the support manager, so
			// GoalEditFragment must be a framework fragment for this add to compile.
			getFragmentManager().beginTransaction().add(R.id.fragment_container, new GoalEditFragment()).commit();
		}
	}
}
