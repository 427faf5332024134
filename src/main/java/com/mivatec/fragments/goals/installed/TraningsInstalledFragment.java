/*
 * Fragment that lists installed trainings, loaded from the goals-installed content provider
 * through a CursorLoader into a TrainingListAdapter, and shows a placeholder when the result is
 * too small. Tapping an item reads that row's stored JSON into a Training, broadcasts the goal id
 * and sport number, and returns to MainActivity. A long press on a user-defined or training-type
 * item opens TrainingeditorActivity with the item id as "GoalId". The broadcast communicator is
 * active only between onStart and onStop, and the adapter callbacks depend on it.
 */
package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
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
import com.mivatec.R;
import com.mivatec.activity.GoalEditActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.TrainingeditorActivity;
import com.mivatec.fragments.goals.TrainingListAdapter;
import com.mivatec.goals.Goal;
import com.mivatec.goals.Training;
import com.mivatec.services.BroadcastCommunicator;

import org.json.JSONObject;

public class TraningsInstalledFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, TrainingListAdapter.TrainingsInstalledItemCallback {

    private static final String TAG = TraningsInstalledFragment.class.getSimpleName();

    /* Member variables */
    private Context mContext;
    private TrainingListAdapter mTrainingListAdapter;
    private RecyclerView mRecyclerView;
    private RelativeLayout mEmptyListPlaceholder;
    private BroadcastCommunicator mBroadcastCommunicator;

    /* LoaderManager Constants */
    static final String[] PROJECTION = new String[]{
            "_id",
            "image",
            "title",
            "type",
            "xml"};
    /**
     * Matches rows whose type equals either of the first two arguments and whose deleted column
     * differs from the third argument or is NULL. With SELECTIONARGS this is type "8" or "0" and
     * deleted not "1".
     */
    static final String SELECTION = "(type=? OR type=?) AND (deleted!=? OR deleted IS NULL )";
    static final String[] SELECTIONARGS =  new String[]{Integer.toString(8), "0", "1"};

    /**
     * The index goes into the fragment arguments, so it survives recreation and getShownIndex can
     * read it back.
     */
    public static TraningsInstalledFragment newInstance(int index) {
        TraningsInstalledFragment traningsInstalledFragment = new TraningsInstalledFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        traningsInstalledFragment.setArguments(args);

        return traningsInstalledFragment;
    }

    public int getShownIndex() {
        // Falls back to 0 if the arguments carry no "index" entry.
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // Built on the application context with the fragment's tag; broadcasts are sent only while
        // it is activated in onStart.
        mBroadcastCommunicator = new BroadcastCommunicator(getActivity().getApplicationContext(), null, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.trainingsinstalled_fragment, container, false);

        mRecyclerView = view.findViewById(R.id.trainingsinstalled_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mOverviewLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mOverviewLayoutManager);

        /* Placeholder Views */
        mEmptyListPlaceholder = view.findViewById(R.id.emptyListPlaceholder_RelativeLayout);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadData();
        mTrainingListAdapter = new TrainingListAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mTrainingListAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        mBroadcastCommunicator.activate();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.addintervall_linearlayout:
                startActivity(new Intent(getActivity(), GoalEditActivity.class));
                break;
            default:
                break;
        }

    }

    private void loadData() {
        // Loader id -1 is used for both calls. initLoader reuses an existing loader and its last
        // result, so an existing loader that is not reset is restarted instead, which forces a
        // fresh query.
        Loader<Cursor> loader = getLoaderManager().getLoader(-1);
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(-1, null, this);
        } else {
            getLoaderManager().restartLoader(-1, null, this);
        }
    }

    /*----------- Loader Callbacks ---------------------------------------*/

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // No sort order is given, so rows come back in the provider's default order.
        return new CursorLoader(getActivity(),
                MatDbProvider.GOALINSTALLED_DIR_URI,
                PROJECTION,
                SELECTION,
                SELECTIONARGS,
                null);
    }

    /**
     * Besides handing over the cursor, this decides whether the empty-list placeholder shows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        mTrainingListAdapter.swapCursor(cursor);
        // The placeholder is hidden only when the cursor has at least two rows; a null cursor, or
        // one with zero or one row, shows it.
        if (cursor != null && cursor.getCount() > 1) {
            mEmptyListPlaceholder.setVisibility(View.GONE);
        } else {
            mEmptyListPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader resets, so the adapter no longer holds a
        // reference to that cursor.
        mTrainingListAdapter.swapCursor(null);
    }



    /*----------- Goals Installed Item Adapter Callbacks ------------------*/

    @Override
    public void onTrainingsInstalledClick(TrainingListAdapter.TrainingViewHolder trainingViewHolder) {

        // The database row id of the tapped item, used for the query, the Training id and the
        // broadcast.
        long goalsInstalledId = trainingViewHolder.getId();

        Training training = null;

        // Get the goal from goals installed database
        Cursor cursor = getActivity().getContentResolver().query(MatDbProvider.GOALINSTALLED_ITEM_URI, null,
                "_id=?", new String[]{Long.toString(goalsInstalledId)}, null);
        // This queries the full row (null projection) and reads the third column as JSON. Any
        // exception, and also a StackOverflowError, is printed and leaves training null, which
        // skips the sport-number broadcast below.
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                String xml = cursor.getString(2);
                JSONObject trainingJSONObject = new JSONObject(xml);
                training = new Training(mContext, trainingJSONObject);
                training.setId(goalsInstalledId);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (StackOverflowError e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        // The goal id is broadcast even when the training could not be read.
        mBroadcastCommunicator.sendSetGoalId(goalsInstalledId);

        // Set sport number
        if (training != null)
            mBroadcastCommunicator.sendSportnumber(training.getSportnumber());

        // Return to Main Activity
        Intent activityIntent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing MainActivity, and finishing
        // this activity keeps the list screen from staying behind it.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activityIntent);
        getActivity().finish();
    }

    /**
     * Both accepted types open the same editor with the row id as "GoalId"; long presses on any
     * other type do nothing.
     */
    @Override
    public void onTrainingsInstalledLongClick(TrainingListAdapter.TrainingViewHolder trainingViewHolder) {

        // User defined training
        if (trainingViewHolder.getType() == Goal.GoalType.USER.ordinal()) {

            // Start Trainingeditor for User defined training
            Intent activityIntent = new Intent(getActivity(), TrainingeditorActivity.class);
            activityIntent.putExtra("GoalId", trainingViewHolder.getId());
            startActivity(activityIntent);

            // Installed training
        } else if (trainingViewHolder.getType() == Goal.GoalType.TRAINING.ordinal()) {

            // Start Trainingeditor for Installed training
            Intent activityIntent = new Intent(getActivity(), TrainingeditorActivity.class);
            activityIntent.putExtra("GoalId", trainingViewHolder.getId());
            startActivity(activityIntent);
        }

    }
}
