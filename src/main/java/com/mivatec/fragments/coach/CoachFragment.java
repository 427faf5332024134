/*
 * A workout pager page that shows the coaching goal currently in use and, while recording, its
 * live status. On attach it builds a formatter, takes layout metrics from the parent fragment or
 * the activity, and creates a broadcast communicator for goal updates, recording state and goal
 * id, plus a goal loader. Both report back to this fragment as callbacks. A goal id from onGoalId
 * starts a load, onFinshedLoadGoal stores and resets the goal, and onGoalUpdate keeps the interval
 * number and trigger that updateUIContent applies before drawing. Both UI update methods do
 * nothing unless the fragment is resumed. Tapping the goal area opens goal selection only when the
 * state is NOTRECORDING.
 */
package com.mivatec.fragments.coach;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectActivity;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;
import com.mivatec.fragments.workout.WorkoutLayoutMetrics;
import com.mivatec.goals.Goal;
import com.mivatec.goals.ParameterGoal;
import com.mivatec.goals.Training;
import com.mivatec.goals.Trigger;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorUiCallback;
import com.mivatec.utils.GoalViewAdapter;
import com.mivatec.utils.LoadGoalWithContentProvider;
import com.mivatec.utils.WorkoutFormater;
import com.mivatec.widget.goalview.GoalView;

public class CoachFragment extends Fragment implements View.OnClickListener, BroadcastCommunicatorUiCallback, WorkoutFragmentViewPager.EnlargeFragment, LoadGoalWithContentProvider.ICallback {

    private static final String TAG = "CoachFragment";
    private String mPreferencesId = TAG;

    private BroadcastCommunicator mBroadcastCommunicator;
    private RecordingState mRecordingState;
    private WorkoutFormater mWorkoutFormater;

    private Context mContext;
    private WorkoutLayoutMetrics mWorkoutLayoutMetrics;

    private ViewGroup mUpperPlaceholderViewGroup;
    private ViewGroup mLowerPlaceholderViewGroup;

    /**
     * -1 means no goal id is known; any id of zero or more that differs from this value starts a
     * goal load.
     */
    private long mGoalId = -1;
    /**
     * Updated from onGoalUpdate and pushed into a Training goal on every content refresh.
     */
    private int mGoalIntervallNumber;
    private Goal mGoal;
    /**
     * Kept until the next onGoalUpdate, so its "Trigger" entry is applied to the goal again on
     * each refresh.
     */
    private Bundle mTriggerBundle;

    private RelativeLayout mContentRelativeLayout;
    private RelativeLayout mNoContentRelativeLayout;

    private GoalView mGoalView;
    private TextView mTitle;
    private TextView mStatus;
    private TextView mMessage;
    private TextView mSubmessage;


    private LoadGoalWithContentProvider mLoadGoalWithContentProvider;

    /**
     * Always true, so updateUILayout always resizes the upper placeholder as well as the lower
     * one.
     */
    private static final boolean IS_PLACEHOOLDER_SCALING = true;

    public void setPreferencesId(String preferencesId) {
        mPreferencesId = preferencesId;
    }

    /**
     * Stores the page position under "num"; getShownIndex reads it back, with 0 as the default.
     */
    public static CoachFragment newInstance(int pInt) {
        CoachFragment f = new CoachFragment();

        Bundle b = new Bundle();
        b.putInt("num", pInt);
        f.setArguments(b);
        return f;
    }

