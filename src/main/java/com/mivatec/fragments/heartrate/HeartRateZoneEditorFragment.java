/*
 * Lets the user edit heart rate zones: a maximum heart rate plus four lower zone bounds held in
 * one HeartRateZones object, which onCreate loads from saved state or UserSettings and updateUI
 * shows as formatted text. Tapping a zone button opens a HeartRateZoneDialog whose allowed range
 * keeps that bound 10 bpm from its neighbours, and onPairSelected applies a value for the same
 * zone id after checking that range again. OK writes the zones to UserSettings, marks the backup
 * date and queues a sync, but only when hasChanged is set, and then closes the activity. Reset
 * recomputes the zones from an age and gender estimate, or shows a checklist when either is
 * missing.
 */
package com.mivatec.fragments.heartrate;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import app.dialog.HeartRateZoneDialog;
import app.dialog.OnPairSelectedListener;
import app.dialogs.ChecklistInfoDialogFragment;
import app.sensor.model.HeartRateZones;
import app.sync2.SportsBackup;
import app.workout.model.UserSettings;
import app.workout2.UnitFormatter;

import com.mivatec.R;
import com.mivatec.services.backup.ConstraintsSyncWorker;

public class HeartRateZoneEditorFragment extends Fragment implements View.OnClickListener, OnPairSelectedListener {
    public TextView zone5Text;
    public TextView zone4Text;
    public TextView zone3Text;
    public TextView zone2Text;
    public TextView zone1Text;
    public TextView restingHrText;
    /**
     * Becomes true when onPairSelected gets a value different from the current bound, even one its
     * range check then rejects, or when reset recalculates; it survives recreation through the
     * saved state, and OK stores the zones only when it is set.
     */
    public boolean hasChanged;
    /**
     * Edits made here keep maxHr above maxZoneLowBound above hardZoneLowBound above
     * modZoneLowBound above lightZoneLowBound, each gap at least 10 bpm, with lightZoneLowBound at
     * least 10.
     */
    public HeartRateZones zones;
    public UnitFormatter formatter;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Only wires the listeners and captures the text views; the texts are filled later by
        // updateUI from onResume, so those fields must not be read before this has run.
        View view = layoutInflater.inflate(R.layout.fragment_heartrate_zone_editor, container, false);
        ImageButton maxZoneButton = view.findViewById(R.id.zone5);
        maxZoneButton.setOnClickListener(this);
        ImageButton hardZoneButton = view.findViewById(R.id.zone4);
        hardZoneButton.setOnClickListener(this);
        ImageButton modZoneButton = view.findViewById(R.id.zone3);
        modZoneButton.setOnClickListener(this);
        ImageButton lightZoneButton = view.findViewById(R.id.zone2);
        lightZoneButton.setOnClickListener(this);
        ImageButton restZoneButton = view.findViewById(R.id.zone1);
        restZoneButton.setOnClickListener(this);

        Button okButton = view.findViewById(R.id.bt_ok);
        okButton.setOnClickListener(this);

        Button resetButton = view.findViewById(R.id.bt_reset);
        resetButton.setOnClickListener(this);

        zone5Text = view.findViewById(R.id.tv_zone5);
        zone4Text = view.findViewById(R.id.tv_zone4);
        zone3Text = view.findViewById(R.id.tv_zone3);
        zone2Text = view.findViewById(R.id.tv_zone2);
        zone1Text = view.findViewById(R.id.tv_zone1);
        restingHrText = view.findViewById(R.id.tv_resting);
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        formatter = new UnitFormatter(activity);
        PreferenceManager.getDefaultSharedPreferences(activity);

