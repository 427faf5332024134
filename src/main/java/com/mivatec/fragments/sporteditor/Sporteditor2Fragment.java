/*
 * Edits the four speed thresholds and the speed-or-pace mode of one sport, showing each value as
 * formatted text and changing it through dialogs. loadSport copies stored values from preferences
 * into speeds and paceMode. Dialog callbacks then change them: onValueChanged for one threshold,
 * onValuesChanged for the mode and onSportTypeChanged for another sport. saveSport writes them
 * back when the user leaves with the cancel button or switches sport. Every dialog is shown under
 * the tag DIALOG with this fragment as its target, and no new dialog opens while one is present.
 * Instance state carries the working copy across recreation, so unsaved edits survive.
 */
package com.mivatec.fragments.sporteditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.mivatec.R;
import com.mivatec.services.backup.ConstraintsSyncWorker;

import app.sync2.SportsBackup;

import app.workout2.SportTypes;
import app.workout2.SportThresholds;
import app.workout2.UnitFormatter;

import app.dialog.ArrayChoiceDialog;
import app.dialog.OnSportTypeSelectedListener;
import app.dialog.OnValueChangedListener;
import app.dialog.OnValuesChangedListener;
import app.dialog.SportTypeDialog;
import app.dialog.SpeedPaceDialogFragment;

public class Sporteditor2Fragment extends Fragment implements View.OnClickListener, OnSportTypeSelectedListener, OnValuesChangedListener, OnValueChangedListener {

    /**
     * Thresholds 0 to 3, read by loadSport from the too-slow, slow/steady, steady/fast and
     * too-fast getters. onCreate may replace this array with the one saved in instance state.
     */
    public double[] speeds = new double[4];

    public boolean paceMode;

    /**
     * Passed to SportTypes.wrapById to reach the stored settings; sportNameId is a string resource
     * id that refreshViews shows in nameInput.
     */
    public int sportnumber;
    public int sportNameId;

    public SharedPreferences preferences;

    public UnitFormatter unitFormatter;

    public TextView speedView3, speedView2, speedView1, speedView0;
    public TextInputEditText nameInput, modeInput;

    /**
     * Replaces one threshold by index. A missing array or an index outside 0 to 3 is ignored, so a
     * bad index cannot throw here.
     */
    @Override
    public final void onValueChanged(double newValue, int which) {
        if (speeds == null || which < 0 || which >= speeds.length)
            return;
        speeds[which] = newValue;
        refreshViews();
    }

    /**
     * Reads the stored thresholds and mode for the sport through its SportThresholds wrapper into
     * the working fields. It does not touch the views, so callers refresh afterwards.
     */
    public final void loadSport(int sportnumber) {
        SportThresholds wrapper = SportTypes.wrapById(sportnumber);
        speeds[0] = wrapper.getTooSlowSpeed(preferences);
        speeds[1] = wrapper.getSlowSteadySpeed(preferences);
        speeds[2] = wrapper.getSteadyFastSpeed(preferences);
        speeds[3] = wrapper.getTooFastSpeed(preferences);
        paceMode = wrapper.isPaceType(preferences);
        sportNameId = wrapper.sportType;
    }

    /**
     * Compares each working value with the stored one and writes only those that differ, so an
     * unchanged sport does not update the backup date. The doubles are compared exactly, so any
     * difference, even in the last bit, counts as a change.
     */
    public final void saveSport(int sportnumber) {
        SportThresholds wrapper = SportTypes.wrapById(sportnumber);
        boolean hasChanged = false;

        if (wrapper.getTooSlowSpeed(preferences) != speeds[0]) {
            wrapper.setTooSlowSpeed(preferences, speeds[0]);
            hasChanged = true;
        }

        if (wrapper.getSlowSteadySpeed(preferences) != speeds[1]) {
            wrapper.setSlowSteadySpeed(preferences, speeds[1]);
            hasChanged = true;
        }

        if (wrapper.getSteadyFastSpeed(preferences) != speeds[2]) {
            wrapper.setSteadyFastSpeed(preferences, speeds[2]);
            hasChanged = true;
        }

        if (wrapper.getTooFastSpeed(preferences) != speeds[3]) {
            wrapper.setTooFastSpeed(preferences, speeds[3]);
            hasChanged = true;
        }

        if (wrapper.isPaceType(preferences) != paceMode) {
            wrapper.setPaceType(preferences, paceMode);
            hasChanged = true;
        }

        if (hasChanged) {
            SportsBackup.updateBackupDate(getContext());
        }
    }

