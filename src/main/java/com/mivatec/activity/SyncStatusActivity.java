/*
 * Lists workouts from the content provider with their sync state and lets the user request a sync
 * of a tapped workout. onCreate builds the synchronizer spinner and the list. It then either asks
 * for the GET_ACCOUNTS permission or, if that is already held, shows the account picker;
 * onRequestPermissionsResult shows the same picker once a grant arrives. onResume starts or
 * restarts loader -1, and onLoadFinished hands its cursor to the adapter. onStart creates a
 * SyncManager that onStop closes, so those two calls must stay paired.
 */
package com.mivatec.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.IApplicationData;
import com.mivatec.R;
import com.mivatec.activity.adapter.SyncStatusAdapter;
import com.mivatec.services.export.SyncManager;
import com.mivatec.services.export.common.AuthenticatorUtils;
import com.mivatec.services.export.util.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class SyncStatusActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private static final String TAG = SyncStatusActivity.class.getName();
    private static final boolean DEBUG = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * recognise this request.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCOUNT_MANAGER = 342;
    private ListView mListView;
    private Spinner mProviderSpinner;
    private SyncStatusAdapter mSyncStatusAdapter;
    /**
     * Set to whatever loader -1 is on each loadData call; it decides between restarting and
     * initialising.
     */
    private Loader<Cursor> mCursorLoader;

    /**
     * Null until the first onStart; a new instance is made on every start and closed on every
     * stop.
     */
    SyncManager mSyncManager;
    /**
     * Assigned only on the paths where GET_ACCOUNTS is held or granted; onItemClick does nothing
     * while it is null.
     */
    AccountManager mAccountManager;
    AlertDialog mAlertDialog;



    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sync_status_activity);

        // Set the Toolbar as the Actionbar of the window
        final Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Show the up button
        final ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mProviderSpinner = findViewById(R.id.sync_status_provider_spinner);
        mProviderSpinner.setOnItemSelectedListener(this);
        // The spinner entries come from DBHelper.getSynchronizerNames; onItemSelected is empty, so
        // the choice does not change the list.
        ArrayList<String> temp = DBHelper.getSynchronizerNames();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.toolbar_spinner_item, temp);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdownitem);
        mProviderSpinner.setAdapter(spinnerArrayAdapter);


        mListView = findViewById(R.id.sync_status_listview);
        mListView.setOnItemClickListener(this);

        // The adapter starts with no cursor and stays empty until loadData, called from onResume,
        // delivers one through onLoadFinished.
        mSyncStatusAdapter = new SyncStatusAdapter(this, null);
        mListView.setAdapter(mSyncStatusAdapter);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed, an explanatory dialog is shown first; its OK requests
            // the permission and its Cancel closes the screen. Otherwise the permission is
            // requested at once.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                showMessageOKCancel(getString(R.string.Permissions_Explanation), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                        // The outcome arrives in onRequestPermissionsResult under the same request
                        // code.
                        ActivityCompat.requestPermissions(SyncStatusActivity.this,
                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                MY_PERMISSIONS_REQUEST_ACCOUNT_MANAGER);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncStatusActivity.this.finish();
                    }
                });
            } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            MY_PERMISSIONS_REQUEST_ACCOUNT_MANAGER);

                    // MY_PERMISSIONS_REQUEST_ACCOUNT_MANAGER is an
                    // app-defined int constant. The callback method gets the
                    // result of the request.
                }

        } else {

            // This branch runs only when GET_ACCOUNTS is already held, so the picker can be shown
            // immediately.
            mAccountManager = AccountManager.get(this);
            // Same account type and arguments as the picker shown after a later grant, so both
            // paths behave alike.
            AuthenticatorUtils.showAccountPicker(this, mAccountManager, mAlertDialog, "com.mivatec.accounttype.smashrun", "Full access", false);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.v(TAG,"requestCode=" + requestCode +" permissions=" + Arrays.deepToString (permissions) + " grantResults=" + Arrays.toString (grantResults));
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCOUNT_MANAGER: {
                // permissions and grantResults share indices. For example, with permissions
                // [GET_ACCOUNTS] and grantResults [PERMISSION_GRANTED], the picker is shown. With
                // grantResults [PERMISSION_DENIED], or with empty arrays, the loop ends without
                // doing anything and item clicks stay ignored.
                for (int i = 0, len = permissions.length; i < len; i++) {
                    if (permissions[i].contentEquals(Manifest.permission.GET_ACCOUNTS)
                            && grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        mAccountManager = AccountManager.get(this);
                        AuthenticatorUtils.showAccountPicker(this, mAccountManager, mAlertDialog, "com.mivatec.accounttype.smashrun", "Full access", false);
                        // Stops after the first matching grant so the picker is shown only once.
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((IApplicationData)getApplication()).getDataHub().start(TAG);
        // Built on the application context, so it does not hold a reference to this activity.
        mSyncManager = new SyncManager(this.getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list reflects sync changes made while the screen was
        // hidden.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((IApplicationData)getApplication()).getDataHub().stop(TAG);
        // Closes the manager created in onStart; if onStart stops creating it, this call must go
        // as well.
        mSyncManager.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base result is kept so that items not handled here report what the superclass
        // returned.
        final boolean status = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply finishes this activity.
            case android.R.id.home:
                // Action Bar Back icon was pressed
                finish();
                return true;

        }
        return status;

    }


    /**
     * Loads the {@link Cursor} data from the provider into the {@link ListView}
     */
    private void loadData() {
        // Id -1 is the only loader this activity uses. A live loader is restarted to force a fresh
        // query, and on the first call initLoader creates it.
        mCursorLoader = getSupportLoaderManager().getLoader(-1);
        if (mCursorLoader != null && !mCursorLoader.isReset()) {
            getSupportLoaderManager().restartLoader(-1, null, this);
        } else {
            getSupportLoaderManager().initLoader(-1, null, this);
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), okListener)
                .setNegativeButton(getString(R.string.Cancel), cancelListener)
                .create()
                .show();
    }

    private void showMessageOk(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), okListener)
                .create()
                .show();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // With null projection, selection and sort order, every column of every row of the workout
        // list is queried.
        return new CursorLoader(this, MatDbProvider.WORKOUTLIST_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // The adapter switches to the freshly loaded cursor, which redraws the list.
        mSyncStatusAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's cursor reference so it no longer reads a cursor the loader is
        // releasing.
        mSyncStatusAdapter.changeCursor(null);


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sync only particular workout
        if (view != null && mAccountManager != null && view.getTag() instanceof Long) {
            long workoutid = (long) view.getTag();
            try {
                // Only the first account of this type is used; with no account, nothing is
                // requested.
                Account[] accounts = mAccountManager.getAccountsByType("com.mivatec.accounttype.smashrun");
                if (accounts != null && accounts.length > 0) {
                    Account account = accounts[0];
                    Bundle settings = new Bundle();
                    // The extras carry the id argument that onItemClick received, under the key
                    // "WorkoutId".
                    settings.putLong("WorkoutId", id);
                    // Asks the system to schedule a sync for this account and authority with the
                    // workout extras; it does not wait for the sync to finish.
                    ContentResolver.requestSync(account, "com.sport2track.db", settings);

                }
            } catch (SecurityException e) {
                // A refused account query is only logged, so the click has no visible effect.
                Log.e(TAG, e.getMessage());
            }


        }
    }
}
