/*
 * Lists zalretec rows with deleted=0, newest first, loaded by a CursorLoader from MatDbProvider
 * into a ZalretecListAdapter. Tapping a card opens ZalretecEditorActivity for that row's id. The
 * options menu and the select dialog offer delete-all (after confirmation), CSV export through a
 * service, and CSV import through a file selector followed by an import service. On API 23 and
 * later, storage permissions are requested first, and onRequestPermissionsResult resumes the
 * chosen action. Swipe-to-refresh starts a download service only when sync is configured, and the
 * receivers registered in onResume and removed in onPause stop the spinner and show the services'
 * messages as toasts.
 */
package com.mivatec.fragments.zalretec;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.mivatec.R;
import com.mivatec.activity.ZalretecEditorActivity;
import com.mivatec.fragments.ChildIndexFragment;
import com.mivatec.fragments.fileselector.FileselectorDialogFragment;
import com.mivatec.fragments.fileselector.IFileselectorDialogFragmentDone;
import com.mivatec.fragments.selectdialog.IOnDialogDoneListener;
import com.mivatec.services.ZalretecCSVExportIntentService;
import com.mivatec.services.ZalretecCSVImportIntentService;
import com.mivatec.services.NokiaDownloadIntentService;
import com.mivatec.services.export.SyncManagerV2;

import java.io.File;

