/*
 * Shows one installed workout goal as its title and a list of interval rows, and lets the user
 * edit the goal or make it the active one. onCreate loads the goal by the ID in the hosting
 * activity's intent, deserializing it from a database blob, or starts an empty goal when no ID is
 * given. showGoal rebuilds the rows from mUserGoal whenever the view is created or
 * onActivityResult adds, replaces or removes an interval. The DataHub reference is taken in
 * onResume and dropped in onPause, so the select button depends on the fragment being resumed.
 */
package com.mivatec.fragments.goals.installed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.IApplicationData;
import com.mivatec.R;
import com.mivatec.activity.GoalEditActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.datahub.DataHub;
import com.mivatec.goals.Interval;
import com.mivatec.goals.UserGoal;
import com.mivatec.utils.WorkoutFormater;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class GoalDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code under which interval edits come back to onActivityResult.
     */
    public static final int REQUESTCODE = 1;
    private TextView mGoalNameTextview;
    private LinearLayout mGoalsInstalledContainer;
    private Button mEditButton;
    private Button mSelectButton;
    private UserGoal mUserGoal;
    private WorkoutFormater mWorkoutFormater;
    private LinearLayout mAddIntervall;
    private DataHub mDataHub;
    /**
     * List position taken from the starting intent and forwarded unchanged to the edit screen.
     */
    private int mGoalListPosition;

    public static GoalDetailsFragment newInstance(int index) {
        GoalDetailsFragment f = new GoalDetailsFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Falls back to 0 when no index argument was set.
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getActivity().getIntent();
        if (startIntent.getExtras() != null && startIntent.getExtras().containsKey("ID")) {
            // create fragment from given intent
            long ID = startIntent.getExtras().getLong("ID");
            mGoalListPosition = startIntent.getExtras().getInt("GoalListPos");
            // The row is matched by _id, and column 7 of the result is expected to hold the
            // serialized goal.
            Cursor cursor = getActivity().getContentResolver().query(MatDbProvider.GOALINSTALLED_ITEM_URI, null, "_id=?",
                    new String[]{Long.toString(ID)}, null);
            if (cursor != null) {
                // If the query returns no rows, moveToFirst fails and the getBlob call throws
                // inside the try, so mUserGoal stays null and the screen shows no intervals.
                cursor.moveToFirst();
                ByteArrayInputStream byteArrayBlob = null;
                ObjectInputStream input = null;
                try {
                    byteArrayBlob = new ByteArrayInputStream(cursor.getBlob(7));
                    input = new ObjectInputStream(byteArrayBlob);
                    // Any failure here, including a StackOverflowError from deeply nested
                    // serialized data, is only logged; setId and finish run only after a
                    // successful read, and on failure mUserGoal stays null and showGoal draws
                    // nothing.
                    mUserGoal = (UserGoal) input.readObject();
                    mUserGoal.setId(ID);
                    mUserGoal.finish(getActivity());
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (StackOverflowError ex) {
                    ex.printStackTrace();
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (byteArrayBlob != null) {
                        try {
                            byteArrayBlob.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }

        } else {
            // create empty User-Goal
            mUserGoal = new UserGoal();
        }
        // Created in onCreate so the formatter exists before onCreateView calls showGoal.
        mWorkoutFormater = new WorkoutFormater(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.goaldetails_fragment, container, false);

        mGoalNameTextview = (TextView) view.findViewById(R.id.goalname_textview);
        mGoalsInstalledContainer = (LinearLayout) view.findViewById(R.id.goalsinstalled_container);
        mEditButton = (Button) view.findViewById(R.id.editgoal_button);
        mEditButton.setOnClickListener(this);
        mSelectButton = (Button) view.findViewById(R.id.selectgoal_button);
        mSelectButton.setOnClickListener(this);

        showGoal();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTrackDataHub();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTrackDataHub();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent theResult) {
        // A null result intent is ignored for every request and result code.
        if (theResult != null) {
            if (requestCode == REQUESTCODE) {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle data = theResult.getExtras();
                    Interval intervall = (Interval) data.getSerializable("Interval");
                    int listPos = data.getInt("ListPos");

                    // ListPos -1 means the interval is appended, and an in-range index replaces
                    // that interval. With three intervals, ListPos 1 replaces the second, while 3
                    // or -2 is ignored.
                    if ((mUserGoal != null) && (listPos == -1)) {
                        if (!mUserGoal.addIntervall(intervall)) {
                            // addIntervall returning false means the goal did not take the new
                            // interval; the list is redrawn either way.
                            Toast.makeText(getActivity(), R.string.Maximum_of_100_intervals_reached, Toast.LENGTH_SHORT).show();
                        }
                        showGoal();

                    } else if ((mUserGoal != null) && (listPos >= 0) && (listPos < mUserGoal.getNumberIntervals())) {
                        mUserGoal.setInterval(listPos, intervall);
                        showGoal();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A canceled result that carries a valid position removes that interval, so
                    // the edit screen can delete an interval by cancelling.
                    int listPos = theResult.getExtras().getInt("ListPos");

                    if ((mUserGoal != null) && (listPos >= 0) && (listPos < mUserGoal.getNumberIntervals())) {
                        mUserGoal.removeInterval(listPos);
                        showGoal();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, theResult);
    }

    private void showGoal() {
        if (mUserGoal != null) {
            // The title is set only when it is non-empty, so an untitled goal keeps the layout's
            // default text.
            if ((mUserGoal.getGoalTitle() != null) && (!mUserGoal.getGoalTitle().equalsIgnoreCase(""))) {
                mGoalNameTextview.setText(mUserGoal.getGoalTitle());
            }
            // All rows are removed first, so repeated calls rebuild the list rather than append to
            // it.
            mGoalsInstalledContainer.removeAllViews();

            LayoutInflater inflater = getActivity().getLayoutInflater();
            for (int i = 0; i < mUserGoal.getNumberIntervals(); i++) {
                Interval intervall = mUserGoal.getIntervall(i);
                View view = inflater.inflate(R.layout.goalintervall_listitem, mGoalsInstalledContainer, false);
                view.setOnClickListener(this);
                // Each row's view ID is its zero-based interval index.
                view.setId(i);
                TextView nameTextview = (TextView) view.findViewById(R.id.intervallistitem_name);
                TextView sizeTextview = (TextView) view.findViewById(R.id.intervallistitem_size);
                TextView speedTextview = (TextView) view.findViewById(R.id.intervallistitem_speed);

                if ((intervall.getName() != null) && (!intervall.getName().isEmpty())) {
                    nameTextview.setText(intervall.getName());
                } else {
                    // Unnamed intervals are labeled by their one-based position, so the third row
                    // reads "Interval 3".
                    nameTextview.setText(getResources().getString(R.string.Interval) + " " + (i + 1));
                }

                if (intervall.getType() == Interval.Type.DISTANCE) {
                    sizeTextview.setText(mWorkoutFormater.formatDistance(intervall.getSize(), true));
                } else {
                    // For non-distance intervals the size is a duration, truncated to a long
                    // before formatting.
                    sizeTextview.setText(mWorkoutFormater.formatDuration((long) intervall.getSize()));
                }

                if (intervall.getIndication() == Interval.Indication.ABSOLUTE) {
                    String speedText = mWorkoutFormater.formatSpeed(intervall.getSpeedMin(), true) + " "
                            + getString(R.string.interval_to) + " "
                            + mWorkoutFormater.formatSpeed(intervall.getSpeedMax(), true);
                    speedTextview.setText(speedText);
                } else {
                    // The speed preset's ordinal indexes the string array, so the array entries
                    // must stay in the same order as the enum constants.
                    String speedText = getResources().getStringArray(R.array.intervall_speed_entries)[intervall.getSpeed().ordinal()];
                    speedTextview.setText(speedText);
                }

                view.setTag(intervall);
                view.setOnClickListener(this);
                mGoalsInstalledContainer.addView(view);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editgoal_button:
                Intent intent = new Intent(getActivity(), GoalEditActivity.class);
                intent.putExtra("GoalListPos", mGoalListPosition);
                // The goal is passed whole as an extra, so interval changes made on this screen go
                // along with it.
                intent.putExtra("Goal", mUserGoal);
                startActivity(intent);
                break;

            case R.id.selectgoal_button:
                if (mUserGoal == null) {
                    break;
                }
                // Sends the goal's ID through the DataHub, then returns to MainActivity with
                // CLEAR_TOP so the activities above it close, and finishes this one.
                mDataHub.sendSetGoalId(mUserGoal.getId());
                Intent myIntent = new Intent(getActivity(), MainActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                getActivity().finish();
                break;
        }
    }

    private synchronized void resumeTrackDataHub() {
        // The application must implement IApplicationData, or this cast throws.
        IApplicationData ad = (IApplicationData) getActivity().getApplication();
        mDataHub = ad.getDataHub();
    }

    private synchronized void pauseTrackDataHub() {
        // While the fragment is paused mDataHub is null, so sendSetGoalId in onClick depends on
        // clicks arriving only while it is resumed.
        mDataHub = null;
    }

}
