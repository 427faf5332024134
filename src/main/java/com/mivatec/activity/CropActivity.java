/*
 * Builds a screen from the crop_activity layout, makes its toolbar the action bar, and turns on up
 * navigation when a controller exists.
 */
package com.mivatec.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import base.ActionBarController;
import base.BaseActivity;

import com.mivatec.R;

public class CropActivity extends BaseActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);

        // This lookup must come after setContentView, because before it the activity has no views
        // and the toolbar is not found.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBarToolbar(toolbar);
        final ActionBarController mActionBarController = getActionBarController();

        // Show the "up" navigation on the toolbar
        if (mActionBarController != null) {

            mActionBarController.setHomeAsUpEnabled(true);

        }
    }

}
