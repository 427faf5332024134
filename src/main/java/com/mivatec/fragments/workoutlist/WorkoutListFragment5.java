/*
 * Shows the workout history as a list, fed by two cursor loaders over the app's content provider.
 * The sport loader collects the distinct sports of stored workouts into the sport filter adapter
 * and then always starts the list loader, whose cursor is swapped into the list adapter. The list
 * query receives two values: a period pattern (year, month or week) and a selection string, which
 * is set either by the sport filter dialog or by a submitted search. loadWorkoutlist allows one
 * list load at a time and queues one more through a pending flag. File actions (backup, restore,
 * GPX import) check storage permissions first; when a request is needed, mActionCode carries the
 * action into onRequestPermissionsResult and then onResume. While resumed the fragment is bound to
 * DataSyncService, and GPX import and export report progress into one shared progress dialog.
 */
package com.mivatec.fragments.workoutlist;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.NonNull;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutDetailsIndoorActivity;
import com.mivatec.activity.WorkoutDetailsManualActivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.fragments.fileselector.FileselectorDialogFragment;
import com.mivatec.fragments.fileselector.IFileselectorDialogFragmentDone;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;
import com.mivatec.fragments.selectdialog.IOnSportFilterDialogDoneListener;
import com.mivatec.fragments.selectdialog.SportFilterDialogFragment;
import com.mivatec.fragments.workouteditor.IOnWorkoutEditorDialogFragmentDoneListener;
import com.mivatec.services.DataSyncService;
import com.mivatec.services.FileBackupRestoreService;
import com.mivatec.services.ISyncBinderCallback;
import com.mivatec.utils.GpxExport;
import com.mivatec.utils.GpxImport;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;
import com.mivatec.utils.SportFilter_ArrayAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment is the listener for every callback source it uses: loaders, list clicks, the search
 * view and its menu item, the file and sport filter dialogs, the service connection and the GPX
 * helpers. All of these callbacks therefore read and write the same fields below.
 */
