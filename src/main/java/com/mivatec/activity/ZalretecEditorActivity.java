package com.mivatec.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.mivatec.R;
import com.mivatec.fragments.zalretec.ZalretecEditorFragment;

import base.BaseActivity;

/**
 * Screen hosting the body measure editor; the fragment reads the row id ("_id") from this
 * screen's intent, none for a new entry.
 */
public class ZalretecEditorActivity extends BaseActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zalretec_editor);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.editor_container, new ZalretecEditorFragment()).commit();
		}
	}
}
