/*
 * Shows the goal details screen: onCreate inflates its layout and makes its toolbar the action bar
 * with an up arrow. onStart and onStop call start and stop on the application's data hub under
 * this activity's TAG, so those two calls bracket the time the screen is visible.
 */
package com.mivatec.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivatec.IApplicationData;
import com.mivatec.R;

public class GoalDetailsActivity extends AppCompatActivity {

    private static final String TAG = "GoalDetailsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goal_details_activity);
        final Toolbar mToolbar = (Toolbar)findViewById(R.id.goal_details_toolbar);
        setSupportActionBar(mToolbar);
        // This relies on setSupportActionBar just above having installed a toolbar, so
        // getSupportActionBar is not checked for null.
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
