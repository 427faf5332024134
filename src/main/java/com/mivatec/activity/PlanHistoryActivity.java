/*
 * Shows the plan history layout under a toolbar with the up button enabled. Each activity result
 * is first given to the base class and then passed on to the fragment looked up by a fixed numeric
 * id.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.mivatec.R;

import base.BaseActivity;
import callback.ResultCallback;

public class PlanHistoryActivity extends BaseActivity implements ResultCallback {

    /**
     * Required by ResultCallback; calling it has no effect.
     */
    @Override
    public final void onResult() {

    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        getSupportFragmentManager().findFragmentById(2131361820).onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.plan_history_activity_layout);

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