        // A recreated fragment restores the pending edit and its changed flag from the keys
        // written in onSaveInstanceState, falling back to 180 for maxHr when that key is absent.
        if (savedInstanceState != null) {
            int maxHr = savedInstanceState.getInt("maxHr", 180);
            String zonesString = savedInstanceState.getString("hrZonesString");
            zones = new HeartRateZones(maxHr, zonesString);

            hasChanged = savedInstanceState.getBoolean("mHasChanged");
        } else {
            // On a first start the stored settings are read, so nothing counts as changed yet and
            // OK simply closes.
            UserSettings settings = UserSettings.getInstance(activity);
            int maxHr = settings.getMaxHeartRate();
            String zonesString = settings.getHeartRateZones();
            zones = new HeartRateZones(maxHr, zonesString);
            hasChanged = false;
        }
    }

    public final void showZoneDialog(int manualEditZoneId, int minHr, int maxHr, int heartRate) {
        FragmentManager fm = getParentFragmentManager();
        // A dialog tagged DIALOG already on the parent manager means one is open, so a second tap
        // opens nothing.
        if (null != (fm.findFragmentByTag("DIALOG"))) {
            return;
        }
        HeartRateZoneDialog dialog = new HeartRateZoneDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("HRZ_ID", manualEditZoneId);
        bundle.putInt("HRZ_LOWER_HR_BOUND", minHr);
        bundle.putInt("HRZ_UPPER_HR_BOUND", maxHr);
        bundle.putInt("HRZ_HEARTRATE", heartRate);
        dialog.setArguments(bundle);
        // The HRZ_ID values 100 to 104 are the same ids that onPairSelected switches on.
        dialog.setTargetFragment(HeartRateZoneEditorFragment.this, 234);
        dialog.show(fm, "DIALOG");
    }

    //ON ZONE ITEM CLICKED by OnClickListener
    @Override
    public final void onClick(View v) {
        int heartRate;

        switch (v.getId()) {

            // Each zone button edits one bound within a range that leaves 10 bpm to the next bound
            // on either side; for zone 5 the ceiling is 255, so with maxZoneLowBound 170 the
            // dialog allows 180 to 255.
            case R.id.zone5:
                heartRate = zones.maxHr;
                showZoneDialog(100, /* minHr */zones.maxZoneLowBound + 10, /* maxHr */255, /* heartRate */heartRate);
                break;

            case R.id.zone4:
                heartRate = zones.maxZoneLowBound;
                // Example: hardZoneLowBound 150 and maxHr 190 give a range of 160 to 180 for
                // maxZoneLowBound.
                showZoneDialog(101, /* minHr */zones.hardZoneLowBound + 10, /* maxHr */zones.maxHr - 10, /* heartRate */heartRate);
                break;

            case R.id.zone3:
                heartRate = zones.hardZoneLowBound;
                showZoneDialog(102, /* minHr */zones.modZoneLowBound + 10, /* maxHr */zones.maxZoneLowBound - 10, /* heartRate */heartRate);
                break;

            case R.id.zone2:
                heartRate = zones.modZoneLowBound;
                showZoneDialog(103, /* minHr */zones.lightZoneLowBound + 10, /* maxHr */zones.hardZoneLowBound - 10, /* heartRate */heartRate);
                break;

            case R.id.zone1:
                heartRate = zones.lightZoneLowBound;
                // The lowest bound has a fixed floor of 10 instead of a lower neighbour.
                showZoneDialog(104, /* minHr */10, /* maxHr */zones.modZoneLowBound - 10, /* heartRate */heartRate);
                break;

            case R.id.bt_ok:
                Context context = getActivity();
                if(context != null) {
                    // Without edits nothing is stored or synced, but the activity still closes
                    // below.
                    if (hasChanged) {
                        UserSettings.getInstance(context.getApplicationContext()).saveHeartRateSettings(zones.maxHr, zones.toJson());
                        SportsBackup.updateBackupDate(getContext());
                        Context fragmentContext = getContext();
                        if (fragmentContext != null) {
                            ConstraintsSyncWorker.enqueueSync(fragmentContext.getApplicationContext(), true, new String[]{"sports"});
                        }
                    }
                    getActivity().finish();
                }


                break;

            case R.id.bt_reset:
                Context resetContext = getActivity();

                if(resetContext != null) {
                    UserSettings userSettings = UserSettings.getInstance(resetContext.getApplicationContext());

                    int age = userSettings.getAge();
                    int gender = userSettings.getGender();
                    // Zones can only be recalculated when gender and age are known
                    if (gender != 2 && age > 0) {
                        // The estimate resetMaxHeartRate stores; here it is stored only on OK
                        zones.calculateZones(gender == 1 ? (int) (223.0d - (age * 0.9d)) : 226 - age);
                        // Example: gender 1 and age 35 give 223 - 31.5 = 191.5, truncated to 191;
                        // any other known gender gives 226 - 35 = 191. Setting hasChanged makes OK
                        // store the recalculated zones.
                        hasChanged = true;
                        updateUI();

                    } else {
                        // The checklist gets four flags: the first shows whether gender is known,
                        // the last whether an age is set, and the two middle ones are always true.
                        boolean isGenderChecked = gender != 2;
                        boolean isAgeAdded = age > 0;
                        // This uses the child manager, so its DIALOG tag check is separate from
                        // the zone dialog on the parent manager.
                        FragmentManager fm = getChildFragmentManager();
                        if (null == fm.findFragmentByTag("DIALOG")) {
                            ChecklistInfoDialogFragment infoDialog = new ChecklistInfoDialogFragment();
                            infoDialog.checkedStates = new boolean[]{isGenderChecked, true, true, isAgeAdded};
                            infoDialog.show(fm, "DIALOG");
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    // Each bound is only accepted if it stays at least 10 bpm away from its neighbouring bounds
    @Override
    public final void onPairSelected(int sel, int id) {
        // The range checks repeat the dialog limits, so a value outside them leaves the bound
        // unchanged but still sets hasChanged when it differs from the current bound.
        switch (id) {
            case 100:
                if (zones.maxHr != sel) {
                    hasChanged = true;
                }
                if (sel >= zones.maxZoneLowBound + 10 && sel <= 255) {
                    zones.maxHr = sel;
                }
                break;

            case 101:
                if (zones.maxZoneLowBound != sel) {
                    hasChanged = true;
                }
                // Example: with hardZoneLowBound 150 and maxHr 190, a selection of 175 is stored
                // while 185 is ignored.
                if (sel >= zones.hardZoneLowBound + 10 && sel <= zones.maxHr - 10) {
                    zones.maxZoneLowBound = sel;
                }
                break;

            case 102:
                if (zones.hardZoneLowBound != sel) {
                    hasChanged = true;
                }
                if (sel >= zones.modZoneLowBound + 10 && sel <= zones.maxZoneLowBound - 10) {
                    zones.hardZoneLowBound = sel;
                }
                break;

            case 103:
                if (zones.modZoneLowBound != sel) {
                    hasChanged = true;
                }
                if (sel >= zones.lightZoneLowBound + 10 && sel <= zones.hardZoneLowBound - 10) {
                    zones.modZoneLowBound = sel;
                }
                break;

            case 104:
                if (zones.lightZoneLowBound != sel) {
                    hasChanged = true;
                }
                if (sel >= 10 && sel <= zones.modZoneLowBound - 10) {
                    zones.lightZoneLowBound = sel;
                }
                break;

            default:
                break;
        }
        // Runs for every id, including unknown ones, so the texts always show the current bounds.
        updateUI();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these same keys back; the bounds travel as the toJson string and are
        // rebuilt together with maxHr through the HeartRateZones constructor.
        outState.putInt("maxHr", zones.maxHr);
        outState.putString("hrZonesString", zones.toJson());
        outState.putBoolean("mHasChanged", hasChanged);
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Needs the text views from onCreateView and the zones from onCreate; the resting value comes
     * from HeartRateZones, not from any bound edited here.
     */
    public final void updateUI() {
        zone5Text.setText(formatter.formatHeartRate(zones.maxHr, true));
        zone4Text.setText(formatter.formatHeartRate(zones.maxZoneLowBound, true));
        zone3Text.setText(formatter.formatHeartRate(zones.hardZoneLowBound, true));
        zone2Text.setText(formatter.formatHeartRate(zones.modZoneLowBound, true));
        zone1Text.setText(formatter.formatHeartRate(zones.lightZoneLowBound, true));
        restingHrText.setText(formatter.formatHeartRate(zones.getRestingHeartRate(), true));
    }
}
