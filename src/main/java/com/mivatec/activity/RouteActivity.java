/*
 * Shows the route screen: it inflates the layout, installs the toolbar, and enables the Up arrow
 * when the base class supplies an action bar controller.
 */
package com.mivatec.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.mivatec.R;

import base.ActionBarController;
import base.BaseActivity;

public class RouteActivity extends BaseActivity{

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setToolbar(myToolbar);

        ActionBarController actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.setHomeUpEnabled(true);
        }

	}

}
