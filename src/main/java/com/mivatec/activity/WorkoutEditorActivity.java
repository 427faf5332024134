/*
 * Hosts the workout editor layout with a toolbar and up navigation. It forwards activity results
 * to the fragment in editor_container and passes back presses to a registered listener.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mivatec.R;
import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

import base.BaseActivity;

import callback.ResultCallback;

public class WorkoutEditorActivity extends BaseActivity implements ResultCallback {

	public BackPressListener backListener;


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_editor);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public final void onStart() {
		super.onStart();

	}

	@Override
	public final void onStop() {
		super.onStop();
		// The listener is cleared on every stop, so back presses reach it only if it registers
		// again.
		backListener = null;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Results go to the fragment currently in editor_container; when there is none, they are
		// dropped.
		Fragment editor = getSupportFragmentManager().findFragmentById(R.id.editor_container);
		if(editor!=null){
			editor.onActivityResult(requestCode,  resultCode,  resultData);
		}
	}

	@Override
	public final void onBackPressed() {
		// Super is never called here, so back never closes the activity by itself. With no
		// listener set, the press does nothing.
		if (backListener != null) {
			((WorkoutEditortFragmentV7) backListener).handleBackPressed();
		}
	}

	@Override
	public final void onResult() {
	}

	/**
	 * Declares no methods. onBackPressed casts the listener to WorkoutEditortFragmentV7 to call
	 * handleBackPressed, so an implementer must be that fragment.
	 */
	public interface BackPressListener {
	}
}