public class ZalretecMeasuresFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ZalretecListAdapter.ZalreTecListCallback,
        SwipeRefreshLayout.OnRefreshListener,
        IOnDialogDoneListener,
        IFileselectorDialogFragmentDone,
        ChildIndexFragment {

    /**
     * Request code used when starting the editor activity for a tapped card.
     */
    public static final int REQUESTCODE = 1;

    /**
     * Passed to the CursorLoader as its selection string, and the provider decides how it is
     * applied. The deleted=0 filter hides rows that delete-all has marked, and the ordering lists
     * the newest date first.
     */
    static final String SELECTION = "SELECT * from zalretec WHERE deleted=0  order by date desc";

    /**
     * The two request codes tell onRequestPermissionsResult which action to continue after a
     * grant: 2 means import and 3 means export.
     */
    private static final int PERMS_FILEREAD_REQUEST   = 2;
    private static final int PERMS_FILEWRITE_REQUEST  = 3;

    /**
     * Both storage permissions are requested for import and for export alike.
     */
    private static final String[] PERMS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private MatDbProviderUtils mMatDbProviderUtils;

    private ZalretecListAdapter mZalretecListAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mHeaderTextView;

    private BroadcastReceiver mResponseReceiver;
    private BroadcastReceiver mMessageReceiver;

    /**
     * Set in each onResume from the sync configuration. It gates onRefresh and the swipe gesture.
     */
    private boolean mIsWithings;
    /**
     * Set after the read permission is granted. The next onResume clears it and shows the file
     * selector.
     */
    private boolean mShowFileFragmentDialog;

    /**
     * Create a new instance of ZalretecMeasuresFragment, providing "num"
     * as an argument.
     */
    public static ZalretecMeasuresFragment newInstance(int num) {
        // The value is stored in the arguments bundle so it survives recreation. getShownIndex
        // reads it back.
        ZalretecMeasuresFragment f = new ZalretecMeasuresFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getShownIndex() {
        // Returns the stored value, or 0 if the key is missing from the arguments.
        return getArguments().getInt("num", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMatDbProviderUtils = new MatDbProviderUtils(getActivity().getApplicationContext());

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bodymeasurelist_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.zalretec_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // SWIPE_DOWN
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.zalretec_list_swipe_refresh_layout);
        // A swipe down on this layout calls onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mHeaderTextView = (TextView) view.findViewById(R.id.zalretec_list_head_textview);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Loader id -1 is the only loader here. An existing loader that is not reset is restarted
        // so the query runs again, otherwise a new loader is started.
        Loader<Cursor> loader = getLoaderManager().getLoader(-1);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            getLoaderManager().initLoader(-1, null, this);
        }

        // onLoadFinished and onLoaderReset pass cursors to this adapter.
        mZalretecListAdapter = new ZalretecListAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mZalretecListAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        // isConfigured decides whether swipe-to-refresh is enabled and which header text is shown.
        SyncManagerV2 syncManagerV2 = new SyncManagerV2(getContext(), "NokiaV2");
        mIsWithings = syncManagerV2.isConfigured();
        mSwipeRefreshLayout.setEnabled(mIsWithings);
        if ( mIsWithings ) {
            mHeaderTextView.setText(R.string.Swipe_down_list_to_load_from_Withings);
        } else {
            mHeaderTextView.setText(R.string.Reading_data_from_withings);
        }

        // Any broadcast from the download service stops the refresh spinner. The intent's contents
        // are not read.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };

        mResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If MSG_TYPE is missing, the default is the ERROR ordinal, so the message is
                // still shown. Both ERROR and SUCCESS show MSG_TEXT as a toast, and any other type
                // is ignored.
                int msgType = intent.getIntExtra("MSG_TYPE", ZalretecCSVExportIntentService.MSGTYPE.ERROR.ordinal());
                if ( msgType == ZalretecCSVExportIntentService.MSGTYPE.ERROR.ordinal() ) {
                    String MSG_TEXT = intent.getStringExtra("MSG_TEXT");
                    Toast.makeText(getActivity(), MSG_TEXT, Toast.LENGTH_SHORT).show();
                } else if ( msgType == ZalretecCSVExportIntentService.MSGTYPE.SUCCESS.ordinal() ) {
                    String MSG_TEXT = intent.getStringExtra("MSG_TEXT");
                    Toast.makeText(getActivity(), MSG_TEXT, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // This receiver is registered on the activity for app-wide broadcasts with this action and
        // the default category. The mMessageReceiver below goes through LocalBroadcastManager
        // instead.
        IntentFilter intentFilter = new IntentFilter("com.mivatec.action.MESSAGE_PROCESSED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().registerReceiver(mResponseReceiver, intentFilter);

        // The action string must match the sender's spelling exactly, or the spinner is never
        // stopped.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("NOKIADOWNLOADINTENTSERVCIE_MESSAGE"));

        // If the download is still running when the fragment resumes, the spinner is turned back
        // on so it matches the ongoing work.
        if (isMyServiceRunning(NokiaDownloadIntentService.class)) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        // The flag is cleared before showing, so the selector appears only once for each granted
        // read request.
        if (mShowFileFragmentDialog) {
            mShowFileFragmentDialog = false;
            FragmentManager fm = getFragmentManager();
            Fragment previousDialog = fm.findFragmentByTag("DIALOG");
            // Any fragment already tagged "DIALOG" is removed first, so only one selector is
            // tagged at a time. show() then adds the new one in its own transaction.
            FragmentTransaction ft = fm.beginTransaction();
            if (previousDialog != null) {
                ft.remove(previousDialog);
            }
            ft.commit();
            FileselectorDialogFragment fileselectorDialogFragment = new FileselectorDialogFragment();
            // Makes this fragment the selector's target. This fragment implements
            // IFileselectorDialogFragmentDone, whose onFileselectorDialogDone starts the import.
            fileselectorDialogFragment.setTargetFragment(this, 1234);
            fileselectorDialogFragment.setTagId(323);
            fileselectorDialogFragment.show(fm, "DIALOG");
        }

    }

    /**
     * Balances the registrations in onResume. The receivers are set to null because onResume
     * creates new ones each time.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mResponseReceiver);
        mResponseReceiver = null;

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        mMessageReceiver = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMS_FILEREAD_REQUEST || requestCode == PERMS_FILEWRITE_REQUEST ) {
            // Checking whether user granted the permission or not.

            boolean findPermanatlyDenied = false;
            boolean shouldShow;

            if ( permissions.length > 0 ) {

                shouldShow = false;
                for (int index = 0; index < permissions.length; index++) {
                    String permission = permissions[index];
                    if ( grantResults[index] == PackageManager.PERMISSION_DENIED ) {
                        // shouldShow takes the flag of the most recently checked denied
                        // permission, but any permanent denial has already set
                        // findPermanatlyDenied, which wins below.
                        shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
                        if ( shouldShow ) {
                            shouldShow = true;
                        } else {
                            findPermanatlyDenied = true;
                        }
                    }
                }
            } else {
                shouldShow = true;
            }

            if ( findPermanatlyDenied ) {
                showMessageOk(getString(R.string.Permissions_file_finally),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
            } else if (shouldShow) {
                showMessageOk(getString(R.string.Permissions_file_explanation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
            } else {
                // For a read grant, only the flag is set here, and the selector appears in
                // onResume. For a write grant, the export service starts at once.
                if ( requestCode == PERMS_FILEREAD_REQUEST ) {
                    mShowFileFragmentDialog = true;
                    MatDbProvider.makeDirectoryStructure(getContext());
                } else if (requestCode == PERMS_FILEWRITE_REQUEST) {
                    MatDbProvider.makeDirectoryStructure(getContext());
                    Intent intent = new Intent(getActivity(), ZalretecCSVExportIntentService.class);
                    getActivity().startService(intent);
                }
            }
        }
    }

    /**
     * Shows a dialog with the given message and a single OK button that runs okListener.
     */
    private void showMessageOk(String message, DialogInterface.OnClickListener okListener) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.OK),okListener);
        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // MENU
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is cleared first, so only this fragment's items remain after inflating.
        menu.clear();
        inflater.inflate(R.menu.bodymeasuremeasures_optionsmenu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The rows are only marked after the user confirms. Marked rows drop out of the list
            // because the query filters deleted=0.
            case R.id.bodymeasuremeasures_deleteall: {
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Delete_all_body_measure_data);
                builder.setIcon(R.drawable.ic_dlg_warning_bl);
                builder.setMessage(R.string.You_will_loose_all_body_measure_data)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mMatDbProviderUtils.setDeletedAllZalretec();
                                    }
                                })
                        .setNegativeButton(R.string.Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });
                builder.create();
                builder.show();
                return true;
            }
            case R.id.bodymeasuremeasures_export: {

                // Below API 23, storage permissions are granted at install time, so the export
                // starts directly.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // The request is made when either permission is missing. If both are
                    // granted, export starts directly.
                    if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {

                        // The result comes back in onRequestPermissionsResult with code 3, which
                        // starts the export if both permissions are granted.
                        requestPermissions(PERMS, PERMS_FILEWRITE_REQUEST);

                    } else {
                        // The directory structure is created before the export service is started.
                        MatDbProvider.makeDirectoryStructure(getContext());

                        Intent intent = new Intent(getActivity(), ZalretecCSVExportIntentService.class);
                        getActivity().startService(intent);
                    }
                } else {
                    MatDbProvider.makeDirectoryStructure(getContext());

                    Intent intent = new Intent(getActivity(), ZalretecCSVExportIntentService.class);
                    getActivity().startService(intent);
                }
                return true;
            }
            case R.id.bodymeasuremeasures_import: {

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {

                        // With code 2, a grant sets mShowFileFragmentDialog, and the selector
                        // opens in the next onResume.
                        requestPermissions(PERMS, PERMS_FILEREAD_REQUEST);

                    } else {

                        MatDbProvider.makeDirectoryStructure(getContext());
                        FragmentManager fm = getFragmentManager();
                        Fragment previousDialog = fm.findFragmentByTag("DIALOG");
                        FragmentTransaction ft = fm.beginTransaction();
                        if (previousDialog != null) {
                            ft.remove(previousDialog);
                        }
                        ft.commit();
                        FileselectorDialogFragment fileselectorDialogFragment = new FileselectorDialogFragment();
                        fileselectorDialogFragment.setTargetFragment(this, 1234);
                        fileselectorDialogFragment.setTagId(323);
                        fileselectorDialogFragment.show(fm, "DIALOG");
                    }
                } else {

                    MatDbProvider.makeDirectoryStructure(getContext());
                    FragmentManager fm = getFragmentManager();
                    Fragment previousDialog = fm.findFragmentByTag("DIALOG");
                    FragmentTransaction ft = fm.beginTransaction();
                    if (previousDialog != null) {
                        ft.remove(previousDialog);
                    }
                    ft.commit();
                    FileselectorDialogFragment fileselectorDialogFragment = new FileselectorDialogFragment();
                    fileselectorDialogFragment.setTargetFragment(this, 1234);
                    fileselectorDialogFragment.setTagId(323);
                    fileselectorDialogFragment.show(fm, "DIALOG");
                }
                return true;
            }
            default:
                break;
        }

        // The default case also reaches this line, so any item id is reported as handled.
        return true;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // LOADERMANAGER
    // ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A null projection returns all columns, which the adapter reads by fixed position. The
        // selection carries both the filter and the ordering, so sortOrder is null.
        return new CursorLoader(getActivity(), MatDbProvider.ZALRETEC_DIR_URI, null, SELECTION, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter switches to the new cursor and rebinds from it.
        mZalretecListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader is reset, so the adapter stops reading from
        // it.
        mZalretecListAdapter.swapCursor(null);
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACK from RecyclerView
    // ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onZalreTecListCardClick(ZalretecListAdapter.ViewHolder zalreTecCardViewHolder) {
        // The editor receives the tapped row's id as a long extra named "_id".
        Intent intent = new Intent(getActivity(),ZalretecEditorActivity.class);
        intent.putExtra("_id",zalreTecCardViewHolder._id);
        startActivityForResult(intent, ZalretecMeasuresFragment.REQUESTCODE);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACK from SwipeRefreshLayout
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRefresh() {
        // Without sync configured, the spinner is stopped immediately. Otherwise, mMessageReceiver
        // stops it when the service broadcasts.
        if ( mIsWithings ) {
            Intent intent = new Intent(getContext(), NokiaDownloadIntentService.class);
            getContext().startService(intent);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }



    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACK from DIALOG
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSelectDialogDone(int selectDialogClickResult, int tagId) {

        // Result 0 opens the file selector for import, 1 starts the export service, and 2 asks for
        // confirmation before marking all rows deleted. Other values do nothing. These branches
        // run without checking storage permissions.
        switch ( selectDialogClickResult ) {
            case 0: { // Import Data
                MatDbProvider.makeDirectoryStructure(getContext());
                FragmentManager fm = getFragmentManager();
                Fragment previousDialog = fm.findFragmentByTag("DIALOG");
                FragmentTransaction ft = fm.beginTransaction();
                if (previousDialog != null) {
                    ft.remove(previousDialog);
                }
                ft.commit();
                FileselectorDialogFragment fileselectorDialogFragment = new FileselectorDialogFragment();
                fileselectorDialogFragment.setTargetFragment(this, 1234);
                fileselectorDialogFragment.setTagId(323);
                fileselectorDialogFragment.show(fm, "DIALOG");
                break;
            }
            case 1: { // Export Data
                MatDbProvider.makeDirectoryStructure(getContext());

                Intent intent = new Intent(getActivity(), ZalretecCSVExportIntentService.class);
                getActivity().startService(intent);
                break;
            }
            case 2: // Delete All
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Delete_all_body_measure_data);
                builder.setIcon(R.drawable.ic_dlg_warning_bl);
                builder.setMessage(R.string.You_will_loose_all_body_measure_data)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mMatDbProviderUtils.setDeletedAllZalretec();
                                    }
                                })
                        .setNegativeButton(R.string.Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });
                builder.create();
                builder.show();
                break;
            default:
                break;
        }


    }
    /*
     * implements IFileselectorDialogFragmentDone
     *
     * Starts the CSV import when the file selector was confirmed.
     */
    @Override
    public void onFileselectorDialogDone(File file, boolean pressedOkButton, int tagId) {


        // Nothing happens on cancel. On OK, the file's absolute path goes to the import service in
        // MSG_FILENAME.
        if ( pressedOkButton == true ) {
            Intent intent = new Intent(getActivity(), ZalretecCSVImportIntentService.class);
            intent.putExtra("MSG_FILENAME",file.getAbsolutePath());
            getActivity().startService(intent);
        }

    }


    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // SERVICE
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares class names against the running services. Integer.MAX_VALUE asks for the whole
        // list. If the system service is unavailable, the result is false.
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if ( manager != null ) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

}