    /**
     * Rewrites the name, the mode and all four threshold texts from the working fields. In pace
     * mode the same stored values are formatted as paces instead of speeds.
     */
    public final void refreshViews() {
        nameInput.setText(sportNameId);

        if (paceMode) {
            modeInput.setText(R.string.type_pace);
            speedView3.setText(unitFormatter.formatSpeedAsPace(speeds[3], true));
            speedView2.setText(unitFormatter.formatSpeedAsPace(speeds[2], true));
            speedView1.setText(unitFormatter.formatSpeedAsPace(speeds[1], true));
            speedView0.setText(unitFormatter.formatSpeedAsPace(speeds[0], true));
        } else {
            modeInput.setText(R.string.type_speed);
            speedView3.setText(unitFormatter.formatSpeed(speeds[3], true));
            speedView2.setText(unitFormatter.formatSpeed(speeds[2], true));
            speedView1.setText(unitFormatter.formatSpeed(speeds[1], true));
            speedView0.setText(unitFormatter.formatSpeed(speeds[0], true));
        }
    }

    @Override
    public final void onValuesChanged(int newVal, int index) {
        // Any nonzero choice selects pace mode and zero selects speed.
        paceMode = newVal != 0;
        refreshViews();
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        // Each dialog branch first looks for a fragment tagged DIALOG, so repeated taps cannot
        // stack dialogs.
        if (id == R.id.name2) {
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentByTag("DIALOG");
            if (fragment != null) {
                // a dialog is already showing
                return;
            }
            SportTypeDialog dialog2 = SportTypeDialog.newInstance();
            dialog2.setTargetFragment(this, 234);
            dialog2.currentType = 23;
            dialog2.show(fm, "DIALOG");
        } else if (id == R.id.pace2) {
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentByTag("DIALOG");
            if (fragment != null) {
                // a dialog is already showing
                return;
            }
            ArrayChoiceDialog dialog2 = new ArrayChoiceDialog();
            Bundle args = new Bundle();
            args.putInt("num", 234);
            dialog2.setArguments(args);
            dialog2.setTargetFragment(this, 234);
            dialog2.tagId = 23;
            dialog2.show(fm, "DIALOG");
        } else if (id == R.id.imageButton4) {
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentByTag("DIALOG");
            if (fragment != null) {
                // a dialog is already showing
                return;
            }
            SpeedPaceDialogFragment df = SpeedPaceDialogFragment.newInstance(speeds,
                    3, paceMode);
            df.setTargetFragment(this, 234);
            df.show(fm, "DIALOG");
        } else if (id == R.id.imageButton3) {
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentByTag("DIALOG");
            if (fragment != null) {
                // a dialog is already showing
                return;
            }
            SpeedPaceDialogFragment df = SpeedPaceDialogFragment.newInstance(speeds,
                    2, paceMode);
            df.setTargetFragment(this, 234);
            df.show(fm, "DIALOG");
        } else if (id == R.id.imageButton2) {
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentByTag("DIALOG");
            if (fragment != null) {
                // a dialog is already showing
                return;
            }
            SpeedPaceDialogFragment df = SpeedPaceDialogFragment.newInstance(speeds,
                    1, paceMode);
            df.setTargetFragment(this, 234);
            df.show(fm, "DIALOG");
        } else if (id == R.id.imageButton1) {
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentByTag("DIALOG");
            if (fragment != null) {
                // a dialog is already showing
                return;
            }
            SpeedPaceDialogFragment df = SpeedPaceDialogFragment.newInstance(speeds,
                    0, paceMode);
            df.setTargetFragment(this, 234);
            df.show(fm, "DIALOG");
        } else if (id == R.id.restore2) {
            // Restore clears the sport's stored settings, reloads whatever the wrapper then
            // returns and updates the backup date directly, since saveSport is not called on this
            // path.
            int sportnumber = this.sportnumber;
            SportThresholds wrapper = SportTypes.wrapById(sportnumber);
            wrapper.clearSettings(preferences);
            loadSport(sportnumber);
            SportsBackup.updateBackupDate(getContext());
            refreshViews();
        } else if (id == R.id.cancel2) {
            // The working copy is saved first. A sync of the sports data is then queued with the
            // application context, which outlives the activity that is finished next.
            saveSport(sportnumber);
            Context context = getContext();
            if (context != null) {
                ConstraintsSyncWorker.enqueueSync(context.getApplicationContext(), true, new String[]{"sports"});
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();

        unitFormatter = new UnitFormatter(activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(
                activity);

        // A saved bundle is preferred over preferences, so edits that were not yet saved survive
        // recreation. Otherwise the last edited sport, or 0 if none is recorded, is loaded.
        if (savedInstanceState != null) {
            sportNameId = savedInstanceState.getInt("mLocalSportNameId");
            speeds = savedInstanceState.getDoubleArray("mLocalSpeed");
            paceMode = savedInstanceState.getBoolean("mLocalIsPacetype");
            sportnumber = savedInstanceState.getInt("mLocalSportnumber");
        } else {
            sportnumber = preferences.getInt(
                    "Sporteditor_LASTSPORTNUMBER", 0);
            loadSport(sportnumber);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Only binds views and click listeners; onResume fills in the texts through refreshViews.
        View v = inflater.inflate(R.layout.fragment_sporteditor2, container, false);

        nameInput = v.findViewById(R.id.name2);
        modeInput = v.findViewById(R.id.pace2);
        nameInput.setOnClickListener(this);
        modeInput.setOnClickListener(this);

        // imageButton4 to imageButton1 and speed4 to speed1 map to threshold indexes 3 down to 0.
        ImageButton button3 = v.findViewById(R.id.imageButton4);
        ImageButton button2 = v.findViewById(R.id.imageButton3);
        ImageButton button1 = v.findViewById(R.id.imageButton2);
        ImageButton button0 = v.findViewById(R.id.imageButton1);

        button3.setOnClickListener(this);
        button2.setOnClickListener(this);
        button1.setOnClickListener(this);
        button0.setOnClickListener(this);

        speedView3 = v.findViewById(R.id.speed4);
        speedView2 = v.findViewById(R.id.speed3);
        speedView1 = v.findViewById(R.id.speed2);
        speedView0 = v.findViewById(R.id.speed1);

        Button btn = v.findViewById(R.id.restore2);
        btn.setOnClickListener(this);
        btn = v.findViewById(R.id.cancel2);
        btn.setOnClickListener(this);

        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshViews();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate, or restored state is lost.
        outState.putInt("mLocalSportNameId", sportNameId);
        outState.putDoubleArray("mLocalSpeed", speeds);
        outState.putBoolean("mLocalIsPacetype", paceMode);
        outState.putInt("mLocalSportnumber", sportnumber);
    }

    @Override
    public final void onSportTypeChanged(int newType, int distance) {
        // The current sport is saved before the switch so its edits are kept. The new one is then
        // loaded and recorded as the last edited sport for the next onCreate.
        saveSport(sportnumber);
        sportnumber = newType;

        loadSport(sportnumber);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Sporteditor_LASTSPORTNUMBER", sportnumber);
        editor.apply();

        refreshViews();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }
}
