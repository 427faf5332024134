package app.workoutlist;

import app.R;

import app.broadcast.BackupRestoreJobOne;
import app.broadcast.BackupRestoreJobTwo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.MiscHelpers;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.app.ActivityCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.documentfile.provider.DocumentFile;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.common.util.concurrent.ListenableFuture;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutDetailsIndoorActivity;
import com.mivatec.activity.WorkoutDetailsManualActivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.services.FileBackupRestoreService;
import com.mivatec.services.FileBackupRestoreWorker;
import com.mivatec.utils.tcx.GpxImportWorker;
import com.mivatec.utils.tcx.TcxImportWorker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.workout2.AppPrefs;
import app.workout2.GpxExporter;
import app.workout2.PremiumManager;
import app.workout2.SportSelection;
import app.workout2.WorkoutResultLoader;

import app.dialog.ForwardingClickListener;
import app.dialog.OnItemsSelectedListener;
import app.dialog.SelectableItem;
import app.dialog.SportSelectDialogFragment;

import app.billing.DialogHelper;
import app.prefs.DismissClickListener;
import app.prefs2.TimeSource;
import app.storage.StoragePaths;
import app.crop.MapTypeClickListener;
import app.dialogs.DontRemindDialog;
import app.filebrowser.FilePickerDialog;
import app.workout.model.WorkoutSummary;

import app.locale.LanguageLocale;

/**
 * The fragment is itself the listener for its loaders, menu, search view, list, dialogs and
 * premium manager, so all of these call back into one instance and share its fields.
 */
