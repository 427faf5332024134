package com.mivatec.fragments.goals.installed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import app.workout3.GoalTrigger;

import java.util.Arrays;

import ui.ChangeNotifier;

import org.json.JSONObject;

import enums.EnumCodes;

import app.prefs2.TimeSource;

import app.workout2.InstIdManager;
import app.workout2.KeyCount;
import app.workout2.SelectableItemAdapter;
import app.workout2.UnitFormatter;

/**
 * Editor for a single goal. A spinner picks the goal type and a slider picks the target value.
 * Save inserts or updates the row in MatDbProvider.GOALS_URI. Cancel flags an existing row as
 * deleted.
 */
public class GoaleditorFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
SeekBar.OnSeekBarChangeListener {

	// Parameter for restoring hooking to specific goal
	public long mGoalId;
	public GoalTrigger mGoal;
	/**
	 * Holds the code stored with the goal: 2 duration, 3 distance, 4 energy, 5 elevation, as set
	 * in onItemSelected. The switches go by EnumCodes.ordinal of it, so their case labels are
	 * ordinals, not these codes.
	 */
	public int mGoalType; // Internal value for enum
	public double mTargetValue;
	public UnitFormatter mUnitFormatter;
	public FragmentActivity mActivity;
	
	// Version of the goal entry
	public long mVersion;

	// GUI
	// Spinner and adapter to hold the goal types
	public Spinner mSpinner;
	public SelectableItemAdapter mAdapter;
	public Button mCancelButton;
	public Button mSaveButton;
	public TextView mValueText;
	public TextView mUnitText;
	public SeekBar mSeekBar;
	public String[] mValueStrings;
	public String[] mUnitLabels;
	public int mSpinnerPosition;
	public int mValueIndex;
	
	public GoaleditorFragment() {
		
		// Set default goal value (duration)
		mGoalType = 2;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Determine hosting activity
		mActivity = getActivity();

		// Create a unit formatter
		mUnitFormatter = new UnitFormatter(mActivity);	

		// Restore goal parameters after rotation
		if (savedInstanceState != null) {

			// Saved goal id or -1 if it is a new one...
			mGoalId = -1;

			// The goal is restored only when the JSON key is present. Otherwise mGoal stays null
			// and the check at the end creates a new goal.
			if (savedInstanceState.containsKey("mParameterGoalJSON") ) {

				// Restore goal from JSON representation
				try {

					CharSequence s = savedInstanceState.getCharSequence("mParameterGoalJSON");
					String json = s.toString();
					JSONObject jsonObject = new JSONObject(json);

					// Parse necessary data
					mGoal = new GoalTrigger(mActivity, jsonObject);
					// These keys must match the ones written in onSaveInstanceState.
					mGoalId = savedInstanceState.getLong("mGoalId", -1);
					mGoal.id = mGoalId;
					mVersion = savedInstanceState.getLong("mVersion", 0);

				} catch (Exception ex) {

					Log.e("GoaleditorFragment", ex.getMessage());
					mGoal = new GoalTrigger(mActivity);
				}				
			}
		}
		else {

			// No saved state, check if goal Id is passed in via Intent

			// Get the goal Id 
			Intent launchIntent = getActivity().getIntent();
			if ((launchIntent == null) || (launchIntent.getExtras() == null) || (launchIntent.getExtras().containsKey("GoalId") == false)) {

				// No goal_id given, create new, will be id = -1
				mGoal = new GoalTrigger(mActivity);
				mGoalId = -1;
			}
			else {

				// A goal_id is available in the Intent :-) Lets query the database
				mGoalId = launchIntent.getLongExtra("GoalId", -1);
				String[] Args = new String[] {Long.toString(mGoalId)};
				// With a null projection, columns are read by index: 2 holds the goal JSON and 8
				// the version.
				Cursor cursor = getActivity().getContentResolver().query(MatDbProvider.GOALS_URI, null, "_id=?",  Args, null);
				if (cursor != null && !cursor.moveToFirst()) {
					cursor.close();
					cursor = null;
				}
				if (cursor != null) {

					mVersion = cursor.getLong(8);

					try {				

						// Fetch required goal data: xml json data
						String json = cursor.getString(2);
						JSONObject jsonObject = new JSONObject(json);

						// Parse necessary data
						mGoal = new GoalTrigger(mActivity, jsonObject);
						mGoal.id = mGoalId;

					} catch ( Exception ex ) {

						// Json didn't work for some reason, old school way...
						mGoal = new GoalTrigger(mActivity);
						mGoal.id = mGoalId;
						ex.printStackTrace();

					} catch (StackOverflowError e) {
						e.printStackTrace();
					}

					// Close cursor
					cursor.close();
				} 
				else {
					// Failed to query the db, create new
					mGoal = new GoalTrigger(mActivity);
					mGoalId = -1;
				}
			}
		}

		// Done
		if (mGoal == null) {
			// Any path that left mGoal unset, including a caught StackOverflowError, ends with a
			// fresh goal and id -1.
			mGoal = new GoalTrigger(mActivity);
			mGoalId = -1;
		}

	}// onCreate


	/**
	 * onCreateView()
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Create views for spinner selection
		View rootView = inflater.inflate(R.layout.parameter_goal_editor, container, false);

		// Now build an array with spinner goal types
		KeyCount[] adapterData = new KeyCount[4];		
		// The entry order fixes spinner positions 0 to 3, which must match the setSelection and
		// setSelectedPosition calls below. The count is what onItemSelected switches on.
		adapterData[0] = new KeyCount( mActivity.getString(R.string.timer), 5);			// Distance goal
		adapterData[1] = new KeyCount( mActivity.getString(R.string.selectable_duration), 4);	// Duration goal
		adapterData[2] = new KeyCount( mActivity.getString(R.string.elevation_gain), 7);    // Elevation goal
		adapterData[3] = new KeyCount( mActivity.getString(R.string.energy_burn), 6);       // Energy burn goal		

		// Create an adapter for the spinner, using custom layout
		mAdapter = new SelectableItemAdapter(getActivity(), R.layout.spinner_row, adapterData, true);
		mAdapter.setDropDownViewResource(R.layout.spinner_row_selectable);

		// Spinner selection
		mSpinner = (Spinner) rootView.findViewById(R.id.GoalType);
		mValueText = (TextView) rootView.findViewById(R.id.Value);
		mSeekBar = (SeekBar) rootView.findViewById(R.id.Slider);		
		mUnitText = (TextView) rootView.findViewById(R.id.Unit);		
		mCancelButton = (Button) rootView.findViewById(R.id.CancelButton);
		mSaveButton = (Button) rootView.findViewById(R.id.SaveButton);
		
		// Add local listeners
		mCancelButton.setOnClickListener(this);
		mSaveButton.setOnClickListener(this);

		// Set adapter
		mSpinner.setAdapter(mAdapter);

		// Init goal data
		if (mGoalId != -1 && mGoal != null) {
			// Only a stored goal supplies type and value. For a new goal mTargetValue stays 0, so
			// the nearest-value search below picks index 0.
			mGoalType = mGoal.goalType;
			mTargetValue = mGoal.goalValue;
		}		

		// Create value array of goal value (based on goal type)
		switch( EnumCodes.ordinal(mGoalType)) {

		case 2: {                

			// Distance
			Resources resources = mActivity.getResources();
			String sUnits = resources.getString(R.string.preference_Units);
			String sUnitValue = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(sUnits, "0");
			// The preference is stored as a string. Only "0" and "1" select a value table.
			int iUnits = Integer.parseInt(sUnitValue);
			switch(iUnits) {

			case 0: {
				mValueStrings = getResources().getStringArray(R.array.distancevalues);
				break;
			}

			case 1: {
				mValueStrings = getResources().getStringArray(R.array.distancevalues_mi);
				break;
			}
			}
			mUnitLabels = getResources().getStringArray(R.array.distanceunits);
			break;
		}

		case 3: {

			// Energy
			Resources resources = mActivity.getResources();
			String sUnits = resources.getString(R.string.preference_EnergyUnits);
			String sUnitValue = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(sUnits, "0");
			int iUnits = Integer.parseInt(sUnitValue);
			switch(iUnits) {

			case 0: {
				mValueStrings = getResources().getStringArray(R.array.energyvalues);
				break;
			}

			case 1: {
				mValueStrings = getResources().getStringArray(R.array.energyvalues_kj);
				break;
			}
			}
			mUnitLabels = null;
			break;
		}

		case 1: {

			// Duration in milliseconds
			mValueStrings = getResources().getStringArray(R.array.durationvalues);
			mUnitLabels = null;
			break;
		}

		case 4: {

			// Elevation, no value array (log scale slider)
			mValueStrings = null;
			mUnitLabels = null;
			break;
		}       
		}

		if( mValueStrings != null ) {

			/*
			 * Pick the index in the valuearray which is closest to the goal
			 * target value
			 */
			mValueIndex = 0;
			// Finds the entry nearest the target, assuming the table is ascending. For values 1,
			// 2, 5 and target 3, the first entry at or above is 5; 3-2 is not farther than 5-3, so
			// index 1 wins. Ties go to the lower entry. A target above every entry keeps the last
			// index.
			double prev = 0.0;
			for( int i=0; i < mValueStrings.length; i++) {

				double d = Double.parseDouble(mValueStrings[i]);				
				if (d >= mTargetValue) {

					if (i == 0) {

						// First value taken
						mValueIndex = 0;
						break;
					}

					// Chek which is closest to the goal
					if (Math.abs(mTargetValue - prev) > Math.abs(mTargetValue - d)) {

						// Next one matches best as we are already past the target
						mValueIndex = i;
						break;
					}

					// Prev one matches best, as we are more close to the level below current value
					mValueIndex = i-1;
					break;
				}

				// Not done, but remember this level as best option so far
				mValueIndex = i;
				prev = d;

			} // for loop


		}

		/*
		 * Set cancel button text depending on whether the goal already exists
		 */
		if (mGoalId == -1) {

			// New goal
			mCancelButton.setText(getString(R.string.cancel));
		}
		else {

			// Existing goal
			mCancelButton.setText(getString(R.string.remove));
		}

		// Set current selection and current text, based on goal type
		switch( EnumCodes.ordinal(mGoalType)) {

		case 2: {

			// Set unit visibility
			mUnitText.setVisibility(View.VISIBLE);

			// Set current spinner position
			mSpinner.setSelection(0);
			mSpinnerPosition = 0;
			// Keeping mSpinnerPosition equal to the selection makes the onItemSelected call for
			// this setSelection return early.
			mAdapter.setSelectedPosition(0);
			
			// Set amount of steps
			mSeekBar.setMax(mValueStrings.length-1);
			mSeekBar.setProgress(mValueIndex);
			
			if (mValueStrings != null && mValueIndex >= 0 && mValueIndex < mValueStrings.length) {
				mTargetValue = Double.valueOf(mValueStrings[mValueIndex]);
				mValueText.setText(mUnitFormatter.formatDistancePrecise(mTargetValue, true));

				// Set unit text, based on index
				if (mUnitLabels != null && mValueIndex >= 0 && mValueIndex < mUnitLabels.length) {
					mUnitText.setText(mUnitLabels[mValueIndex]);
				}
				else {
					mUnitText.setText("");
				}
			}
			else {
				mValueText.setText("Index Error: " + mValueIndex);
			}

			break;
		}

		case 1: {

			// Set unit visibility
			mUnitText.setVisibility(View.INVISIBLE);

			// Set current spinner position
			mSpinner.setSelection(1);
			mSpinnerPosition = 1;
			mAdapter.setSelectedPosition(1);

			// Set amount of steps
			mSeekBar.setMax(mValueStrings.length-1);
			mSeekBar.setProgress(mValueIndex);

			if (mValueStrings != null && mValueIndex >= 0 && mValueIndex < mValueStrings.length) {

				mTargetValue = Long.valueOf(mValueStrings[mValueIndex]);
				mValueText.setText(mUnitFormatter.formatHms( (long) mTargetValue));
			}
			else {

				mValueText.setText("Index Error: " + mValueIndex);
			}
			break;
		}

		case 3: {

			// Set unit visibility
			mUnitText.setVisibility(View.INVISIBLE);

			// Set current spinner position
			mSpinner.setSelection(3);
			mSpinnerPosition = 3;
			mAdapter.setSelectedPosition(3);

			// Set amount of steps
			mSeekBar.setMax(mValueStrings.length-1);
			mSeekBar.setProgress(mValueIndex);

			if (mValueStrings != null && mValueIndex >= 0 && mValueIndex < mValueStrings.length) {
				mTargetValue = Double.valueOf(mValueStrings[mValueIndex]);
				mValueText.setText(mUnitFormatter.formatEnergy(mTargetValue, true));
			}
			else {
				mValueText.setText("Index Error: " + mValueIndex);
			}
			break;
		}

		case 4: {

			// Set unit visibility
			mUnitText.setVisibility(View.INVISIBLE);

			// Set current spinner position
			mSpinner.setSelection(2);
			mSpinnerPosition = 2;
			mAdapter.setSelectedPosition(2);

			// Set amount of steps
			mSeekBar.setMax(100);

			// Special formula for log scale of slider setting

			// Factor is between 0 and 100, normal range per SeekBar
			int length = (int) ((Math.log10(mTargetValue) - 2) * 50);

			// Values outside 100..10000 fall back to 0. A target of 0 gives log10 = -Infinity,
			// which casts to Integer.MIN_VALUE and lands here as well.
			if (length >= 0 && length <= 100) {
				mSeekBar.setProgress(length);
			}
			else {
				mSeekBar.setProgress(0);
			}

			// Put label text next
			mValueText.setText(mUnitFormatter.formatElevation(mTargetValue, true, false));

			break;
		}

		default:
			break;

		}

		// Add local listener on after init
		mSeekBar.setOnSeekBarChangeListener(this);		
		// Both listeners are attached only after the initial progress and selection are set, so
		// setup does not run onProgressChanged or onItemSelected.
		mSpinner.setOnItemSelectedListener(this);

		// Return the sending fragment root view
		return rootView;

	}// oncreateView()


	@Override
	public void onStart() {

		super.onStart();

	}// onStart()

	@Override
	public void onResume() {

		super.onResume();

	}// onResume()


	@Override
	public void onPause() {

		super.onPause();

	}// onPause()


	@Override
	public void onStop() {

		super.onStop();

	}// onStop()


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}// onActivityCreated()


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Make sure goal is up to date
		mGoal.id 	= mGoalId;
		// Copies the working fields into the goal so a restore after rotation brings back unsaved
		// edits.
		mGoal.goalType 	= mGoalType;
		mGoal.goalValue = mTargetValue;

		// Create a JSON string and write to output bundle, together with version
		try {

			String json = mGoal.toGoalJson().toString();
			savedInstanceState.putCharSequence("mParameterGoalJSON", json);
			savedInstanceState.putLong("mGoalId", mGoalId);
			savedInstanceState.putLong("mVersion", mVersion);

		} catch (Exception e) {

			Log.e("GoaleditorFragment",	Arrays.toString(e.getStackTrace()));
		}

		// Super call
		super.onSaveInstanceState(savedInstanceState);

	}// onSaveInstanceState()


	@Override
	public void onClick(View some_view) {

		switch( some_view.getId()) {

		case R.id.CancelButton: {

			// Mark as deleted if goal already exists
			if (mGoalId >= 0) {

				// Set goal deleted boolean
				ContentValues values = new ContentValues();
				// An existing goal is flagged as deleted, not removed. A new goal (-1) writes
				// nothing and only notifies.
				values.put("deleted", Integer.valueOf(1));               

				// Version field, to keep track what is latest
				long now = TimeSource.getInstance().now();
				// Keeps the version increasing even when the stored one is ahead of the clock.
				// With mVersion 1000 and now 900, 1001 is written.
				values.put("version", Long.toString((now <= mVersion) ? mVersion + 1 : now));				

				// Update the entry in the database
				String[] which = new String[] {Long.toString(mGoal.id)};
				getActivity().getContentResolver().update(MatDbProvider.GOALS_URI, values, "_id=?",  which); 
			}

			// Signal this back to container activity
			ChangeNotifier.notifyChange(getActivity());

			break;			
		}

		case R.id.SaveButton: {

			// Store current goal type and data
			mGoal.goalType = mGoalType;
			mGoal.goalValue = mTargetValue;

			// Attempt to insert or update
			try {				

				// Create database update structure
				ContentValues values = new ContentValues();

				// Title here and in xml json data
				String json = mGoal.toGoalJson().toString();
				values.put("xml", json);	
				values.put("title", mGoal.getTitle());						

				// Put type in, not just title
				values.put("type", Integer.valueOf(9));

				// Is always present, not really deleted
				values.put("deleted", Integer.valueOf(0));

				// Version field, to keep track what is latest
				values.put("version", Long.toString(TimeSource.getInstance().now()));

				// Sync uuid
				values.put("syncuuid", mGoal.toEncodedJson()); 

				// Always set the version to local time stamp
				// unless we are overwriting a future timestamp.
				long now = TimeSource.getInstance().now();
				// Same rule as on cancel: the written version never drops below or equals a stored
				// future version.
				values.put("version", Long.toString((now <= mVersion) ? mVersion + 1 : now));

				// Check if already in database --> do update instead of insert
				if (mGoal.id == -1 ) {

					// Not yet in  the database
					ContentResolver contentResolver = getActivity().getContentResolver();

					// Insert the entry in the database
					Uri uri = contentResolver.insert(MatDbProvider.GOALS_URI, values);

					// Now get the newly generated goal_id
					String uuidref = uri.getLastPathSegment();

					// Get the installation id on this device
					String instId = InstIdManager.getInstance(mActivity.getApplicationContext()).getInstId();

					// Add to reference if available
					if (instId != null) {

						// Add to reference 
						String uuid = instId + "_" + uuidref;

						// Set the current uuid this entry
						ContentValues valueset = new ContentValues();
						// The uuid joins the installation id and the new row id, for example
						// "<instId>_42". Without an installation id, no uuid is written.
						valueset.put("uuid", uuid);

						// Update already inserted entry
						String[] idremote = new String[] {uuidref};
						contentResolver.update(MatDbProvider.GOALS_URI, valueset, "_id=?", idremote);
					}

				}
				else {					

					// Already in  the database
					ContentResolver contentResolver = getActivity().getContentResolver();

					// Update the entry in the database
					String[] which = new String[] {Long.toString(mGoal.id)};
					contentResolver.update(MatDbProvider.GOALS_URI, values, "_id=?",  which);

				}

				// Notify the hosting activity
				ChangeNotifier.notifyChange(getActivity());

			} catch (Exception e) {
				// A failure while saving is only logged, and the editor stays open.
				e.printStackTrace();
			}

			break;
		}

		}// switch

	}// onClick()


	/**
	 * onItemSelected
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int
			position, long id) {

		// Do nothing if not a new set
		if (arg1 == null || mSpinnerPosition == position) {
			// A null view or an unchanged position means the type did not change, so the current
			// value and table are kept.
			return;
		}

		// Remember the new position
		mSpinnerPosition = position;

		// Switch based on the spinner item
		switch(parent.getId() ) {

		case R.id.GoalType: {

			// The type is chosen by the item's count, not its position, so reordering adapterData
			// does not change the mapping.
			KeyCount nested = (KeyCount) ((Spinner)parent).getAdapter().getItem(position);
			switch(nested.count) {

			case 5: {

				// Set goal type (distance)
				mGoalType = 3;

				Resources resources = mActivity.getResources();
				String sUnits = resources.getString(R.string.preference_Units);
				String sUnitValue = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(sUnits, "0");
				int iUnits = Integer.parseInt(sUnitValue);
				switch(iUnits) {

				case 0: {
					mValueStrings = getResources().getStringArray(R.array.distancevalues);
					break;
				}

				case 1: {
					mValueStrings = getResources().getStringArray(R.array.distancevalues_mi);
					break;
				}
				}

				// Set the unit label
				mUnitText.setVisibility(View.VISIBLE);
				mUnitLabels = getResources().getStringArray(R.array.distanceunits);

				// Set values based on that range, default to first item
				mSeekBar.setProgress(0);
				// The type and table are set before setProgress(0), so a resulting
				// onProgressChanged reads the new type's table. Progress 0 stays valid under any
				// max.
				mSeekBar.setMax(mValueStrings.length-1);

				// Notify adapter
				mAdapter.setSelectedPosition(0);
				break;
			}

			case 4: {

				// Set goal type (duration)
				mGoalType = 2;

				// Second field is duration (in milliseconds), currently it is hard coded
				mValueStrings = getResources().getStringArray(R.array.durationvalues);
				mUnitLabels = null;

				// Get mUnitText
				mUnitText.setVisibility(View.INVISIBLE);

				// Set values based on that range, default to first item
				mSeekBar.setProgress(0);
				mSeekBar.setMax(mValueStrings.length-1);

				// Notify adapter
				mAdapter.setSelectedPosition(1);
				break;
			}

			case 7: {

				// Set goal type (elevation)
				mGoalType = 5;
				mValueStrings = null;
				mUnitLabels = null;

				// No units involved, no values to pick from yet in slider
				mUnitText.setVisibility(View.INVISIBLE);

				// Set values based on that range, default to first item
				mSeekBar.setProgress(0);
				mSeekBar.setMax(100);

				// Notify adapter
				mAdapter.setSelectedPosition(2);
				break;
			}

			case 6: {
				// Set goal type (energy)
				mGoalType = 4;

				Resources resources = mActivity.getResources();
				String sUnits = resources.getString(R.string.preference_EnergyUnits);
				String sUnitValue = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(sUnits, "0");
				int iUnits = Integer.parseInt(sUnitValue);
				switch(iUnits) {

				case 0: {
					mValueStrings = getResources().getStringArray(R.array.energyvalues);
					break;
				}

				case 1: {
					mValueStrings = getResources().getStringArray(R.array.energyvalues_kj);
					break;
				}
				}
				mUnitLabels = null;

				// Remove unit label
				mUnitText.setVisibility(View.INVISIBLE);

				// Set values based on that range, default to first item
				mSeekBar.setProgress(0);
				mSeekBar.setMax(mValueStrings.length-1);

				// Notify adapter
				mAdapter.setSelectedPosition(3);
				break;
			}

			default: {

				// Set goal type (none)
				mGoalType = 1;
				mValueStrings = null;
				mUnitLabels = null;

				// Set values based on that range, default to first item
				mSeekBar.setProgress(0);
				mSeekBar.setMax(1);
				break;
			}

			}
			// setProgress(0) reports nothing when the slider already stands at 0, so the new
			// type's first value and text are applied here.
			onProgressChanged(mSeekBar, 0, false);

			break;
		}

		}// switch

	} // void



	// Ignore dissmissing of list
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}


	// Slider changed, call the set text sub
	@Override
	public void onProgressChanged(SeekBar slider, int some_value, boolean status) {

		// The cases are EnumCodes ordinals of mGoalType, matching the switches in onCreateView.
		switch (EnumCodes.ordinal(mGoalType)) {        

		case 2: {
			mValueIndex = some_value;
			if (mValueStrings != null && mValueIndex >= 0 && mValueIndex < mValueStrings.length) {

				mTargetValue = Double.valueOf(mValueStrings[mValueIndex]);
				mValueText.setText(mUnitFormatter.formatDistancePrecise(mTargetValue, true));

				if (mUnitLabels != null && mValueIndex >= 0 && mValueIndex < mUnitLabels.length) {

					mUnitText.setText(mUnitLabels[mValueIndex]);
				}
				else {

					mUnitText.setText("");
				}
			}
			else {

				mValueText.setText("Index Error: " + mValueIndex);
			}
			break;
		}

		case 1: {
			mValueIndex = some_value;
			if (mValueStrings != null && mValueIndex >= 0 && mValueIndex < mValueStrings.length) {

				mTargetValue = Long.valueOf(mValueStrings[mValueIndex]);
				mValueText.setText(mUnitFormatter.formatHms( (long) mTargetValue));
			}
			else {

				mValueText.setText("Index Error: " + mValueIndex);
			}
			break;
		}

		case 3: {
			mValueIndex = some_value;
			if (mValueStrings != null && mValueIndex >= 0 && mValueIndex < mValueStrings.length) {

				mTargetValue = Double.valueOf(mValueStrings[mValueIndex]);
				mValueText.setText(mUnitFormatter.formatEnergy(mTargetValue, true));
			}
			else {

				mValueText.setText("Index Error: " + mValueIndex);
			}

			break;
		}

		case 4: {

			// This is the inverse of the formula in onCreateView. Progress 25 gives 10^2.5, about
			// 316.
			mTargetValue = Math.pow( 10, (double)some_value/50 + 2 );

			// Put label text next
			mValueText.setText(mUnitFormatter.formatElevation(mTargetValue, true, false));
			break;
		}

		default:
			break;
		}

	}


	@Override
	public void onStartTrackingTouch(SeekBar arg0) { }


	@Override
	public void onStopTrackingTouch(SeekBar arg0) { }
}
