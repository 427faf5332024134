/*
 * Connects to Drive through a GoogleApiClient limited to the app-data scope and persists one flag,
 * mIsConnectable, as JSON auth config. It also offers blocking helpers that list, navigate and
 * delete app-folder items for GoogleDriveFileManagerActivity. connect starts an asynchronous
 * connection, and the outcome arrives in onConnected or onConnectionFailed, both of which update
 * the flag. The blocking helpers and synchronizeBlocking wait on pending results, so they must run
 * off the main thread. synchronizeBlocking writes coded outcomes into mResultList and reads a stop
 * flag shared through StopSync.
 */
package com.mivatec.services.export;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.jalsarix.db.MatDbProviderUtils;
import com.mivatec.activity.GoogleDriveFileManagerActivity;
import com.mivatec.global_utils.Swatch;
import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.util.BackupZipCallback;
import com.mivatec.services.export.util.BackupZipUtilities;
import com.mivatec.services.export.util.DBHelper;
import com.mivatec.utils.InstIdService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GoogleDriveSynchronizer extends DefaultSynchronizer implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Milliseconds; every await here uses it, so each call blocks for at most ten seconds.
     */
    private static final int TIMEOUT = 10000;
    public static final String NAME = "GoogleDrive";
    private static final String TAG = GoogleDriveSynchronizer.class.getName();
    private static final boolean DEBUG_1 = false;
    private static final boolean DEBUG_2 = false;
    private static final boolean USE_APP_DRIVE = true;

    private static final long mId = 22;
    private static final AuthMethod AUTHMETHOD = AuthMethod.GOOGLEPLAY;

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private BackupZipCallback mBackupZipCallback;

    private GoogleApiClient mGoogleApiClient;

    private MatDbProviderUtils mMatDbProviderUtils;
    /**
     * Each synchronizeBlocking call resets and returns this same list object, so a caller that
     * keeps a reference sees it rewritten by the next run.
     */
    private ArrayList<Integer[]> mResultList = new ArrayList<>();
    private StopSync mStopSync = new StopSync();
    private DriveFolder mRootFolder;
    private Activity mActivity;
    /**
     * The only state written to the auth config. It is set by init, getAuthResult, onConnected,
     * onConnectionFailed and reset, and it gates connectBlocking and isConfigured.
     */
    private boolean mIsConnectable;

    public GoogleDriveSynchronizer(Context mContext) {
        this.mContext = mContext;
        // The client is only built here, with the default account, this object as both connection
        // listeners, the app-data scope and the Drive API; connecting happens in connect or
        // connectBlocking.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .useDefaultAccount()
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addScope(getScope())
                .addApi(Drive.API)
                .build();

        mMatDbProviderUtils = new MatDbProviderUtils(mContext);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        init(DBHelper.getAuthConfig(mContext, NAME));
    }

    public void setGoogleDriveSynchronizerCallback(BackupZipCallback backupZipCallback) {
        this.mBackupZipCallback = backupZipCallback;
    }

    public void setStopSync(boolean stop) {
        // May be called from another thread while synchronizeBlocking is waiting; StopSync makes
        // the change visible there.
        mStopSync.setStop(stop);
    }

    private DriveFolder getRootFolder() {
        return Drive.DriveApi.getAppFolder(mGoogleApiClient);
    }

    private Scope getScope() {
        return new Scope("https://www.googleapis.com/auth/drive.appdata");
    }

    @Override
    public void init(String config) {
        // A null or empty config, or JSON that fails to parse, leaves the flag unchanged.
        // optBoolean gives false when the key is absent, so {"Connected":true} sets the flag true
        // and {} sets it false.
        if (config == null || config.isEmpty()) return;
        try {
            JSONObject json = new JSONObject(config);
            mIsConnectable = json.optBoolean("Connected");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public AuthMethod getAuthMethod() {
        return AUTHMETHOD;
    }

    @Override
    public String getAuthConfig() {
        JSONObject json = new JSONObject();
        try {
            json.put("Connected", mIsConnectable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getRegisterUrl() {
        return null;
    }

    @Override
    public boolean isConfigured() {
        return mIsConnectable;
    }

    @Override
    public Status connect(Context context) {
        // Before connecting, all local data is marked unsynced and LAST_SNC_KEY is reset to 0.
        this.mContext = context;
        mMatDbProviderUtils.unsyncAllData();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("LAST_SNC_KEY", 0L);
        editor.apply();

        // An Activity is kept so onConnectionFailed can start a resolution or show an error
        // dialog; any other context leaves mActivity as it was.
        if (context instanceof Activity)
            this.mActivity = (Activity)context;

        Status status = Status.NEED_AUTH;

        // connect returns without waiting, so OK comes back only if the client already reports
        // connected. Otherwise NEED_AUTH is returned and the outcome arrives through the
        // callbacks.
        mGoogleApiClient.connect();

        if(mGoogleApiClient.isConnected()) {
            status = Status.OK;
        }
        return status;
    }

    /**
     * Returns null while mIsConnectable is false. Otherwise it blocks until connected, or returns
     * the existing Drive connection result when already connected.
     */
    public ConnectionResult connectBlocking() {
        if (mIsConnectable) {
            if (!mGoogleApiClient.isConnected()) {
                return mGoogleApiClient.blockingConnect();
            } else {
                return mGoogleApiClient.getConnectionResult(Drive.API);
            }
        }
        return null;
    }

    @Override
    public void reset() {
        // Clears the account only on a live connection. Either way the flag ends false, so
        // isConfigured reports false and connectBlocking returns null.
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        }
        mIsConnectable = false;
    }

    @Override
    public Status getAuthResult(int resultCode, Intent data) {
        Status status = Status.ERROR;
        // Any result code other than RESULT_OK, such as a cancelled sign-in, clears the flag and
        // returns ERROR.
        if (resultCode == Activity.RESULT_OK) {
            mIsConnectable = true;
            status = Status.OK;
        } else {
            mIsConnectable = false;
        }
        return status;
    }

    @Override
    public void actionAfterLogin(Context context) {
    }

    public boolean sync() {
        // Returns false when the sync request fails or the TIMEOUT wait ends first.
        PendingResult<com.google.android.gms.common.api.Status> status = Drive.DriveApi.requestSync(mGoogleApiClient);
        com.google.android.gms.common.api.Status status2 = status.await(TIMEOUT, TimeUnit.MILLISECONDS);
        return status2.getStatus().isSuccess();
    }

    public DriveId getRootFolderId() {
        DriveFolder driveFolder = getRootFolder();
        if (driveFolder != null) {
            return driveFolder.getDriveId();
        } else {
            return null;
        }
    }

    /**
     * Lists untrashed children sorted by title descending, led by a ".." entry that carries the
     * listed folder's own id and isUpToParent. A non-folder id, or a failed or timed-out query,
     * yields an empty array with no ".." entry. Example: a folder holding a and b returns .., b,
     * a.
     */
    public GoogleDriveFileManagerActivity.GDItem[] getFolderItems(DriveId driveId) {
        ArrayList<GoogleDriveFileManagerActivity.GDItem> list = new ArrayList<>();
        Query query;
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.TITLE).build();
        query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .setSortOrder(sortOrder)
                .build();
        if (driveId.getResourceType() == DriveId.RESOURCE_TYPE_FOLDER) {
            DriveFolder driveFolder = driveId.asDriveFolder();
            DriveApi.MetadataBufferResult result = driveFolder.queryChildren(mGoogleApiClient, query).await(TIMEOUT, TimeUnit.MILLISECONDS);
            if(result.getStatus().isSuccess()) {
                MetadataBuffer metadataBuffer = result.getMetadataBuffer();
                GoogleDriveFileManagerActivity.GDItem gdItem = new GoogleDriveFileManagerActivity.GDItem();
                gdItem.title = "..";
                gdItem.driveId = driveId;
                gdItem.isDirectory = true;
                gdItem.isUpToParent = true;
                list.add(gdItem);
                for (Metadata metadata : metadataBuffer) {
                    gdItem = new GoogleDriveFileManagerActivity.GDItem();
                    gdItem.title = metadata.getTitle();
                    gdItem.driveId = metadata.getDriveId();
                    gdItem.fileSize = metadata.getFileSize();
                    gdItem.lastchanged = metadata.getModifiedDate().getTime();
                    gdItem.isDirectory = metadata.isFolder();
                    list.add(gdItem);
                }
            }
            // Released on both success and failure because the result holds a buffer; the items
            // keep only values copied out of it.
            result.release();
        }
        return list.toArray(new GoogleDriveFileManagerActivity.GDItem[list.size()]);
    }

    /**
     * Lists the folder's parents, keeps the last one returned, and lists that folder instead. It
     * falls back to the app folder when the query fails or finds no parent.
     */
    public GoogleDriveFileManagerActivity.GDItem[] getParentFolderItems(DriveId driveId) {
        DriveFolder driveFolder = driveId.asDriveFolder();
        DriveApi.MetadataBufferResult result = driveFolder.listParents(mGoogleApiClient).await(TIMEOUT, TimeUnit.MILLISECONDS);
        DriveId parentDriveId = null;
        if(result.getStatus().isSuccess()) {
            MetadataBuffer metadataBuffer = result.getMetadataBuffer();
            for(Metadata metadata : metadataBuffer) {
                parentDriveId = metadata.getDriveId();
            }
        }
        result.release();
        return getFolderItems(parentDriveId != null ? parentDriveId : getRootFolderId());
    }

    public GoogleDriveFileManagerActivity.GDItem[] deleteItems(DriveId[] driveIds) {
        DriveApi.MetadataBufferResult result;
        DriveId parentDriveId = null;
        // driveIds must hold at least one id. The parent is resolved from the first id before any
        // delete, while that item still exists. If the first id is neither a folder nor a file,
        // null is returned and nothing is deleted.
        if (driveIds[0].getResourceType() == DriveId.RESOURCE_TYPE_FOLDER) {
            DriveFolder driveFolder = driveIds[0].asDriveFolder();
            result = driveFolder.listParents(mGoogleApiClient).await(TIMEOUT, TimeUnit.MILLISECONDS);
        } else if (driveIds[0].getResourceType() == DriveId.RESOURCE_TYPE_FILE) {
            DriveFile driveFile = driveIds[0].asDriveFile();
            result = driveFile.listParents(mGoogleApiClient).await(TIMEOUT, TimeUnit.MILLISECONDS);
        } else {
            return null;
        }
        if(result.getStatus().isSuccess()) {
            MetadataBuffer metadataBuffer = result.getMetadataBuffer();
            for(Metadata metadata : metadataBuffer) {
                parentDriveId = metadata.getDriveId();
            }
        }
        result.release();

        // Each delete waits up to TIMEOUT, and ids of other types are skipped. The parent's
        // listing is returned whatever each delete's status.
        for (DriveId driveId : driveIds) {
            if (driveId.getResourceType() == DriveId.RESOURCE_TYPE_FOLDER) {
                DriveFolder driveFolder = driveId.asDriveFolder();
                com.google.android.gms.common.api.Status status = driveFolder.delete(mGoogleApiClient).await(TIMEOUT, TimeUnit.MILLISECONDS);
            } else if (driveId.getResourceType() == DriveId.RESOURCE_TYPE_FILE) {
                DriveFile driveFile = driveId.asDriveFile();
                com.google.android.gms.common.api.Status status = driveFile.delete(mGoogleApiClient).await(TIMEOUT, TimeUnit.MILLISECONDS);
            }
        }
        return getFolderItems(parentDriveId != null ? parentDriveId : getRootFolderId());
    }

    @Override
    public void close() {
        mGoogleApiClient.unregisterConnectionCallbacks(this);
        mGoogleApiClient.unregisterConnectionFailedListener(this);
        mGoogleApiClient.disconnect();
    }

    public ArrayList<Integer[]> synchronizeBlocking() {
        // Outcome trace: with no connected client, 0 and 101 are recorded. A failed or timed-out
        // sync records 4 with the Drive status code. Success records 40 with 102 when a stop was
        // requested and 0 otherwise. Any exception records 37 and 13.
        BackupZipUtilities.resetErrorResult(mResultList);
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                PendingResult<com.google.android.gms.common.api.Status> status = Drive.DriveApi.requestSync(mGoogleApiClient);
                com.google.android.gms.common.api.Status status2 = status.await(TIMEOUT, TimeUnit.MILLISECONDS);
                if (status2.getStatus().isSuccess()) {
                    mRootFolder = getRootFolder();
                    Swatch.getInstance().currentTimeMillis();
                    InstIdService.getInstance(mContext).getCurrentInstId();

                    // The stop flag is read only after the sync wait ends, so a stop requested
                    // during the wait still changes the recorded code to 102.
                    if (mStopSync.getStop()) {
                        BackupZipUtilities.setErrorResult(mContext, mResultList, 40, 102, null);
                    } else {
                        BackupZipUtilities.setErrorResult(mContext, mResultList, 40, 0, null);
                    }
                } else {
                    BackupZipUtilities.setErrorResult(mContext, mResultList, 4, status2.getStatusCode(), null);
                }
            } else {
                BackupZipUtilities.setErrorResult(mContext, mResultList, 0, 101, null);
            }
        } catch (Exception e) {
            BackupZipUtilities.setErrorResult(mContext, mResultList, 37, 13, null);
        }

        return mResultList;
    }

    /**
     * When the flag is false, the account is cleared and the client reconnects, which calls
     * onConnected again. The flag is already true by then, so the second pass does nothing.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        if (!mIsConnectable) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
            mIsConnectable = true;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Clears the flag first. With an Activity from connect, a resolvable failure starts a
     * resolution with request code 552, and any exception from that is caught. Otherwise the error
     * dialog is shown if one exists. Without an Activity, only the flag changes.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        mIsConnectable = false;
        if (mActivity != null) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(mActivity, 552);
                } catch (Exception e) {
                }
            } else {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), mActivity, 0);
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Holds the stop flag shared between setStopSync and synchronizeBlocking. The volatile field
     * and synchronized accessors let a write on one thread be seen on another.
     */
    private class StopSync implements BackupZipUtilities.StopSyncInterface {
        private volatile Boolean stopSync = false;

        @Override
        public synchronized boolean getStop() {
            return stopSync;
        }

        public synchronized void setStop(boolean stop) {
            stopSync = stop;
        }
    }

    @Override
    public void onPostExecute(Context mContext, OAuthResult result) {
    }

    @Override
    public String getAccessToken() {
        return null;
    }
}
