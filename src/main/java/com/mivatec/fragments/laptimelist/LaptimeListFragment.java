/*
 * Shows the lap times of one workout in a list, with a row of five distance buttons and a spinner
 * that chooses what the second column shows. Loading runs as a chain: onStart loads the workout
 * header; its callback passes the header's getEvrv value to the adapter and, if still attached,
 * loads the lap items with the current unit; the lap-item callback hands the list to the adapter
 * only while resumed. The selection adapter is created in onAttach because onCreateView wires the
 * buttons to it. The button index and spinner position are written to activity preferences in
 * onPause and read back in onResume.
 */
package com.mivatec.fragments.laptimelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsarix.db.MatDbLapTimeItem;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.utils.HighLightArrayAdpater;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;
import com.mivatec.utils.LoadWorkoutLaptimeItemsWithContentProvider;
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

public class LaptimeListFragment extends Fragment implements LapTimeListSelectionAdapter.OnLapTimeSelectionClickListener, AdapterView.OnItemSelectedListener, LoadWorkoutHeaderWithContentProvider.ICallback, LoadWorkoutLaptimeItemsWithContentProvider.LoadWorkoutMapDataWithContentProviderCallback  {

	private final static String TAG ="LaptimeListFragment";
	private final static boolean DEBUG = false;

	/**
	 * Lap list shown by the adapter; it stays null until a load finishes while the fragment is
	 * resumed, and each load replaces the reference.
	 */
	private ArrayList<MatDbLapTimeItem> mMatDbLapTimeSegment;
	private Spinner mColumn2;
	/**
	 * Last applied spinner position, saved under "LaptlistCoulmn2"; onItemSelected compares
	 * against it to skip repeats.
	 */
	private int mColumn2Selection;
	private Context mContext;
	private WorkoutFormater mWorkoutFormater;
	private LapTimeListAdapter mLapTimeListAdapter;
	private HighLightArrayAdpater mHighLightArrayAdapter;
	private LoadWorkoutHeaderWithContentProvider mLoadWorkoutHeaderWithContentProvider; 
	private LoadWorkoutLaptimeItemsWithContentProvider mLoadWorkoutLaptimeItemsWithContentProvider;
	private LapTimeListSelectionAdapter mHistory_LapTimeSelection_Adapter;
	private SharedPreferences mSharedPreferences;
	/**
	 * Preference key for the button index, defaulting to the tag. Fragments given different ids
	 * store separate values. It must be set before onResume to affect the restore.
	 */
	private String mPreferencesId = TAG;
	private SharedPreferences mGlobalPreferences;
	private UnitLength mUnitLength;
	/**
	 * Workout to load: -1 when arguments exist without "workoutid", and 0 when there are no
	 * arguments at all.
	 */
	private long mLastWorkoutId;

	/**
	 * @param preferencesId the preferencesId to set
	 */
	public void setPreferencesId(String preferencesId) {
		mPreferencesId = preferencesId;
	}
	
	/**
	 * Stores only "num", which getShownIndex reads back.
	 */
	public static LaptimeListFragment newInstance(int num) {
        LaptimeListFragment laptimeListFragment = new LaptimeListFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        laptimeListFragment.setArguments(args);

        return laptimeListFragment;
    }

    /**
     * Needs arguments to be set, since getArguments() is dereferenced without a check.
     */
    public int getShownIndex() {
        return getArguments().getInt("num", 0);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DEBUG) Log.d(TAG,"onCreate");
		mContext = getActivity().getApplicationContext();
		mWorkoutFormater = new WorkoutFormater(mContext);
		// Activity-private preferences hold this fragment's choices; the default preferences
		// supply the app-wide unit setting read in onResume.
		mSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		mGlobalPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mLoadWorkoutHeaderWithContentProvider = new LoadWorkoutHeaderWithContentProvider();
		mLoadWorkoutHeaderWithContentProvider.setCallback(this);
		mLoadWorkoutLaptimeItemsWithContentProvider = new LoadWorkoutLaptimeItemsWithContentProvider();
		mLoadWorkoutLaptimeItemsWithContentProvider.setCallback(this);
		
