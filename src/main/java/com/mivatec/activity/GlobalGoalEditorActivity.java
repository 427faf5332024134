/*
 * Sets up the global goal editor screen with a toolbar whose home button is enabled, and provides
 * a snackbar helper styled like the other screens.
 */
package com.mivatec.activity;

import base.ActionBarController;
import base.BaseActivity;
import androidx.core.content.ContextCompat;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.mivatec.R;

public class GlobalGoalEditorActivity extends BaseActivity
{
	/**
	 * Shows a long snackbar on the editor's coordinator layout with the grey background and the
	 * primary text color.
	 */
	public final void showSnackbar(int titleRes)
	{
		Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_globalgoal_editor), titleRes, Snackbar.LENGTH_LONG);
		int color = ContextCompat.getColor(this, R.color.color_background_grey);
		View view = snackbar.getView();
		view.setBackgroundColor(color);
		TextView textView = view.findViewById(R.id.snackbar_text);
		color = ContextCompat.getColor(this, R.color.color_text_color_primary);
		textView.setTextColor(color);
		snackbar.show();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_global_goal_editor);

		Toolbar toolbar = findViewById(R.id.tool_bar);
		setToolbar(toolbar);
		ActionBarController actionbar = getActionBarController();

		// The action bar controller may be null, so the home button is enabled only when one
		// exists.
		if (actionbar != null)
			actionbar.setHomeEnabled(true);
	}

	@Override
	public final void onStart()
	{
		super.onStart();
	}

	@Override
	public final void onStop()
	{
		super.onStop();
	}
}
