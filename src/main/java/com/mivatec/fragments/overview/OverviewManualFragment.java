/*
 * Shows a summary of one workout header: sport, title, distance, duration and energy, plus a
 * detail list. onAttach builds the formatter from the application context. onCreate creates the
 * loader, registers this fragment as its callback and reads the workout id from the arguments.
 * onCreateView binds the text views and gives the list an empty adapter. onStart starts the load,
 * and onFinshedLoadWorkoutHeader passes the result to updateUI, which needs the views from
 * onCreateView and the formatter from onAttach to already exist.
 */
package com.mivatec.fragments.overview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsarix.db.MatDbWorkoutHeader;
import com.mivatec.R;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

public class OverviewManualFragment extends Fragment implements LoadWorkoutHeaderWithContentProvider.ICallback {
    private static final boolean DEBUG = false;
    private static final String TAG = OverviewManualFragment.class.getSimpleName();

    /**
     * Application context kept from onAttach; updateUI uses it for every string and resource
     * lookup.
     */
    private Context mContext;
    private WorkoutFormater mWorkoutFormater;
    private LoadWorkoutHeaderWithContentProvider mLoadWorkoutHeaderWithContentProvider;
    /**
     * Id handed to the loader on each onStart; it stays 0 when the fragment has no arguments.
     */
    private long mLastWorkoutId;

    private TextView mSportTextView;
    private TextView mTitleTextView;
    private TextView mDistanceValueTextView;
    private TextView mDistanceDescriptionTextView;
    private TextView mDurationValueTextView;
    private TextView mEnergyDescriptionTextView;
    private TextView mEnergyValueTextView;
    private OverviewFragmentDetailsAdapter mOverviewFragmentDetailsAdapter;

    /**
     * Stores only the position under "num"; no "workoutid" is put into these arguments.
     */
    public static OverviewManualFragment newInstance(int position) {
        OverviewManualFragment f = new OverviewManualFragment();
        Bundle b = new Bundle();
        b.putInt("num", position);
        f.setArguments(b);

        return f;
    }

    public int getShownIndex() {
        // Falls back to 0 when the "num" argument is absent.
        return getArguments().getInt("num", 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // Both the stored context and the formatter use the application context rather than the
        // activity.
        Context applicationContext = activity.getApplicationContext();
        mContext = applicationContext;
        mWorkoutFormater = new WorkoutFormater(applicationContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadWorkoutHeaderWithContentProvider = new LoadWorkoutHeaderWithContentProvider();
        // Registering here makes onFinshedLoadWorkoutHeader the only route by which loaded data
        // reaches the views.
        mLoadWorkoutHeaderWithContentProvider.setCallback(this);
        setHasOptionsMenu(true);
        setRetainInstance(false);

        Bundle args = getArguments();
        if (args != null) {
            // Falls back to -1 when the arguments carry no "workoutid".
            mLastWorkoutId = args.getLong("workoutid", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        View contentView = inflater.inflate(R.layout.overview_manual_fragment, container, false);
        ListView listView  = (ListView) contentView.findViewById(R.id.overviewFragment_listView);


        mSportTextView = (TextView) contentView.findViewById(R.id.overview_details_sport_textView);
        mTitleTextView = (TextView) contentView.findViewById(R.id.overview_details_title_textView);
        mDistanceValueTextView = (TextView) contentView.findViewById(R.id.share_distance_value_textView);
        mDistanceDescriptionTextView = (TextView) contentView.findViewById(R.id.overviewFragment_distance_description_textView);
        mDurationValueTextView = (TextView) contentView.findViewById(R.id.share_duration_value_textView);

        mEnergyValueTextView = (TextView) contentView.findViewById(R.id.share_energy_value_textView);
        mEnergyDescriptionTextView = (TextView) contentView.findViewById(R.id.overviewFragment_energy_description_textView);

        // Starts with an empty list; updateUI later gives the adapter its workout header.
        mOverviewFragmentDetailsAdapter = new OverviewFragmentDetailsAdapter(getActivity(), R.layout.overview_details_row, new ArrayList<>());
        listView.setAdapter(mOverviewFragmentDetailsAdapter);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to the fragment reloads the header and redraws the
        // views; 0 is the loader id.
        mLoadWorkoutHeaderWithContentProvider.load(mLastWorkoutId, getActivity().getApplicationContext(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; the superclass result is returned unchanged.
        boolean ret = super.onOptionsItemSelected(item);
        int id = item.getItemId();
        return ret;
    }

    private void updateUI(MatDbWorkoutHeader workoutHeader){
        // The adapter receives the header before the null check, so a null header reaches the
        // adapter while the text views keep their previous text.
        mOverviewFragmentDetailsAdapter.setWorkoutHeader(workoutHeader);
        if( workoutHeader != null ){
            int sportId = workoutHeader.getSport();
            String title = workoutHeader.getTitle();
            // The segment distance is cast to long, which drops any fraction, e.g. 1234.9 becomes
            // 1234, before formatting.
            long distance = (long) workoutHeader.getDistsegments();
            // Always false, so distance is always formatted with the non-imperial setting.
            boolean isDistanceUnitImperial = false;
            long duration = workoutHeader.getSegmentsDuration();

            // A trailing comma is appended to the sport name, which sits in its own view next to
            // the title.
            String sportName = mContext.getString(Sports.getSportParameter(sportId).name) + ",";
            mSportTextView.setText(sportName);

            mTitleTextView.setText(title);
            mDistanceValueTextView.setText(mWorkoutFormater.formatDistance(distance, isDistanceUnitImperial) );
            String description = mContext.getResources().getString(R.string.Distance) + " (" + mWorkoutFormater.getUnitDistance() + ")";
            mDistanceDescriptionTextView.setText(description);

            mDurationValueTextView.setText(mWorkoutFormater.formatDuration(duration) );
            // "---" is shown when the header reports no energy; the energy label below is set in
            // both cases.
            if( workoutHeader.hasEnergy() ) {
                long energy = workoutHeader.getEnergy();
                mEnergyValueTextView.setText(mWorkoutFormater.formatEnergy(energy, false));
            } else {
                mEnergyValueTextView.setText("---");
            }
                description = mContext.getResources().getString(R.string.Energy) + " (" + mWorkoutFormater.getUnitEnergy() + ")";
            mEnergyDescriptionTextView.setText(description);
        }
    }

    @Override
    public void onStatusLoadWorkoutHeader(int loaderId, int status) {

    }

    @Override
    public void onFinshedLoadWorkoutHeader(int loaderId, MatDbWorkoutHeader workoutHeader) {
        updateUI(workoutHeader);
    }
}
