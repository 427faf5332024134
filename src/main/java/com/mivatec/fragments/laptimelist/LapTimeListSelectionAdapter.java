/*
 * Keeps one selected index from 0 to 4 for a row of five buttons, marks the matching button as
 * selected, labels all five in km or mi, and reports the index to a listener. Button clicks,
 * restored preference strings and unit changes all lead to updateButtonViews. That method does
 * nothing until all five buttons have been supplied, so state set earlier is applied when
 * setHistory_LapTime_Buttons runs. The selection is saved and restored as its decimal string
 * through getPreferences and setPreferences.
 */
package com.mivatec.fragments.laptimelist;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.mivatec.R;

public class LapTimeListSelectionAdapter {

	private final static String TAG = LapTimeListSelectionAdapter.class.getSimpleName();
	
	/**
	 * Receives the new index after a button click, and again each time setPreferences restores a
	 * value.
	 */
	public interface OnLapTimeSelectionClickListener {
		public void onClick(int state);
	}

	
	/**
	 * Selected index, where 0 to 4 follow the five buttons in order; it starts at 0. It is never
	 * range-checked, so a restored "7" is kept and reported, and updateButtonViews then leaves
	 * every selection flag as it was.
	 */
	private int mState;
	/**
	 * 0 gives km labels; any other value gives mi labels.
	 */
	private int mUnitLength;
		
	private Button mHistory_LapTime_Button500;
	private Button mHistory_LapTime_Button1000;
	private Button mHistory_LapTime_Button2000;
	private Button mHistory_LapTime_Button5000;
	private Button mHistory_LapTime_Button10000;

    /**
     * One listener instance serves all five buttons and tells them apart by view id.
     */
    private ButtonOnClickListener mButtonOnClickListener = new ButtonOnClickListener();
    private Context mContext;
    private OnLapTimeSelectionClickListener mOnLapTimeSelectionClickListener;
    
    public void setOnLapTimeSelectionClickListener(OnLapTimeSelectionClickListener onLapTimeSelectionClickListener) {
    	mOnLapTimeSelectionClickListener = onLapTimeSelectionClickListener;
    }

    private class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// An unlisted id leaves mState unchanged, so the listener is still called with the
			// previous index.
			switch(v.getId()) {
				case R.id.laptimelist_fragment_button_500:
					mState = 0;
				break;
			
				case R.id.laptimelist_fragment_button_1000:
					mState = 1;
				break;
			
				case R.id.laptimelist_fragment_button_2000:
					mState = 2;
				break;
			
				case R.id.laptimelist_fragment_button_5000:
					mState = 3;
				break;

				case R.id.laptimelist_fragment_button_10000:
					mState = 4;
				break;
			
			}
			// The buttons are updated before the listener is notified, so the callback sees them
			// already in their new state.
			updateButtonViews(mState, mUnitLength);
			
