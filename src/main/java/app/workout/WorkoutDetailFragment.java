/*
 * Shows the laps of one workout in a list, with a sortable header and a spinner that picks which
 * column is displayed. The workout id comes from the fragment arguments. onStart asks
 * WorkoutResultLoader for the summary, and onResult then starts LapLoader with the unit mode and
 * the summary's elevation threshold. onPause saves the ButtonPanel sort state and the spinner
 * position in the activity's private preferences, and onResume restores them; the unit system
 * comes from the default preferences. onResume runs after onCreateView, so the adapter and spinner
 * it uses already exist.
 */
package app.workout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.workout.model.Lap;
import app.workout.model.WorkoutSummary;

import java.util.ArrayList;

import app.workout2.KeyCount;
import app.workout2.LapLoader;
import app.workout2.SelectableItemAdapter;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutResultLoader;

public class WorkoutDetailFragment extends Fragment implements ButtonPanel.Callback, AdapterView.OnItemSelectedListener, WorkoutResultLoader.Listener, LapLoader.Callback {

    /**
     * Serves both as the log tag and as the preference key under which the sort state is saved.
     */
    public final String tag = "c";
    /**
     * Set to -1 when the arguments lack "workoutid"; it stays 0 when there are no arguments at
     * all.
     */
    public long workoutId;

    public Context appContext;
    public LapAdapter adapter;
    public ButtonPanel buttonPanel;
    public SelectableItemAdapter spinnerAdapter;
    public Spinner spinner;
    /**
     * The spinner position last applied. onItemSelected compares against it and ignores a
     * selection of the same position.
     */
    public int filterMode;
    public SharedPreferences activityPrefs;
    public SharedPreferences defaultPrefs;
    public UnitFormatter formatter;
    public WorkoutResultLoader loader;
    public LapLoader lapLoader;
    /**
     * Either 0 or 1. It is derived from the unit-system preference in onResume and passed to the
     * adapter and the lap loader.
     */
    public int unitMode;

    public ArrayList<Lap> laps;

    public WorkoutDetailFragment() {
        super();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The panel is created here, before onCreate and onCreateView, so onCreateView can give it
        // the buttons and onResume can restore its state.
        buttonPanel = new ButtonPanel(context.getApplicationContext());
        buttonPanel.listener = this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getActivity().getApplicationContext();
        formatter = new UnitFormatter(appContext);
        // The sort state and column are kept in the activity's own preferences, separate from the
        // default preferences that hold the unit system.
        activityPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        loader = new WorkoutResultLoader();
        lapLoader = new LapLoader();

        Bundle bundle = getArguments();
        if (bundle != null)
            workoutId = bundle.getLong("workoutid", -1);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workout_detail, container, false);

        Button speedButton = (Button) v.findViewById(R.id.headerButton1);
        Button lapTimeButton = (Button) v.findViewById(R.id.headerButton2);
        Button heightButton = (Button) v.findViewById(R.id.headerButton3);
        Button calorieButton = (Button) v.findViewById(R.id.headerButton4);
        Button stepRateButton = (Button) v.findViewById(R.id.headerButton5);
        TextView distanceLabel = (TextView) v.findViewById(R.id.headerLabel);
        spinner = (Spinner) v.findViewById(R.id.headerSpinner);
        ImageView leftIcon = (ImageView) v.findViewById(R.id.headerLeftIcon);
        ImageView rightIcon = (ImageView) v.findViewById(R.id.headerRightIcon);

        String distHeaderBuf = formatter.getDistanceUnit();
        distanceLabel.setText(distHeaderBuf);

        // When the selected view's tag is a KeyCount, onItemSelected reads its count. The counts 0
        // to 3 here match the spinner positions.
        KeyCount[] spinnerData = new KeyCount[4];
        spinnerData[0] = new KeyCount(appContext.getString(R.string.lbl_distance), 0);
        spinnerData[1] = new KeyCount(appContext.getString(R.string.lbl_progress), 1);
        spinnerData[2] = new KeyCount(appContext.getString(R.string.lbl_elevation), 2);
        spinnerData[3] = new KeyCount(appContext.getString(R.string.lbl_stepcount), 3);
        spinner.setOnItemSelectedListener(this);