public class WorkoutListFragment extends Fragment implements
GpxExporter.ExportListener,
WorkoutResultLoader.Listener,
View.OnClickListener,
LoaderManager.LoaderCallbacks<Cursor>,
AdapterView.OnItemClickListener,
AdapterView.OnItemSelectedListener,
OnItemsSelectedListener,
SearchView.OnQueryTextListener,
SearchView.OnCloseListener,
MenuItem.OnActionExpandListener,
WorkoutListAdapter.ChangeListener,
DontRemindDialog.DontRemindCallback,
PremiumManager.StatusListener
{

    public static final int defaultCode = 0;
    public ProgressBar progressBar;
    public ListView listView;
    public RelativeLayout emptyLayout;
    public RelativeLayout noResultsLayout;
    public FragmentActivity activity;
    public WorkoutListAdapter adapter;
    /**
     * Sport selection clause for loader 2; empty means no sport filter, and when the list comes
     * back empty it also decides between the empty and no-results layouts.
     */
    public String filter = "";
    /**
     * Title search text for loader 2; it becomes null when the search view collapses, which
     * onCreateLoader sends as an empty string.
     */
    public String searchQuery = "";
    /**
     * 0 none, 1 title search, 2 sport filter; saved with the instance state and passed to
     * updateSearchMenu.
     */
    public int selectionType = 0;
    public Menu optionsMenu;
    /**
     * Date pattern handed to loader 2 to group rows: "%Y" by year, "%Y %m" by month, "%Y %W" by
     * week; periodMode is always set together with it.
     */
    public String periodFormat = "%Y %m";
    public int periodMode = 1;
    /**
     * loading stays true from requestWorkoutLoad until loader 2 delivers; reloadPending remembers
     * any request made in between.
     */
    public boolean loading = false;
    public boolean reloadPending = false;
    public SharedPreferences workoutPrefs;
    public SharedPreferences defaultPrefs;
    /**
     * One-row cursor built from the newest ad; closed and replaced on each loader 3 result.
     */
    public MatrixCursor statsCursor;
    /**
     * -1 means no tab is chosen; it is reset whenever the filter is cleared.
     */
    public int selectedTab = -1;
    public SportSelection sportFilter;
    /**
     * Raw position given to setPeriodMode, kept even when it is out of range, and saved in
     * onPause.
     */
    public int periodIndex;
    public PremiumManager premiumManager;
    /**
     * Set to -1 on each menu choice; compared with menu ids when a permission result or onResume
     * continues a pending action.
     */
    public int actionCode;
    /**
     * Set once permissions are granted, so that the next onResume opens the file picker dialog for
     * actionCode.
     */
    public boolean pendingAction;

    /**
     * Traverse the view hierarchy of the specified ViewGroup and return
     * first AutoCompleteTextView found in the hierarchy if any, otherwise null.
     */
    public static AutoCompleteTextView findAutoCompleteTextView(ViewGroup v) {
        AutoCompleteTextView autoCompleteTextView = null;

        if (null == v) //no ViewGroup passed
            return null;

        int childCount = v.getChildCount();

        // Depth-first in child order: for children [A, group B holding text view X, text view Y],
        // B is searched before Y is reached, so X is returned.
        for (int i = 0; i < childCount; i++) {
            View child = v.getChildAt(i);
            if (child instanceof AutoCompleteTextView) {
                autoCompleteTextView = (AutoCompleteTextView) child;
                break;
            } else if (child instanceof ViewGroup)
                autoCompleteTextView = findAutoCompleteTextView((ViewGroup) child);

            if (autoCompleteTextView != null)  //autoCompleteTextView found, break the parent loop
                break;
        }

        // return the AutoCompleteTextView found, otherwise null (if there was not any)
        return autoCompleteTextView;
    }

    public final void requestWorkoutLoad() {

        // A request made while loading is remembered and run when the id-2 result reaches
        // onLoadFinished, which is the only place that clears this flag.
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;

        // Loader 2 is created on first use or after a reset and restarted otherwise, so
        // onCreateLoader reads periodFormat, filter and searchQuery afresh on every load.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader loader = loaderManager.getLoader(2);
        if (loader == null || loader.isReset()) {
            loaderManager.initLoader(2, null, this);
        } else {
            loaderManager.restartLoader(2, null, this);
        }

    }

    @Override
    public final void onResult(WorkoutSummary summary) {

        activity.getResources().getString(R.string.summary_format);
        throw null;

    }

    public final void showFilterDialog() {

        SportSelectDialogFragment dialog = new SportSelectDialogFragment();
        // The same number goes into the arguments and into the target request code; tagId and the
        // currently selected sports are set directly on the dialog before it is shown.
        int num = 23456;
        Bundle bundle1 = new Bundle();
        bundle1.putInt("num", num);
        bundle1.putBoolean("ISCHECKBOXVISIBLE_KEY", true);
        dialog.setArguments(bundle1);
        dialog.setTargetFragment(this, num);
        dialog.tagId = 52;
        dialog.sports = sportFilter.selected;
        dialog.show(getFragmentManager(), "DIALOG_TAG");
        // The menu switches to sport-filter mode as soon as the dialog opens; onItemsDone sets the
        // final mode once the user answers.
        this.updateSearchMenu(this,optionsMenu, 2, this.searchQuery);
    }

    public final void setPeriodMode(int position) {
        // Maps a spinner or menu position to a grouping; any other value, such as 5, falls back to
        // month ("%Y %m", mode 1), while periodIndex still keeps 5.
        switch (position) {
            case 0:
                periodFormat = "%Y";
                periodMode = 0;
                break;
            case 1:
                periodFormat = "%Y %m";
                periodMode = 1;
                break;
            case 2:
                periodFormat = "%Y %W";
                periodMode = 2;
                break;
            default:
                periodFormat = "%Y %m";
                periodMode = 1;
                break;
        }
        this.periodIndex = position;
    }

    /**
     * Puts the search and filter items into the look for searchmode and records it in
     * selectionType; a mode outside 0 to 2 changes nothing but selectionType.
     */
    public final void updateSearchMenu(WorkoutListFragment workoutListFragment, Menu menu, int searchmode, String searchQuery) {

        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        SearchView searchView = (SearchView) searchItem.getActionView();

        switch (searchmode) {

            case 0:

                // The expand listener is removed before collapsing, so collapsing here does not
                // run onMenuItemActionCollapse, which would reload and call back into this method.
                searchItem.setOnActionExpandListener(null);
                searchItem.collapseActionView();
                filterItem.setIcon(R.drawable.ic_action_filter);
                filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;

            case 1:

                // The listener is set before expanding so that onMenuItemActionExpand opens the
                // field; a stored query is then resubmitted, which runs onQueryTextSubmit and
                // reloads, and focus is dropped from the field.
                searchItem.setOnActionExpandListener(workoutListFragment);
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    searchItem.expandActionView();
                    searchView.setQuery(searchQuery, true);
                    searchView.clearFocus();
                }
                filterItem.setIcon(R.drawable.ic_action_filter);
                // In search mode the filter item moves into the overflow menu.
                filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                break;

            case 2:

                searchItem.setOnActionExpandListener(null);
                searchItem.collapseActionView();
                searchView.clearFocus();
                // The active icon marks a sport filter in force.
                filterItem.setIcon(R.drawable.ic_action_filter_active);
                filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                break;

        }

        selectionType = searchmode;

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the values onSaveInstanceState wrote under the same keys; the given defaults
        // apply only when an int key is absent.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("searchQuery");
            filter = savedInstanceState.getString("selectfilter");
            selectionType = savedInstanceState.getInt("Workoutlist_Selectiontype", 0);
            selectedTab = savedInstanceState.getInt("selectedTabPosition", -1);
            actionCode = savedInstanceState.getInt("mActionCode", 0);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 12 comes from pickGpxFile: the single chosen document is handed to the GPX import
        // worker as a URI string in its input data.
        if(requestCode == 12 && resultCode == Activity.RESULT_OK){
            if (data != null) {

                Uri uri = data.getData();
                Context context = getContext();

                if(uri != null) {

                    OneTimeWorkRequest work =
                            new OneTimeWorkRequest.Builder(GpxImportWorker.class)
                                    .setInputData(new Data.Builder().putString("INPUT_TYPE_KEY", "INPUT_URI").putString("INPUT_URI_KEY", uri.toString()).build())
                                    .build();
                    WorkManager workManager = WorkManager.getInstance(context);

                    workManager.enqueue(Collections.singletonList(work));
                }
            }
        }

        // This check stands apart from the one for 12, while 13, 14 and 15 form one else-if chain;
        // each code is handled only on RESULT_OK with a non-null intent.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {

            if (data != null) {

                ArrayList<Uri> uriList = new ArrayList<>();

                // A multi-select pick returns its documents in clip data; a single pick returns
                // one URI through getData.
                if (data.getClipData() != null) {

                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uriList.add(data.getClipData().getItemAt(i).getUri());
                    }

                } else {uriList.add(data.getData());}

                Context context = getContext();

                if(!uriList.isEmpty()) {

                    // The URIs are written as {"list": [...]} to tcxImportList.json in the app
                    // files folder, replacing any earlier file; the work input carries only the
                    // type key, so the URIs travel in this file.
                    String path = context.getFilesDir().getAbsolutePath() + "/tcxImportList.json";
                    File f = new File(path);
                    if (f.exists()) {f.delete();}
                    File file = new File(path);

                    try (Writer writer = new BufferedWriter(new FileWriter(file))) {

                        JSONObject jsonObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();

                        for (Uri uri : uriList) {jsonArray.put(uri.toString());}

                        jsonObject.put("list", jsonArray);
                        writer.write(jsonObject.toString());
                        writer.close();

                        OneTimeWorkRequest work =
                                new OneTimeWorkRequest.Builder(TcxImportWorker.class)
                                        .setInputData(new Data.Builder().putString("INPUT_TYPE_KEY", "INPUT_URIS").build())
                                        .build();
                        WorkManager workManager = WorkManager.getInstance(context);

                        workManager.enqueue(Collections.singletonList(work));

                    }

                    catch (Exception e) {

                        // Any failure while writing the file or building the JSON ends in this
                        // toast, and no work is enqueued.
                        e.printStackTrace();
                        Toast.makeText(context, "Too many files selected", Toast.LENGTH_SHORT).show();

                    }

                }
            }
        }
        else if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            // Code 14 is the folder chosen in pickBackupFolder: its tree URI is stored under
            // pref_backup_folder and its grant is made persistent before restoreBackup runs with
            // it.
            if (data != null) {

                Uri uri = data.getData();

                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putString(getString(R.string.pref_backup_folder), (uri.toString()));
                editor.apply();

                // Masking keeps only the read and write grant bits from the result intent, the
                // modes takePersistableUriPermission takes.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                restoreBackup(uri);
            }
        }
        else if(requestCode==15 && resultCode== Activity.RESULT_OK){

            // Code 15 is the file chosen in pickSbzFile. WorkManager is asked for unique work
            // named SyncWork or BackupRestoreWork that is running or enqueued, and once that query
            // completes BackupRestoreJobTwo gets its result with the file URI and a
            // RestoreResultListener for this fragment.
            if (data != null) {

                Uri targetUri = data.getData();
                Context context = getContext();
                RestoreResultListener restoreResultListener = new RestoreResultListener(this);
                WorkManager workManager = WorkManager.getInstance(context);

                List<String> bkpWorkList = Arrays.asList("SyncWork", "BackupRestoreWork");
                WorkQuery.Builder builder = WorkQuery.Builder.fromUniqueWorkNames(bkpWorkList);
                List<WorkInfo.State> bkpStates = Arrays.asList(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED);
                builder.addStates(bkpStates);
                WorkQuery bkpworkQuery = builder.build();
                ListenableFuture<List<WorkInfo>> workInfoLG = workManager.getWorkInfos(bkpworkQuery);
                // The listener runs on the AsyncTask thread pool, not on the main thread.
                workInfoLG.addListener(new BackupRestoreJobTwo(workInfoLG, restoreResultListener, targetUri, context), AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    @Override
    public final void onItemsDone(SelectableItem[] items, boolean good) {

        // good carries the dialog outcome: the chosen sports are stored, and a clause is built
        // only when some sport was left out, so choosing every sport clears the filter just as a
        // cancel does.
        if (good) {

            sportFilter.setSports(items);
            if (sportFilter.anyDeselected) {
                filter = sportFilter.buildSelectionClause();
                selectionType = 2;
            } else {
                filter = "";
                selectionType = 0;
                selectedTab = -1;
            }
            updateSearchMenu(this, optionsMenu, selectionType, searchQuery);
        }
        else {

            filter = "";
            selectionType = 0;
            selectedTab = -1;
            updateSearchMenu(this, optionsMenu, selectionType, searchQuery);

        }

        // The list reloads in every case, and any dialog still registered under DIALOG_TAG in the
        // child fragment manager is removed.
        requestWorkoutLoad();
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prevListFragment = getChildFragmentManager().findFragmentByTag("DIALOG_TAG");
        if (prevListFragment != null) {ft.remove(prevListFragment);}
        ft.commit();
    }

    @Override
    public final void onClick(View v) {

        // The floating button opens the editor in manual mode; a click on the search view only
        // marks search mode and leaves the query to the query listener.
        switch (v.getId()) {
            case R.id.fab:
                Intent manualEditorIntent = new Intent(activity.getApplicationContext(), WorkoutEditorActivity.class);
                manualEditorIntent.putExtra("manual", true);
                startActivity(manualEditorIntent);
                break;
            case R.id.action_search:
                selectionType = 1;
                break;
            case R.id.action_filter:
                showFilterDialog();
                break;
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // workoutPrefs is the hosting activity's own preference file and keeps the period and
        // sport filter between visits; defaultPrefs holds the folder URIs the pickers start in.
        workoutPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        premiumManager = new PremiumManager(activity.getApplicationContext());

    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader;
        Uri baseUri;

        // Loader ids: 1 lists the sports used by workouts, 2 the workout rows, 3 the ad rows; an
        // unknown id yields null.
        switch (id) {
            case 1:
                baseUri = MatDbProvider.LAPS_BASE_URI;
                String[] projection = {"sport"};
                // GROUP BY is appended to the selection so that each sport of laps with deleted =
                // 0 and status = 1 comes back once.
                String selection = "deleted = 0 " + " AND status = 1 " + " GROUP BY sport";
                loader = new CursorLoader(activity.getApplicationContext(), baseUri, projection, selection, null, null);
                break;
            case 2:
                baseUri = MatDbProvider.SUMMARY_EXTENDED;
                // No selection string is given; the period pattern, sport clause and search text
                // go as selection args in this order, with a null query sent as an empty string.
                String[] selectionArgs = new String[]{periodFormat, filter, searchQuery == null ? "" : searchQuery};
                loader = new CursorLoader(activity.getApplicationContext(), baseUri, null, null, selectionArgs, null);
                break;
            case 3:
                baseUri = MatDbProvider.ADS_URI;
                String selection2 = "active=? AND type=? AND language=?";
                // Only active type-0 ads in the current language, newest change first;
                // onLoadFinished reads just the first row.
                String[] selectionArgs2 = {"1", "0", LanguageLocale.getLanguage()};
                loader = new CursorLoader(activity.getApplicationContext(), baseUri, null, selection2, selectionArgs2, "last_change_date desc");
                break;
            default:
                loader = null;
        }

        return loader;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is kept for later updateSearchMenu calls and cleared before inflating, so
        // repeated calls do not add items twice.
        optionsMenu = menu;
        menu.clear();
        inflater.inflate(R.menu.main2, menu);
        // Suggestions start with no cursor; the filter provider supplies cursors as text is typed,
        // and the converter puts a suggestion's title into the field, the same column
        // SuggestionClickListener submits.
        SimpleCursorAdapter suggestionAdapter = new SimpleCursorAdapter(activity, R.layout.row_simple, null, new String[]{"title"}, new int[]{android.R.id.text1}, 0);
        suggestionAdapter.setFilterQueryProvider(new WorkoutFilterProvider(this));
        suggestionAdapter.setCursorToStringConverter(cursor -> cursor.getString(cursor.getColumnIndexOrThrow("title")));
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView search = (SearchView) searchItem.getActionView();
        search.setOnQueryTextListener(this);
        search.setOnCloseListener(this);
        search.setOnClickListener(this);
        search.setSuggestionsAdapter(suggestionAdapter);
        AutoCompleteTextView acTextView = findAutoCompleteTextView(search);
        search.setOnSuggestionListener(new SuggestionClickListener(search));
        search.setOnSearchClickListener(new ForwardingClickListener(search, 1));
        // A threshold of 1 asks for suggestions from the first typed character.
        acTextView.setThreshold(1);

        // Checks the statistics item that matches periodMode, using month for any unknown mode.
        switch (periodMode) {
            case 0:
                menu.findItem(R.id.action_statistics_yearly).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.action_statistics_monthly).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.action_statistics_weekly).setChecked(true);
                break;
            default:
                menu.findItem(R.id.action_statistics_monthly).setChecked(true);
                break;
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.workoutlist, container, false);

        emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
        noResultsLayout = (RelativeLayout) view.findViewById(R.id.noFilterResultLayout);
        listView = (ListView) view.findViewById(R.id.workoutList);
        listView.setOnItemClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // The old adapter loses its listener before a new one replaces it, so only the adapter
        // shown in this view calls back.
        if (adapter != null) adapter.listener = null;
        adapter = new WorkoutListAdapter(getActivity().getApplicationContext());
        adapter.listener = this;
        listView.setAdapter(adapter);
        // A new SportSelection is made with each view; onResume fills it from preferences and
        // loader 1 from the database.
        sportFilter = new SportSelection(getActivity().getApplicationContext());

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The menu reference is dropped with the view; onPause and onResume check it for null
        // before touching the search view.
        optionsMenu = null;
        if (adapter != null) adapter.listener = null;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only rows whose tag is a WorkoutViewHolder open details; the row id is the workout id,
        // and itemType chooses the screen: 1 indoor, 4 manual, any other value the general details
        // screen.
        if (view == null) return;

        if (!(view.getTag() instanceof WorkoutListAdapter.WorkoutViewHolder)) {return;}

        WorkoutListAdapter.WorkoutViewHolder holder = (WorkoutListAdapter.WorkoutViewHolder) view.getTag();

        if (holder.itemType == 1) {

            Intent intent = new Intent(activity.getApplicationContext(), WorkoutDetailsIndoorActivity.class);
            intent.putExtra("workoutid", id);
            intent.putExtra("hasheartrate", holder.hasTrack);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        } else if (holder.itemType == 4) {

            Intent intent = new Intent(activity.getApplicationContext(), WorkoutDetailsManualActivity.class);
            intent.putExtra("workoutid", id);
            intent.putExtra("hasheartrate", holder.hasTrack);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        } else {

            Intent intent = new Intent(activity.getApplicationContext(), WorkoutDetailsV2Activity.class);
            intent.putExtra("workoutid", id);
            intent.putExtra("hasheartrate", holder.hasTrack);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int itemIndex, long id) {

        // Same mapping as setPeriodMode, then a reload so the rows regroup by the new period.
        switch (itemIndex) {
            case 0:
                periodFormat = "%Y";
                periodMode = 0;
                break;
            case 1:
                periodFormat = "%Y %m";
                periodMode = 1;
                break;
            case 2:
                periodFormat = "%Y %W";
                periodMode = 2;
                break;
            default:
                periodFormat = "%Y %m";
                periodMode = 1;
                break;
        }
        this.periodIndex = itemIndex;
        requestWorkoutLoad();
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {

            case 1:

                // When the fragment is not resumed the sports result is dropped and the chain to
                // loaders 3 and 2 stops here.
                if (!isResumed()) return;
                ArrayList<Integer> sports = new ArrayList<>();
                if (data != null) {
                    // Column 0 of each row is a sport type.
                    while (data.moveToNext()) {sports.add(data.getInt(0));}
                    data.close();
                }
                Integer[] sportTypes = new Integer[sports.size()];
                sports.toArray(sportTypes);
                sportFilter.loadSports(sportTypes);
                // With a sport filter active, the clause is rebuilt from the freshly loaded sports
                // before the list is requested.
                if (selectionType == 2){
                    filter = sportFilter.buildSelectionClause();
                }
                // Loader 3 comes next; its result starts the workout load.
                restartStatsLoader();
                break;

            case 2:

                // The adapter gets the mode matching the pattern the rows were grouped by.
                adapter.mode = periodMode;
                // The ad row goes in front only when it exists, is still open and at least one
                // workout came back: 1 ad row and 5 workouts give 6 rows, while 0 workouts give an
                // empty list even with an ad.
                if (statsCursor != null && !statsCursor.isClosed() && data.getCount() > 0) {
                    MergeCursor mergeCursor = new MergeCursor(new Cursor[]{statsCursor, data});
                    adapter.swapCursor(mergeCursor);
                } else adapter.swapCursor(data);
                progressBar.setVisibility(View.INVISIBLE);
                loading = false;
                // A request that arrived during this load starts the next one now; loading is
                // already false, so it goes through.
                if (reloadPending) {
                    reloadPending = false;
                    requestWorkoutLoad();
                }

                // With no rows, a non-empty filter shows the no-results layout and an empty filter
                // shows the empty-list layout.
                if (adapter.getCount() == 0) {
                    if (!filter.isEmpty()) {

                        emptyLayout.setVisibility(View.GONE);
                        noResultsLayout.setVisibility(View.VISIBLE);

                    } else {

                        emptyLayout.setVisibility(View.VISIBLE);
                        noResultsLayout.setVisibility(View.GONE);

                    }

                    listView.setVisibility(View.GONE);

                } else {

                    noResultsLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                }

                break;
            case 3:

                // The previous ad cursor is closed first; when no ad row comes back it stays
                // closed, which keeps case 2 from merging it.
                if (statsCursor != null) statsCursor.close();
                if (data != null) {

                    if (data.getCount() > 0) {

                        data.moveToFirst();

                        // Ad columns are read by position: 0 id, 6 thumbnail, 7 url, 8 button
                        // link, 13 canceled, 22 cancelable.
                        byte[] thumb = data.getBlob(6);
                        String url = data.getString(7);
                        String buttonlink = data.getString(8);
                        long addId = data.getLong(0);
                        int cancelable = data.getInt(22);
                        int canceled = data.getInt(13);

                        // single row of type 10, merged in front of the workout rows
                        statsCursor = new MatrixCursor(new String[]{"period", "timestamp", "count", "statDist", "statDur", "_id", "type", "thumb", "starttime", "sport", "distsegments", "segmentsduration", "title", "hr", "buttontext", "buttonlink", "adbitmap", "addId", "cancelable", "canceled"});
                        statsCursor.addRow(new Object[]{0, 0, 0, 0, 0, 0, 10, null, 0, 0, 0, 0, null, 0, url, buttonlink, thumb, addId, cancelable, canceled});
                    }
                }

                // Called whether or not an ad was found, so each loader 3 result leads to a
                // workout load.
                requestWorkoutLoad();
                break;
        }

    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {

        // A reset of loader 2 empties the adapter so it keeps no cursor from the old loader; a
        // reset of loader 3 closes the ad cursor.
        switch (loader.getId()) {
            case 2:
                adapter.swapCursor(null);
                break;
            case 3:
                if (statsCursor != null) statsCursor.close();

        }


    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem item) {

        // Collapsing search clears the tab, sport filter and query, reloads every workout and sets
        // the menu to mode 0; searchQuery becomes null, which loader 2 sends as an empty string.
        if (item.getItemId() == R.id.action_search) {

            SearchView searcher = (SearchView) item.getActionView();
            searcher.clearFocus();
            selectedTab = -1;
            filter = "";
            searchQuery = null;
            requestWorkoutLoad();
            updateSearchMenu(this, optionsMenu, 0, searchQuery);

            return true;

        }

        return false;

    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem item) {

        if (item.getItemId() == R.id.action_search) {

            // Opens the field for typing; returning true lets the expansion go ahead.
            SearchView search = (SearchView) item.getActionView();
            search.setFocusable(true);
            search.setIconified(false);
            return true;

        }

        return false;

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        actionCode = -1;
        int id = item.getItemId();

        // Import, backup and restore items go through showActionDialog when AppPrefs.needsSetup
        // holds, passing the request code their picker uses; onActionSelected then opens that
        // picker.
        if (id == R.id.action_import_gpx) {

            if (AppPrefs.needsSetup(activity)) {

                showActionDialog(12);

            }
            else {

                pickGpxFile();

            }

        } else if (id == R.id.action_import_tcx) {

            // TCX import needs the yearly plan; without it a purchase dialog opens for the premium
            // SKU if one is found, and nothing happens otherwise.
            if (premiumManager.hasYearlyPlan()) {

                if (AppPrefs.needsSetup(activity)) {

                    showActionDialog(13);

                } else {

                    pickTcxFiles();

                }

            } else {

                String sku = premiumManager.findPremiumSku();

                if (sku != null) {
                    DialogHelper.showDialog(sku, getActivity());
                }

            }

        }
        else if (id == R.id.action_filter) {
            showFilterDialog();
        } else if (id == R.id.action_search) {
            updateSearchMenu(this, optionsMenu, 1, searchQuery);
        } else if (id == R.id.action_backup) {
            // Backup picks or reuses a folder and then runs restoreBackup with it.
            if (AppPrefs.needsSetup(activity)) {
                showActionDialog(14);
            } else {pickBackupFolder();}
        } else if (id == R.id.action_restore) {

            if (AppPrefs.needsSetup(activity)) {
                showActionDialog(15);
            } else {pickSbzFile();}

        } else if (item.getItemId() == R.id.action_statistics_yearly) {

            // Statistics items change the grouping, toggle the check mark and reload.
            setPeriodMode(0);
            item.setChecked(!item.isChecked());
            requestWorkoutLoad();
            return true;

        } else if (item.getItemId() == R.id.action_statistics_monthly) {

            setPeriodMode(1);
            item.setChecked(!item.isChecked());
            requestWorkoutLoad();
            return true;

        } else if (item.getItemId() == R.id.action_statistics_weekly) {

            setPeriodMode(2);
            item.setChecked(!item.isChecked());
            requestWorkoutLoad();
            return true;

        } else {

            // Unknown items return false so other handlers may take them; every other branch above
            // reaches the final return true.
            return false;

        }

        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = workoutPrefs.edit();
        // Saves the period position and the selected sport ids; onResume reads them back under the
        // same keys.
        editor.putInt("PeriodSpinnerPosition", periodIndex);
        editor.putString("Workoutlist_SportFilter_Filter", sportFilter.idsToString());
        editor.apply();

        // The query listener is detached while paused and attached again in onResume, as premium
        // listening is paired with attachListener there.
        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
            if (searchItem != null) {
                SearchView search = (SearchView) searchItem.getActionView();
                search.setOnQueryTextListener(null);
            }
        }

        premiumManager.detachListener();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reapplies the current mode only while resumed, using the stored optionsMenu rather than
        // the menu argument.
        if (isResumed()) updateSearchMenu(this, optionsMenu, selectionType, searchQuery);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 1: a denied permission for which no rationale should be shown marks it
        // denied for good and shows the warning; otherwise a rationale is shown when the last
        // denied permission asks for one or when the result is empty, as after an interrupted
        // request.
        if (requestCode == 1) {

            boolean deniedForever = false;
            boolean showRationale;

            if (permissions.length > 0) {

                showRationale = false;

                // showRationale keeps the value for the last denied permission only, while
                // deniedForever stays set once any permission qualifies.
                for (int i = 0; i < permissions.length; i++) {

                    String permission = permissions[i];

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);

                        if (!showRationale) {deniedForever = true;}

                    }

                }

            } else {showRationale = true;}

            if (deniedForever) {

                showAlert(getString(R.string.onboarding_location_permission_warning), new NoOpDialogClickListener());

            }

            else if(showRationale){

                showAlert(getString(R.string.onboarding_location_permission_rationale), new DismissClickListener(1));

            }

            else {

                // all permissions granted: continue the pending action
                getContext();
                Uri toDelete = MatDbProvider.LAPS_BASE_URI;
                // pendingAction makes onResume open the file picker dialog for the chosen import
                // or restore action.
                pendingAction=true;

                if (actionCode == R.id.action_restore || actionCode == R.id.action_import_tcx || actionCode == R.id.action_import_gpx) {

                        getContext();

                }

                else if (actionCode == R.id.action_backup) {
                    getContext();
                    // For backup, FileBackupRestoreService is started with task 1 from the
                    // activity, if one is still attached.
                    Intent i = new Intent (activity.getApplicationContext(), FileBackupRestoreService.class);
                    i.putExtra("task",1);
                    Context startServiceContext = getActivity();
                    if(startServiceContext != null){startServiceContext.startService(i);}
                }

            }

        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Preference reads are guarded so a bad stored value leaves the filter or period as it was
        // instead of stopping the resume.
        try {
            String selectionFilter = workoutPrefs.getString("Workoutlist_SportFilter_Filter", "");
            sportFilter.setSelectedIdsFromString(selectionFilter);
        } catch (Exception e) {e.printStackTrace();}

        try {
            setPeriodMode(workoutPrefs.getInt("PeriodSpinnerPosition", 0));
        } catch (Exception e) {e.printStackTrace();}

        // Starts the load chain at loader 1 (sports); its result leads to loader 3 and then loader
        // 2.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader loader = loaderManager.getLoader(1);

        if (loader == null || loader.isReset()) {
            loaderManager.initLoader(1, null, this);
        } else {
            loaderManager.restartLoader(1, null, this);
        }

        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
            if (searchItem != null) {
                ((SearchView) searchItem.getActionView()).setOnQueryTextListener(this);
            }
        }

        // The flag is cleared before opening the picker for gpx, tcx (several files) or sbz, so
        // the dialog opens once per grant.
        if (pendingAction) {

            pendingAction = false;
            if (actionCode == R.id.action_import_gpx) {
                showImportDialog("gpx", actionCode, false);
            } else if (actionCode == R.id.action_import_tcx) {
                showImportDialog("tcx", actionCode, true);
            } else if (actionCode == R.id.action_restore) {
                showImportDialog("sbz", actionCode, false);
            }

        }

        premiumManager.attachListener(this);

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onActivityCreated.
        outState.putString("searchQuery", searchQuery);
        outState.putString("selectfilter", filter);
        outState.putInt("Workoutlist_Selectiontype", selectionType);
        outState.putInt("selectedTabPosition", selectedTab);
        outState.putInt("mActionCode", actionCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {

        super.onStart();
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {

            // On MainActivity the app bar elevation is reset; the title is set whenever an action
            // bar exists.
            if (activity instanceof MainActivity) {
                float density = activity.getResources().getDisplayMetrics().density;
                ((MainActivity) activity).resetAppBarElevation();
            }

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {actionBar.setTitle(R.string.menu_workoutlist);}

        }
    }

    public final void pickGpxFile(){

        // Opens the system picker for one file of any type, starting in the folder stored under
        // pref_itrackfolder; if that lookup fails the start URI is whatever was reached, empty or
        // the parsed tree. The answer returns as request code 12.
        Intent importIntent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        importIntent.addCategory(Intent.CATEGORY_OPENABLE);
        importIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        importIntent.setType("*/*");
        Uri uri = Uri.EMPTY;

        try {

            String tree = defaultPrefs.getString(getString(R.string.pref_itrackfolder), null);
            if (tree != null) {
                uri = Uri.parse(tree);
                DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);
                uri = documentFile.getUri();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        importIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        importIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(importIntent, 12);
    }

    public final void pickTcxFiles() {

        // Like pickGpxFile, but several files may be chosen and the answer returns as request code
        // 13.
        Intent importIntent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        importIntent.addCategory(Intent.CATEGORY_OPENABLE);
        importIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        importIntent.setType("*/*");
        Uri uri = Uri.EMPTY;

        try {

            String tree = defaultPrefs.getString(getString(R.string.pref_itrackfolder), null);
            if (tree != null) {
                uri = Uri.parse(tree);
                DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);
                uri = documentFile.getUri();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        importIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        importIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(importIntent, 13);

    }

    public final void pickBackupFolder() {

        // A stored folder is reused only when MiscHelpers.takePersistableUriPermission reports
        // true for it, and restoreBackup then runs at once; otherwise the tree picker opens at
        // StoragePaths.backupPath and answers as request code 14.
        String backupFolder = defaultPrefs.getString(getString(R.string.pref_backup_folder), null);
        Uri uri = null;
        boolean b = false;

        if (backupFolder != null) {

            uri = Uri.parse(backupFolder);
            b = MiscHelpers.takePersistableUriPermission(getActivity(), uri);

        }

        if (b) {restoreBackup(uri);}

        else {

            Intent backupFolderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            backupFolderIntent.putExtra(Intent.EXTRA_TITLE, "Select Backup Folder");
            backupFolderIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(StoragePaths.backupPath));
            backupFolderIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            startActivityForResult(backupFolderIntent, 14);

        }

    }

    public final void pickSbzFile() {

        // Picks one document limited to text and application types, starting in the stored backup
        // folder; the answer returns as request code 15.
        Intent restoreIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        restoreIntent.addCategory(Intent.CATEGORY_OPENABLE);
        restoreIntent.setType("*/*");
        String[] mimeTypes = {"text/*","application/*"};
        restoreIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        Uri uri = Uri.EMPTY;

        try {

            String tree = defaultPrefs.getString(getString(R.string.pref_backup_folder), null);

            if (tree != null) {
                uri = Uri.parse(tree);
                DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);
                uri = documentFile.getUri();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        restoreIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        restoreIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(restoreIntent, 15);

    }

    public final void showActionDialog(int actionCode) {

        // Any dialog under DIALOG_TAG is removed first so only one shows; the DontRemindDialog
        // targets this fragment, and onActionSelected maps codes 12 to 15 to their pickers.
        FragmentManager fm = getFragmentManager();
        Fragment permissionFragment = fm.findFragmentByTag("DIALOG_TAG");
        FragmentTransaction fl = fm.beginTransaction();
        if (permissionFragment != null) {fl.remove(permissionFragment);}
        fl.commit();
        DontRemindDialog dontRemindDialog = DontRemindDialog.newInstance(actionCode);
        dontRemindDialog.setTargetFragment(this, 234);
        dontRemindDialog.show(fm.beginTransaction(), "DIALOG_TAG");

    }

    /**
     * Replaces any dialog under DIALOG_TAG with a FilePickerDialog limited to extensionFilter,
     * whose target request code is the menu id in actionCode; nothing happens when the fragment
     * has no manager.
     */
    public final void showImportDialog(String extensionFilter, int actionCode, boolean multiselect) {
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager!=null) {

            Fragment prevDialog = fragmentManager.findFragmentByTag("DIALOG_TAG");
            FragmentTransaction fl = fragmentManager.beginTransaction();

            if (prevDialog != null) {fl.remove(prevDialog);}

            fl.commit();
            FilePickerDialog filePickerDialog = FilePickerDialog.newInstance(multiselect);
            filePickerDialog.setTargetFragment(this, actionCode);
            filePickerDialog.extensionFilter = extensionFilter;
            filePickerDialog.show(fragmentManager, "DIALOG_TAG");

        }

    }

    public final void showAlert(String text, DialogInterface.OnClickListener listener) {

        // One-button alert; the listener decides what OK does.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getActivity());
        alertBuilder.setMessage(text);
        alertBuilder = alertBuilder.setPositiveButton(this.getString(R.string.ok), listener);

        AlertDialog alert = alertBuilder.create();

        alert.show();
    }

    public final void restoreBackup(Uri backupFolderUri){

        Context context = getContext();

        // When a progress call reports b true and the fragment is still added, a confirmation with
        // importFinished and the count num replaces any dialog under DIALOG_TAG.
        FileBackupRestoreWorker.ProgressListener progressListener = new FileBackupRestoreWorker.ProgressListener() {
            @Override
            public final void onProgress(int num, boolean b) {
                if(b) {

                    Fragment fragment = WorkoutListFragment.this;
                    if (fragment.isAdded()) {

                        FragmentManager manager = fragment.getParentFragmentManager();
                        Fragment prevDialog = manager.findFragmentByTag("DIALOG_TAG");
                        FragmentTransaction fl = manager.beginTransaction();

                        if (prevDialog != null) {fl.remove(prevDialog);}

                        fl.commit();
                        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("num", num);
                        bundle.putInt("textId", R.string.importFinished);
                        confirm.setArguments(bundle);
                        confirm.show(manager, "DIALOG_TAG");

                    }

                }
            }
        } ;

        // Same running-or-enqueued work query as for request code 15, but the result goes to
        // BackupRestoreJobOne with the folder URI and progressListener.
        WorkManager workManager = WorkManager.getInstance(context);
        List<String> bkpWorkList = Arrays.asList("SyncWork", "BackupRestoreWork");
        WorkQuery.Builder builder = WorkQuery.Builder.fromUniqueWorkNames(bkpWorkList);
        List<WorkInfo.State> bkpStates = Arrays.asList(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED);
        builder.addStates(bkpStates);
        WorkQuery bkpworkQuery = builder.build();
        ListenableFuture<List<WorkInfo>> workInfoLG = workManager.getWorkInfos(bkpworkQuery);
        workInfoLG.addListener(new BackupRestoreJobOne(workInfoLG, progressListener, backupFolderUri, context), AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public final void onDialogDismiss() {}

    @Override
    public final void onActionSelected(int actionCode, boolean success, boolean dontRemind){

        // On success the code from showActionDialog opens its picker: 12 GPX, 13 TCX, 14 backup
        // folder, 15 backup file.
        if(success){

            switch (actionCode) {

                case 12:
                    pickGpxFile();
                    break;
                case 13:
                    pickTcxFiles();
                    break;
                case 14:
                    pickBackupFolder();
                    break;
                case 15:
                    pickSbzFile();
                    break;
            }

        // The don't-remind choice is saved with the current time only when the dialog succeeded.
        if(dontRemind) { Context context = getContext(); AppPrefs.saveId(TimeSource.getInstance2().now(), context);}
        }

    }

    @Override
    public final void onRefresh() {}

    @Override
    public final void onTitleChanged() {}

    @Override
    public final void onStatusChanged() {}

    @Override
    public final void onFinished(Boolean aBoolean) {
        throw null;
    }

    @Override
    public final void onProgress(int progress) {
        throw null;
    }

    @Override
    public final void onProgress2(int i) {
        throw null;
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    public final void restartStatsLoader() {

        // Creates loader 3 on first use or after a reset, otherwise restarts it so the ad row is
        // fetched again.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader loader = loaderManager.getLoader(3);
        if (loader == null || loader.isReset()) {
            loaderManager.initLoader(3, null, this);
        } else {
            loaderManager.restartLoader(3, null, this);
        }

    }


    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {}

    /** A submitted search lists the workouts whose title holds the query. */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        searchQuery = query;
        selectionType = 1;
        requestWorkoutLoad();
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Clearing the text shows every workout again; typed text only feeds the suggestions.
        if (newText.isEmpty() && searchQuery != null && !searchQuery.isEmpty()) {
            searchQuery = "";
            requestWorkoutLoad();
        }
        return false;
    }

    @Override
    public final boolean onClose() {
        // Closing the search view lists all workouts again; returning false lets the view clear
        // and collapse as usual.
        searchQuery = "";
        requestWorkoutLoad();
        return false;
    }

    /**
     * Restore result dialog whose message is the string resource passed as the textId argument.
     */
    public static class ConfirmDialogFragment extends DialogFragment {

        public static final int defaultTextId = 0;
        public int textId;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {

            if (getArguments() != null) {
                Bundle args = getArguments();
                this.textId = args.getInt("textId");
            }

            // Without arguments textId keeps its previous value, 0 for a new dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutListFragment.ConfirmDialogFragment.this.getActivity()).setTitle(R.string.restore);
            int textId = this.textId;
            builder.setMessage(builder.getContext().getText(textId));
            builder = builder.setPositiveButton(R.string.ok, new MapTypeClickListener(this, 3));
            return builder.create();

        }
    }

}