			if(mOnLapTimeSelectionClickListener != null) {
				mOnLapTimeSelectionClickListener.onClick(mState);
			}
			
		}
	}

    /**
     * A null button is stored but gets no click listener. While any of the five is null,
     * updateButtonViews does nothing, so no button shows a selection or a label.
     */
    public void setHistory_LapTime_Buttons(Button history_LapTime_Button500, Button history_LapTime_Button1000, Button history_LapTime_Button2000, Button history_LapTime_Button5000, Button history_LapTime_Button10000) {
    	
    	mHistory_LapTime_Button500 = history_LapTime_Button500;
		if(mHistory_LapTime_Button500 != null) {
			mHistory_LapTime_Button500.setOnClickListener(mButtonOnClickListener);
		}
		
		mHistory_LapTime_Button1000 = history_LapTime_Button1000;
		if(mHistory_LapTime_Button1000 != null) {
			mHistory_LapTime_Button1000.setOnClickListener(mButtonOnClickListener);
		}
		
    	mHistory_LapTime_Button2000 = history_LapTime_Button2000;
		if(mHistory_LapTime_Button2000 != null) {
			mHistory_LapTime_Button2000.setOnClickListener(mButtonOnClickListener);
		}
		
		mHistory_LapTime_Button5000 = history_LapTime_Button5000;
		if(mHistory_LapTime_Button5000 != null) {
			mHistory_LapTime_Button5000.setOnClickListener(mButtonOnClickListener);
		}
		
		mHistory_LapTime_Button10000 = history_LapTime_Button10000;
		if(mHistory_LapTime_Button10000 != null) {
			mHistory_LapTime_Button10000.setOnClickListener(mButtonOnClickListener);
		}

		// Applies a state or unit that was set before the buttons existed.
		updateButtonViews(mState, mUnitLength);
    }
	
	/**
	 * Returns the index as a decimal string, so 3 becomes "3"; setPreferences reads it back.
	 */
	public String getPreferences()
    {
		return mState + "";
    }
    
    /**
     * A null or empty string restores index 0. An unparseable string such as "abc" is logged and
     * also gives 0. The listener is called every time, even when the index did not change.
     */
    public void setPreferences(String stringState)
    {
    	// The reset comes before parsing so that a failed parse falls back to 0 rather than
    	// keeping the old index.
    	mState = 0;
    	if(stringState != null && !stringState.equals("")) {
	    	try {
		    	mState =  Integer.parseInt(stringState);
		    	
	    	} catch(Exception e) {
	    		Log.d(TAG, e.getMessage());
	    	}
    	}
    	
		updateButtonViews(mState, mUnitLength);
		
		if(mOnLapTimeSelectionClickListener != null) {
			mOnLapTimeSelectionClickListener.onClick(mState);
		}

	}

    public LapTimeListSelectionAdapter(Context context) {
    	mContext = context;
    }
	
	/**
	 * For states 0 to 4, exactly one button ends up selected. Any other state skips the switch,
	 * leaving the selection flags untouched, but the labels are still rewritten.
	 */
	private void updateButtonViews(int state, int unitLength) {
		if(mHistory_LapTime_Button500 != null && mHistory_LapTime_Button1000 != null  && mHistory_LapTime_Button2000 != null && mHistory_LapTime_Button5000 != null && mHistory_LapTime_Button10000 != null) {
			switch(state) {
				case 0:
					mHistory_LapTime_Button500.setSelected(true);
					mHistory_LapTime_Button1000.setSelected(false);
					mHistory_LapTime_Button2000.setSelected(false);
					mHistory_LapTime_Button5000.setSelected(false);
					mHistory_LapTime_Button10000.setSelected(false);
				break;
			
				case 1:
					mHistory_LapTime_Button500.setSelected(false);
					mHistory_LapTime_Button1000.setSelected(true);
					mHistory_LapTime_Button2000.setSelected(false);
					mHistory_LapTime_Button5000.setSelected(false);
					mHistory_LapTime_Button10000.setSelected(false);
				break;
				
				case 2:
					mHistory_LapTime_Button500.setSelected(false);
					mHistory_LapTime_Button1000.setSelected(false);
					mHistory_LapTime_Button2000.setSelected(true);
					mHistory_LapTime_Button5000.setSelected(false);
					mHistory_LapTime_Button10000.setSelected(false);
				break;
				
				case 3:
					mHistory_LapTime_Button500.setSelected(false);
					mHistory_LapTime_Button1000.setSelected(false);
					mHistory_LapTime_Button2000.setSelected(false);
					mHistory_LapTime_Button5000.setSelected(true);
					mHistory_LapTime_Button10000.setSelected(false);
				break;
					
				case 4:
					mHistory_LapTime_Button500.setSelected(false);
					mHistory_LapTime_Button1000.setSelected(false);
					mHistory_LapTime_Button2000.setSelected(false);
					mHistory_LapTime_Button5000.setSelected(false);
					mHistory_LapTime_Button10000.setSelected(true);
				break;
				}
				
				
				// Labels join fixed numbers with a unit string resource; for example, unitLength 0
				// makes the first button read "0.5 " followed by the km string.
				if(unitLength == 0) {
					mHistory_LapTime_Button500.setText("0.5" + " " + mContext.getString(R.string.wf_unit_km));
					mHistory_LapTime_Button1000.setText("1" + " " + mContext.getString(R.string.wf_unit_km));
					mHistory_LapTime_Button2000.setText("2" + " " + mContext.getString(R.string.wf_unit_km));
					mHistory_LapTime_Button5000.setText("5" + " " + mContext.getString(R.string.wf_unit_km));
					mHistory_LapTime_Button10000.setText("10" + " " + mContext.getString(R.string.wf_unit_km));
				}
				else {
					mHistory_LapTime_Button500.setText("0.5 " + mContext.getString(R.string.wf_unit_mi));
					mHistory_LapTime_Button1000.setText("1 " + mContext.getString(R.string.wf_unit_mi));
					mHistory_LapTime_Button2000.setText("2 " + mContext.getString(R.string.wf_unit_mi));
					mHistory_LapTime_Button5000.setText("5 " + mContext.getString(R.string.wf_unit_mi));
					mHistory_LapTime_Button10000.setText("10 " + mContext.getString(R.string.wf_unit_mi));
				}

		}
	}

	/**
	 * Relabels the buttons at once if they are present and reapplies the selection, but does not
	 * call the listener.
	 */
	public void setUnitLength(int unitLength) {
		mUnitLength = unitLength;
		updateButtonViews(mState, mUnitLength);
	}
}
