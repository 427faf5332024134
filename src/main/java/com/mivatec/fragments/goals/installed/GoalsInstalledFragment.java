/*
 * Lists the installed goals that a CursorLoader reads from the goals content provider, and lets
 * the user pick one or open it for editing. Loader results are swapped into a GoalListAdapter on a
 * RecyclerView, and a placeholder shows when the result has at most one row. A
 * BroadcastCommunicator is activated in onStart, asked for the current sport number, and
 * deactivated in onStop. Its onSportChanged callback stores that number, which decides whether a
 * tapped goal may be sent. A tap sends the goal id and returns to MainActivity, and a long press
 * on an editable type opens GoaleditorActivity.
 */
package com.mivatec.fragments.goals.installed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.mivatec.R;
import com.mivatec.activity.GoalEditActivity;
import com.mivatec.activity.GoalSelectActivity;
import com.mivatec.activity.GoaleditorActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.fragments.goals.GoalListAdapter;
import com.mivatec.goals.Goal;
import com.mivatec.goals.ParameterGoal;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorSettingsCallback;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;

public class GoalsInstalledFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, GoalListAdapter.GoalsInstalledItemCallback, BroadcastCommunicatorSettingsCallback {

    static final String[] PROJECTION = {"_id", "image", "title", "type", "xml"};
    /**
     * Matches rows whose type is 0 or 9 and whose deleted column is not 1 or is null; the values
     * come in order from SELECTIONARGS.
     */
    static final String SELECTION = "(type=? OR type=?) AND (deleted!=? OR deleted IS NULL )";
    static final String[] SELECTIONARGS = new String[]{"0", "9", "1"};

    private final static String TAG = GoalsInstalledFragment.class.getSimpleName();
    private BroadcastCommunicator mBroadcastCommunicator;
    private RecyclerView mRecyclerView;
    private GoalListAdapter mGoalListAdapter;
    private Loader<Cursor> mCursorLoader;
    private RecyclerView.LayoutManager mLayoutManager;
    private RelativeLayout mEmptyListPlaceholder;
    /**
     * Sport number reported by the communicator; it stays 0 until onSportChanged delivers a value.
     */
    private int mSportNumber;

    /**
     * Create a new instance of GoalsInstalledFragment, providing "index"
     * as an argument.
     */
    public static GoalsInstalledFragment newInstance(int index) {
        GoalsInstalledFragment f = new GoalsInstalledFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    public int getShownIndex() {
        // Returns the "index" argument or 0, and needs an arguments bundle such as the one
        // newInstance sets.
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered here and cleared in onDestroy. The communicator is only
        // active between onStart and onStop.
        mBroadcastCommunicator = new BroadcastCommunicator(getActivity().getApplicationContext(), null, TAG);
        mBroadcastCommunicator.setSettingsCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.goalsinstalled_fragment, container, false);

        //setzen der Adapter Listen...
        mRecyclerView = (RecyclerView) view.findViewById(R.id.goalsinstalled_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mEmptyListPlaceholder = (RelativeLayout) view.findViewById(R.id.emptyListPlaceholder_RelativeLayout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The query is requested before the adapter exists; its rows reach mGoalListAdapter only
        // through onLoadFinished.
        loadData();
        //Hineingabe der Daten..
        mGoalListAdapter = new GoalListAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mGoalListAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        mBroadcastCommunicator.activate();
        // Asks for the sport number on every start so that onSportChanged can refresh
        // mSportNumber.
        mBroadcastCommunicator.requestSportnumber();
    }

    @Override
    public void onResume() {
        super.onResume();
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
        mBroadcastCommunicator.setSettingsCallback(null);
        mBroadcastCommunicator = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addintervall_linearlayout:
                Intent intent = new Intent(getActivity(), GoalEditActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void loadData() {
        // Loader id -1 is reused. An existing loader that is not reset is restarted to run the
        // query again; otherwise a new one is created.
        mCursorLoader = getLoaderManager().getLoader(-1);
        if (mCursorLoader != null && !mCursorLoader.isReset()) {
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            getLoaderManager().initLoader(-1, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                MatDbProvider.GOALINSTALLED_DIR_URI, PROJECTION,
                SELECTION, SELECTIONARGS, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mGoalListAdapter.swapCursor(cursor);
        // The placeholder shows for a null cursor or a count of 0 or 1, so a single row still
        // shows it; it is hidden from 2 rows on.
        if (cursor == null || cursor.getCount() <= 1) {
            mEmptyListPlaceholder.setVisibility(View.VISIBLE);
        } else {
            mEmptyListPlaceholder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Dropping the cursor stops the adapter from reading a cursor the loader is about to
        // close.
        mGoalListAdapter.swapCursor(null);
    }

    @Override
    public void onGoalsInstalledClick(GoalListAdapter.GoalViewHolder holder) {

        ParameterGoal.ParameterGoalType type = holder.getParameterGoalType();
        long id = holder.getId();
        // bei Indoor-Sportarten sind Distanz-, Steigungs- und Energieziele nicht waehlbar
        if (Sports.getSportParameter(mSportNumber).type != Sport.Type.INDOOR
                || (type != ParameterGoal.ParameterGoalType.DISTANCE
                && type != ParameterGoal.ParameterGoalType.CLIMBING
                && type != ParameterGoal.ParameterGoalType.ENERGY)) {
            // For example, an indoor sport with a duration goal gets here, while an indoor sport
            // with a distance goal goes to the else branch.
            mBroadcastCommunicator.sendSetGoalId(id);

            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and drops the
            // activities above it, and this activity is finished as well.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        } else {
            FragmentActivity fragmentActivity = getActivity();
            // The snackbar appears only when the host is GoalSelectActivity; in any other host the
            // tap has no visible effect.
            if (fragmentActivity instanceof GoalSelectActivity) {
                ((GoalSelectActivity) fragmentActivity).showSnackbar(R.string.For_indoor_sports_only_duration_goals_can_be_selected);
            }
        }
    }

    @Override
    public void onGgoalsInstalledLongClick(GoalListAdapter.GoalViewHolder holder) {

        // Only these five goal types open the editor, compared by enum ordinal against the
        // holder's raw type; a long press on any other type does nothing.
        if (holder.getType() == Goal.GoalType.GOAL.ordinal()
                || holder.getType() == Goal.GoalType.DISTANCE.ordinal()
                || holder.getType() == Goal.GoalType.DURATION.ordinal()
                || holder.getType() == Goal.GoalType.CLIMBING.ordinal()
                || holder.getType() == Goal.GoalType.ENERGY.ordinal()) {
            Intent intent = new Intent(getActivity(), GoaleditorActivity.class);
            intent.putExtra("GoalId", holder.getId());
            startActivity(intent);
        }
    }

    /**
     * Of the settings callbacks, only onSportChanged matters to this list; the others have empty
     * bodies.
     */
    @Override
    public void onGenderChanged(Gender gender) {

    }

    @Override
    public void onUnitLengthChanged(UnitLength unitLength) {

    }

    @Override
    public void onUnitEnergyChanged(UnitEnergy unitEnergy) {

    }

    @Override
    public void onUnitTemperatureChanged(UnitTemperature unitTemperature) {

    }

    @Override
    public void onUserChanged(boolean activated, String name, String deviceID) {

    }

    @Override
    public void onShowEnergyManagerWarning(boolean show) {

    }

    @Override
    public void onSportChanged(int sportNumber) {
        mSportNumber = sportNumber;
    }
}
