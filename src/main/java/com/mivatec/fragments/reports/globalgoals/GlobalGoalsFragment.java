/*
 * Shows the stored goals in a reorderable list and keeps their order in the database. On each
 * resume a CursorLoader queries the goals provider for rows not marked deleted, sorted by
 * position. onLoadFinished parses each row's JSON into a GlobalGoal, hands the list to the adapter
 * and toggles an empty placeholder. Drags go from the adapter through onStartDrag to an
 * ItemTouchHelper, and onPause writes each goal's list index back as its position on a background
 * task, which the next load's sort order reflects. The floating button opens the editor only while
 * fewer than MAX_GOALS goals are loaded.
 */
package com.mivatec.fragments.reports.globalgoals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.BadgesListActivity;
import com.mivatec.activity.GlobalGoalEditorActivity;
import com.mivatec.fragments.reports.globalgoals.helper.OnStartDragListener;
import com.mivatec.fragments.reports.globalgoals.helper.SimpleItemTouchHelperCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlobalGoalsFragment extends Fragment implements View.OnClickListener, OnStartDragListener, LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = GlobalGoalsFragment.class.getSimpleName();
    private String mPreferencesId = TAG;

    /**
     * A null projection returns every column, and onLoadFinished reads columns 0, 2 and 3 by
     * index, so it relies on the provider's column order.
     */
    static final String[] PROJECTION = null;
    /**
     * Only rows whose deleted column is 0 are loaded, sorted by the position values that
     * StorePositionAsync writes.
     */
    static final String SELECTION = "deleted=?";
    static final String[] SELECTIONARGS = {"0"};
    static final String SORTORDER = "position asc";

    private GlobalGoalListAdapter mGlobalGoalListAdapter;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Checked in onClick against the loaded list size; adding is allowed only while fewer than 5
     * goals are shown.
     */
    private static final int MAX_GOALS = 5;

    private Context mContext;
    private int mNumber;
    private RecyclerView mRecyclerView;
    private RelativeLayout mEmptyListPlaceholder;

    public void setPreferencesId(String id) {
        mPreferencesId = id;
    }

    /**
     * Stores num in the arguments, where onCreate reads it back into mNumber.
     */
    public static GlobalGoalsFragment newInstance(int num) {
        GlobalGoalsFragment fragment = new GlobalGoalsFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * newInstance puts only num, so for fragments made there this returns the default 0.
     */
    public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity; the loader, the Toast and
        // StorePositionAsync all use it.
        mContext = getActivity().getApplicationContext();
        setHasOptionsMenu(true);
        mNumber = getArguments().getInt("num", 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.globalgoals_fragment, container, false);
        FloatingActionButton mFAB = (FloatingActionButton) view.findViewById(R.id.globalgoals_fab);
        mFAB.setOnClickListener(this);

        mEmptyListPlaceholder = (RelativeLayout) view.findViewById(R.id.emptyListPlaceholder_RelativeLayout);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with no list until onLoadFinished supplies one.
        mGlobalGoalListAdapter = new GlobalGoalListAdapter(mContext, null);
        mGlobalGoalListAdapter.setOnStartDragListener(this);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.globalgoals_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mGlobalGoalListAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The callback is bound to the adapter; drags started from an item reach mItemTouchHelper
        // through onStartDrag, which was set as the adapter's listener above.
        ItemTouchHelper.Callback touchHelperCallback = new SimpleItemTouchHelperCallback(mGlobalGoalListAdapter);
        mItemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu before this fragment's own are added.
        menu.clear();
        inflater.inflate(R.menu.globalgoals_optionsmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including items not handled here.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_badges: {
                Intent intent = new Intent(getActivity(), BadgesListActivity.class);
                startActivity(intent);
                break;
            }
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses loader id -1. A live loader is restarted, so the list is queried again each time
        // the fragment resumes, for example after returning from the editor or after positions
        // were stored.
        Loader loader = getLoaderManager().getLoader(-1);
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(-1, null, this);
        } else {
            getLoaderManager().restartLoader(-1, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Positions are saved only when a non-empty list is loaded; the list's current order,
        // after any drags, becomes the stored position order.
        if (mGlobalGoalListAdapter != null) {
            if (mGlobalGoalListAdapter.getGlobalGoalList() != null && mGlobalGoalListAdapter.getGlobalGoalList().size() > 0) {
                new StorePositionAsync(mContext).execute(mGlobalGoalListAdapter.getGlobalGoalList());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.globalgoals_fab: {
                // Before the first load the list is null, so the condition fails and the
                // maximum-goals toast is shown as well.
                if (mGlobalGoalListAdapter != null && mGlobalGoalListAdapter.getGlobalGoalList() != null
                        && mGlobalGoalListAdapter.getGlobalGoalList().size() < MAX_GOALS) {
                    Intent intent = new Intent(mContext, GlobalGoalEditorActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.Maximum_number_of_goals_added, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new CursorLoader(
                mContext, MatDbProvider.GLOBALGOALS_DIR_URI, PROJECTION,
                SELECTION, SELECTIONARGS, SORTORDER
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves the list null, which shows the placeholder and gives the adapter a
        // null list.
        List<GlobalGoal> globalGoalList = null;

        if (cursor != null) {
            cursor.getCount();
            // The same list object is later passed to StorePositionAsync and read on a background
            // thread.
            globalGoalList = Collections.synchronizedList(new ArrayList<GlobalGoal>());

            while (cursor.moveToNext()) {
                // Column 2 holds the goal JSON, column 0 the row id and column 3 the version.
                String jsonObject = cursor.getString(2);

                GlobalGoal globalGoal = new GlobalGoal(jsonObject);
                long id = cursor.getLong(0);
                long version = cursor.getLong(3);
                globalGoal.setId(id);
                globalGoal.setVersion(version);
                globalGoalList.add(globalGoal);
            }
            // The loader owns this cursor and may deliver it again, so it is rewound, not closed.
            cursor.moveToPosition(-1);
        }

        if (globalGoalList == null || globalGoalList.size() <= 0) {
            mEmptyListPlaceholder.setVisibility(View.VISIBLE);
        } else {
            mEmptyListPlaceholder.setVisibility(View.GONE);
        }

        // The adapter's list is replaced as a whole and fully redrawn on every load.
        mGlobalGoalListAdapter.setGlobalGoalList(globalGoalList);
        mGlobalGoalListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Writes each goal's index in the given list as the position of the row with that goal's id,
     * one update per goal. The context is held weakly, so if it has been collected nothing is
     * written.
     */
    private static class StorePositionAsync extends AsyncTask<List<GlobalGoal>, Void, Void> {

        WeakReference<Context> mContextReference;

        StorePositionAsync(Context context) {
            this.mContextReference = new WeakReference<>(context);
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<GlobalGoal>... params) {
            List<GlobalGoal> globalGoals = params[0];
            Context context = mContextReference.get();

            if (context != null) {

                ContentResolver contentResolver = context.getContentResolver();
                final int size = globalGoals.size();
                for (int i = 0; i < size; i++) {
                    GlobalGoal globalGoal = globalGoals.get(i);
                    String strId = "" + globalGoal.getId();

                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{strId};
                    // Each update targets its row by _id; the count of changed rows is only
                    // logged.
                    int rows = contentResolver.update(MatDbProvider.GLOBALGOALS_ITEM_URI, values, selection, selectionArgs);
                    Log.v(TAG, "Position update. " + rows);
                }
            }

            return null;
        }
    }
}