public class WorkoutListFragment5 extends Fragment
        implements
        GpxExport.ICallbackGpxExport,
        LoadWorkoutHeaderWithContentProvider.ICallback,
        GpxImport.ICallback,
        View.OnClickListener,
        IFileselectorDialogFragmentDone,
        IOnWorkoutEditorDialogFragmentDoneListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        ServiceConnection,
        ISyncBinderCallback,
        IOnSportFilterDialogDoneListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItem.OnActionExpandListener {
    /**
     * Also handed to the sync service binder, together with this fragment, when the callback is
     * registered.
     */
    private static final String TAG = "WorkoutListFragment5";

    private final static boolean DEBUG = false;

    /**
     * Loader ids. onCreateLoader, onLoadFinished and onLoaderReset all switch on them, so the two
     * values must stay distinct.
     */
    private final static int SPORT_LOADER = 1;
    private final static int WORKOUTLIST_LOADER = 2;

    /**
     * For an empty result, onLoadFinished shows this placeholder when mSelectfilter is empty, and
     * the search placeholder when it is not.
     */
    private RelativeLayout mEmptyListPlaceholder;
    private RelativeLayout mEmptySearchPlaceholder;
    private ListView mListView;
    private ProgressBar mProgressBar;

    /**
     * Created with no cursor. It only gets rows when WORKOUTLIST_LOADER delivers a cursor, and it
     * drops them again on loader reset.
     */
    private WorkoutListAdapter5 mWorkoutListAdapter5;

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private GpxExport mGpxExport;
    private GpxImport mGpxImport;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the cursor most recently returned by the title suggestion query.
     */
    private Cursor mCursor;

    /**
     * Records which selection the options menu currently shows. The ordinal is written to the
     * saved state, so reordering the constants changes what a restored state maps to.
     */
    private enum SelectionType {
        NONE,
        SEARCH,
        FILTER
    }

    /**
     * The pattern and the period type are always changed together by setPeriode and
     * onItemSelected. This default pair is the one that position 1 produces.
     */
    private SelectionType mSelectionType = SelectionType.NONE;
    private String mSQLInterval = "%Y %m";
    private PeriodType mPeriodType  = PeriodType.MONTH;

    /**
     * Set when a list load starts and cleared only when WORKOUTLIST_LOADER finishes. A request
     * made while it is set only raises mWorkoutListReloadPending.
     */
    boolean mIsWorkoutListLoaderRunning = false;
    private boolean mWorkoutListReloadPending = false;

    /**
     * Holds the sport list and the user's filter choices. It turns those choices into a selection
     * string and into items for the filter dialog.
     */
    private SportFilter_ArrayAdapter mSportFilter_ArrayAdapter;

    /**
     * In this code the field is only reset to -1 and carried through the saved state.
     */
    private int mSelectedTabPosition = -1;
    /**
     * Passed as the second selection argument of the list loader, where empty means no
     * restriction. Both the sport filter and onQueryTextSubmit overwrite it, so whichever runs
     * last decides what the list shows.
     */
    private String mSelectfilter = "";
    /**
     * Holds the last non-empty search text, which updateOptionsMenu uses to re-expand the search
     * view. It becomes null when the search is closed or collapsed.
     */
    private String mSearchQuery = "";

    /**
     * Holds the menu item id of the file action waiting on a permission result or on onResume.
     * onOptionsItemSelected resets it to -1 first.
     */
    private int mActionCode;

    private final static String[] PERMS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int PERMS_REQUEST = 1;
    /**
     * Set once permissions are granted and consumed in onResume, so the file selector is opened
     * only after the permission dialog has gone and the fragment is resumed again.
     */
    private boolean mShowFileFragmentDialog;

    /**
     * Holds the last status reported by the sync service binder. onPause sets it to 1.
     */
    private int mSyncStatus;
    private Menu mOptionsMenu;
    /**
     * Set only between onServiceConnected and onPause or disconnection. mIsServiceBound records
     * whether bindService succeeded, so unbindService is only called for a real binding.
     */
    private DataSyncService.LocalBinder mBinder;
    private boolean mIsServiceBound;

    /**
     * 0 means year, 1 month and 2 week. The value is persisted under "PeriodSpinnerPosition" in
     * onPause and read back in onResume.
     */
    private int mPeriodSpinnerPosition;

    public WorkoutListFragment5() {
    }

    /**
     * Stores the index in the arguments bundle so it survives recreation. getShownIndex reads it
     * back.
     */
    public static WorkoutListFragment5 newInstance(int index) {
        WorkoutListFragment5 fragment = new WorkoutListFragment5();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    public int getShownIndex() {
        // Expects the arguments bundle that newInstance sets, and falls back to 0 when the key is
        // absent.
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept because it outlives the activity, and callbacks such as
        // Toasts and loaders use it. getPreferences gives a preferences file private to the
        // hosting activity.
        mContext = getActivity().getApplicationContext();
        mSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.v5_workoutlist_fragment, container, false);

        mEmptyListPlaceholder = (RelativeLayout) rootView.findViewById(R.id.workoutlist_emptyListPlaceholder_RelativeLayout);
        mEmptySearchPlaceholder = (RelativeLayout) rootView.findViewById(R.id.workoutlist_emptySearchPlaceholder_RelativeLayout);


        mListView = (ListView) rootView.findViewById(R.id.workoutlist_listView);
        mListView.setOnItemClickListener(this);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.workoutlist_progressBar);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.workoutlist_add_fab);
        fab.setOnClickListener(this);

        // The list stays empty until the first WORKOUTLIST_LOADER result arrives.
        mWorkoutListAdapter5 = new WorkoutListAdapter5(getActivity().getApplicationContext(), null);
        mListView.setAdapter(mWorkoutListAdapter5);


        // Created here so that it exists before onResume loads the stored filter preferences into
        // it.
        mSportFilter_ArrayAdapter = new SportFilter_ArrayAdapter(getActivity().getApplicationContext());


        return rootView;
    }





    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Present only when the fragment is recreated. The keys and defaults mirror
        // onSaveInstanceState, and a missing selection type falls back to ordinal 0, which is
        // NONE.
        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString("searchQuery");
            mSelectfilter = savedInstanceState.getString("selectfilter");
            mSelectionType = SelectionType.values()[savedInstanceState.getInt("Workoutlist_Selectiontype", 0)];
            mSelectedTabPosition = savedInstanceState.getInt("selectedTabPosition", -1);
            mActionCode = savedInstanceState.getInt("mActionCode", 0);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            if (appCompatActivity instanceof MainActivity) {
                // Converts 4 dp into pixels. For example, a density of 2.0 gives an elevation of 8
                // px.
                float scale = appCompatActivity.getResources().getDisplayMetrics().density;
                ((MainActivity) appCompatActivity).setAppbarElevation(4 * scale);
            }
        }
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.History);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The filter preferences are restored before any load starts, so the sport loader
            // result can build its selection from them.
            String filter = mSharedPreferences.getString("Workoutlist_SportFilter_Filter", "");
            mSportFilter_ArrayAdapter.setFilterPreferences(filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // With no stored value, position 0 is used, which setPeriode maps to year. setPeriode
            // also starts a list load, and the sport load started below adds one more; the running
            // flag turns the second request into a pending reload.
            mPeriodSpinnerPosition = mSharedPreferences.getInt("PeriodSpinnerPosition", 0);
            setPeriode(mPeriodSpinnerPosition);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // BIND_AUTO_CREATE creates the service if it is not running. The binding is made on the
        // application context, and onPause undoes it on the same context.
        mIsServiceBound = getActivity().getApplicationContext().bindService(new Intent(mContext, DataSyncService.class), this, Context.BIND_AUTO_CREATE);

        loadSports();

        // onPause removes the query listener, so it is attached again here. mOptionsMenu is null
        // until the menu has been created.
        if (mOptionsMenu != null) {
            MenuItem searchItem = mOptionsMenu.findItem(R.id.action_search);
            if (searchItem != null) {
                ((SearchView) searchItem.getActionView()).setOnQueryTextListener(this);
            }
        }

        // The flag is consumed once. Backup needs nothing here because onRequestPermissionsResult
        // already started it; restore and import open the file selector with their extension
        // filters.
        if(mShowFileFragmentDialog) {
            mShowFileFragmentDialog = false;
            switch (mActionCode) {
                case R.id.action_backup:
                    break;
                case R.id.action_restore:
                    showFileselector(mActionCode, "sbz");
                    break;
                case R.id.action_gpx_import:
                    showFileselector(mActionCode, "gpx");
                    break;

            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Persists the period and the sport filter so the next onResume can restore them.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("PeriodSpinnerPosition", mPeriodSpinnerPosition);
        editor.putString("Workoutlist_SportFilter_Filter", mSportFilter_ArrayAdapter.getFilterPreferences());
        editor.apply();

        // Detaches the export callback so a running export no longer reports into a paused
        // fragment.
        if (mGpxExport != null) {
            mGpxExport.setCallback(null);
        }

        // The binder callback is cleared before unbinding, and the fields are reset so that
        // onResume binds again from scratch.
        if (mIsServiceBound) {
            if (mBinder != null) {
                mBinder.setCallback(null, null);
            }
            mContext.getApplicationContext().unbindService(this);
            mIsServiceBound = false;
            mBinder = null;
        }

        mSyncStatus = 1;
        if(mOptionsMenu!=null) {
            MenuItem item = mOptionsMenu.findItem(R.id.action_search);
            if (item != null) {
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(null);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onActivityCreated. The selection type is stored by
        // ordinal.
        outState.putString("searchQuery", mSearchQuery);
        outState.putString("selectfilter", mSelectfilter);
        outState.putInt("Workoutlist_Selectiontype", mSelectionType.ordinal());
        outState.putInt("selectedTabPosition", mSelectedTabPosition);
        outState.putInt("mActionCode", mActionCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The menu refers to views of the destroyed hierarchy. It is cleared so that onResume and
        // onPause skip it until the menu is created again.
        mOptionsMenu = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running import still finishes, but no longer calls into this fragment.
        if (mGpxImport != null) {
            mGpxImport.setCallback(null);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Decides between three outcomes. If any permission was denied without a rationale, the
        // final settings message is shown; that case wins even if another denial still allows a
        // rationale. If a denial allows a rationale, or if the permissions array is empty, the
        // explanation is shown. Only when nothing was denied does the code create the directories
        // and continue the action.
        boolean shouldCheckAll = false;
        switch (requestCode) {
            case PERMS_REQUEST:
                boolean shouldShowTheFragment = false;
                boolean shouldShowSettings = false;
                boolean shouldShowRationale;
                shouldCheckAll = permissions.length > 0;
                if (shouldCheckAll) {
                    for (int index = 0; index < permissions.length; index++) {
                        String perm = permissions[index];

                        //Checking if permission was denied
                        boolean permDenied = grantResults[index] == PackageManager.PERMISSION_DENIED;
                        if (permDenied) {
                            //Checking if permission should be requested again
                            shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perm);

                            if (shouldShowRationale) {
                                shouldShowTheFragment = true;
                            } else {
                                shouldShowSettings = true;
                            }
                        }

                    }
                } else {
                    shouldShowTheFragment = true;
                }
                if (shouldShowSettings) {
                    showMessageOk(getString(R.string.Permissions_file_finally), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else if (shouldShowTheFragment) {
                    showMessageOk(getString(R.string.Permissions_file_explanation), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                } else {
                    MatDbProvider.makeDirectoryStructure(getContext());
                    // The flag makes onResume open the file selector for restore or GPX import.
                    // Backup is started immediately in the switch below.
                    mShowFileFragmentDialog = true;
                    switch (mActionCode) {
                        case R.id.action_backup:
                            MatDbProvider.makeDirectoryStructure(getContext());
                            startBackup();
                            break;
                        case R.id.action_restore:
                            MatDbProvider.makeDirectoryStructure(getContext());
                            break;
                        case R.id.action_gpx_import:
                            MatDbProvider.makeDirectoryStructure(getContext());
                            break;

                    }

                }
                break;
        }
    }


    /**
     * Shows a message with a single OK button. Both callers pass empty click handlers, so the
     * dialog only closes.
     */
    private void showMessageOk(String message, DialogInterface.OnClickListener onClickListener) {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), onClickListener)
                .create()
                .show();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Kept so that onResume, onPause and updateOptionsMenu can reach the search and filter
        // items later.
        mOptionsMenu = menu;

        // Clearing first avoids duplicate items if the menu is created again on top of existing
        // entries.
        menu.clear();

        inflater.inflate(R.menu.history_optionsmenu_manualsnc, menu);


        // Suggestions start without a cursor and map the "title" column to text1. Each typed
        // constraint produces a new cursor through the filter query provider.
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.titelsearch_item, null,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0);

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Called by the adapter's filter with the typed text. The returned cursor is also
                // kept in mCursor.
                mCursor = getCursor(constraint);
                return mCursor;
            }
        });

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Supplies the text the adapter uses for a suggestion row, taken from its "title"
                // column.
                return cursor.getString(cursor.getColumnIndex("title"));
            }
        });

        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnClickListener(this);

        searchView.setSuggestionsAdapter(adapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true marks the selection as handled, so moving through suggestions
                // does not rewrite the query text.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Reads column index 8 of the chosen suggestion row. Submitting it with true runs
                // onQueryTextSubmit, which filters the list.
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                String suggest1 = cursor.getString(8);
                searchView.setQuery(suggest1, true); //submit query now

                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.requestFocus();
            }
        });

        // Finds the text field inside the SearchView by walking its view tree. A threshold of 1
        // shows suggestions after the first typed character.
        AutoCompleteTextView autoCompleteTextView = findQueryTextView((ViewGroup) searchView);
        autoCompleteTextView.setThreshold(1);

        //Restore Menu
        switch (mPeriodType){
            case YEAR:
                menu.findItem(R.id.workoutlist_period_year).setChecked(true);
                break;
            case MONTH:
                menu.findItem(R.id.workoutlist_period_month).setChecked(true);
                break;
            case WEEK:
                menu.findItem(R.id.workoutlist_period_week).setChecked(true);
                break;
            default:
                menu.findItem(R.id.workoutlist_period_month).setChecked(true);

        }


    }

    /**
     * "GROUP BY title" is appended to the selection so each distinct title appears once, and
     * deleted=0 leaves out deleted rows. For example, the constraint "run" is passed as the
     * argument "%run%".
     */
    private Cursor getCursor(CharSequence constraint) {
        String whereClause = "title LIKE ? AND deleted=0 GROUP BY title";
        String[] selectionArgs = {"%" + constraint + "%"};
        Cursor cursor = mContext.getContentResolver().query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, whereClause, selectionArgs, null);
        return cursor;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Skipped until the fragment is resumed, because updateOptionsMenu needs mOptionsMenu and
        // the current search state.
        if (!isResumed()) {
            return;
        }

        updateOptionsMenu(WorkoutListFragment5.this, mOptionsMenu, mSelectionType, mSearchQuery, mSyncStatus);
    }


    /**
     * Puts the search and filter items into the state for the given selection type and then stores
     * that type. For SEARCH with a non-empty stored query, setQuery with submit true re-runs
     * onQueryTextSubmit and reloads the list. The menu passed in must be non-null and must contain
     * both items.
     */
    private void updateOptionsMenu(WorkoutListFragment5 workoutListFragment, Menu menu, SelectionType selectionType, String searchQuery, int syncStatus) {
        MenuItem itemSearch = menu.findItem(R.id.action_search);
        MenuItem itemFilter = menu.findItem(R.id.action_filter);


        SearchView searchView = (SearchView) itemSearch.getActionView();

        switch (selectionType) {
            case NONE:
                // The expand listener is removed before collapsing, so this collapse does not run
                // onMenuItemActionCollapse and its reset.
                itemSearch.setOnActionExpandListener(null);
                itemSearch.collapseActionView();
                itemFilter.setIcon(R.drawable.ic_sel_filter_wh);
                itemFilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;

            case SEARCH:
                itemSearch.setOnActionExpandListener(workoutListFragment);
                if (searchQuery != null) {
                    if (!searchQuery.isEmpty()) {
                        itemSearch.expandActionView();
                        searchView.setQuery(searchQuery, true);
                        searchView.clearFocus();
                    }
                }
                itemFilter.setIcon(R.drawable.ic_sel_filter_wh);
                // During a search, the filter item moves into the overflow.
                itemFilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                break;

            case FILTER:
                itemSearch.setOnActionExpandListener(null);
                itemSearch.collapseActionView();
                searchView.clearFocus();
                // The checked icon marks an active sport filter.
                itemFilter.setIcon(R.drawable.ic_sel_filter_checked_wh);
                itemFilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }

        mSelectionType = selectionType;
    }

    /**
     * Searches depth-first and returns the first AutoCompleteTextView found. It returns null if
     * the container is null or no such child exists.
     */
    private static AutoCompleteTextView findQueryTextView(ViewGroup container) {
        AutoCompleteTextView out = null;
        if (container == null) {
            return out;
        }
        int children = container.getChildCount();
        View child;
        for (int i = 0; i < children; i++) {
            child = container.getChildAt(i);
            if (child instanceof AutoCompleteTextView) {
                out = (AutoCompleteTextView) child;
                break;
            }
            if (child instanceof ViewGroup) {
                out = findQueryTextView((ViewGroup) child);
                if (out != null) {
                    break;
                }
            }
        }
        return out;
    }


    private void showFileselector(int ActionCode, String fileExtentFilter) {

        // Removes any fragment already shown under the "DIALOG" tag before showing the new
        // selector under the same tag. The action id is passed as the target request code, and
        // onFileselectorDialogDone switches on these same ids for its registerCode.
        FragmentManager fm = getFragmentManager();
        if(fm!=null) {

            Fragment prev = fm.findFragmentByTag("DIALOG");
            FragmentTransaction ft = fm.beginTransaction();
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();

            FileselectorDialogFragment dialog = new FileselectorDialogFragment();
            dialog.setTargetFragment(WorkoutListFragment5.this, ActionCode);
            dialog.setTagId(323);
            if (fileExtentFilter != null) {
                dialog.setExtensionFilterString(fileExtentFilter);
            }
            dialog.show(fm, "DIALOG");
        }
    }




    /**
     * Starts FileBackupRestoreService with the task extra set to 1. Nothing happens when the
     * fragment is detached.
     */
    private void startBackup(){
        Intent intent = new Intent(mContext, FileBackupRestoreService.class);
        intent.putExtra("task", 1);

        Activity act = getActivity();
        if(act!=null) {
            act.startService(intent);
        }

    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;

        // Resets the pending action. Each file action below sets it again before it shows the
        // selector or requests permissions.
        mActionCode = -1;
        switch (item.getItemId()) {
            case R.id.workoutlist_period_year:
                // setPeriode reloads the list at once. The item's checked state is then flipped.
                setPeriode(0);
                if(item.isChecked()){
                    item.setChecked(false);
                }else {
                    item.setChecked(true);
                }
                    break;
            case R.id.workoutlist_period_month:
                setPeriode(1);
                if(item.isChecked()){
                    item.setChecked(false);
                }else {
                    item.setChecked(true);
                }
                break;
            case R.id.workoutlist_period_week:
                setPeriode(2);
                if(item.isChecked()){
                    item.setChecked(false);
                }else {
                    item.setChecked(true);
                }
                break;
            case R.id.action_filter:
                b = onFilterSelected();
                break;
            case R.id.action_search:
                // Switches the menu to search mode and re-expands any stored query.
                updateOptionsMenu(WorkoutListFragment5.this, mOptionsMenu, SelectionType.SEARCH, mSearchQuery, mSyncStatus);
                break;
            case R.id.action_backup:
                // Runtime checks apply only from API 23 on. Below that, the permissions are
                // granted at install time, so the action runs straight away.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                            && mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                            ){
                        MatDbProvider.makeDirectoryStructure(getContext());
                        startBackup();
                    }else {
                        // Remembers the action so onRequestPermissionsResult can continue it once
                        // access is granted.
                        mActionCode = R.id.action_backup;
                        requestPermissions(PERMS, PERMS_REQUEST);
                    }
                }else{
                    MatDbProvider.makeDirectoryStructure(getContext());
                    startBackup();
                }
                break;
            case R.id.action_restore:
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                            && mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                            ){
                        MatDbProvider.makeDirectoryStructure(getContext());
                        mActionCode = R.id.action_restore;
                        showFileselector(mActionCode, "sbz");
                    }else {
                        mActionCode = R.id.action_restore;
                        requestPermissions(PERMS, PERMS_REQUEST);
                    }
                }else{
                    MatDbProvider.makeDirectoryStructure(getContext());
                    mActionCode = R.id.action_restore;
                    showFileselector(mActionCode, "sbz");
                }
                break;
            case R.id.action_gpx_import:
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                            && mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                            ){
                        MatDbProvider.makeDirectoryStructure(getContext());
                        mActionCode = R.id.action_gpx_import;
                        showFileselector(mActionCode, "gpx");
                    }else {
                        mActionCode = R.id.action_gpx_import;
                        requestPermissions(PERMS, PERMS_REQUEST);
                    }
                }else{
                    MatDbProvider.makeDirectoryStructure(getContext());
                    mActionCode = R.id.action_gpx_import;
                    showFileselector(mActionCode, "gpx");
                }
                break;
            default:
                b = false;
                break;
        }

        return b;
    }



    /**
     * Shows the sport filter dialog with the adapter's current items, and sets the menu to FILTER
     * right away. OnSelectDialogDone later sets the final type from the dialog's result.
     */
    private boolean onFilterSelected() {
        SportFilterDialogFragment dialog = SportFilterDialogFragment.newInstance(23456, true);
        dialog.setTargetFragment(WorkoutListFragment5.this, 23456);
        dialog.setTagId(52);
        dialog.setDialog_MenuItemArray(mSportFilter_ArrayAdapter.getDialogItems());

        dialog.show(getFragmentManager(), "DIALOG");

        updateOptionsMenu(WorkoutListFragment5.this, mOptionsMenu, SelectionType.FILTER, mSearchQuery, mSyncStatus);

        return true;
    }


    /**
     * Applies the same mapping from position to period as setPeriode, stores the position and
     * reloads the list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                mSQLInterval = "%Y";
                mPeriodType = PeriodType.YEAR;
                break;
            case 1:
                mSQLInterval = "%Y %m";
                mPeriodType = PeriodType.MONTH;
                break;
            case 2:
                mSQLInterval = "%Y %W";
                mPeriodType = PeriodType.WEEK;
                break;
            default:
                mSQLInterval = "%Y %m";
                mPeriodType = PeriodType.MONTH;
        }

        mPeriodSpinnerPosition = position;

        loadWorkoutlist();
    }

    /**
     * Maps a menu or spinner position to a pattern and a period type, then reloads the list. For
     * example, position 2 gives "%Y %W" and WEEK. Any position other than 0, 1 or 2 falls back to
     * month, but the raw value is still stored and persisted.
     */
    private void setPeriode(int position){
        switch (position) {
            case 0:
                mSQLInterval = "%Y";
                mPeriodType = PeriodType.YEAR;
                break;
            case 1:
                mSQLInterval = "%Y %m";
                mPeriodType = PeriodType.MONTH;
                break;
            case 2:
                mSQLInterval = "%Y %W";
                mPeriodType = PeriodType.WEEK;
                break;
            default:
                mSQLInterval = "%Y %m";
                mPeriodType = PeriodType.MONTH;
        }

        mPeriodSpinnerPosition = position;

        loadWorkoutlist();
    }




    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_search:
                // Only records the type here. The menu is updated through onOptionsItemSelected or
                // updateOptionsMenu.
                mSelectionType = SelectionType.SEARCH;
                break;
            case R.id.action_filter:
                onFilterSelected();
                break;
            case R.id.workoutlist_add_fab:
                // Opens the editor with the "manual" extra, used when adding a workout from the
                // floating button.
                Intent intent = new Intent(mContext, WorkoutEditorActivity.class);
                intent.putExtra("manual", true);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void OnWorkoutEditorDone(long workoutId, boolean confirmed) {
    }

    @Override
    public void onFileselectorDialogDone(File file, boolean b, int registerCode) {
        // Results that arrive while the fragment is not resumed are dropped.
        if (!isResumed()) return;

        switch (registerCode) {
            case R.id.action_restore:
                if (b) {
                    // Starts the same service with task extra 2 and the chosen file's absolute
                    // path.
                    Intent intent = new Intent(mContext, FileBackupRestoreService.class);
                    intent.putExtra("task", 2);
                    intent.putExtra("filename", file.getAbsolutePath());
                    getActivity().startService(intent);
                }
                break;
            case R.id.action_gpx_import:
                if (b) {
                    // The dialog runs from 0 to 100 and is shared by the import progress callbacks
                    // and the export progress callbacks below.
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage(mContext.getResources().getString(R.string.Reports_Activity_progressdialog_message_importing_gpx_file));
                    mProgressDialog.setTitle(mContext.getResources().getString(R.string.Please_wait));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();

                    // Kept in a field so onDestroy can detach its callback.
                    mGpxImport = new GpxImport(getActivity(), this);
                    mGpxImport.load(file.getAbsolutePath());
                }
                break;

        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case SPORT_LOADER:
                // The GROUP BY in the selection returns one row per sport among rows with deleted
                // = 0 and status = 1.
                String selectionCL1 = "deleted = 0  AND status = 1  GROUP BY sport";

                String[] projectionCL1 = {"sport"};
                cursorLoader = new CursorLoader(mContext, MatDbProvider.WORKOUTHEADER_DIR_URI, projectionCL1, selectionCL1, null, null);
                break;
            case WORKOUTLIST_LOADER:
                // Passes no projection and no selection. The period pattern and the filter string
                // go in as the two selection arguments, in that order.
                cursorLoader = new CursorLoader(mContext, MatDbProvider.WORKOUTHEADERLIST_URI, null, null, new String[]{mSQLInterval, mSelectfilter}, null);
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case SPORT_LOADER:
                // Column 0 is the only projected column, "sport", read as an int.
                ArrayList<Integer> items = new ArrayList<>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        items.add(cursor.getInt(0));
                    }
                    // The loader owns this cursor and may deliver it again, so it is rewound.
                    cursor.moveToPosition(-1);
                }

                Integer[] integers = new Integer[items.size()];
                integers = items.toArray(integers);
                mSportFilter_ArrayAdapter.setSportList(integers);

                // The sport list has changed, so an active filter's selection is rebuilt against
                // it.
                if (mSelectionType == SelectionType.FILTER) {
                    mSelectfilter = mSportFilter_ArrayAdapter.getSQLWorkoutListSelection();
                }

                // Every sport result is followed by a list load.
                loadWorkoutlist();

                break;
            case WORKOUTLIST_LOADER:
                // The period type is set before the cursor is swapped, so rows are bound with the
                // matching period.
                mWorkoutListAdapter5.setPeriodType(mPeriodType);
                mWorkoutListAdapter5.swapCursor(cursor);
                // Hide the progress bar
                mProgressBar.setVisibility(View.INVISIBLE);
                // Clears the running flag before checking the pending flag, so the queued load
                // actually starts instead of being queued again.
                mIsWorkoutListLoaderRunning = false;
                if (mWorkoutListReloadPending) {
                    mWorkoutListReloadPending = false;
                    loadWorkoutlist();
                }
                // The empty-state choice depends on the filter. Without a filter, an empty result
                // means there are no workouts at all. With a filter, it means the search or filter
                // found nothing.
                if (mWorkoutListAdapter5.getCount() == 0) {
                    if (mSelectfilter.isEmpty()) {
                        mEmptyListPlaceholder.setVisibility(View.VISIBLE);
                        mEmptySearchPlaceholder.setVisibility(View.GONE);
                    } else {
                        mEmptyListPlaceholder.setVisibility(View.GONE);
                        mEmptySearchPlaceholder.setVisibility(View.VISIBLE);
                    }
                    mListView.setVisibility(View.GONE);
                } else {
                    mEmptySearchPlaceholder.setVisibility(View.GONE);
                    mEmptyListPlaceholder.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Drops the cursors the loaders are about to close, so the adapters stop using them.
        switch (loader.getId()) {
            case SPORT_LOADER:
                mSportFilter_ArrayAdapter.setSportList(null);
                break;
            case WORKOUTLIST_LOADER:
                mWorkoutListAdapter5.swapCursor(null);
                break;
        }
    }

    private void loadSports() {
        // An existing loader that has not been reset is restarted so its query runs again.
        // Otherwise it is initialised.
        androidx.loader.content.Loader loader = getLoaderManager().getLoader(SPORT_LOADER);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(SPORT_LOADER, null, WorkoutListFragment5.this);
        } else {
            getLoaderManager().initLoader(SPORT_LOADER, null, WorkoutListFragment5.this);
        }
    }


    /**
     * Only one workout-list load runs at a time. The flag is cleared only in onLoadFinished for
     * WORKOUTLIST_LOADER, so a call made while a load is running is remembered and one more load is
     * started when the running load finishes, which picks up changes to mSelectfilter or
     * mSQLInterval made in the meantime.
     */
    private void loadWorkoutlist() {
        if (mIsWorkoutListLoaderRunning) {
            mWorkoutListReloadPending = true;
            return;
        }
        mIsWorkoutListLoaderRunning = true;

        // restartLoader discards the old loader and reads the current fields again. initLoader
        // would reuse an existing loader and its last result.
        androidx.loader.content.Loader loader = getLoaderManager().getLoader(WORKOUTLIST_LOADER);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(WORKOUTLIST_LOADER, null, WorkoutListFragment5.this);
        } else {
            getLoaderManager().initLoader(WORKOUTLIST_LOADER, null, WorkoutListFragment5.this);

        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }







    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows carrying the adapter's ViewHolder tag are handled. The id passed on is the row
        // id the adapter reports for the clicked position.
        if (view != null) {
           if (view.getTag() instanceof WorkoutListAdapter5.ViewHolder) {
               WorkoutListAdapter5.ViewHolder vh = (WorkoutListAdapter5.ViewHolder) view.getTag();

               // type 1: indoor workout, type 4: manual workout
               if (vh.type == 1) {
                    Intent intent = new Intent(mContext, WorkoutDetailsIndoorActivity.class);
                    intent.putExtra("workoutid", id);
                    intent.putExtra("hasheartrate", vh.hasHeartratePoints);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                } else    if (vh.type == 4) {
                   Intent intent = new Intent(mContext, WorkoutDetailsManualActivity.class);
                   intent.putExtra("workoutid", id);
                   intent.putExtra("hasheartrate", vh.hasHeartratePoints);
                   startActivity(intent);
                   getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
               } else {
                   Intent intent = new Intent(mContext, WorkoutDetailsV2Activity.class);
                   intent.putExtra("workoutid", id);
                   intent.putExtra("hasheartrate", vh.hasHeartratePoints);
                   startActivity(intent);
                   getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

            }
        }
    }


    @Override
    public void onStatus(int progress) {
        // Progress reported by GpxImport during the import started in onFileselectorDialogDone.
        mProgressDialog.setProgress(progress);
    }


    /**
     * Import finished. With a header, the editor opens on the imported workout with the shown
     * flags; with null, only the progress dialog is closed.
     */
    @Override
    public void onFinished(MatDbWorkoutHeader workoutHeader) {
        mProgressDialog.dismiss();
        if (workoutHeader != null) {
            mProgressDialog.dismiss();
            Intent intent = new Intent(mContext, WorkoutEditorActivity.class);
            intent.putExtra("workoutid", workoutHeader.getId());
            intent.putExtra("loadselectedmode", true);
            intent.putExtra("deletemode", true);
            intent.putExtra("generatenewtitle", false);
            startActivity(intent);

        }
    }

    /**
     * The import reports the file's content as invalid: the dialog closes and a message is shown.
     */
    @Override
    public void onImportError() {
        mProgressDialog.dismiss();
        String message = mContext.getResources().getString(R.string.Not_a_valid_GPX_File);
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFileError() {
        mProgressDialog.dismiss();
        String message = mContext.getResources().getString(R.string.GPX_File_does_not_exist);
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Progress reported while a workout header loads, using the same progress dialog.
     */
    @Override
    public void onStatusLoadWorkoutHeader(int taskRequestCode, int progress) {
        mProgressDialog.setProgress(progress);
    }

    /**
     * Once the header is loaded, the dialog message switches to export and the export starts. The
     * exporter is kept so onPause can detach its callback.
     */
    @Override
    public void onFinshedLoadWorkoutHeader(int taskRequestCode, MatDbWorkoutHeader workoutHeader) {
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.progressdialog_message_exporting_gpx_file));

        mGpxExport = new GpxExport();
        mGpxExport.setCallback(this);
        mGpxExport.export(mContext, workoutHeader);
    }

    @Override
    public void onStatusGpxExport(int progress) {
        mProgressDialog.setProgress(progress);
    }

    /**
     * Closes the dialog and shows a success or failure message based on the flag.
     */
    @Override
    public void onFinishedGpxExport(Boolean isOK) {
        mProgressDialog.dismiss();
        String text;
        if (isOK) {
            text = mContext.getResources().getString(R.string.Workout_exported);
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        } else {
            text = mContext.getResources().getString(R.string.Workout_could_not_be_exported);
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cast to the service's LocalBinder fits an in-process service. After registering, the
     * status is requested, and the answer arrives through onSncServiceStatus.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service != null) {
            mBinder = (DataSyncService.LocalBinder) service;
            mBinder.setCallback(this, TAG);
            mBinder.getSncServiceStatus();
        } else {
            mBinder = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBinder = null;
    }

    @Override
    public void onSncServiceStatus(int status) {
        // The status is stored whether or not the fragment is resumed.
        mSyncStatus = status;
        if (!isResumed()) {
            return;
        }
    }


    /**
     * A confirmed dialog with an active filter sets FILTER and builds the selection from the
     * adapter. A confirmed dialog with no filter, or a cancelled one, sets NONE and clears the
     * filter and tab position. The menu is then updated, the list reloaded, and any "DIALOG"
     * fragment in the child fragment manager removed.
     */
    @Override
    public void OnSelectDialogDone(Dialog_MenuItem[] itemArray, boolean b) {
        SelectionType type;

        if (b) {
            mSportFilter_ArrayAdapter.setDialogItems(itemArray);

            if (mSportFilter_ArrayAdapter.isFiltered()) {
                type = SelectionType.FILTER;

                mSelectfilter = mSportFilter_ArrayAdapter.getSQLWorkoutListSelection();

            } else {
                type = SelectionType.NONE;
                mSelectfilter = "";
                mSelectedTabPosition = -1;
            }

        } else {
            type = SelectionType.NONE;
            mSelectfilter = "";
            mSelectedTabPosition = -1;
        }

        updateOptionsMenu(WorkoutListFragment5.this, mOptionsMenu, type, mSearchQuery, mSyncStatus);
        loadWorkoutlist();

        // Removes any fragment left under the "DIALOG" tag in the child fragment manager.
        FragmentTransaction ft2 = getChildFragmentManager().beginTransaction();
        Fragment prev2 = getChildFragmentManager().findFragmentByTag("DIALOG");
        if (prev2 != null) {
            ft2.remove(prev2);
        }
        ft2.commit();

    }



    /**
     * For example, "Lake's" becomes "Lake''s", and the filter then requires both w1.title and
     * w2.title to contain it. Returning false lets the SearchView perform its default submit
     * handling.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Escape single quotes for the SQL LIKE filter
        s = s.replaceAll("'", "''");
        mSelectfilter = " AND w1.title LIKE '%" + s + "%'  AND w2.title LIKE '%" + s + "%' ";

        loadWorkoutlist();
        return false;
    }


    @Override
    public boolean onQueryTextChange(String s) {
        // Empty text is ignored, so clearing the field keeps the last query for updateOptionsMenu
        // to restore.
        if (!s.isEmpty()) {
            mSearchQuery = s;
        }

        return false;
    }

    /**
     * Closing the search clears the filter and query, reloads the unfiltered list and puts the
     * menu back to NONE.
     */
    @Override
    public boolean onClose() {
        mSelectfilter = "";
        mSearchQuery = null;
        loadWorkoutlist();

        updateOptionsMenu(WorkoutListFragment5.this, mOptionsMenu, SelectionType.NONE, mSearchQuery, mSyncStatus);
        return false;
    }


    /**
     * Makes the search view editable as soon as the item expands. Returning false for other items
     * leaves their expansion to the default handling.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        boolean b = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setFocusable(true);
                searchView.setIconified(false);
                break;
            default:
                b = false;
        }

        return b;
    }

    /**
     * Collapsing the search resets the same state as onClose. Setting NONE afterwards also removes
     * this expand listener from the search item.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        boolean b = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                SearchView searchView = (SearchView) item.getActionView();
                searchView.clearFocus();

                mSelectedTabPosition = -1;
                mSelectfilter = "";
                mSearchQuery = null;
                loadWorkoutlist();

                updateOptionsMenu(WorkoutListFragment5.this, mOptionsMenu, SelectionType.NONE, mSearchQuery, mSyncStatus);
                break;
            default:
                b = false;

        }

        return b;
    }
}
