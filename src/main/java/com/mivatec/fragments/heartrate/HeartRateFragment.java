/*
 * Fragment inside the workout view pager that draws the heart-rate histogram of one workout, read
 * from the "workoutid" argument, which is -1 when missing. Loading runs in a chain: onStart hides
 * the histogram behind a progress bar and loads the workout header. The header callback fills the
 * min, average and max heart-rate labels, sport and title, sets up the histogram and starts the
 * sensor-data load. Each datapoint adds one heart-rate sample, and onDatapointsDone reveals the
 * histogram. onResume sets the user's max heart rate on the view, and the EnlargeFragment methods
 * report the fragment as not enlargeable and do nothing.
 */
package com.mivatec.fragments.heartrate;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.db.MatDb_UserData;
import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;
import com.mivatec.utils.LoadWorkoutSensorDataWithContentProvider;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;
import com.mivatec.widget.hrhistogramview.HrHistogramView;

/**
 * A fragment showing the heart rate histogram of a workout.
 * Use the {@link HeartRateFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HeartRateFragment extends Fragment implements WorkoutFragmentViewPager.EnlargeFragment, LoadWorkoutHeaderWithContentProvider.ICallback, LoadWorkoutSensorDataWithContentProvider.LoadWorkoutSensorDataWithContentProviderCallback {

    private static final String TAG = HeartRateFragment.class.getName();
    private static final boolean DEBUG = false;

    private Context mContext;

    private String mPreferencesId = "";

    /* Workout */
    private long mLastWorkoutId;
    private MatDbWorkoutHeader mWorkoutHeader;
    private LoadWorkoutHeaderWithContentProvider mLoadWorkoutHeaderWithContentProvider;
    private LoadWorkoutSensorDataWithContentProvider mLoadWorkoutSensorDataWithContentProvider;
    private WorkoutFormater mWorkoutFormater;

    /* Layout */
    private TextView mSportTextView;
    private TextView mTitleTextView;
    private TextView mMinHrTextView;
    private TextView mEvrHrTextView;
    private TextView mMaxHrTextView;
    private HrHistogramView mHrHistogramView;
    private ProgressBar mProgressBar;

    public HeartRateFragment() {
    }

    public void setPreferencesId(String preferencesId) {
        mPreferencesId = preferencesId;
    }

    /**
     * @return A new instance of fragment HeartRateFragment.
     */
    public static HeartRateFragment newInstance(int sectionNumber) {
        HeartRateFragment fragment = new HeartRateFragment();
        Bundle args = new Bundle();
        args.putInt("num", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getShownIndex() {
        return getArguments().getInt("num", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();
        mWorkoutFormater = new WorkoutFormater(mContext);
        mLoadWorkoutHeaderWithContentProvider = new LoadWorkoutHeaderWithContentProvider();
        mLoadWorkoutSensorDataWithContentProvider = new LoadWorkoutSensorDataWithContentProvider();

        Bundle args = getArguments();
        if (args != null) {
            // Without a "workoutid" argument the id stays -1, and that value is passed to both
            // loaders.
            mLastWorkoutId = args.getLong("workoutid", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.heartratehistogram_fragment, container, false);

        mHrHistogramView = (HrHistogramView) rootView.findViewById(R.id.hrHistogramView);
        mSportTextView = (TextView) rootView.findViewById(R.id.sport_textView);
        mTitleTextView = (TextView) rootView.findViewById(R.id.title_textView);
        mMinHrTextView = (TextView) rootView.findViewById(R.id.min_hr_value_textView);
        mEvrHrTextView = (TextView) rootView.findViewById(R.id.everage_hr_value_textView);
        mMaxHrTextView = (TextView) rootView.findViewById(R.id.max_hr_value_textView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Callbacks are registered here and cleared in onStop, so results arriving while stopped
        // are not delivered. The header load started here triggers the sensor load when it
        // finishes. Every start hides the histogram behind the progress bar until onDatapointsDone.
        mHrHistogramView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadWorkoutHeaderWithContentProvider.setCallback(this);
        mLoadWorkoutSensorDataWithContentProvider.setCallback(this);
        mLoadWorkoutHeaderWithContentProvider.load(mLastWorkoutId, getContext().getApplicationContext(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Max HR is re-read on every resume, so a changed user value is picked up.

        // Database
        MatDb_UserData matDb_UserData = new MatDb_UserData(mContext);
        // A new user-data object is made on every resume, so the latest stored max heart rate is
        // applied each time.
        mHrHistogramView.setMaxHr(matDb_UserData.getMaxHr());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the sensor load is cancelled; the header load may still finish, but with its
        // callback cleared, the result reaches nothing.
        mLoadWorkoutSensorDataWithContentProvider.cancel();
        mLoadWorkoutHeaderWithContentProvider.setCallback(null);
        mLoadWorkoutSensorDataWithContentProvider.setCallback(null);
    }

    private void updateWorkoutValues() {
        // Does nothing until a header has been loaded.
        if (mWorkoutHeader != null) {
            // Update Hr
            mMinHrTextView.setText(mWorkoutFormater.formatHeartrate(mWorkoutHeader.getMinhr(), false));
            mEvrHrTextView.setText(mWorkoutFormater.formatHeartrate(mWorkoutHeader.getEvrhr(), false));
            mMaxHrTextView.setText(mWorkoutFormater.formatHeartrate(mWorkoutHeader.getMaxhr(), false));
            int sport = mWorkoutHeader.getSport();
            // The sport name gets a trailing comma because the title is shown in a separate view
            // right after it.
            String sportWithComma = mContext.getString(Sports.getSportParameter(sport).name) + ",";
            mSportTextView.setText(sportWithComma);
            mTitleTextView.setText(mWorkoutHeader.getTitle());
        }
    }

    /*************************************************************************/
    /* region Interface LoadWorkoutHeaderWithContentProvider.ICallback */
    @Override
    public void onStatusLoadWorkoutHeader(int status, int errorCode) {

    }

    @Override
    public void onFinshedLoadWorkoutHeader(int status, MatDbWorkoutHeader matDbWorkoutHeader) {
        // Results can arrive after the fragment has been detached, so views are not touched unless
        // it is still added.
        if (!isAdded()) return;

        if (matDbWorkoutHeader != null) {
            mWorkoutHeader = matDbWorkoutHeader;

            // Clearing first means each reload started from onStart builds the histogram from an
            // empty state.
            mHrHistogramView.clearHr();
            if (matDbWorkoutHeader.getHasHrTimeoutDetection()) {
                mHrHistogramView.setTimeoutDetection(true);
            } else {
                mHrHistogramView.setTimeoutDetection(false);
            }

            // The histogram gets the workout's total segment duration before any samples arrive.
            mHrHistogramView.setTotalDuration(matDbWorkoutHeader.getSegmentsDuration());

            updateWorkoutValues();

            // The sensor load starts only after a non-null header has arrived; with a null header,
            // the progress bar stays visible and the histogram stays hidden.
            mLoadWorkoutSensorDataWithContentProvider.load(mLastWorkoutId, getContext().getApplicationContext(), -1, false);
        }
    }

    /* endregion */
    /*************************************************************************/

    /*************************************************************************/
    /* region Interface LoadWorkoutSensorDataWithContentProvider.LoadWorkoutSensorDataWithContentProviderCallback */
    @Override
    public void onClearDatapoints() {

    }

    @Override
    public void onDatapoint(MatDbDatapoint matDbDatapoint) {
        if (!isAdded()) return;

        int heartrate = matDbDatapoint.getHeartrate();
        long alltimeInMillis = matDbDatapoint.getDuration();
        int segment = matDbDatapoint.getSegment();
        // Each sample carries its heart rate, its elapsed workout time in milliseconds and its
        // segment number.
        mHrHistogramView.addHr(heartrate, alltimeInMillis, segment);
    }

    @Override
    public void onDatapointsDone(int lastDatapointPosition, boolean hasNewData) {
        if (!isAdded()) return;

        mHrHistogramView.setVisibility(View.VISIBLE);
        // The histogram is made visible and redrawn once, after all samples have been added.
        mHrHistogramView.invalidate();
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /* endregion */
    /*************************************************************************/

    /*************************************************************************/
    /*************************************************************************/
//region Interface EnlargeFragment

    @Override
    public boolean isEnlargeable() {
        // Because this returns false, the enlarge and header-height setters below are left as
        // no-ops.
        return false;
    }

    @Override
    public void setEnlarge(boolean enlarge, boolean animate) {

    }

    @Override
    public boolean isEnlarged() {
        return false;
    }

    @Override
    public void setFooterHeight(int footerHeight) {

    }

    @Override
    public void setSmallHeaderHeight(int smallHeaderHeight) {

    }

    @Override
    public void setLargeHeaderHeight(int largeHeaderHeight) {

    }

//endregion
    /*************************************************************************/
    /*************************************************************************/
}
