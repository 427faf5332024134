/*
 * Fragment that edits one interval workout goal. It loads the goal from saved state, from the
 * content provider row named by the GoalId intent extra, or as a new goal with one default
 * interval. It then shows the goal in a snapping interval list and a goal view, and stores it
 * through MatDbProvider. The goal object and currentInterval are the shared state: each interval
 * edit changes goal.intervals in place, redraws the goal view through AppHelpers.fillGoalView and
 * notifies the adapter. onCreate must run first, because onCreateView and onActivityCreated read
 * goal, editMode and currentInterval.
 */
package com.mivatec.fragments.goals.installed;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.AppHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.widget.goalview.GoalView;

import org.json.JSONObject;

import app.dialog.OnSportTypeSelectedListener;
import app.dialog.SportTypeDialog;
import app.prefs2.TimeSource;
import app.userdata.ActivityTracker;
import app.workout2.InstIdManager;
import app.workout2.SportTypes;
import app.workout3.IntervalWorkout;
import app.workout3.WorkoutInterval;

import enums.EnumCodes;

import ui.ChangeNotifier;

public class TraningeditorFragmentV2 extends Fragment implements View.OnClickListener, OnSportTypeSelectedListener,
        DialogInterface.OnClickListener, GoalsAdapter.Callbacks {

    /**
     * Set in onCreate. Once onCreate returns it is non-null, because the final check there builds
     * a new goal when every other path left it null.
     */
    public IntervalWorkout goal;
    /**
     * Version of the stored row, read from cursor column 8 or from saved state. A delete writes a
     * version strictly greater than this one.
     */
    public long version;
    public GoalView goalView;
    public TextInputEditText titleEdit;
    public ImageView sportIcon;
    public SharedPreferences preferences;
    public SnappyRecyclerView intervalList;
    public GoalsAdapter adapter;
    public SnappyLinearLayoutManager layoutManager;
    public FragmentActivity activity;
    /**
     * Kept so the dialog button handler can read the edited title from the inflated layout.
     */
    public View dialogView;
    public AlertDialog dialog;
    /**
     * True only when the fragment was opened with a GoalId extra, or restored with that flag. It
     * switches the action button between delete and cancel.
     */
    public boolean editMode;
    /**
     * Zero-based index of the selected interval. Every call to AppHelpers.fillGoalView receives it plus one.
     */
    public int currentInterval = 0;
    public Button saveButton;

    /**
     * Keys for the saved instance state. GoalId is also the intent extra that names the row to
     * edit.
     */
    private static final String GoalJson = "mTrainingJSON";
    private static final String GoalId = "GoalId";
    private static final String Version = "mVersion";
    private static final String CurrentInterval = "CurrentIntervalNumber";
    private static final String IsEditMode = "IsEditmode";

    /**
     * Copies the title and sport icon to the views and builds a fresh adapter over goal.intervals.
     * When intervals is null, the previous adapter is attached again instead.
     */
    public final void updateUi() {
        titleEdit.setText(goal.title);
        sportIcon.setImageResource(SportTypes.getById(goal.sportNumber).iconRes);
        if (goal.intervals != null) {
            adapter = new GoalsAdapter(activity, goal.intervals, this);
        }
        intervalList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the interval used for a fresh goal: duration type 2, duration 300000.0, target type 2
     * and indication 1. Speed limits and the pace flag come from the goal's sport type and
     * preferences, so goal.sportNumber must already be set and the fragment must be attached.
     */
    public final WorkoutInterval createDefaultInterval() {
        WorkoutInterval newInterval = new WorkoutInterval(getActivity().getApplicationContext());
        newInterval.intervalType = 2;
        newInterval.size = 300000.0;
        newInterval.speed = 2;
        newInterval.indication = 1;
        newInterval.minSpeed = SportTypes.wrapById(goal.sportNumber).getSlowSteadySpeed(preferences);
        newInterval.maxSpeed = SportTypes.wrapById(goal.sportNumber).getSteadyFastSpeed(preferences);
        newInterval.isPaceType = SportTypes.wrapById(goal.sportNumber).isPaceType(preferences);
        return newInterval;
    }

    /**
     * Clones the interval at position and inserts the copy at that same index, which pushes the
     * original one place later. The selection stays on that index, now the copy. Example: [A,B]
     * with position 1 gives [A,B',B] and currentInterval 1.
     */
    public final void insertIntervalBefore(int position) {
        currentInterval = position;
        WorkoutInterval old = goal.getInterval(position);
        WorkoutInterval copy = old.clone();
        goal.intervals.add(currentInterval, copy);
        AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
        adapter.notifyDataSetChanged();
    }

    /**
     * Inserts the clone at position exactly as insertIntervalBefore does, then moves the selection
     * one step forward onto the original and scrolls there. Example: [A,B] with position 0 gives
     * [A',A,B] and currentInterval 1.
     */
    public final void insertIntervalAfter(int position) {
        currentInterval = position;
        WorkoutInterval old = goal.getInterval(position);
        WorkoutInterval copy = old.clone();
        goal.intervals.add(currentInterval, copy);
        currentInterval++;
        AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
        adapter.notifyDataSetChanged();
        intervalList.smoothScrollToPosition(currentInterval);
    }

    /**
     * currentInterval is set to position even when nothing is removed. Removal happens only while
     * at least two intervals exist, so this method never leaves the goal empty.
     */
    public final void removeInterval(int position) {
        currentInterval = position;
        if (goal.intervals.size() > 1) {
            goal.intervals.remove(currentInterval);
            // If the removed interval was the last one, the selection steps back onto the new last
            // index. Example: [A,B,C] with position 2 leaves [A,B] and currentInterval 1.
            if (currentInterval == goal.intervals.size()) {
                currentInterval--;
            }
            AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
            adapter.notifyDataSetChanged();
            intervalList.scrollToPosition(currentInterval);
        }
    }

    public final void selectPreviousInterval(int position) {
        // Position 0 has no predecessor, so the call does nothing there.
        if (position > 0) {
            currentInterval = position - 1;
            AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
            adapter.notifyDataSetChanged();
            intervalList.smoothScrollToPosition(currentInterval);
        }
    }

    public final void selectNextInterval(int position) {
        // The last index has no successor. Example: with 3 intervals, position 2 does nothing.
        if (position < goal.intervals.size() - 1) {
            currentInterval = position + 1;
            AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
            adapter.notifyDataSetChanged();
            intervalList.smoothScrollToPosition(currentInterval);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs goalView from onCreateView and goal from onCreate. updateUi then attaches the
        // adapter to the list.
        AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
        updateUi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goaltitle:
                EditText textEdit;
                // The inflated layout is kept in dialogView because onClick(DialogInterface, int)
                // later reads the edited text from it.
                dialogView = LayoutInflater.from(activity).inflate(R.layout.edittext_clearlistener, null);
                textEdit = (EditText)dialogView.findViewById(R.id.editTextDialogUserInput);
                textEdit.setText(goal.title);
                View button = dialogView.findViewById(R.id.button);
                button.setOnClickListener(new ClearTextListener(textEdit));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String title = activity.getResources().getString(R.string.title);
                builder.setTitle(title);
                builder.setView(dialogView);
                // Both buttons report to this fragment, and only BUTTON_POSITIVE changes the
                // title.
                builder.setPositiveButton(activity.getResources().getString(R.string.OK), this);
                builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), this);
                dialog = builder.create();
                // Requests the soft keyboard to be shown along with the dialog.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                break;
            case R.id.action:
                // In edit mode the button deletes. The row is not removed but updated with
                // deleted=1, and it gets a version newer than both the clock and the loaded
                // version. Without edit mode, or when goal.id is negative, nothing is stored, but
                // ChangeNotifier is still called.
                if (editMode) {
                    if (goal.id >= 0) {
                        ContentValues values = new ContentValues();
                        long version = TimeSource.getInstance2().now();
                        // Keeps versions increasing even if the clock is behind. Example: loaded
                        // version 500 and clock 480 give 501.
                        if (version <= this.version) version = this.version + 1;
                        values.put("version", Long.toString(version));
                        values.put("deleted", 1);
                        this.getActivity().getContentResolver().update(MatDbProvider.LOCALDIR_URI, values, "_id=?", new String[]{Long.toString(goal.id)});
                    }
                    ChangeNotifier.notifyChange(this.getActivity());
                } else {
                    ChangeNotifier.notifyChange(this.getActivity());
                }
                break;
            case R.id.planType:
                // Any earlier fragment tagged DIALOG is removed before a new sport type dialog is
                // shown under that tag. This fragment is the dialog's target, with request code
                // 234.
                FragmentManager fm = this.getFragmentManager();
                Fragment prev = fm.findFragmentByTag("DIALOG");
                FragmentTransaction ft = fm.beginTransaction();
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commit();
                SportTypeDialog sportTypeDialog = SportTypeDialog.newInstance();
                sportTypeDialog.setTargetFragment(this, 234);
                sportTypeDialog.currentType = 23;
                sportTypeDialog.show(fm, "DIALOG");
                break;
            case R.id.generate:
                // Saving needs at least one interval and a non-blank title. A missing title only
                // shows a toast, and nothing is written.
                if (goal.intervals.size() > 0) {
                    if ((goal.title == null) || (goal.title.equalsIgnoreCase(""))) {
                        Toast.makeText(this.getActivity(), R.string.name_mandatory, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        try {
                            ContentValues values = new ContentValues();
                            // The goal is stored as JSON in the xml column, with deleted 0 and the
                            // current clock time as its version.
                            values.put("xml", goal.toJsonObject().toString());
                            values.put("title", goal.title);
                            values.put("type", EnumCodes.ordinal(goal.type));
                            values.put("deleted", 0);
                            long now = TimeSource.getInstance2().now();
                            values.put("version", Long.toString(now));
                            values.put("syncuuid", goal.toEncodedString());
                            // now store locally
                            if (goal.id == -1) {
                                Uri newGoalUri = this.getActivity().getContentResolver().insert(MatDbProvider.LOCALDIR_URI, values);
                                String segment = newGoalUri.getLastPathSegment();
                                String uuid = InstIdManager.getInstance(activity.getApplicationContext()).getInstId();
                                if (uuid != null) {
                                    uuid += "_" + segment;
                                    ContentValues idValues = new ContentValues();
                                    idValues.put("uuid", uuid);
                                    this.getActivity().getContentResolver().update(MatDbProvider.LOCALDIR_URI, idValues, "_id=?", new String[]{segment});
                                }
                            } else {
                                this.getActivity().getContentResolver().update(MatDbProvider.LOCALDIR_URI, values, "_id=?", new String[]{Long.toString(goal.id)});
                            }
                            ChangeNotifier.notifyChange(this.getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        activity = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        long idFromIntent = -1;

        if (icicle != null) {
            // Saved JSON is parsed back into a goal. If parsing fails, the fallback is a goal with
            // no default interval, unlike the other fallbacks in this method.
            if (icicle.containsKey(GoalJson)) {
                try {
                    CharSequence traininglistjson = icicle.getCharSequence(GoalJson);
                    JSONObject obj = new JSONObject(traininglistjson.toString());
                    goal = new IntervalWorkout(activity, obj);
                    version = icicle.getLong(Version, 0);
                } catch (Exception e) {
                    Log.e("TraningeditorFragmentV2", e.getMessage());
                    goal = new IntervalWorkout(activity);
                }
            }
            // Id, selection and edit mode come back from the keys that onSaveInstanceState writes.
            // The default of 1 for the interval applies only when that key is absent.
            idFromIntent = icicle.getLong(GoalId, -1);
            goal.id = idFromIntent;
            currentInterval = icicle.getInt(CurrentInterval, 1);
            editMode = icicle.getBoolean(IsEditMode, false);
        } else {
            Intent intent = getActivity().getIntent();
            // A GoalId extra puts the fragment in edit mode even if no row with that id exists.
            if ((intent != null) && (intent.getExtras() != null) && (intent.getExtras().containsKey(GoalId))) {
                editMode = true;
                idFromIntent = intent.getLongExtra(GoalId, -1);
                Cursor cur = getActivity().getContentResolver().query(MatDbProvider.LOCALDIR_URI, null, "_id=?", new String[]{Long.toString(idFromIntent)}, null);
                // An empty cursor is closed and treated like a null one, so the else branch below
                // builds a new goal with id -1.
                if (cur != null && !cur.moveToFirst()) {
                    cur.close();
                    cur = null;
                }
                if (cur != null) {
                    // here we read the item from the db
                    version = cur.getLong(8);
                    try {
                        String json = cur.getString(2);
                        JSONObject obj = new JSONObject(json);
                        goal = new IntervalWorkout(activity, obj);
                        goal.id = idFromIntent;
                    } catch (Exception e) {
                        // Unreadable JSON still keeps the requested id, so a later save updates
                        // that row instead of inserting a new one.
                        goal = new IntervalWorkout(activity);
                        goal.addInterval(createDefaultInterval());
                        goal.id = idFromIntent;
                        e.printStackTrace();
                    } catch (StackOverflowError soe) {
                        soe.printStackTrace();
                    }
                    cur.close();
                } else {
                    goal = new IntervalWorkout(activity);
                    goal.addInterval(createDefaultInterval());
                    goal.id = -1;
                }
            } else {
                editMode = false;
                goal = new IntervalWorkout(activity);
                goal.addInterval(createDefaultInterval());
                goal.id = -1;
            }
        }
        if (goal == null) {
            goal = new IntervalWorkout(activity);
            goal.addInterval(createDefaultInterval());
            goal.id = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.goal_editor, container, false);

        titleEdit = (TextInputEditText)v.findViewById(R.id.goaltitle);
        titleEdit.setOnClickListener(this);

        ImageView goalIcon = (ImageView)v.findViewById(R.id.icon);
        // The goal icon is hidden in this editor; the sport icon is used instead.
        goalIcon.setVisibility(View.GONE);

        sportIcon = (ImageView)v.findViewById(R.id.planType);
        sportIcon.setOnClickListener(this);

        goalView = (GoalView)v.findViewById(R.id.trainingView);

        saveButton = (Button)v.findViewById(R.id.action);
        // editMode is already set by onCreate, so the button label matches what the action click
        // will do.
        if (editMode) {
            saveButton.setText(R.string.setp_delete);
        } else {
            saveButton.setText(R.string.CANCEL);
        }
        saveButton.setOnClickListener(this);
        Button generateButton = (Button)v.findViewById(R.id.generate);
        generateButton.setOnClickListener(this);

        intervalList = (SnappyRecyclerView)v.findViewById(R.id.intervallist);
        layoutManager = new SnappyLinearLayoutManager(activity);
        intervalList.setLayoutManager(layoutManager);
        // Scrolls to the selection restored in onCreate.
        intervalList.scrollToPosition(currentInterval);
        intervalList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, the selection is taken from the layout manager and passed
                // to AppHelpers.fillGoalView.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // findLastVisibleItemPosition returns -1 when no item is visible, so
                        // fillGoalView would then receive 0.
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        currentInterval = lastVisible;
                        AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
                        break;
                }
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (this) {
        }
        // An open title dialog is dismissed on pause without applying its text.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (this) {
            ActivityTracker.getInstance(activity.getApplicationContext());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The goal is saved as JSON text produced by
        // toJsonObject and rebuilt through the JSON constructor.
        outState.putCharSequence(GoalJson, goal.toJsonObject().toString());
        outState.putLong(GoalId, goal.id);
        outState.putInt(CurrentInterval, currentInterval);
        outState.putLong(Version, version);
        outState.putBoolean(IsEditMode, editMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSportTypeChanged(int newType, int which) {
        // updateUi builds a new adapter, so every row is bound again for the new sport before the
        // goal view is redrawn.
        goal.sportNumber = newType;
        updateUi();
        AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the OK button copies the dialog text into goal.title and the title field. Cancel
        // leaves both unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EditText edit = (EditText) dialogView.findViewById(R.id.editTextDialogUserInput);
            goal.title = edit.getText().toString();
            if (goal.title.isEmpty()) {
                titleEdit.setText("");
            } else {
               titleEdit.setText(goal.title);
            }
        }
    }

    /**
     * Redraws the goal view for the current selection. PickerOkListener calls this after it
     * changes an interval's limits.
     */
    public final void updateGoalView() {
        AppHelpers.fillGoalView(activity, goalView, goal, currentInterval + 1);
    }
}