    @Override
    public int getShownIndex() {
        return getArguments().getInt("num", 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        mWorkoutFormater = new WorkoutFormater(mContext);

        try {
            // The parent fragment takes priority over the activity. If a parent exists but does
            // not implement WorkoutLayoutMetrics, the cast fails even when the activity does
            // implement it.
            if (getParentFragment() != null)
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) getParentFragment();
            else
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement WorkoutLayoutMetrics");
        }

        // Subscribes only to the three message kinds this page uses. Listening starts in onStart
        // and stops in onStop.
        mBroadcastCommunicator = new BroadcastCommunicator(context, new String[]{"BC_SEND_GOALUPDATE", "BC_SEND_RECORDINGSTATE", "BC_SEND_GOALID"}, TAG);
        mBroadcastCommunicator.setUiCallback(this);

        mLoadGoalWithContentProvider = new LoadGoalWithContentProvider();
        mLoadGoalWithContentProvider.setCallback(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view fields set here are only touched by the update methods after isResumed()
        // passes, so those methods never run before the views exist.
        View lView = inflater.inflate(R.layout.coach_fragment, container, false);

        mUpperPlaceholderViewGroup = (ViewGroup) lView.findViewById(R.id.empty_fragment_upper_placeholder_realtiveLayout);
        mLowerPlaceholderViewGroup = (ViewGroup) lView.findViewById(R.id.empty_fragment_lower_placeholder_realtiveLayout);

        RelativeLayout goalSelectLayout = (RelativeLayout) lView.findViewById(R.id.coach_relativelayout);
        goalSelectLayout.setOnClickListener(this);

        mContentRelativeLayout = (RelativeLayout) lView.findViewById(R.id.coach_content_relativeLayout);
        mNoContentRelativeLayout = (RelativeLayout) lView.findViewById(R.id.coach_no_content_relativeLayout);

        mGoalView = (GoalView) lView.findViewById(R.id.coach_goalview);
        mTitle = (TextView) lView.findViewById(R.id.coach_title_textview);
        mStatus = (TextView) lView.findViewById(R.id.coach_status_textview);
        mMessage = (TextView) lView.findViewById(R.id.coach_message_textview);
        mSubmessage = (TextView) lView.findViewById(R.id.coach_submessage_textview);

        return lView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mBroadcastCommunicator.activate();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the id means the goal id received after resuming differs from -1, so the goal
        // is loaded again even if it has not changed.
        mGoalId = -1;

        // Asks for the three values the callbacks below use, so the page catches up on anything it
        // missed while paused.
        mBroadcastCommunicator.requestRecordingState();
        mBroadcastCommunicator.requestGoalId();
        mBroadcastCommunicator.requestGoalUpdate();

        // Metric setters called before resuming were ignored by the isResumed guard, so the layout
        // is applied here.
        updateUILayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mBroadcastCommunicator.deactivate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment from the communicator before dropping it, so callbacks no longer
        // reach a destroyed fragment.
        mBroadcastCommunicator.setUiCallback(null);
        mBroadcastCommunicator = null;
    }

    @Override
    public void onClick(View view) {
        // mRecordingState stays null until the first onRecordingState arrives, and null takes the
        // snackbar branch rather than opening goal selection.
        if (mRecordingState == RecordingState.NOTRECORDING) {
            startActivity(new Intent(getActivity(), GoalSelectActivity.class));
        } else {
            showSnackbar(R.string.Goals_cant_be_changed_while_recording_a_workout);
        }
    }

    /**
     * Does nothing when the fragment has no view. Otherwise it recolours the snackbar background
     * and, if found, its text.
     */
    private void showSnackbar(final int message) {
        View view = getView();
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mivatec20_gray_dark));
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            if (textView != null) {
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_whiteshiny));
            }
            snackbar.show();
        }
    }

    /**
     * The page cannot be enlarged, so this request is ignored and both queries below return false.
     */
    @Override
    public void setEnlarge(boolean enlarge, boolean animated) {
    }

    @Override
    public boolean isEnlargeable() {
        return false;
    }

    @Override
    public boolean isEnlarged() {
        return false;
    }

    /**
     * All three height setters ignore their argument and re-read the sizes from
     * mWorkoutLayoutMetrics through updateUILayout.
     */
    @Override
    public void setLargeHeaderHeight(int height) {
        updateUILayout();
    }

    @Override
    public void setSmallHeaderHeight(int height) {
        updateUILayout();
    }

    @Override
    public void setFooterHeight(int height) {
        updateUILayout();
    }

    /**
     * Gives the upper placeholder the big display height and the lower one the recording container
     * height, taken from the metrics provider.
     */
    private void updateUILayout() {
        if (isResumed()) {

            ViewGroup.LayoutParams layoutParams;
            if (IS_PLACEHOOLDER_SCALING) {
                layoutParams = mUpperPlaceholderViewGroup.getLayoutParams();
                layoutParams.height = mWorkoutLayoutMetrics.getBigDisplayHeigt();
                mUpperPlaceholderViewGroup.setLayoutParams(layoutParams);
            }

            layoutParams = mLowerPlaceholderViewGroup.getLayoutParams();
            layoutParams.height = mWorkoutLayoutMetrics.getRecordingContainerHeight();
            mLowerPlaceholderViewGroup.setLayoutParams(layoutParams);
        }
    }

    private void updateUIContent() {
        if (isResumed()) {
            // With no goal, the no-content layout is shown instead of the goal views.
            if (mGoal != null) {
                mNoContentRelativeLayout.setVisibility(View.INVISIBLE);
                mContentRelativeLayout.setVisibility(View.VISIBLE);

                if (mGoal != null) {
                    Trigger trigger=null;
                    if(mTriggerBundle!=null){
                        trigger = mTriggerBundle.getParcelable("Trigger");
                    }

                    // The interval number is set before the trigger is applied, so the trigger
                    // acts on the interval last reported.
                    if (mGoal instanceof Training) {
                        ((Training) mGoal).setCurrentIntervalNumber(mGoalIntervallNumber);
                    }

                    if (trigger != null) {
                        mGoal.trigger(trigger);
                    }

                    // A ParameterGoal gets its title through GoalViewAdapter and interval 0, while
                    // a Training uses its own title and current interval. A goal of any other type
                    // keeps the content layout visible but updates no text.
                    if (mGoal instanceof ParameterGoal) {

                        ParameterGoal parameterGoal = (ParameterGoal) mGoal;

                        GoalViewAdapter.setGoalTitle(mContext, mWorkoutFormater, mTitle, parameterGoal);
                        mStatus.setText(parameterGoal.getGoalStatus());
                        mMessage.setText(parameterGoal.getGoalMesage());
                        mSubmessage.setText(parameterGoal.getGoalSubMesage());

                        GoalViewAdapter.updateGoalView(mContext, mGoalView, mGoal, 0);

                    } else if (mGoal instanceof Training) {

                        Training training = (Training) mGoal;

                        mTitle.setText(training.getGoalTitle());
                        mStatus.setText(training.getGoalStatus());
                        mMessage.setText(training.getGoalMesage());
                        mSubmessage.setText(training.getGoalSubMesage());

                        GoalViewAdapter.updateGoalView(mContext, mGoalView, mGoal, training.getCurrentIntervalNumber());
                    }
                }

            } else {
                mNoContentRelativeLayout.setVisibility(View.VISIBLE);
                mContentRelativeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A loaded goal is reset with the context before its first draw, and a null result shows the
     * no-content layout.
     */
    @Override
    public void onFinshedLoadGoal(Goal goal) {
        mGoal = goal;
        if (mGoal != null) {
            mGoal.reset(mContext);
        }
        updateUIContent();
    }

    @Override
    public void onGoalId(long goalId) {

        // For example, after a resume sets -1, onGoalId(7) loads goal 7. A second onGoalId(7)
        // loads nothing, and onGoalId(-1) clears the goal so the no-content layout appears.
        if (goalId >= 0) {
            if (mGoalId != goalId)
                mLoadGoalWithContentProvider.load(goalId, getActivity().getApplicationContext());
        } else {
            mGoal = null;
        }
        mGoalId = goalId;
        // This runs at once, before any load finishes, so it draws the previously held goal until
        // onFinshedLoadGoal replaces it.
        updateUIContent();
    }

    @Override
    public void onGoalUpdate(long tripId, int goalIntervallNumber, Bundle triggerBundle) {

        // The values are always stored, but they only cause a redraw when tripId matches the
        // current goal id. Otherwise they wait for the next refresh.
        mGoalIntervallNumber = goalIntervallNumber;
        mTriggerBundle = triggerBundle;

        if (mGoalId == tripId)
            updateUIContent();
    }

    /**
     * The communicator callbacks from here on are not used by this page, except onRecordingState.
     */
    @Override
    public void onLocation(Location location) {
    }

    @Override
    public void onTextToSpeechStatus(TTSStatus status) {
    }

    @Override
    public void onIsSelfStarted(boolean isSelfStarted) {
    }

    @Override
    public void onSensorDataSet(int heartrate, int cadence) {
    }

    @Override
    public void onSensorState(int sensorState) {
    }

    @Override
    public void onGpsStatus(int trackedSatellites, int satellitesInFix, boolean isRMCmessageValid, int isActive,
                            int numberOfdilutionOfPrecision, int signalStrength) {
    }

    @Override
    public void onAutopauseState(int progressInPromille) {
    }

    @Override
    public void onServiceWeatherState(WeatherServiceState serviceState) {
    }

    @Override
    public void onWeather(Weather weather) {
    }

    @Override
    public void onLastKnownLocation(Location location) {
    }

    @Override
    public void onCompassBearing(double bear) {
    }

    @Override
    public void onCountdown(int countdownValue) {
    }

    @Override
    public void onRecordingState(RecordingState recordingState) {
        // Cached only for the check in onClick.
        mRecordingState = recordingState;
    }

    @Override
    public void onWorkoutId(long workoutId) {
    }

    @Override
    public void onIsWorkoutSaving(long PendingWorkoutId, boolean IsPending) {
    }

}
