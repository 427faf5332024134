/*
 * Shows the screen for selecting a parameterisable goal: onCreate inflates its layout and makes
 * its toolbar the action bar with an up arrow. onStart and onStop call start and stop on the
 * application's data hub under this activity's TAG, so the hub sees this screen only between those
 * two callbacks.
 */
package com.mivatec.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivatec.IApplicationData;
import com.mivatec.R;

public class GoalParameterisableSelectActivity extends AppCompatActivity {

    private static final String TAG = "GoalParameterisableSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goal_parametrisableselect_activity);
        // findViewById only finds the toolbar because setContentView above has already inflated
        // the layout.
        final Toolbar mToolbar = (Toolbar)findViewById(R.id.goal_parametrisableselect_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        ((IApplicationData)getApplication()).getDataHub().start(TAG);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((IApplicationData)getApplication()).getDataHub().stop(TAG);
    }
}
