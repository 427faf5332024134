/*
 * Browses Google Drive folders in a list, opens a folder on tap and deletes entries marked by
 * long-click. onCreate builds a SyncManagerV2 for "GoogleDrive". Only when it yields a
 * GoogleDriveSynchronizer does it start SyncDriveAsync, which then calls loadChildren to list the
 * current folder, or the root when no folder is set. Each background task holds the activity
 * weakly, connects blocking and makes its Drive call off the UI thread. It then passes any
 * returned GDItem array to setGDItemList, which rebuilds the adapter and clears the delete marks.
 * A failed connection that has a resolution opens it, and a RESULT_OK return restarts the sync.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.DriveId;
import com.mivatec.IApplicationData;
import com.mivatec.R;
import com.mivatec.activity.adapter.GoogleDriveFileManager_ArrayAdapter;
import com.mivatec.services.export.GoogleDriveSynchronizer;
import com.mivatec.services.export.SyncManagerV2;
import com.mivatec.services.export.Synchronizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 
 * Google Drive File Manager
 */
public class GoogleDriveFileManagerActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Passed to startResolutionForResult; onActivityResult matches it, together with RESULT_OK, to
     * rerun the sync.
     */
    public static final int REQUEST_CODE_RESOLUTION = 1211;
    /**
     * Identifies this activity in the DataHub start and stop calls.
     */
    private static final String TAG = "GoogleDriveFileManagerActivity";

    /**
     * Created in onCreate and closed on every onStop.
     */
    private SyncManagerV2 mSyncManager;
    private ListView mListView;
    private GoogleDriveFileManager_ArrayAdapter mGoogleDriveFileManager_ArrayAdapter;
    private ImageButton mDeleteButton;
    private TextView mItemsTextView;

    /**
     * Never null: it starts empty, and setGDItemList replaces a null list with an empty array.
     */
    private GDItem[] mGDItemList = new GDItem[]{};
    /**
     * The folder currently listed; null stands for the root, because LoadChildrenAsync swaps in
     * the root folder id for null. Set whenever a directory row is tapped.
     */
    private DriveId mParentDirectoryDriveId = null;

    /**
     * Stays null when the manager's synchronizer is not a GoogleDriveSynchronizer; every task then
     * returns an empty Result and the list never changes.
     */
    private GoogleDriveSynchronizer mSyncronizer;
    /**
     * Drive ids marked by long-click; cleared each time a new list is shown.
     */
    private ArrayList<DriveId> mDriveIdDeleteList = new ArrayList<DriveId>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.googledrivefilemanager_activity);

        Toolbar toolbar = findViewById(R.id.editor_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // link variables with ui
        mListView = findViewById(R.id.fileselector_listview);

        mDeleteButton = findViewById(R.id.delete_imageView);
        // Hidden until at least one entry is marked for deletion.
        mDeleteButton.setVisibility(View.INVISIBLE);
        mDeleteButton.setOnClickListener(this);

        mItemsTextView = findViewById(R.id.items_textView);

        // Starts over the empty array; renewFileList later replaces this adapter whenever the list
        // changes.
        mGoogleDriveFileManager_ArrayAdapter = new GoogleDriveFileManager_ArrayAdapter(this, R.layout.googledrivefilemanager_listitem, mGDItemList);
        mGoogleDriveFileManager_ArrayAdapter.setSelectedPosition(-1);
        mListView.setAdapter(mGoogleDriveFileManager_ArrayAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // sync with google
        mSyncManager = new SyncManagerV2(this, "GoogleDrive");
        Synchronizer mySync = mSyncManager.getSynchronizer();
        // Drive browsing needs the Google Drive synchronizer; with any other type no task is
        // started and the list stays empty.
        if (mySync instanceof GoogleDriveSynchronizer) {
            mSyncronizer = (GoogleDriveSynchronizer) mySync;
            // The id passed here is null and SyncDriveAsync ignores it; after the sync,
            // loadChildren lists the root.
            new SyncDriveAsync(this).execute(new DriveId[]{mParentDirectoryDriveId});
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ((IApplicationData) getApplication()).getDataHub().start(TAG);
    }

    @Override
    protected void onStop() {
        // The DataHub stop balances the start in onStart; the sync manager is closed on every
        // stop.
        super.onStop();

        ((IApplicationData) getApplication()).getDataHub().stop(TAG);
        mSyncManager.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the activity; for other items the superclass result is kept.
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

        }
        return result;
    }

    /**
     * Read by the background tasks from their worker threads.
     */
    public GoogleDriveSynchronizer getSynchronizer() {
        return mSyncronizer;
    }

    public void setGDItemList(GDItem[] list) {
        {
            // Null becomes an empty array, so the adapter always gets an array and the count shows
            // 0.
            if (list == null) {
                mGDItemList = new GDItem[]{};
            } else {
                mGDItemList = list;
            }
            renewFileList();
            // The marks clear here because the rows are rebuilt without their checked icons, so
            // the delete list must start over to match them.
            mDriveIdDeleteList.clear();
            mDeleteButton.setVisibility(View.INVISIBLE);

            if (list != null) {
                // Shows how many entries were received.
                mItemsTextView.setText(String.valueOf(list.length));
            } else {
                mItemsTextView.setText(String.valueOf(0));
            }
        }
    }

    public void renewFileList() {
        {
            // A new adapter is built around the current array instead of updating the old one,
            // because the array itself was replaced.
            mGoogleDriveFileManager_ArrayAdapter = new GoogleDriveFileManager_ArrayAdapter(this, R.layout.googledrivefilemanager_listitem, mGDItemList);
            mGoogleDriveFileManager_ArrayAdapter.setSelectedPosition(-1);
            mListView.setAdapter(mGoogleDriveFileManager_ArrayAdapter);
        }
    }


    /**
     * Lists the folder held in mParentDirectoryDriveId; SyncDriveAsync calls it after each sync.
     */
    public void loadChildren() {
        new LoadChildrenAsync(this).execute(new DriveId[]{mParentDirectoryDriveId});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the user resolves the connection problem, the sync reruns; it reconnects and then
        // reloads the folder.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) {
            new SyncDriveAsync(this).execute(new DriveId[]{mParentDirectoryDriveId});
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delete_imageView) {
            // Copies the marks into a separate array, so the task does not read the live list
            // while setGDItemList may clear it.
            DriveId[] deleteIds = new DriveId[mDriveIdDeleteList.size()];
            mDriveIdDeleteList.toArray(deleteIds);
            // Wrapped in DriveId[][] because the task's parameter type is DriveId[];
            // doInBackground takes params[0] as the id array.
            new DeleteAsync(this).execute(new DriveId[][]{deleteIds});
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without an ItemHolder tag are ignored, but the long-click is still consumed.
        if (view.getTag() instanceof GoogleDriveFileManager_ArrayAdapter.ItemHolder) {
            GoogleDriveFileManager_ArrayAdapter.ItemHolder aItemHolder = (GoogleDriveFileManager_ArrayAdapter.ItemHolder) view.getTag();
            // Each long-click flips the row's mark.
            if (aItemHolder.isDeletable) {
                aItemHolder.isDeletable = false;
            } else {
                aItemHolder.isDeletable = true;
            }
            // An up-to-parent row can be flipped but is never added to the delete list; it only
            // gets its arrow icon back.
            if (aItemHolder.isDeletable && !aItemHolder.isUpToParent) {
                aItemHolder.filetypeImageView.setImageResource(R.drawable.ic_sel_checkedcircle_bl);
                if (!mDriveIdDeleteList.contains(aItemHolder.driveId)) {
                    mDriveIdDeleteList.add(aItemHolder.driveId);
                }
            } else {
                // Unmarking removes the id and restores the icon by row type: arrow for
                // up-to-parent, folder for a directory, file otherwise.
                if (mDriveIdDeleteList.contains(aItemHolder.driveId)) {
                    mDriveIdDeleteList.remove(aItemHolder.driveId);
                }
                if (aItemHolder.isDirectory) {
                    if (aItemHolder.isUpToParent) {
                        aItemHolder.filetypeImageView.setImageResource(R.drawable.ic_sel_left_bl);
                    } else {
                        aItemHolder.filetypeImageView.setImageResource(R.drawable.ic_file_folder_bl);
                    }
                } else {
                    aItemHolder.filetypeImageView.setImageResource(R.drawable.ic_file_file_bl);
                }
            }
            // make delete button visible?
            if (mDriveIdDeleteList.size() > 0) {
                mDeleteButton.setVisibility(View.VISIBLE);
            } else {
                mDeleteButton.setVisibility(View.INVISIBLE);
            }
        }

        // Returning true consumes the long-click, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (view.getTag() instanceof GoogleDriveFileManager_ArrayAdapter.ItemHolder) {

            GoogleDriveFileManager_ArrayAdapter.ItemHolder aItemHolder = (GoogleDriveFileManager_ArrayAdapter.ItemHolder) view.getTag();

            // Only directory rows navigate; taps on files do nothing.
            if (aItemHolder.isDirectory) {
                // Stored before loading, so later syncs and loadChildren refresh this folder. For
                // the up-to-parent row it is set to that row's own driveId.
                mParentDirectoryDriveId = aItemHolder.driveId;

                // The up-to-parent row asks for the parent folder's items; other directory rows
                // list their own children.
                if (aItemHolder.isUpToParent) {
                    // LoadParentsAsync
                    new LoadParentsAsync(this).execute(new DriveId[]{aItemHolder.driveId});

                } else {
                    new LoadChildrenAsync(this).execute(new DriveId[]{aItemHolder.driveId});
                }
            }
        }
    }

    /**
     * Simple class to use listing Parents directory entries asynchronously.
     */

    private static class LoadParentsAsync extends AsyncTask<DriveId, Void, Result> {
        /**
         * A weak reference lets a finished activity be collected while a task runs; get() then
         * returns null and the task drops its result.
         */
        private WeakReference<GoogleDriveFileManagerActivity> googleDriveFileManagerActivityReference;

        public LoadParentsAsync(GoogleDriveFileManagerActivity context) {
            googleDriveFileManagerActivityReference = new WeakReference<GoogleDriveFileManagerActivity>(context);
        }

        @Override
        protected Result doInBackground(DriveId... params) {
            Result result = new Result();
            DriveId driveId = params[0];

            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            if (googleDriveFileManagerActivity != null) {

                GoogleDriveSynchronizer googleDriveSynchronizer = googleDriveFileManagerActivity.getSynchronizer();
                if (googleDriveSynchronizer != null) {
                    // Connects on the worker thread before any Drive call; a failed or null
                    // connection leaves gdItems null.
                    result.connectionResult = googleDriveSynchronizer.connectBlocking();
                    if (result.connectionResult != null && result.connectionResult.isSuccess()) {

                        // A null id yields no items, and the shown list stays unchanged.
                        if (driveId != null) {

                            result.gdItems = googleDriveSynchronizer.getParentFolderItems(driveId);

                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            if (googleDriveFileManagerActivity != null) {
                // No resolution is tried here; when there are no items, the current list stays on
                // screen.
                if (result.gdItems != null) {
                    googleDriveFileManagerActivity.setGDItemList(result.gdItems);
                }
            }
        }
    }

    /**
     * Simple class to use listing children directory entries asynchronously.
     */
    private static class LoadChildrenAsync extends AsyncTask<DriveId, Void, Result> {
        private WeakReference<GoogleDriveFileManagerActivity> googleDriveFileManagerActivityReference;

        public LoadChildrenAsync(GoogleDriveFileManagerActivity context) {
            googleDriveFileManagerActivityReference = new WeakReference<GoogleDriveFileManagerActivity>(context);
        }

        @Override
        protected Result doInBackground(DriveId... params) {
            Result result = new Result();
            DriveId driveId = params[0];

            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            if (googleDriveFileManagerActivity != null) {

                GoogleDriveSynchronizer googleDriveSynchronizer = googleDriveFileManagerActivity.getSynchronizer();
                if (googleDriveSynchronizer != null) {
                    result.connectionResult = googleDriveSynchronizer.connectBlocking();
                    if (result.connectionResult != null && result.connectionResult.isSuccess()) {

                        if (driveId == null) {
                            // A null id means the root folder, as used on first load.
                            driveId = googleDriveSynchronizer.getRootFolderId();
                        }
                        result.gdItems = googleDriveSynchronizer.getFolderItems(driveId);

                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            // Only a successful connection updates the list; a failed connection that has a
            // resolution opens the resolution flow instead.
            if (result.connectionResult != null && result.connectionResult.isSuccess()) {
                if (googleDriveFileManagerActivity != null) {
                    if (result.gdItems != null) {
                        googleDriveFileManagerActivity.setGDItemList(result.gdItems);

                    }
                }
            } else if (result.connectionResult != null) {
                if (result.connectionResult.hasResolution()) {
                    try {
                        // The outcome comes back through onActivityResult with
                        // REQUEST_CODE_RESOLUTION; any exception is printed and ignored.
                        result.connectionResult.startResolutionForResult(googleDriveFileManagerActivity, REQUEST_CODE_RESOLUTION);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        }
    }

    /**
     * Simple class to use Syncing remote directory entries asynchronously.
     */
    private static class SyncDriveAsync extends AsyncTask<DriveId, Void, Result> {
        private WeakReference<GoogleDriveFileManagerActivity> googleDriveFileManagerActivityReference;

        public SyncDriveAsync(GoogleDriveFileManagerActivity context) {
            googleDriveFileManagerActivityReference = new WeakReference<GoogleDriveFileManagerActivity>(context);
        }

        @Override
        protected Result doInBackground(DriveId... params) {
            Result result = new Result();
            DriveId driveId = params[0];

            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            if (googleDriveFileManagerActivity != null) {

                GoogleDriveSynchronizer googleDriveSynchronizer = googleDriveFileManagerActivity.getSynchronizer();
                if (googleDriveSynchronizer != null) {
                    result.connectionResult = googleDriveSynchronizer.connectBlocking();
                    if (result.connectionResult != null && result.connectionResult.isSuccess()) {
                        // sync
                        result.isSynced = googleDriveSynchronizer.sync();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            if (googleDriveFileManagerActivity != null) {
                // Reloads on every result; loadChildren reconnects on its own and handles
                // connection failure itself.
                googleDriveFileManagerActivity.loadChildren();
            }
        }
    }

    /**
     * Simple class to use deleting remote directory entries asynchronously.
     */
    private static class DeleteAsync extends AsyncTask<DriveId[], Void, Result> {
        private WeakReference<GoogleDriveFileManagerActivity> googleDriveFileManagerActivityReference;

        public DeleteAsync(GoogleDriveFileManagerActivity context) {
            googleDriveFileManagerActivityReference = new WeakReference<GoogleDriveFileManagerActivity>(context);
        }

        @Override
        protected Result doInBackground(DriveId[]... params) {
            Result result = new Result();
            // The whole array of marked ids arrives as a single parameter.
            DriveId[] driveIds = params[0];

            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            if (googleDriveFileManagerActivity != null) {

                GoogleDriveSynchronizer googleDriveSynchronizer = googleDriveFileManagerActivity.getSynchronizer();
                if (googleDriveSynchronizer != null) {
                    result.connectionResult = googleDriveSynchronizer.connectBlocking();
                    if (result.connectionResult != null && result.connectionResult.isSuccess()) {
                        if (driveIds != null) {
                            // The items this returns replace the shown list, which also clears the
                            // delete marks.
                            result.gdItems = googleDriveSynchronizer.deleteItems(driveIds);

                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            GoogleDriveFileManagerActivity googleDriveFileManagerActivity = googleDriveFileManagerActivityReference.get();
            if (googleDriveFileManagerActivity != null) {
                if (result.gdItems != null) {
                    googleDriveFileManagerActivity.setGDItemList(result.gdItems);
                }
            }
        }
    }

    /**
     * Carries a task's outcome to the UI thread. connectionResult is null when no activity or
     * synchronizer was available, and a null gdItems means the list is left as it is.
     */
    private static class Result {
        public ConnectionResult connectionResult;
        public boolean isSynced;
        public GDItem[] gdItems;
    }

    /**
     * One list row: a Drive entry or a row that leads to the parent folder. Its accessors return
     * the public fields unchanged.
     */
    public static class GDItem {
        public String title;
        public boolean isDirectory;
        public long lastchanged;
        public long fileSize;
        public DriveId driveId;
        /**
         * True only for the row that moves up one folder; such a row is never added to the delete
         * list.
         */
        public boolean isUpToParent = false;

        public String getName() {
            return (title);
        }

        public long fileSize() {
            return (fileSize);
        }

        public long lastModified() {
            return (lastchanged);
        }

        public boolean isDirectory() {
            return (isDirectory);
        }

        public DriveId getDriveId() {
            return driveId;
        }
    }

}
