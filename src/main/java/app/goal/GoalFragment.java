/*
 * Shows progress toward the currently selected workout goal as one page of a workout pager,
 * switching between an empty placeholder and a content panel. onAttach builds the formatter, the
 * preferences, the host metrics and a broadcast receiver. onStart and onStop bind and unbind this
 * fragment as the listener of the receiver and the loader. Goal ids arrive through onGoalUpdate,
 * which starts an asynchronous load only when the id changes; the loaded Goal comes back through
 * onActivityLoaded, and both paths end in populateViewWithGoal. That method renders a GoalTrigger
 * as a capped percentage and an IntervalWorkout as per-interval progress, while taps act only when
 * the last recording state is 1.
 */
package app.goal;

import app.broadcast.ServiceEventReceiver;
import app.broadcast.TrackingCallbacks;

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
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectActivity;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;
import com.mivatec.widget.goalview.GoalView;

import app.sensor.model.WeatherData;

import app.workout2.ActivityLoader;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;

import app.workout.metrics.WorkoutInfoProvider;

import app.workout3.Goal;
import app.workout3.GoalTrigger;
import app.workout3.IntervalWorkout;
import app.workout3.WorkoutInterval;

public class GoalFragment extends Fragment implements View.OnClickListener,
    ActivityLoader.Listener, TrackingCallbacks, WorkoutFragmentViewPager.WorkoutPage {

    /**
     * Either the parent fragment or the host activity, chosen in onAttach; it is cleared in
     * onDestroy and read only by adjustPanelHeights, which checks isResumed first.
     */
    public WorkoutInfoProvider layoutMetrics;
    public ServiceEventReceiver receiver;
    public UnitFormatter formatter;
    public ActivityLoader fetcher;
    public SharedPreferences prefs;
    public ScrollView scrollView;
    public Context context;
    /**
     * Null whenever no goal is selected; onActivityLoaded replaces it and onGoalUpdate clears it
     * when the id is negative.
     */
    public Goal goal;
    public ViewGroup topPanel, bottomPanel;
    public RelativeLayout emptyView, contentView;
    public GoalView goalView;
    public TextView titleView, valueView, detailView, subtitleView;
    public ImageView icon;
    /**
     * Read from preferences on every resume; when true, a fixed string is appended after the value
     * text for both goal kinds.
     */
    public boolean showBonus;
    /**
     * Id from the last onGoalUpdate, -1 for none; each new id is compared against it to decide
     * whether a reload is needed.
     */
    public long goalId = -1;
    /**
     * Starts at 0, so until the first onRecordingState arrives every tap shows the snackbar
     * instead of acting.
     */
    public int mode;
    /**
     * Holds the goalStatus text from the latest onGoalUpdate and is passed to goal.restoreState on
     * each redraw.
     */
    public String unit;
    
    public GoalFragment() {}
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The initial visibility leaves only the empty placeholder shown, with the scroll area,
        // the content and the icon gone until a goal is rendered.
        View rootView = inflater.inflate(2131558458, container, false);
        topPanel = rootView.findViewById(R.id.top_panel);
        bottomPanel = rootView.findViewById(R.id.bottom_panel);
        RelativeLayout selectGoalBtn = rootView.findViewById(R.id.goal_select_btn);
        // The select button, the content panel and the deselect icon all use this fragment as
        // listener; onClick singles out only goal_deselect_btn, so the other two both open goal
        // selection.
        selectGoalBtn.setOnClickListener(this);
        
        scrollView = rootView.findViewById(R.id.goal_scroll);
        scrollView.setVisibility(View.GONE);
        contentView = rootView.findViewById(R.id.goal_content);
        contentView.setVisibility(View.GONE);
        contentView.setOnClickListener(this);
        emptyView = rootView.findViewById(R.id.no_goal_item);
        emptyView.setVisibility(View.VISIBLE);
        
        goalView = rootView.findViewById(R.id.goalView);
        titleView = rootView.findViewById(R.id.goal_title);
        valueView = rootView.findViewById(R.id.goal_value);
        detailView = rootView.findViewById(R.id.goal_detail);
        subtitleView = rootView.findViewById(R.id.goal_subtitle);
        ImageView selectGoalIcon = rootView.findViewById(R.id.goal_deselect_btn);
        selectGoalIcon.setOnClickListener(this);
        icon = rootView.findViewById(R.id.goal_icon);
        icon.setVisibility(View.GONE);
        return rootView;
    }
    
    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        formatter = new UnitFormatter(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The parent fragment is tried first. If it exists but does not implement
        // WorkoutInfoProvider, the cast fails and the activity is never tried; the
        // ClassCastException is then rethrown with the context in its message.
        try {
            if (getParentFragment() != null) {
                layoutMetrics = (WorkoutInfoProvider) getParentFragment();
            } else {
                layoutMetrics = (WorkoutInfoProvider) getActivity();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement WorkoutLayoutMetrics");
        }

        // Built here but registered only in onStart, so no broadcasts reach this fragment between
        // attach and start.
        receiver = new ServiceEventReceiver(context, new String[]{"BC_SEND_GOALUPDATE", "BC_SEND_RECORDINGSTATE", "BC_SEND_GOALID"});
        fetcher = new ActivityLoader();
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        layoutMetrics = null;
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        // The listeners are set before register so that an event delivered right after
        // registration already has a target.
        fetcher.listener = this;
        receiver.dataListener = this;
        receiver.register();
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        // The listeners are cleared along with unregistering, so a load that finishes after stop
        // does not call back into this fragment.
        receiver.dataListener = null;
        fetcher.listener = null;
        receiver.unregister();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // Resetting the id makes the next onGoalUpdate reload the goal even if the id is unchanged, so
        // the data is fresh after a pause.
        goalId = -1;
        // The replies come back through onRecordingState and onGoalUpdate, which refresh mode and
        // the shown goal.
        receiver.requestRecordingState();
        receiver.sendGoalUpdateRequest();
        // Read again on every resume so that a changed preference takes effect when the page
        // returns.
        showBonus = prefs.getBoolean(getString(2131952891), false);
    
        // Panel heights are applied again from layoutMetrics on each resume, as well as on every
        // header or footer height callback.
        adjustPanelHeights();
    }
    
    @Override
    public final void onPause() {
        super.onPause();
    }
    
    @Override
    public final void onGoalUpdate(long id, String goalStatus) {
        // Stored before the id check so that the next redraw restores the goal with the newest
        // status even when no reload happens.
        this.unit = goalStatus;
        if (id >= 0) {
            // A reload starts only when the id differs from the last one. After a resume goalId is
            // -1, so an update with id 7 loads goal 7; a later update that again carries id 7
            // skips loading and only redraws with the new status.
            if(goalId != id) {
                fetcher.context = context.getApplicationContext();
                // The load runs on the shared thread pool, and its result arrives through
                // onActivityLoaded rather than as a return value.
                new ActivityLoader.LoadActivityTask(fetcher).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{id});
            }
        } else {
            goal = null;
        }
        // Recorded right away rather than after loading, so a repeated update with the same id
        // while the load is running does not start a second load.
        goalId = id;
        // Redraws with whatever goal is currently held; a newly requested goal appears once
        // onActivityLoaded runs.
        populateViewWithGoal();
    }
    
    @Override
    public final void onActivityLoaded(Goal goal) {
        this.goal = goal;
        if (this.goal != null) {
            // reset runs once per load, before populateViewWithGoal calls restoreState with the
            // stored status.
            this.goal.reset();
        } 
        
        populateViewWithGoal();
    }

    public final void populateViewWithGoal() {
        // Does nothing unless the fragment is resumed, so updates that arrive while paused only
        // change fields; onResume then requests fresh state, which leads to a redraw.
        if (isResumed()) {
            if (goal != null) {
                emptyView.setVisibility(View.INVISIBLE);
                contentView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                if (goal != null) {
                    goal.restoreState(unit);
                    if (goal instanceof GoalTrigger) {
                        GoalTrigger trigGoal = (GoalTrigger) goal;
                        AppHelpers.setGoalTitle(context, formatter, titleView, trigGoal);
                        // The ratio is capped at 1 and shown as a whole percent with grouping. An
                        // actual of 4500 against a goalValue of 6000 gives 0.75 and "75%", while
                        // an actual of 7000 gives about 1.17, which is capped to "100%".
                        double r = trigGoal.actual / trigGoal.goalValue;
                        if (r > 1) {
                            r = 1;
                        }
                        String value = String.format("%,.0f%%", r * 100);
                        if (showBonus) {
                            value = value + " + " + getString(2131952258);
                        }
                        valueView.setText(value);
                        detailView.setText(trigGoal.getRemainingText());
                        subtitleView.setText(null);
                        detailView.setVisibility(View.VISIBLE);
                        subtitleView.setVisibility(View.VISIBLE);
                        icon.setVisibility(View.INVISIBLE);
                        // Trigger goals pass 0 as the last argument, whereas interval workouts
                        // pass their interval index plus one.
                        AppHelpers.fillGoalView(context, goalView, goal, 0);
                        
                    } else if (goal instanceof IntervalWorkout) {
                        IntervalWorkout workout = (IntervalWorkout) goal;
                        // While the workout is not yet executed the page shows live interval
                        // progress; once it is executed, the page shows the title, a fixed value
                        // string and the icon instead.
                        if (!goal.executed) {
                            titleView.setText(workout.title);
                            
                            String value = workout.getProgressText();
                            if (showBonus) {
                                value = value + " + " + getString(2131952258);
                            }
                            valueView.setText(value);
                            
                            String remainingText = "";
                            // Only positions 0 to 3 of the returned array are read: 0 is a sport
                            // id, 1 a mode, 2 the current interval index and 3 the interval count.
                            int[] params = workout.getSessionValues();
                            int index = params[2];
                            int size = params[3];
                            // An index outside 0 to size-1 leaves the detail text empty.
                            if (index >= 0 && index < size) {
                                WorkoutInterval interval = workout.getInterval(index);
                                int intervalSpecial = interval.getSpecial();
                                // Every case shows the amount done since startSize over the
                                // interval size. Cases 1 and 2 put a label and ": " in front of
                                // it, case 0 shows it bare, and any other value leaves the text
                                // empty.
                                switch (intervalSpecial) {
                                    case 0:
                                        // Type 1 uses distance formatting and any other type uses
                                        // minutes and seconds. With startSize 60, actualTempSize
                                        // 150 and size 300, the time branch formats 90 over 300.
                                        if (interval.intervalType == 1) {
                                            remainingText = formatter.formatDistanceDecimals(
                                                    interval.actualTempSize - interval.startSize,
                                                    3, true)
                                                    + "/"
                                                    + formatter.formatDistanceDecimals(interval.size, 1, true);
                                        } else {
                                            remainingText = formatter.formatMinSec((long) (interval.actualTempSize - interval.startSize))
                                                    + "/"
                                                    + formatter.formatMinSec((long) interval.size);
                                        }
                                        break;
                                    case 1:
    
                                        remainingText = getString(2131952395);
                                        if (interval.intervalType == 1) {
                                            remainingText = remainingText + ": "
                                                    + formatter.formatDistanceDecimals(interval.actualTempSize - interval.startSize, 3, true)
                                                    + "/"
                                                    + formatter.formatDistanceDecimals(interval.size, 1, true);
                                        } else {
                                            remainingText = remainingText + ": "
                                                    + formatter.formatMinSec((long) (interval.actualTempSize - interval.startSize)) + "/"
                                                    + formatter.formatMinSec((long) interval.size);
                                        }
                                        break;
                                    case 2:
                                        remainingText = getString(2131951725);
                                        if (interval.intervalType == 1) {
                                            remainingText = remainingText + ": "
                                                    + formatter.formatDistanceDecimals(interval.actualTempSize - interval.startSize, 3, true)
                                                    + "/"
                                                    + formatter.formatDistanceDecimals(interval.size, 1, true);
                                        } else {
                                            remainingText = remainingText + ": "
                                                    + formatter.formatMinSec((long) (interval.actualTempSize - interval.startSize)) + "/"
                                                    + formatter.formatMinSec((long) interval.size);
                                        }
                                    default:
                                        break;
                                }
                            }
                            detailView.setText(remainingText);
                            
                            // Type 11 builds the subtitle from the sport and mode of the current
                            // interval; every other type uses the workout's own status text.
                            if (workout.type == 11) {
                                String subTitle = "";
                                params = workout.getSessionValues();
                                int actId = params[0];
                                int actMode = params[1];
                                index = params[2];
                                size = params[3];
                                if (index >= 0 && index < size) {
                                    // An unknown sport id leaves the subtitle empty.
                                    if (SportTypes.getById(actId) != null) {
                                        subTitle = context.getString(SportTypes.getById(actId).nameResId);
                                        // Modes 0, 1 and 2 each append a label; any other mode
                                        // shows the sport name alone.
                                        switch (actMode) {
                                            case 0:
                                                subTitle = subTitle + ": " + getString(2131952944);
                                                break;
                                            case 1:
                                                subTitle = subTitle + ": " + getString(2131952686);
                                                break;
                                            case 2:
                                                subTitle = subTitle + ": " + getString(2131952589);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    // When the index is out of range, the subtitle tells apart an
                                    // index before the first interval from one past the last.
                                    if (index < 0) {
                                        subTitle = context.getString(2131952117);
                                    } else if (index >= size) {
                                        subTitle = context.getString(2131952340);
                                    }
                                }
                                subtitleView.setText(subTitle);
                            } else {
                                subtitleView.setText(workout.getStatusText());
                            }
                            
                            subtitleView.setVisibility(View.VISIBLE);
                            detailView.setVisibility(View.VISIBLE);
                            icon.setVisibility(View.INVISIBLE);
                        } else {
    
                            titleView.setText(workout.title);
                            valueView.setText(2131952339);
                            detailView.setVisibility(View.INVISIBLE);
                            subtitleView.setVisibility(View.INVISIBLE);
                            icon.setVisibility(View.VISIBLE);
                        }
                        // The goal view receives the interval index plus one, so interval 0 is
                        // passed as 1.
                        AppHelpers.fillGoalView(context, goalView, goal, workout.intervalIndex + 1);
                    }
                }
            } else {
                // INVISIBLE rather than GONE keeps the layout space of the hidden panels.
                emptyView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.INVISIBLE);
                scrollView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    @Override
    public final void onRecordingState(int mode) {
        this.mode = mode;
    }
    
    /**
     * mode comes from onRecordingState and not onSensorState. Goals can be changed only when it is 1. Otherwise
     * a snackbar is shown.
     */
    @Override
    public final void onClick(View view) {
        if (mode == 1) {
            if (view.getId() == R.id.goal_deselect_btn) {
                // Sends id -1, the same value that onGoalUpdate treats as no goal.
                receiver.sendGoalId(-1L);
            } else {
                startActivity(new Intent(getActivity(), GoalSelectActivity.class));
            }
        } else {
            View rootView = getView();
            // getView returns null once the view is destroyed, and in that case the tap does
            // nothing.
            if(rootView != null) {
                Snackbar snackbar = Snackbar.make(rootView, 2131951874, Snackbar.LENGTH_LONG);
                int backgroundColor = ContextCompat.getColor(context, 2131100556);
                snackbar.getView().setBackgroundColor(backgroundColor);
                TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                if (snackBarTextView != null) {
                    snackBarTextView.setTextColor(ContextCompat.getColor(context, 2131100573));
                }
                snackbar.show();
            }
        }
    }
    
    @Override
    public final int getPagePosition() {
        // Throws a NullPointerException if the fragment was created without arguments; a missing
        // "num" key gives position 0.
        return getArguments().getInt("num", 0);
    }
        
    @Override
    public final void setSmallHeaderHeight2(int height) {
        // The passed height is ignored, and both panels read their heights again from
        // layoutMetrics.
        adjustPanelHeights();
    }
    
    @Override
    public final void setFooterHeight2(int height) {
        adjustPanelHeights();
    }
    
    @Override
    public final void setLargeHeaderHeight2(int height) {
        adjustPanelHeights();
    }
    
    @Override
    public final void setScrollEnabled(boolean isEnabled) {
        // dont care
    }
    
    @Override
    public final boolean isBlocked() {
        return false;
    }
    
    @Override
    public final boolean isEditable() {
        return false;
    }
    
    @Override
    public final void onWorkoutId(long workoutId) {
        // dont care
    }
    
    @Override
    public final void onLastKnownLocation(Location location) {
        //dont care
    }
    
    @Override
    public final void onLocationChanged(Location location) {
        //dont care
    }
    
    @Override
    public final void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satellitesInView, int satellitesUsedInFix) {
        //dont care
    }
    
    @Override
    public final void onIsSelfStarted() {
        //dont care
    }
    
    @Override
    public final void onServiceWeatherState(int weatherServiceState) {
        //dont care
    }
    
    @Override
    public final void onIsWorkoutSaving(long workoutId, int goalStatus, String goalUuid, int goalType) {
        //dont care
    }

    @Override
    public final void onSensorDataSet(int heartRate, int batteryLeft) {
        // dont care
    }

    @Override
    public final void onAutoPauseState(int autoPauseState) {
        // dont care
    }
    
    @Override
    public final void onSensorState(int sensorState) {
        // dont care
    }

    @Override
    public final void onTextToSpeechStatus(int ttsStatus) {
        // dont care
    }

    @Override
    public final void onCountdown(int countdown) {
        // dont care
    }

    @Override
    public final void onWeather(WeatherData sample) {
        // dont care
    }

    @Override
    public final void onCompassBearing() {
        // dont care
    }

    /**
     * Runs only while resumed, which is when the views and layoutMetrics both exist. The top panel
     * height takes getLargeHeaderHeight() and the bottom takes getFooterHeight().
     */
    public final void adjustPanelHeights() {
        if (isResumed()) {
            // The existing LayoutParams are changed and then set back, because setLayoutParams is
            // the call that requests a new layout with the new height.
            ViewGroup.LayoutParams params = topPanel.getLayoutParams();
            params.height = layoutMetrics.getLargeHeaderHeight();
            topPanel.setLayoutParams(params);
    
            params = bottomPanel.getLayoutParams();
            params.height = layoutMetrics.getFooterHeight();
            bottomPanel.setLayoutParams(params);
        }
    }
}
