/*
 * Shows the stored workouts as a list grouped by year, month or week, fed by a CursorLoader whose
 * only query parameter is an SQLite date format chosen through a toolbar spinner. Tapping a
 * workout row opens a details screen picked by the row's type, the floating button opens the
 * editor, and the options menu starts a GPX import through a file selector dialog. A select-dialog
 * callback edits, exports or deletes the workout in mMatDbLongClickWorkoutId; export first loads
 * the header, then writes GPX, with one progress dialog shared by both steps. From onResume to
 * onPause the fragment is bound to the data sync service, whose status drives a rotating sync
 * icon, and the spinner position is kept in activity preferences.
 */
package com.mivatec.fragments.workoutlist;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.mivatec.fragments.selectdialog.IOnDialogDoneListener;
import com.mivatec.fragments.workouteditor.IOnWorkoutEditorDialogFragmentDoneListener;
import com.mivatec.services.DataSyncService;
import com.mivatec.services.ISyncBinderCallback;
import com.mivatec.utils.GpxExport;
import com.mivatec.utils.GpxImport;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;

import java.io.File;

@Deprecated
public class WorkoutListFragment extends Fragment implements
        GpxExport.ICallbackGpxExport,
        LoadWorkoutHeaderWithContentProvider.ICallback,
        GpxImport.ICallback,
        View.OnClickListener,
        IFileselectorDialogFragmentDone,
        IOnWorkoutEditorDialogFragmentDoneListener,
        IOnDialogDoneListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        ServiceConnection,
        ISyncBinderCallback {

    private static final boolean DEBUG = false;
    private static final String TAG = "WorkoutListFragment";

    // Provide a more convenient way to identify the fragment in a program.
    public static WorkoutListFragment newInstance(int index) {
        // The index is stored in the arguments bundle under "index" so it survives fragment
        // re-creation and can be read back by getShownIndex.
        WorkoutListFragment fragment = new WorkoutListFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    // Return the index it was created with.
    public int getShownIndex() {
        // Relies on the arguments set by newInstance; if the bundle lacks the "index" key the
        // result is 0.
        return getArguments().getInt("index", 0);
    }

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private String mPreferencesId = TAG;

    private WorkoutListAdapter mWorkoutListAdapter;

    private Spinner mSpinner;
    /**
     * Spinner position from 0 to 3, read in onResume and saved in onPause under
     * "PeriodSpinnerPosition".
     */
    private int mPeriodSpinnerPosition;
    /**
     * SQLite strftime pattern sent as the loader's selection argument; "%Y %m" yields one group
     * per year and month, matching the MONTH interval set on the adapter in onActivityCreated.
     */
    private String mSQLInterval = "%Y %m"; // GROUP By month

    private ProgressBar mProgressBar;
    private RelativeLayout mEmptyListPlaceholder;
    private ListView mListView;

    private GpxExport mGpxExport;
    private GpxImport mGpxImport;
    private LoadWorkoutHeaderWithContentProvider mLoadWorkoutHeaderWithContentProvider;
    private ProgressDialog mProgressDialog;

    private Loader<Cursor> mCursorLoader;
    /**
     * Workout id used by the edit, export and delete actions in onSelectDialogDone.
     */
    private long mMatDbLongClickWorkoutId;

    private MenuItem mSyncMenuItem;

    // SncService
    private boolean mIsServiceBound;
    /**
     * Non-null only between onServiceConnected and onPause, which clears it after unbinding.
     */
    private DataSyncService.LocalBinder mBinder;
    /**
     * Last status reported by the sync service; refreshSyncAnimation treats 2 as running and 1 as
     * idle.
     */
    private int mSyncStatus;

    public void setPreferencesId(String preferencesId) {
        this.mPreferencesId = preferencesId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences private to the hosting activity; they hold the spinner position between
        // pauses.
        mSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        // Without this flag the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is used later for the loader, intents, toasts and service
        // binding.
        mContext = getActivity().getApplicationContext();
        View rootView;

        rootView = inflater.inflate(R.layout.workoutlist_fragment, container, false);

        mSpinner = (Spinner) rootView.findViewById(R.id.workoutlist_periode_spinner);
        // The spinner reports its initial and restored selections through onItemSelected, and each
        // call restarts the loader.
        mSpinner.setOnItemSelectedListener(this);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(),
                R.layout.toolbar_spinner_item,
                getResources().getStringArray(R.array.WorkoutListGroupInterval));
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdownitem);
        // Apply the adapter to the spinner
        mSpinner.setAdapter(adapter);

        mListView = (ListView) rootView.findViewById(R.id.workoutlist_listView);
        mListView.setOnItemClickListener(this);

        mEmptyListPlaceholder = (RelativeLayout) rootView.findViewById(R.id.emptyListPlaceholder_RelativeLayout);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);

        // Floating action button
        FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.workoutlist_add_fab);
        // Clicks are dispatched by view id in onClick.
        button.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loader's
        // cursor. The two layouts are used for group rows and workout rows.
        mWorkoutListAdapter = new WorkoutListAdapter(
                getActivity(),
                null,
                this,
                R.layout.history_listitem_parent,
                R.layout.history_listitem_child);

        mListView.setAdapter(mWorkoutListAdapter);
        // Matches the default mSQLInterval until the spinner's selection arrives in onItemSelected
        // and sets both again.
        mWorkoutListAdapter.setInterval(WorkoutListAdapter.Interval.MONTH);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by the activity or other fragments, so only this menu
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.history_optionsmenu_manualsnc, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.action_gpx_import:
                // get the dialog fragment if already available from its tag
                FragmentManager fm;
                // Any older fragment tagged "DIALOG" is removed in its own committed transaction
                // before a new selector is shown under the same tag, so only one selector is
                // showing at a time.
                fm = getFragmentManager();
                Fragment prev = fm.findFragmentByTag("DIALOG");
                FragmentTransaction ft = fm.beginTransaction();

                if (prev != null) // kill old instances
                    ft.remove(prev);
                ft.commit();

                FileselectorDialogFragment fileselectorFragment = new FileselectorDialogFragment();
                // The target fragment lets the dialog call onFileselectorDialogDone here; tag 323
                // comes back as tagId, which that method does not check.
                fileselectorFragment.setTargetFragment(this, 1234);
                fileselectorFragment.setTagId(323);
                fileselectorFragment.show(fm, "DIALOG");

                break;
            default:
                // Returning false lets the activity or other fragments handle items not matched
                // here.
                ret = false;
                break;
        }

        return ret;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Defaults to position 0, year grouping; if it differs from the current selection,
        // setSelection triggers onItemSelected and a reload.
        mPeriodSpinnerPosition = mSharedPreferences.getInt("PeriodSpinnerPosition", 0);
        mSpinner.setSelection(mPeriodSpinnerPosition);

        // Elevation initial 0
        final float scale = getResources().getDisplayMetrics().density;
        // 0 times the density is 0 pixels, so the app bar is flat while this list is shown in
        // MainActivity.
        float newElevation = 0 * scale;

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAppbarElevation(newElevation);
        }
        // Shows the progress bar and starts or restarts loader -1; onLoadFinished hides the bar
        // again.
        loadData();

        // binding service
        Intent serviceIntent = new Intent(mContext, DataSyncService.class);
        // The flag records whether binding was requested, so onPause knows it must unbind;
        // BIND_AUTO_CREATE creates the service if it is not running, and the binder arrives later
        // in onServiceConnected.
        mIsServiceBound = getActivity().getApplicationContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

        // Applies the last known sync status before the service reports a new one.
        refreshSyncAnimation();
    }


    @Override
    public void onPause() {
        super.onPause();

        // apply writes the position in the background without blocking the pause.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("PeriodSpinnerPosition", mPeriodSpinnerPosition);
        editor.apply();

        // Detaching the callbacks keeps pending export and header-load results from calling into
        // the paused fragment; onResume does not set them again.
        if (mGpxExport != null) {
            mGpxExport.setCallback(null);
        }
        if (mLoadWorkoutHeaderWithContentProvider != null) {
            mLoadWorkoutHeaderWithContentProvider.setCallback(null);
        }
        if (mIsServiceBound) {
            if (mBinder != null) {
                // The callback is removed before unbinding so the service no longer reports to
                // this fragment.
                mBinder.setCallback(null, null);
            }
            mContext.getApplicationContext().unbindService(this);
            // Resetting the flag keeps a later onPause from unbinding again; onResume binds anew.
            mIsServiceBound = false;
            mBinder = null;
        }

        clearSyncAnimation();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running import still finishes, but no longer calls into this fragment.
        if (mGpxImport != null) {
            mGpxImport.setCallback(null);
        }
    }



    // OnItemSelectedListener for the Spinner
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        // Maps the position to a strftime pattern and matching adapter interval; for example
        // position 2 gives "%Y %W", one group per year and week of year. Position 3 and unknown
        // values keep the previous pattern and interval.
        switch (position) {
            case 0:
                mSQLInterval = "%Y";
                mWorkoutListAdapter.setInterval(WorkoutListAdapter.Interval.YEAR);
                break;
            case 1:
                mSQLInterval = "%Y %m";
                mWorkoutListAdapter.setInterval(WorkoutListAdapter.Interval.MONTH);
                break;
            case 2:
                mSQLInterval = "%Y %W";
                mWorkoutListAdapter.setInterval(WorkoutListAdapter.Interval.WEEK);
                break;
            case 3:
                break;
            default:
                break;
        }
        // Stored for every position, including 3, so onPause saves exactly what the user picked.
        mPeriodSpinnerPosition = position;
        // Reinitailize the loader to update the cursor
        getLoaderManager().restartLoader(-1, null, this);
        // Redraws the list at once with the new interval, before the reloaded cursor arrives.
        mWorkoutListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is handled; other views are ignored.
        switch (v.getId()) {
            case R.id.workoutlist_add_fab:

                Intent i = new Intent(mContext, WorkoutEditorActivity.class);
                // Opens the editor with the "manual" extra set to true.
                i.putExtra("manual", true);
                startActivity(i);

                break;
        }
    }

    /*
         DIALOG FRAGMENT DONE CALLBACK ROUTINES
     */
    @Override
    public void onFileselectorDialogDone(File file,  boolean confirmed, int tagId) {
        // A file confirmed while the fragment is not resumed is ignored and no import starts.
        if (isResumed()) {
            if (confirmed == true){
                // The dialog must exist before load, because onStatus, onFinished, onImportError
                // and onFileError all use mProgressDialog.
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(mContext.getResources().getString(R.string.Reports_Activity_progressdialog_message_importing_gpx_file));
                mProgressDialog.setTitle(mContext.getResources().getString(R.string.Please_wait));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMax(100);
                mProgressDialog.show();
                // GpxImport reports back through onStatus, onFinished, onImportError and
                // onFileError on this fragment.
                mGpxImport = new GpxImport(getActivity(), this);
                mGpxImport.load(file.getAbsolutePath());

            }
        }
    }


    @Override
    public void OnWorkoutEditorDone(long workoutId, boolean startFlag) {
    }


    @Override
    public void onSelectDialogDone(int ret, int tagId) {

        // Only dialogs with tag 323 are handled; ret 0 edits, 1 exports and 2 deletes the workout
        // in mMatDbLongClickWorkoutId.
        if (tagId == 323) { // List Long Click Dialog
            switch (ret) {
                case 0:
                    Intent intent = new Intent(mContext, WorkoutEditorActivity.class);
                    // The editor gets the workout id with "loadselectedmode" set to true.
                    intent.putExtra("workoutid", mMatDbLongClickWorkoutId);
                    intent.putExtra("loadselectedmode", true);
                    startActivity(intent);
                    break;

                case 1: // Export
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage(mContext.getResources().getString(R.string.Loading_Workout));
                    mProgressDialog.setTitle(mContext.getResources().getString(R.string.Please_wait));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();
                    // Send the async request to load the workout
                    mLoadWorkoutHeaderWithContentProvider = new LoadWorkoutHeaderWithContentProvider();
                    mLoadWorkoutHeaderWithContentProvider.setCallback(this);
                    mLoadWorkoutHeaderWithContentProvider.load(mMatDbLongClickWorkoutId, mContext, 1);
                    break;

                case 2: // Delete
                    // The item URI is the workout-header item URI with the workout id appended as
                    // the last path segment; the delete passes an empty selection and no
                    // arguments.
                    Uri uri = ContentUris.appendId(MatDbProvider.WORKOUTHEADER_ITEM_URI.buildUpon(), mMatDbLongClickWorkoutId).build();
                    mContext.getContentResolver().delete(uri, "", null);
                    mWorkoutListAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    }


    /*
        LOADER MANAGER CALLBACKS
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the date pattern is passed, as the selection argument; projection, selection and
        // sort order are left null.
        return new CursorLoader(
                mContext,
                MatDbProvider.WORKOUTLIST_URI,
                null, // projection
                null, // selection
                new String[]{mSQLInterval}, // selection args
                null //sortorder
        );
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mWorkoutListAdapter.swapCursor(data);

        if (data != null) {
            // The placeholder is attached only when a non-null cursor has no rows; once attached,
            // the ListView shows it whenever the adapter is empty.
            if (data.getCount() == 0) {
                mListView.setEmptyView(mEmptyListPlaceholder);
            }
        }

        // Hidden on every finished load, even when the cursor is null.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading from the
        // cursor the loader gave it.
        mWorkoutListAdapter.swapCursor(null);
    }

    private void loadData() {
        mProgressBar.setVisibility(View.VISIBLE);
        mCursorLoader = getLoaderManager().getLoader(-1);
        // An existing loader that is not reset is restarted to query again; otherwise initLoader
        // creates it through onCreateLoader. Both paths end in onLoadFinished.
        if (mCursorLoader != null && !mCursorLoader.isReset()) {
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            getLoaderManager().initLoader(-1, null, this);
        }
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            // Only workout rows carry a ChildHolder tag, so clicks on group rows do nothing.
            if (view.getTag() instanceof WorkoutListAdapter.ChildHolder) {
                WorkoutListAdapter.ChildHolder child = (WorkoutListAdapter.ChildHolder)view.getTag();
                // Type 1 opens the indoor details, type 4 the manual details, and every other type
                // the V2 details screen.
                if (child.type == 1) {
// indoor
                    Intent intent = new Intent(mContext, WorkoutDetailsIndoorActivity.class);
                    // The cast makes sure the id is stored as a long extra.
                    intent.putExtra("workoutid", (long) child.id);
                    intent.putExtra("hasheartrate", child.hasHeartratePoints);
                    startActivity(intent);
                    // Must run after startActivity so the slide animation applies to that
                    // transition.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                } else if (child.type == 4) {
                    Intent intent = new Intent(mContext, WorkoutDetailsManualActivity.class);
                    intent.putExtra("workoutid", (long) child.id);
                    intent.putExtra("hasheartrate", child.hasHeartratePoints);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                } else {
                    Intent intent = new Intent(mContext, WorkoutDetailsV2Activity.class);
                    intent.putExtra("workoutid", (long) child.id);
                    intent.putExtra("hasheartrate", child.hasHeartratePoints);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

            }
        }
    }

/*
        CALLBACK ROUTINES FOR GPX IMPORT
 */

    @Override
    public void onStatus(int status) {
        // Progress is shown against a maximum of 100.
        mProgressDialog.setProgress((int) status);
    }
    @Override
    public void onFinished(MatDbWorkoutHeader matDbWorkoutHeader) {
        // The dialog is closed first, so a null header closes it without opening the editor.
        mProgressDialog.dismiss();

        if (matDbWorkoutHeader != null) {
            mProgressDialog.dismiss();

            Intent intent = new Intent(mContext, WorkoutEditorActivity.class);
            // Opens the imported workout in the editor with "loadselectedmode" and "deletemode"
            // set to true and "generatenewtitle" set to false.
            intent.putExtra("workoutid", matDbWorkoutHeader.getId());
            intent.putExtra("loadselectedmode", true);
            intent.putExtra("deletemode", true);
            intent.putExtra("generatenewtitle", false);
            startActivity(intent);
        }
    }

    @Override
    public void onImportError() {
        mProgressDialog.dismiss();
        // The message is shown as a long toast with the application context after the dialog
        // closes.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.Not_a_valid_GPX_File), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onFileError() {
        mProgressDialog.dismiss();
        // Same flow as onImportError, with a different message.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.GPX_File_does_not_exist), Toast.LENGTH_LONG).show();

    }

    /*
        CALLBACK ROUTINES FOR LOAD WORKOUT HEADER
     */
    @Override
    public void onStatusLoadWorkoutHeader(int id, int status) {
        mProgressDialog.setProgress((int) status);
    }

    @Override
    public void onFinshedLoadWorkoutHeader(int id, MatDbWorkoutHeader matDbWorkoutHeader) {
        // change text for export
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.progressdialog_message_exporting_gpx_file));

        // Kept in a field so onPause can detach the callback while the export runs.
        mGpxExport = new GpxExport();
        mGpxExport.setCallback(this);
        mGpxExport.export(mContext, matDbWorkoutHeader);

    }

    /*
        CALLBACK ROUTINES FOR GPX EXPORT
     */

    @Override
    public void onStatusGpxExport(int status) {
        mProgressDialog.setProgress((int) status);
    }

    @Override
    public void onFinishedGpxExport(Boolean result) {
        mProgressDialog.dismiss();

        // result is unboxed here; true shows the success toast and false the failure toast.
        if (result)
            Toast.makeText(mContext, mContext.getResources().getString(R.string.Workout_exported), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(mContext, mContext.getResources().getString(R.string.Workout_could_not_be_exported), Toast.LENGTH_LONG).show();

    }


/*
    LocalBinder implementations
 */

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        if (service != null) {
            // The cast expects the in-process binder of DataSyncService; the callback is
            // registered under TAG and the status asked for right away, so it arrives through
            // onSncServiceStatus.
            mBinder = (DataSyncService.LocalBinder) service;
            if (mBinder != null) {
                mBinder.setCallback(this, TAG);
                mBinder.getSncServiceStatus();

            }

        } else {
            mBinder = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onSncServiceStatus(int status) {
        // The status is stored even when not resumed; onResume applies it through
        // refreshSyncAnimation.
        mSyncStatus = status;
        if (isResumed()) {
            refreshSyncAnimation();
        }
    }

// ==============================================================================

    private void clearSyncAnimation() {
        // Stops any rotation on the sync item's action view; does nothing if the item or its view
        // is absent.
        if (mSyncMenuItem != null) {
            View v = mSyncMenuItem.getActionView();
            if (v != null) {
                v.clearAnimation();

            }
        }

    }

    private void refreshSyncAnimation() {
        Animation rotation;
        if (mSyncMenuItem != null) {
            View v = mSyncMenuItem.getActionView();
            if (v != null) {

                // 2: sync running, 1: no sync
                switch (mSyncStatus) {
                    // Status 2 starts a rotation that repeats until cleared.
                    case 2:
                        rotation = AnimationUtils.loadAnimation(mContext, R.anim.datasync_rotation);
                        rotation.setRepeatCount(Animation.INFINITE);
                        v.startAnimation(rotation);
                        break;
                    // Status 1 clears the rotation; any other status leaves the current animation
                    // as it is.
                    case 1:
                        v.clearAnimation();
                        break;
                    default:
                        break;
                }
            }
        }

    }

}