		Bundle args = getArguments();
		if (args != null) {
			mLastWorkoutId = args.getLong("workoutid", -1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		
		if(DEBUG) Log.d(TAG,"onCreateView");
		
		view = inflater.inflate(R.layout.laptimelist_fragment, container, false);
		
		Button button500 = (Button) view.findViewById(R.id.laptimelist_fragment_button_500);
        Button button1000 = (Button) view.findViewById(R.id.laptimelist_fragment_button_1000);
        Button button2000 = (Button) view.findViewById(R.id.laptimelist_fragment_button_2000);
        Button button5000 = (Button) view.findViewById(R.id.laptimelist_fragment_button_5000);
        Button button10000 = (Button) view.findViewById(R.id.laptimelist_fragment_button_10000);
        
        TextView column1TextView = (TextView) view.findViewById(R.id.laptimelist_fragment_column1_textView);
        mColumn2 = (Spinner) view.findViewById(R.id.laptimelist_fragment_column2_spinner);
        ImageView column3ImageView = (ImageView) view.findViewById(R.id.laptimelist_fragment_column3_imageView);
        ImageView column4ImageView = (ImageView) view.findViewById(R.id.laptimelist_fragment_column4_imageView);

        column1TextView.setText(mWorkoutFormater.getUnitDistance());
        
        // Item values 0 to 3 map to SPEED, PACE, DURATION and TOTALDURATION. In onItemSelected,
        // the value stored in the view's tag decides the type, not the position.
        SpinnerItem[] spinnerItems = new SpinnerItem[4];
        SpinnerItem spinnerItem;
        
		spinnerItem = new SpinnerItem(mContext.getString(R.string.Speed_short), 0);
		spinnerItems[0] = spinnerItem;
		spinnerItem = new SpinnerItem(mContext.getString(R.string.Pace), 1);
		spinnerItems[1] = spinnerItem;
		spinnerItem = new SpinnerItem(mContext.getString(R.string.Duration), 2);
		spinnerItems[2] = spinnerItem;

		spinnerItem = new SpinnerItem(mContext.getString(R.string.Total_Duration_short), 3);
		spinnerItems[3] = spinnerItem;

		// The listener is set before the adapter. A first selection callback at position 0 equals
		// the default mColumn2Selection and is skipped.
		mColumn2.setOnItemSelectedListener(this);
		
		mHighLightArrayAdapter = new HighLightArrayAdpater(getActivity().getApplicationContext(), R.layout.laptimelist_spinner_item, spinnerItems, true);
		mHighLightArrayAdapter.setDropDownViewResource(R.layout.laptimelist_spinner_dropdownitem);
		mColumn2.setAdapter(mHighLightArrayAdapter);
		
		ListView listView = (ListView) view.findViewById(R.id.laptimelist_fragment_listView);
		
		// Depends on onAttach having created the selection adapter; this call also applies any
		// stored index and unit to the new buttons.
		mHistory_LapTimeSelection_Adapter.setHistory_LapTime_Buttons(button500, button1000, button2000, button5000,  button10000);
		
		mLapTimeListAdapter = new LapTimeListAdapter(getActivity(), R.layout.laptimelist_item);
		mLapTimeListAdapter.setHeaderColumns(column1TextView, mColumn2, column3ImageView, column4ImageView);
		// Passes the current list, which is null on first creation; later loads replace it.
		mLapTimeListAdapter.setListLapTimeSegment(mMatDbLapTimeSegment);
		
		listView.setAdapter(mLapTimeListAdapter);

		return view;
	}	
	
	@Override
	public void onAttach(Context context) {
		
		if(DEBUG) Log.d(TAG,"onAttach");
		super.onAttach(context);
		// Created here, before onCreateView, with the application context used for button label
		// strings.
		mHistory_LapTimeSelection_Adapter = new LapTimeListSelectionAdapter(context.getApplicationContext()); 
		mHistory_LapTimeSelection_Adapter.setOnLapTimeSelectionClickListener(this);
	}
	
	@Override
	public void onStart(){
		if(DEBUG) Log.d(TAG,"onStart");
		super.onStart();
		// Begins the chain: lap items are requested only from the header callback.
		mLoadWorkoutHeaderWithContentProvider.load(mLastWorkoutId, getContext().getApplicationContext(), 0);
	}	

	@Override
	public void onStop(){
		if(DEBUG) Log.d(TAG,"onStop");
		super.onStop();
		// Only the lap-item load is cancelled here.
		mLoadWorkoutLaptimeItemsWithContentProvider.cancel();
	}

	@Override
	public void onResume(){
		if(DEBUG) Log.d(TAG,"onResume");
		super.onResume();
		
		// Restoring the index calls setPreferences, which calls onClick here and sets the condense
		// value before any lap data arrives. An exception anywhere in this block is logged and
		// skips the remaining steps, such as setting the column type.
		try {
			String string = mSharedPreferences.getString(mPreferencesId, "");
			mHistory_LapTimeSelection_Adapter.setPreferences(string);
			mColumn2Selection = mSharedPreferences.getInt("LaptlistCoulmn2", 0);
			mHighLightArrayAdapter.setSelection(mColumn2Selection);
			mColumn2.setSelection(mColumn2Selection);
			if(mColumn2Selection == 0) {
				mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.SPEED);
			}
			else if(mColumn2Selection == 1) {
				mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.PACE);
			}
			else if(mColumn2Selection == 3) {
				mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.TOTALDURATION);
			}
			else {
				mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.DURATION);
			}
		} catch (Exception e) {
			Log.d(TAG,"Shared Prefrences Exception");
		}		
		
		// The unit is stored as a string: 0 gives METRIC, 1 gives IMPERIAL and any other value
		// gives METRIC. The same int goes to the selection adapter, which shows km labels only for
		// 0.
		int unitLength = Integer.parseInt(mGlobalPreferences.getString(getResources().getString(R.string.settings_app_unit_length_key),"0"));
		mHistory_LapTimeSelection_Adapter.setUnitLength(unitLength);
		
		switch (unitLength) {
			case 0:
				mUnitLength = UnitLength.METRIC;
				break;
			case 1:
				mUnitLength = UnitLength.IMPERIAL;
				break;
			default:
				mUnitLength = UnitLength.METRIC;
				break;
		}
}	

	@Override
	public void onPause(){
		super.onPause();
		if(DEBUG) Log.d(TAG,"onPause");
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
	    // apply() writes in the background; onResume reads these keys back.
	    editor.putString(mPreferencesId, mHistory_LapTimeSelection_Adapter.getPreferences());
	    editor.putInt("LaptlistCoulmn2", mColumn2Selection);
	    editor.apply();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Runs only for a new position. If the view is null or its tag is not a SpinnerItem, the
		// column type stays as it was, but the position is still recorded and the list refreshed.
		if(parent.getId() == R.id.laptimelist_fragment_column2_spinner && mColumn2Selection != position) {
			mHighLightArrayAdapter.setSelection(position);
			  if(view != null) {
				  if (view.getTag() != null && view.getTag() instanceof SpinnerItem) {
					  SpinnerItem spinnerItem = (SpinnerItem) view.getTag();
					  if (spinnerItem.value == 0) {
						  mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.SPEED);
					  } else if (spinnerItem.value == 1) {
						  mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.PACE);
					  } else if (spinnerItem.value == 3) {
						  mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.TOTALDURATION);
					  } else {
						  mLapTimeListAdapter.setTypeColumn2(LapTimeListAdapter.Type.DURATION);
					  }
				  }
	        }
			  mLapTimeListAdapter.notifyDataSetChanged();
			  mColumn2Selection = position;
		}
    }

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Maps the button index to a condense value: 0 to 0, 1 to 1, 2 to 3, 3 to 9 and 4 to 19. Any
	 * other index leaves condense unchanged but still refreshes the list.
	 */
	@Override
	public void onClick(int state) {
		switch(state) {
			case 0:
				mLapTimeListAdapter.setCondense(0);
			break;
		
			case 1:
				mLapTimeListAdapter.setCondense(1);
			break;
			
			case 2:
				mLapTimeListAdapter.setCondense(3);
			break;
			
			case 3:
				mLapTimeListAdapter.setCondense(9);
			break;
				
			case 4:
				mLapTimeListAdapter.setCondense(19);
			break;					
		}
		
		mLapTimeListAdapter.notifyDataSetChanged();		
	}

	@Override
	public void onStatusLoadWorkoutHeader(int jobId, int status) {

	}

	@Override
	public void onFinshedLoadWorkoutHeader(int jobId, MatDbWorkoutHeader matDbWorkoutHeader) {
		// A null header ends the chain, so no lap items are loaded. The isAdded check comes before
		// getContext() is used. mUnitLength is the value set by the latest onResume and is null
		// before the first one.
		if(matDbWorkoutHeader != null) {
			mLapTimeListAdapter.setEvrSpeed(matDbWorkoutHeader.getEvrv());
			mLapTimeListAdapter.notifyDataSetChanged();
			if(isAdded()) {
				mLoadWorkoutLaptimeItemsWithContentProvider.load(mLastWorkoutId, getContext().getApplicationContext(), mUnitLength);
			}
		}
	}
	
	@Override
	public void onClearLaptimeItems() {
		// Empties the list currently held, which is the list last handed to the adapter; no
		// refresh is requested here.
		if(mMatDbLapTimeSegment != null) {
			mMatDbLapTimeSegment.clear();
		}
	}
	
	@Override
	public void onFinshedLoadLaptimeItems(ArrayList<MatDbLapTimeItem> segment) {
		
		// A result that arrives while not resumed is dropped; the next onStart starts a new load.
		if(isResumed() == true) {
			mMatDbLapTimeSegment = segment;
			mLapTimeListAdapter.setListLapTimeSegment(mMatDbLapTimeSegment);
			mLapTimeListAdapter.notifyDataSetChanged();	
		}
	}

}
