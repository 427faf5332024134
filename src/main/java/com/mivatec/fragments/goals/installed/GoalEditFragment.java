/*
 * Lets the user build a goal made of intervals, name it, and save, update or delete it through the
 * goals content provider. The UserGoal in mUserGoal is the single working copy. onCreate takes it
 * from saved state, from the host activity's "Goal" intent extra, or creates a fresh one, and
 * onSaveInstanceState writes it back as Java-serialized bytes. showGoal rebuilds the interval rows
 * from that object after every change and on resume. onActivityResult merges interval edits
 * returned under REQUESTCODE, and onClick handles save, cancel, delete, row checkboxes and the
 * repeat action.
 */
package com.mivatec.fragments.goals.installed;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.goals.Interval;
import com.mivatec.goals.UserGoal;
import com.mivatec.utils.WorkoutFormater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * GoalEditFragment: Gibt dem User die Moeglichkeit neue Trainings Ziele zu erstellen und abzuspeichern
 */
public class GoalEditFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = GoalEditFragment.class.getCanonicalName();
    /**
     * Request code that an interval result must carry; onActivityResult ignores every other code.
     */
    public static final int REQUESTCODE = 1;
    /**
     * True when onCreate built an empty UserGoal instead of receiving one. It hides the delete
     * button and is kept across recreation through the saved bundle.
     */
    private boolean mIsNewGoal = false;

    private LinearLayout mAddIntervall;
    private LinearLayout mRepeateInterval;
    private EditText mGoalNameTextview;
    private UserGoal mUserGoal;
    /**
     * Position read from the "GoalListPos" intent extra; onSaveInstanceState does not write it to
     * the saved bundle.
     */
    private int mGoalListPosition;
    private LinearLayout mGoalsInstalledContainer;
    private Button mSaveButton;
    private Button mCancelButton;
    private Button mDeleteButton;
    private WorkoutFormater mWorkoutFormater;

    /**
     * Create a new instance of GoalEditFragment, providing "index"
     * as an argument.
     */
    public static GoalEditFragment newInstance(int index) {
        GoalEditFragment f = new GoalEditFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Returns the value given to newInstance, or 0 when the bundle has no "index". The
        // fragment needs an arguments bundle, because getArguments returns null without one.
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle wins over the intent, so edits made before recreation are not replaced by
        // the goal the activity was launched with.
        if (savedInstanceState != null) {
            mIsNewGoal = savedInstanceState.getBoolean("mIsNewGoal", false);
            if(savedInstanceState.containsKey("mUserGoal")) {
                // User war gezwungen die App zu verlassen und kehrt zurueck
                byte[] serializable = savedInstanceState.getByteArray("mUserGoal");
                if(serializable != null) {
                    try {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializable);
                        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                        // If reading fails, the exception is only logged and mUserGoal stays null;
                        // showGoal then draws nothing.
                        mUserGoal = (UserGoal) objectInputStream.readObject();
                        objectInputStream.close();
                        byteArrayInputStream.close();
                    } catch (Exception e) {
                        Log.v(TAG, e.getMessage());
                    }
                }
            }
        } else {
            // Ersatzweise werden die Daten der aufrufenden Activity verwertet
            Intent intent = getActivity().getIntent();
            // A "Goal" extra means an existing goal is being edited; without it an empty goal is
            // created and flagged as new.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("Goal")) {
                mGoalListPosition = intent.getExtras().getInt("GoalListPos");
                mUserGoal = (UserGoal) intent.getSerializableExtra("Goal");
                mIsNewGoal = false;
            } else {
                mUserGoal = new UserGoal();
                mIsNewGoal = true;
            }
        }

        // Built here because it needs the attached activity, which getActivity cannot supply while
        // the fragment is being constructed.
        mWorkoutFormater = new WorkoutFormater(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.goalcreate_fragment, container, false);

        mAddIntervall = (LinearLayout) view.findViewById(R.id.addintervall_linearlayout);
        mAddIntervall.setOnClickListener(this);
        mRepeateInterval = (LinearLayout) view.findViewById(R.id.repeate_selected_interval_linearlayout);
        mRepeateInterval.setOnClickListener(this);

        mGoalNameTextview = (EditText) view.findViewById(R.id.goalname_autoCompleteTextView);
        // Each edit is copied into mUserGoal at once, so the save handler and onSaveInstanceState
        // read the title from the goal object, not from the view.
        mGoalNameTextview.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(final Editable text) {
                String strText = text.toString();
                // An empty field clears the title in the goal.
                if (!strText.equalsIgnoreCase("")) {
                    mUserGoal.setGoalTitle(strText);
                } else {
                    mUserGoal.setGoalTitle("");
                }
            }
        });

        mGoalsInstalledContainer = (LinearLayout) view.findViewById(R.id.goalsinstalled_container);

        mSaveButton = (Button) view.findViewById(R.id.savegoal_button);
        mSaveButton.setOnClickListener(this);
        mCancelButton = (Button) view.findViewById(R.id.cancelgoal_button);
        mCancelButton.setOnClickListener(this);

        mDeleteButton = (Button) view.findViewById(R.id.deletegoal_button);
        mDeleteButton.setOnClickListener(this);

        // A new goal has no stored row yet, so delete is hidden for it.
        if (mIsNewGoal) {
            mDeleteButton.setVisibility(View.GONE);
        } else {
            mDeleteButton.setVisibility(View.VISIBLE);
        }

        // Fills the newly inflated views from mUserGoal, which onCreate has already set.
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
        // Redraws each time the fragment comes back to the foreground. Repeated calls are harmless
        // because showGoal removes all rows before adding them.
        showGoal();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads when savedInstanceState is non-null.
        outState.putBoolean("mIsNewGoal", mIsNewGoal);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(mUserGoal);
            objectOutputStream.flush();
            // Closing the object stream flushes its remaining data into the byte stream, so
            // toByteArray afterwards returns the whole serialized goal.
            objectOutputStream.close();
            byteArrayOutputStream.close();
            outState.putByteArray("mUserGoal", byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUESTCODE results with an intent are handled, and "ListPos" picks the action. On
        // OK, -1 appends the returned interval and a valid index replaces that interval. On
        // CANCELED, a valid index removes it. An index out of range, such as 5 for a goal with 3
        // intervals, changes nothing.
        if ((data != null) && (requestCode == REQUESTCODE)) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                Interval interval = (Interval) bundle.getSerializable("Interval");
                int listPos = bundle.getInt("ListPos");
                if ((mUserGoal != null) && (listPos == -1)) {
                    // ein Intervall hinzufuegen
                    if (!mUserGoal.addIntervall(interval)) {
                        // addIntervall returns false when the goal takes no more intervals; the
                        // toast reports it and the list is redrawn unchanged.
                        Toast.makeText(getActivity(), R.string.Maximum_of_100_intervals_reached, Toast.LENGTH_SHORT).show();
                    }
                    showGoal();
                } else if ((mUserGoal != null) && (listPos >= 0) && (listPos < mUserGoal.getNumberIntervals())) {
                    // dieses Intervall wird aktualisiert
                    mUserGoal.setInterval(listPos, interval);
                    showGoal();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                int listPos = data.getExtras().getInt("ListPos");
                if ((mUserGoal != null) && (listPos >= 0) && (listPos < mUserGoal.getNumberIntervals())) {
                    mUserGoal.removeInterval(listPos);
                    showGoal();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showGoal() {
        Interval interval;
        View subMenueItemView;

        if (mUserGoal != null) {

            // A null or empty title leaves the text field as it is instead of blanking it.
            if ((mUserGoal.getGoalTitle() != null) && (!mUserGoal.getGoalTitle().equalsIgnoreCase(""))) {
                mGoalNameTextview.setText(mUserGoal.getGoalTitle());
            }

            // Rows are rebuilt from scratch on every call, so the view follows the interval list
            // after adds, replacements and removals.
            mGoalsInstalledContainer.removeAllViews();

            LayoutInflater inflater = getActivity().getLayoutInflater();

            for (int j = 0; j < mUserGoal.getNumberIntervals(); j++) {
                interval = mUserGoal.getIntervall(j);
                subMenueItemView = inflater.inflate(R.layout.goalintervall_listitem, mGoalsInstalledContainer, false);
                CheckBox intervalSelected = (CheckBox) subMenueItemView.findViewById(R.id.interval_selected_checkBox);
                intervalSelected.setVisibility(View.VISIBLE);
                intervalSelected.setOnClickListener(this);
                // The checkbox shows the interval's checked flag, which the checkbox case in
                // onClick updates and the repeat action reads.
                intervalSelected.setChecked(interval.isChecked());

                // The row's id is the interval index and its tag is the Interval itself. onClick
                // uses the tag to ignore row clicks, and the checkbox case reaches the interval
                // through its parent's tag.
                subMenueItemView.setId(j);
                TextView intervallItemName = (TextView) subMenueItemView.findViewById(R.id.intervallistitem_name);
                TextView intervalItemSize = (TextView) subMenueItemView.findViewById(R.id.intervallistitem_size);
                TextView intervalItemSpeed = (TextView) subMenueItemView.findViewById(R.id.intervallistitem_speed);

                if ((interval.getName() != null) && (!interval.getName().isEmpty())) {
                    intervallItemName.setText(interval.getName());
                } else {
                    // Unnamed intervals get a label from their 1-based position; for example, j =
                    // 2 shows the Interval string followed by 3.
                    intervallItemName.setText(getResources().getString(R.string.Interval)
                            + " " + (j + 1));
                }

                // Size is a distance for DISTANCE intervals. Every other type is shown as a
                // duration, with the size cast to long before formatting.
                if (interval.getType() == Interval.Type.DISTANCE) {
                    intervalItemSize.setText(mWorkoutFormater.formatDistance(interval.getSize(), true));
                } else {
                    intervalItemSize.setText(mWorkoutFormater.formatDuration((long) interval.getSize()));
                }

                // ABSOLUTE intervals show a min-to-max speed range. Otherwise the speed enum's
                // ordinal indexes the string array, so the array entries must follow the enum
                // order.
                if (interval.getIndication() == Interval.Indication.ABSOLUTE) {
                    intervalItemSpeed.setText(mWorkoutFormater.formatSpeed(interval.getSpeedMin(), true)
                            + " " + getString(R.string.interval_to) + " "
                            + mWorkoutFormater.formatSpeed(interval.getSpeedMax(), true));
                } else {
                    String entries[] = getResources().getStringArray(R.array.intervall_speed_entries);
                    intervalItemSpeed.setText(entries[interval.getSpeed().ordinal()]);
                }
                subMenueItemView.setTag(interval);
                subMenueItemView.setOnClickListener(this);
                mGoalsInstalledContainer.addView(subMenueItemView);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Interval rows carry an Interval tag and the buttons, checkboxes and layouts do not, so
        // this test separates row clicks from the rest.
        if (view.getTag() instanceof Interval) {
            // Klicks auf Intervall-Eintraege werden ignoriert
            return;
        }

        switch (view.getId()) {
            case R.id.savegoal_button:
                // Saving needs at least one interval and a non-empty title. Each missing part gets
                // its own toast and leaves the editor open.
                if (mUserGoal.getNumberIntervals() > 0) {
                    if ((mUserGoal.getGoalTitle() != null) && (!mUserGoal.getGoalTitle().equalsIgnoreCase(""))) {
                        // finish runs before serialization, so the stored bytes include whatever
                        // it changes on the goal.
                        mUserGoal.finish(getActivity());

                        try {
                            ContentValues contentValues = new ContentValues();
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                            objectOutputStream.writeObject(mUserGoal);
                            objectOutputStream.flush();
                            objectOutputStream.close();
                            byteArrayOutputStream.close();
                            // The whole goal is stored as serialized bytes, with the title and the
                            // goal type's ordinal in separate columns.
                            contentValues.put("goal", byteArrayOutputStream.toByteArray());
                            contentValues.put("title", mUserGoal.getGoalTitle());
                            contentValues.put("type", mUserGoal.getGoalType().ordinal());

                            // An id of -1 marks a goal with no database row, so it is inserted;
                            // any other id updates the row with that _id.
                            if (mUserGoal.getId() == -1) {
                                getActivity().getContentResolver().insert(MatDbProvider.GOALINSTALLED_ITEM_URI, contentValues);
                            } else {
                                getActivity().getContentResolver().update(
                                        MatDbProvider.GOALINSTALLED_ITEM_URI,
                                        contentValues,
                                        "_id=?",
                                        new String[]{Long.toString(mUserGoal.getId())});
                            }
                            // Navigation up happens only after the insert or update call; when
                            // serialization throws, the editor stays open.
                            NavUtils.navigateUpFromSameTask(getActivity());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.Goal_name_must_not_be_empty, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.Goal_has_no_interval, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cancelgoal_button:
                NavUtils.navigateUpFromSameTask(getActivity());
                break;
            case R.id.deletegoal_button:
                // A goal with id -1 has no row to delete, so the click then does nothing.
                if (mUserGoal.getId() != -1) {
                    getActivity().getContentResolver().delete(
                            MatDbProvider.GOALINSTALLED_ITEM_URI,
                            "_id=?",
                            new String[]{Long.toString(mUserGoal.getId())});
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
                break;
            case R.id.interval_selected_checkBox:
                CheckBox checkBox = (CheckBox) view;
                // Both branches copy the checkbox state to the Interval tagged on the row. This
                // only works while the checkbox's direct parent is the row's RelativeLayout root.
                if (checkBox.isChecked()) {
                    if (checkBox.getParent() instanceof RelativeLayout) {
                        RelativeLayout intervalLayout = (RelativeLayout) checkBox.getParent();
                        if (intervalLayout.getTag() != null && intervalLayout.getTag() instanceof Interval) {
                            ((Interval) intervalLayout.getTag()).setChecked(true);
                        }
                    }
                } else {
                    if (checkBox.getParent() instanceof RelativeLayout) {
                        RelativeLayout intervalLayout = (RelativeLayout) checkBox.getParent();
                        if (intervalLayout.getTag() != null && intervalLayout.getTag() instanceof Interval) {
                            ((Interval) intervalLayout.getTag()).setChecked(false);
                        }
                    }
                }
                break;
            case R.id.repeate_selected_interval_linearlayout:
                // The count is taken once, so only intervals present before the loop are copied
                // and appended clones are not visited again. For example, A (checked), B, C
                // (checked) become A, B, C, A', C'.
                int anzIntervals = mUserGoal.getNumberIntervals();
                for (int i = 0; i < anzIntervals; i++) {
                    Interval interval = mUserGoal.getIntervall(i);
                    if (interval.isChecked()) {
                        if (!mUserGoal.addIntervall(interval.clone())) {
                            Toast.makeText(getActivity(), R.string.Maximum_of_100_intervals_reached, Toast.LENGTH_SHORT).show();
                            // This break leaves only the for loop, so showGoal below still redraws
                            // the clones added before the limit.
                            break;
                        }
                    }
                }
                showGoal();
                break;
        }
    }
}