        spinnerAdapter = new SelectableItemAdapter(getActivity(), R.layout.spinner_row, spinnerData, true);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_row_selectable);
        spinner.setAdapter(spinnerAdapter);

        ListView list = (ListView) v.findViewById(R.id.laplist_container);

        buttonPanel.setButtons(speedButton, lapTimeButton, heightButton, calorieButton, stepRateButton);
        // Applies the panel's current sortState and level to the new buttons. The saved state is
        // only restored later, in onResume.
        buttonPanel.apply(buttonPanel.sortState, buttonPanel.level);

        adapter = new LapAdapter(getActivity());
        adapter.setHeaderData(distanceLabel, spinner, leftIcon, rightIcon);
        adapter.items = laps;
        // laps can be null here, in which case no rows are built from it.
        if (laps != null) {
            adapter.buildRows(laps, adapter.unit, adapter.mode);
        }
        adapter.refresh();
        adapter.notifyDataSetChanged();

        list.setAdapter(adapter);

        return v;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        int id = parent.getId();
        if (id == R.id.headerSpinner) {
            // A repeated selection of the current position, such as the one caused by setSelection
            // in onResume, changes nothing.
            if (filterMode != i) {
                spinnerAdapter.setSelectedPosition(i);
                if (view != null && view.getTag() != null && view.getTag() instanceof KeyCount) {
                    // The column comes from the KeyCount count, not the position: counts 0, 1 and
                    // 3 map to themselves and any other count maps to 2. Without a KeyCount tag,
                    // displayColumn keeps its value but filterMode still moves to i.
                    int id_val = ((KeyCount) view.getTag()).count;
                    if (id_val == 0) {
                        adapter.displayColumn = 0;
                    } else if (id_val == 1) {
                        adapter.displayColumn = 1;
                    } else if (id_val == 3) {
                        adapter.displayColumn = 3;
                    } else {
                        adapter.displayColumn = 2;
                    }
                }
                adapter.notifyDataSetChanged();
                filterMode = i;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }

    // Maps the pressed header button to the adapter's sort mode
    public final void onSortChanged(int button) {
        // Any index outside 0 to 4 leaves the mode unchanged, but the list is still refreshed.
        switch (button) {
            case 0:
                adapter.setMode(0);
                break;
            case 1:
                adapter.setMode(1);
                break;
            case 2:
                adapter.setMode(3);
                break;
            case 3:
                adapter.setMode(9);
                break;
            case 4:
                adapter.setMode(19);
                break;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // Passes an empty string to restore when nothing has been saved yet.
            String savedSortPrefs = activityPrefs.getString(tag, "");
            buttonPanel.restore(savedSortPrefs);
            filterMode = activityPrefs.getInt("LaptlistCoulmn2", 0);
            spinnerAdapter.setSelectedPosition(filterMode);
            spinner.setSelection(filterMode);
            // Maps a position to a column the same way onItemSelected maps a count: 0, 1 and 3
            // keep their number, and any other value shows column 2.
            if (filterMode == 0) {
                adapter.displayColumn = 0;
            } else if (filterMode == 1) {
                adapter.displayColumn = 1;
            } else if (filterMode == 3) {
                adapter.displayColumn = 3;
            } else {
                adapter.displayColumn = 2;
            }

        } catch (Exception e) {
            // A failure while restoring, for example a stored value of another type, is only
            // logged. Settings applied before the failure stay in effect.
            Log.d(tag, "Shared Prefrences Exception");
        }


        String unitSystem = defaultPrefs.getString(getResources().getString(R.string.settings_unitsystem_key), "0");
        // For example, a stored "1" gives level 1 and unitMode 1, while "2" gives level 2 for the
        // panel but unitMode 0.
        int level = Integer.parseInt(unitSystem);
        buttonPanel.setLevel(level);
        switch (level) {
            case 0:
                unitMode = 0; break;
            case 1:
                unitMode = 1; break;
            default:
                unitMode = 0; break;
        }
        // This is a plain field assignment, so rows that were already built are not rebuilt by it.
        adapter.unit = unitMode;
    }

    @Override
    public final void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = activityPrefs.edit();

        // sortState is turned into text so that onResume can read it back with getString under the
        // same key.
        String savedSortPrefs = buttonPanel.sortState + "";
        editor.putString(tag, savedSortPrefs);
        editor.putInt("LaptlistCoulmn2", filterMode);
        // apply writes the values asynchronously; they are read again in onResume.
        editor.apply();

    }

    @Override
    public final void onStart() {
        super.onStart();
        // Both listeners are set before the load starts and are cleared again in onStop, so
        // callbacks reach this fragment only between onStart and onStop.
        loader.listener = this;
        lapLoader.callback = this;
        loader.load(workoutId, getContext().getApplicationContext(), 0);

    }

    @Override
    public final void onStop() {
        super.onStop();
        loader.listener = null;
        lapLoader.callback = null;
        // Called after the callback has been cleared, so the lap loader no longer refers to this
        // fragment.
        lapLoader.finish();
    }

    @Override
    public final void onResult(WorkoutSummary result) {
        if(result == null) {
            return;
        }

        // Passes the current laps field, which may still be null at this point.
        adapter.setLaps(laps);
        adapter.notifyDataSetChanged();
        // getContext() is only usable while the fragment is added. The lap split uses the unitMode
        // read in onResume and the elevation threshold from this result.
        if(isAdded()) {
            lapLoader.loadLaps(workoutId,
                    getContext().getApplicationContext(),
                    unitMode, result.eleThreshold);
        }
    }

    @Override
    public final void onProgress2(int exportProgress) {

    }
}
