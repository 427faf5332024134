/*
 * Shows progress of the selected goal during a workout and lets the user choose or clear it.
 * Service broadcasts drive it: onGoalUpdate stores the status text and, when the id changes,
 * starts an asynchronous load. That load ends in onActivityLoaded, which stores the goal and
 * redraws. refreshUi draws a capped percentage for a GoalTrigger, the current interval or session
 * for an IntervalWorkout, or the no-goal layout otherwise. Listeners are attached in onStart and
 * detached in onStop, and the recording state last received decides what a click does.
 */
package app.goal;

import app.broadcast.TrackingCallbacks;
import app.broadcast.ServiceEventReceiver;
import app.sensor.model.WeatherData;
import app.workout2.ActivityLoader;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;
import app.workout3.Goal;
import app.workout3.GoalTrigger;
import app.workout3.IntervalWorkout;
import app.workout3.WorkoutInterval;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.AppHelpers;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectActivity;
import com.mivatec.fragments.workout.WorkoutFragmentViewPagerSp5;
import com.mivatec.widget.goalview.GoalView;

import app.util.StringUtils2;

import androidx.core.content.ContextCompat;

public class GoalWorkoutFragment extends Fragment
        implements View.OnClickListener, TrackingCallbacks, WorkoutFragmentViewPagerSp5.ChildCallback,
        ActivityLoader.Listener {

    public ServiceEventReceiver broadcasts;
    public Context context;
    public UnitFormatter formatter;
    public ActivityLoader loader;
    public RelativeLayout goalContentLayout;
    public RelativeLayout noGoalLayout;
    public TextView titleView;
    public TextView detailView;
    public TextView secondaryView;
    public TextView percentView;
    public GoalView goalView;
    /**
     * Status text of the latest goal update; refreshUi hands it to restoreState on each redraw.
     */
    public String goalName;
    public ScrollView scrollView;
    public ImageView iconView;
    /**
     * Id from the latest goal update, compared there to skip reloading the same goal; onResume
     * sets it to -1 so the next update always reloads.
     */
    public long loadedGoalId = -1;
    /**
     * Set by the loader callback or cleared by a negative id; null selects the no-goal layout.
     */
    public Goal currentGoal;
    public SharedPreferences preferences;
    /**
     * Reread on each resume; when true, an extra-repetitions label is appended to the percent
     * text.
     */
    public boolean extraEnabled;
    public int mode;

    /**
     * Called with the loaded goal, possibly null. The goal is reset before the redraw, where
     * restoreState applies goalName to it.
     */
    @Override
    public void onActivityLoaded(Goal goal) {
        currentGoal = goal;
        if (goal != null) {
            goal.reset();
        }
        refreshUi();
    }

    public void refreshUi() {
        // Redraws while not resumed are skipped; onResume then requests a fresh goal update from
        // the service.
        if (!isResumed()) return;

        if (currentGoal != null) {
            noGoalLayout.setVisibility(View.INVISIBLE);
            goalContentLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);

            Goal goal = currentGoal;
            if (goal == null) return;
            // Runs on every redraw with the latest status text, so both goal kinds show the most
            // recent broadcast.
            goal.restoreState(goalName);

            if (goal instanceof GoalTrigger) {
                GoalTrigger t = (GoalTrigger) goal;
                AppHelpers.setGoalTitle(context, formatter, titleView, t);

                // Progress is capped at 100%: actual 12 of goal 10 gives ratio 1.2, shown as 100%.
                double ratio = t.actual / t.goalValue;
                if (ratio > 1) ratio = 1;
                // The format rounds to a whole percent with grouping separators, e.g. ratio 0.456
                // shows as 46%.
                String percent = String.format("%,.0f%%", ratio * 100);
                if (extraEnabled) {
                    percent = StringUtils2.builderOf(percent, " + "
                    ).append(getString(R.string.extra_reps)).toString();
                }
                percentView.setText(percent);
                detailView.setText(t.getRemainingText());
                // Triggers show no secondary text, so any text left from an interval workout is
                // cleared.
                secondaryView.setText(null);
                detailView.setVisibility(View.VISIBLE);
                secondaryView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.INVISIBLE);
                AppHelpers.fillGoalView(context, goalView, currentGoal, 0);

            } else if (goal instanceof IntervalWorkout) {

                IntervalWorkout w = (IntervalWorkout) goal;
                // An executed workout shows only its title, a next-workout label and the icon.
                if (goal.executed) {
                    titleView.setText(w.title);
                    percentView.setText(R.string.next_workout);
                    detailView.setVisibility(View.INVISIBLE);
                    secondaryView.setVisibility(View.INVISIBLE);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setText(w.title);
                    String percent = w.getProgressText();
                    if (extraEnabled) {
                        percent = StringUtils2.builderOf(percent, " + "
                        ).append(getString(R.string.extra_reps)).toString();
                    }
                    percentView.setText(percent);
                    String detail = "";
                    // Position 2 is the current index and 3 the count; an index outside 0 to count
                    // − 1 leaves the detail line empty.
                    int[] vals = w.getSessionValues();
                    int currentInterval = vals[2];
                    int numIntervals = vals[3];
                    if (currentInterval >= 0 && currentInterval < numIntervals) {
                        WorkoutInterval i = w.getInterval(currentInterval);
                        // Special 0 shows bare progress, 1 is prefixed with the warm-up label and
                        // 2 with the cool-down label; any other value leaves the line empty.
                        int special = i.getSpecial();
                        if (special == 0) {
                            // intervalType 1 shows distance progress with three decimals over a
                            // one-decimal target, and other types show minutes and seconds.
                            // Progress is actualTempSize minus startSize, e.g. 1250 − 1000 = 250
                            // against size 400.
                            if (i.intervalType == 1) {
                                detail = formatter.formatDistanceDecimals(i.actualTempSize - i.startSize, 3, true)
                                        + "/" + formatter.formatDistanceDecimals(i.size, 1, true);
                            } else {
                                detail = formatter.formatMinSec((long) (i.actualTempSize - i.startSize))
                                        + "/" + formatter.formatMinSec((long) i.size);
                            }
                        } else if (special == 1) {
                            String type = getString(R.string.warmup);
                            if (i.intervalType == 1) {
                                detail = StringUtils2.builderOf(type, ": "
                                ).append(formatter.formatDistanceDecimals(i.actualTempSize - i.startSize, 3, true)
                                ).append("/").append(formatter.formatDistanceDecimals(i.size, 1, true)).toString();
                            } else {
                                detail = StringUtils2.builderOf(type, ": "
                                ).append(formatter.formatMinSec((long) (i.actualTempSize - i.startSize))
                                ).append("/").append(formatter.formatMinSec((long) i.size)).toString();
                            }
                        } else if (special == 2) {
                            String type = getString(R.string.cooldown);
                            if (i.intervalType == 1) {
                                detail = StringUtils2.builderOf(type, ": "
                                ).append(formatter.formatDistanceDecimals(i.actualTempSize - i.startSize, 3, true)
                                ).append("/").append(formatter.formatDistanceDecimals(i.size, 1, true)).toString();
                            } else {
                                detail = StringUtils2.builderOf(type, ": "
                                ).append(formatter.formatMinSec((long) (i.actualTempSize - i.startSize))
                                ).append("/").append(formatter.formatMinSec((long) i.size)).toString();
                            }
                        }
                    }
                    detailView.setText(detail);
                    // Type 11 replaces the status text with the current session's sport and
                    // measure, or with a start or end-of-session label when the index is out of
                    // range.
                    if (w.type == 11) {
                        String detail2 = "";
                        int[] vals2 = w.getSessionValues();
                        int sportId = vals2[0];
                        int type = vals2[1];
                        int currentSession = vals2[2];
                        int numSessions = vals2[3];
                        if (currentSession >= 0 && currentSession < numSessions) {
                            // An unknown sport id leaves the line empty.
                            if (SportTypes.getById(sportId) != null) {
                                detail2 = context.getString(SportTypes.getById(sportId).nameResId);
                                // Type 0 appends the duration label, 1 distance and 2 heart-rate
                                // zones; other types show the sport name alone.
                                if (type == 0) {
                                    detail2 = StringUtils2.builderOf(detail2, ": "
                                    ).append(getString(R.string.duration_time)).toString();
                                } else if (type == 1) {
                                    detail2 = StringUtils2.builderOf(detail2, ": "
                                    ).append(getString(R.string.distance)).toString();
                                } else if (type == 2) {
                                    detail2 = StringUtils2.builderOf(detail2, ": "
                                    ).append(getString(R.string.heart_rate_zones)).toString();
                                }
                            }
                        } else {
                            // A negative index means before the first session, and one at or past
                            // the count means after the last.
                            if (currentSession < 0) {
                                detail2 = context.getString(R.string.start_of_session);
                            } else if (currentSession >= numSessions) {
                                detail2 = context.getString(R.string.end_of_session);
                            }
                        }
                        secondaryView.setText(detail2);
                    } else {
                        secondaryView.setText(w.getStatusText());
                    }
                    detailView.setVisibility(View.VISIBLE);
                    secondaryView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.INVISIBLE);
                }
                // Runs for executed and running workouts alike, passing intervalIndex + 1 where
                // triggers pass 0.
                AppHelpers.fillGoalView(context, goalView, currentGoal, w.intervalIndex + 1);
            }
        } else {
            // Reached when no goal is held, e.g. after the clear button sends id -1.
            noGoalLayout.setVisibility(View.VISIBLE);
            goalContentLayout.setVisibility(View.INVISIBLE);
            scrollView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
        formatter = new UnitFormatter(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        broadcasts = new ServiceEventReceiver(context, new String[]{
                "BC_SEND_GOALUPDATE",
                "BC_SEND_RECORDINGSTATE",
                "BC_SEND_GOALID"});
        loader = new ActivityLoader();
    }

    @Override
    public void onClick(View view) {
        // mode holds the last value from onRecordingState. Only value 1 allows opening goal selection or
        // clearing; any other value shows the "requires 3D fix" snackbar.
        if (mode == 1) {
            if (view.getId() == R.id.imageview_clear) {
                // Goal id -1 is handled by onGoalUpdate as "no goal".
                broadcasts.sendGoalId(-1);
            } else {
                startActivity(new Intent(getActivity(), GoalSelectActivity.class));
            }
        } else {
            // With no view, nothing is shown for the click.
            View parent = getView();
            if (parent != null) {
                Snackbar snackbar = Snackbar.h(parent, R.string.requires_3d_fix);
                // Background and text colours come from app resources; the text view is looked up
                // by id and left alone if missing.
                int snackBg = ContextCompat.getColor(context, R.color.sc_snackBarBackground);
                View snackView = snackbar.i;
                snackView.setBackgroundColor(snackBg);
                TextView tv = snackView.findViewById(R.id.snackbar_text);
                if (tv != null) tv.setTextColor(ContextCompat.getColor(context, R.color.sc_snackBarText));
                snackbar.j();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goal_workout, container, false);
        RelativeLayout clickLayout = (RelativeLayout) view.findViewById(R.id.linear_goal_not_selected);
        clickLayout.setOnClickListener(this);
        scrollView = (ScrollView) view.findViewById(R.id.goal_lower_layout);
        scrollView.setVisibility(View.GONE);
        goalContentLayout = (RelativeLayout) view.findViewById(R.id.relative_goal_selected);
        goalContentLayout.setVisibility(View.GONE);
        goalContentLayout.setOnClickListener(this);
        noGoalLayout = (RelativeLayout) view.findViewById(R.id.relative_goal_not_selected);
        noGoalLayout.setVisibility(View.VISIBLE);
        goalView = (GoalView) view.findViewById(R.id.goal_view_selected);
        titleView = (TextView) view.findViewById(R.id.textview_goal_title);
        percentView = (TextView) view.findViewById(R.id.textview_goal_percent);
        detailView = (TextView) view.findViewById(R.id.textview_goal_progress);
        secondaryView = (TextView) view.findViewById(R.id.textview_goal_remaining);
        ImageView clearButton = (ImageView) view.findViewById(R.id.imageview_clear);
        clearButton.setOnClickListener(this);
        iconView = (ImageView) view.findViewById(R.id.imageview_goal);
        iconView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadedGoalId = -1;
        broadcasts.requestRecordingState();
        broadcasts.sendGoalUpdateRequest();
        extraEnabled = preferences.getBoolean(getString(R.string.prefs_key_rep_extra_count), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        loader.listener = this;
        broadcasts.dataListener = this;
        broadcasts.register();
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcasts.dataListener = null;
        loader.listener = null;
        broadcasts.unregister();
    }

    @Override
    public void onGoalUpdate(long goalId, String goalStatus) {
        goalName = goalStatus;
        if (goalId >= 0) {
            // Only reload if the ID changed
            if (loadedGoalId != goalId) {
                // The loader is given the application context for its background work.
                loader.context = context.getApplicationContext();
                new ActivityLoader.LoadActivityTask(loader).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, goalId);
            }
        } else {
            currentGoal = null;
        }
        // Stored even when negative, so an update repeating the same id skips the reload.
        loadedGoalId = goalId;
        refreshUi();
    }

    @Override
    public void onRecordingState(int recordingState) {
        mode = recordingState;
    }

    @Override public void onPause() { super.onPause(); }
    @Override public void onDestroy() { super.onDestroy(); }
    /**
     * Service callbacks this fragment does not use.
     */
    @Override public void onServiceWeatherState(int weatherServiceState) { }
    @Override public void onIsWorkoutSaving(long id, int goalStatus, String goalUuid, int goalType) { }
    @Override public void onSensorDataSet(int heartRate, int batteryLeft) { }
    @Override public void onIsSelfStarted() { }
    @Override public void onTextToSpeechStatus(int ttsStatus) { }
    @Override public void onAutoPauseState(int autoPauseState) { }
    @Override public void onCountdown(int countdown) { }
    @Override public void onLocationChanged(Location loc) { }
    @Override public void onLastKnownLocation(Location loc) { }
    @Override public void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satellitesInView, int satellitesUsedInFix) { }
    @Override public void onSensorState(int sensorState) { }
    @Override public void onCompassBearing() { }
    @Override public void onWeather(WeatherData weatherData) { }
    @Override public void onWorkoutId(long workoutId) { }
}
