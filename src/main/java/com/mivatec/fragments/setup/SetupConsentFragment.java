/*
 * Setup page with a fixed consent layout that gives its host a title and always allows moving on.
 * On attach it binds the host callback, using the parent fragment if there is one and the host
 * context otherwise. Once the view exists it sets the toolbar title and passes null as the button
 * text, and onDestroy drops the callback. The other lifecycle overrides only call super.
 */
package com.mivatec.fragments.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mivatec.R;

/**
 * usage new SetupConsentFragment();
 */
public class SetupConsentFragment extends Fragment implements SetupFragmentInterface {

	private SetupActivityCallback mSetupActivityCallback;
	private static final String TAG = "SetupConsentFragment";
	private static final boolean DEBUG = false;

	/**
	 * Stores the page index in the arguments Bundle so it survives re-creation; a null currentPage
	 * throws when it is unboxed for putInt.
	 */
	public static SetupConsentFragment newInstance(Integer currentPage) {
		SetupConsentFragment fragment = new SetupConsentFragment();
		Bundle args = new Bundle();
		args.putInt("currentPage", currentPage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			if (getParentFragment() != null) {
				mSetupActivityCallback = (SetupActivityCallback) getParentFragment();
			} else {
				mSetupActivityCallback = (SetupActivityCallback) context;
			}
		} catch (ClassCastException e) {
			// A failed cast is rethrown with a message naming the context, even when the parent
			// fragment was the one lacking the interface.
			throw new ClassCastException(context + " must implement SetupActivityCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// release listener
		mSetupActivityCallback = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mSetupActivityCallback != null) {
			mSetupActivityCallback.setToolbarTitle(this.getString(R.string.setup_welcome)
			                                       + " - "
			                                       + this.getString(R.string.setup_consent));

			// The host decides what a null button text means.
			mSetupActivityCallback.setButtonText(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_setup_consent, container, false);
		return view;
	}

	@Override
	public boolean onNextButtonClickListener() {
		// Returns true on every call, with no condition on this page's state.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
