/*
 * Shows two tappable panels, export and import, whose look follows a small state machine held in
 * mState. A tap on a panel moves the state from INACTIVE to that panel's busy state or back, and
 * each change is followed by layout(), which recolors both panels, swaps start and stop icons and
 * shows the busy panel's progress area. Starting an export sends an intent to DataSyncService.
 * Progress reaches the screen through a broadcast receiver that is registered between onResume and
 * onPause and moves the export progress bar.
 */
package com.mivatec.fragments.datasync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.services.DataSyncService;

public class DataSyncFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = DataSyncFragment.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final String LASTSPORTNUMBER = "Sporteditor_LASTSPORTNUMBER";
	private String mPreferencesId = TAG;
	
	private SharedPreferences mGlobalPreferences;
	private Context mContext;
	
	private View 		mLayout;
	private View 		mExportContainerView;
	private TextView 	mExportTextView;
	private ImageView 	mExportImageView;
	private ProgressBar mExportProgressbar;
	private View 		mExportProgressContainerView;
	
	private View 		mImportContainerView;
	private TextView 	mImportTextView;
	private ImageView 	mImportImageView;
	private View 		mImportProgressContainerView;
	private ProgressBar mImportProgressbar;
	/**
	 * States drawn by layout(); INACTIVE, EXPORTING and IMPORTING each set every panel view, while
	 * any other value, such as UNDEFINED, leaves the views as they are.
	 */
	private enum State{
		UNDEFINED,INACTIVE,EXPORTING,IMPORTING}
	/**
	 * Starting at INACTIVE lets either panel switch into its busy state on the first tap.
	 */
	private State 		mState = State.INACTIVE;
	
	
	/**
	 * Created once in onCreate and reused for each register and unregister pair, since
	 * unregisterReceiver must get the same instance that was registered.
	 */
	private DataSyncBroadcastReceiver mDataSyncBroadcastReceiver ;
	
	/**
	 * Replaces the preferences id, which defaults to the class's simple name.
	 */
	public void setPreferencesId(String preferencesId){
		mPreferencesId = preferencesId;
	}

	/**
	 * The index goes into the arguments under "num", so it survives when the framework recreates
	 * the fragment.
	 */
	public static DataSyncFragment newInstance(int index) {
		DataSyncFragment f = new DataSyncFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", index);
		f.setArguments(args);
		return f;
	}

	/**
	 * Reads back the index set by newInstance, giving 0 when "num" is absent.
	 */
	public int getShownIndex() {
		return getArguments().getInt("num", 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context is kept rather than the activity, so the color and drawable
		// lookups in layout() do not hold on to an activity.
		mContext = getActivity().getApplicationContext();
		mGlobalPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		mDataSyncBroadcastReceiver = new DataSyncBroadcastReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		mLayout = inflater.inflate(R.layout.datasync_fragment, container, false);
		
		mExportContainerView = mLayout.findViewById(R.id.datasync_export_relativeLayout);
		// The fragment handles clicks on both panel containers and tells them apart by view id in
		// onClick.
		mExportContainerView.setOnClickListener(this);
		mExportTextView = (TextView) mLayout.findViewById(R.id.datasync_export_textView);
		mExportImageView = (ImageView) mLayout.findViewById(R.id.datasync_export_imageView);
		mExportProgressbar = (ProgressBar) mLayout.findViewById(R.id.datasync_export_progressBar);
		mExportProgressContainerView = mLayout.findViewById(R.id.datasync_export_progress_relativeLayout);
	
		mImportContainerView = mLayout.findViewById(R.id.datasync_import_relativeLayout);
		mImportContainerView.setOnClickListener(this);
		mImportTextView = (TextView) mLayout.findViewById(R.id.datasync_import_textView);
		mImportImageView = (ImageView) mLayout.findViewById(R.id.datasync_import_imageView);
		mImportProgressbar = (ProgressBar) mLayout.findViewById(R.id.datasync_import_progressBar);
		mImportProgressContainerView = mLayout.findViewById(R.id.datasync_import_progress_relativeLayout);
		
		return mLayout;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Listens for the update action in the default category; the receiver reads export
		// progress from these intents.
		IntentFilter intentFilter = new IntentFilter("com.mivatec.UPDATE");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().registerReceiver(mDataSyncBroadcastReceiver, intentFilter);
		
		// Redraws from mState after the views exist, so a fragment coming back from pause shows
		// its current state.
		layout();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must pair with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(mDataSyncBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.datasync_export_relativeLayout:
				// Only an idle fragment starts an export; while importing, a tap on the export
				// panel changes no state but still redraws.
				if (mState == State.INACTIVE){
					mState = State.EXPORTING;
					
					final Activity activity = DataSyncFragment.this.getActivity();
		            // The null check covers a detached fragment, where no service intent can be
		            // built.
		            if (activity!=null){
		                final Intent intent = new Intent(activity, DataSyncService.class);
		                intent.setAction("ACTION_SYNC");
		                intent.putExtra("EXTRA_KEY_EXPORT" , "Export");
		                activity.startService(intent);
		            }
				}else if (mState == State.EXPORTING){
					// A second tap while exporting returns both panels to the idle look.
					mState = State.INACTIVE;
				}
				layout();
				break;
			case R.id.datasync_import_relativeLayout:
				// Import toggles between INACTIVE and IMPORTING the same way export does, and a
				// tap here while exporting only redraws.
				if (mState == State.INACTIVE){
					mState = State.IMPORTING;
				}else if (mState == State.IMPORTING){
					mState = State.INACTIVE;
				}
				layout();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Needs the views from onCreateView and mContext from onCreate. Each state sets both panels in
	 * full, so the previous state does not matter: in EXPORTING, for example, the export panel is
	 * dark gray with the stop icon and a visible progress area, while the import panel is light
	 * gray with the start icon and no progress area.
	 */
	private void layout(){
		switch (mState){
			case INACTIVE:
				mExportTextView.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mExportImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_start_bl));
				mExportImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mExportProgressContainerView.setVisibility(View.GONE);
				
				mImportTextView.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mImportImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_start_bl));
				mImportImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mImportProgressContainerView.setVisibility(View.GONE);
				break;
				
			case IMPORTING:
				mExportTextView.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_light));
				mExportImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_start_bl));
				mExportImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_light));
				mExportProgressContainerView.setVisibility(View.GONE);
				
				mImportTextView.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mImportImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_stop_bl));
				mImportImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mImportProgressContainerView.setVisibility(View.VISIBLE);
				break;
				
				
			case EXPORTING:
				mExportTextView.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mExportImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_stop_bl));
				mExportImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
				mExportProgressContainerView.setVisibility(View.VISIBLE);
				
				mImportTextView.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_light));
				mImportImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_start_bl));
				mImportImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_light));
				mImportProgressContainerView.setVisibility(View.GONE);
				break;
				
			default:
				break;
		}
	}
	
	public class DataSyncBroadcastReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent){
	        // A missing "EXTRA_UPDATE" gives 0 and resets the bar; only the export bar is moved,
	        // whatever the state.
	        final int progress = intent.getIntExtra("EXTRA_UPDATE", 0);
	        mExportProgressbar.setProgress(progress);
	    }
	};
}
