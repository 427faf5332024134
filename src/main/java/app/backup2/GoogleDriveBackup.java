/*
 * Connects to Google Drive through Google Sign-In, limited to the Drive app-folder scope plus
 * email, and keeps the account's token and profile both in memory and as JSON saved in
 * AuthConfigStore under "GoogleDriveBackup". The constructor reloads that JSON through setToken,
 * and getAuthConfig writes the same keys back. Given an Activity, checkStatus either launches
 * sign-in with request code 552 or marks the provider connected, saves it, requests a messaging
 * token and asks BackupWorker to set up backup; handleResult copies the account when sign-in
 * returns. prepare and startOAuth schedule the sync workers, and clear signs the client out.
 */
package app.backup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.mivatec.R;
import com.mivatec.services.MivatecMessagingService;
import com.mivatec.services.backup.BackupWorker;
import com.mivatec.services.backup.ConstraintsSyncWorker;
import com.mivatec.services.backup.PeriodicSyncWorker;

import org.json.JSONException;
import org.json.JSONObject;

import app.sync.SyncResult;
import app.auth.AuthConfigStore;
import signout.SignOutFailureListener;
import tasks.TaskSuccessListener;

public final class GoogleDriveBackup extends DefaultBackupService {
    /**
     * Context given at construction; isLoggedIn, isConnected, clear and the save in checkStatus
     * use it rather than any context passed in.
     */
    public final Context context;
    public final GoogleSignInOptions options;
    /**
     * In-memory connected flag, restored from and saved in the config; isLoggedIn can only clear
     * it, while checkStatus and handleResult can set it.
     */
    public boolean connected;
    /**
     * Profile fields copied from a successful sign-in; reset sets all five to null, and setToken
     * may refill them with empty strings.
     */
    public String accessToken = null;
    public String userId = null;
    public GoogleSignInAccount account;
    public String email = null;
    public String displayName = null;
    public String photoUrl = null;
    public Provider.ProviderListener callback;

    /**
     * A missing or empty saved config leaves the fields at their defaults: disconnected and with
     * no account details.
     */
    public GoogleDriveBackup(Context context) {
        super();
        this.context = context;

        options = new GoogleSignInOptions.Builder()
                        .requestScopes(new Scope(Scopes.DRIVE_APPFOLDER))
                        .requestEmail()
                        .build();

        setToken(AuthConfigStore.loadAuthConfig(context, "GoogleDriveBackup"));
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the stored account id; getUserId, by contrast, returns null.
     */
    public String getUserId3() {
        return userId;
    }

    @Override
    public void setListener(ProviderListener callback) {
        this.callback = callback;
    }

    /**
     * Null or empty input is ignored. If the JSON fails to parse, the exception is printed and no
     * field changes, because parsing happens before any assignment. optString yields an empty
     * string for an absent key, so a field that was null when saved, and therefore left out by
     * getAuthConfig, comes back as an empty string.
     */
    @Override
    public void setToken(String config) {
        if (config == null || config.isEmpty())
            return;

        try {
            JSONObject jsonconfig = new JSONObject(config);
            this.connected = jsonconfig.optBoolean("Connected");
            this.accessToken = jsonconfig.optString("AT");
            this.userId = jsonconfig.optString("UI");
            this.email = jsonconfig.optString("UE");
            this.displayName = jsonconfig.optString("UDN");
            this.photoUrl = jsonconfig.optString("UPU");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Writes the same six keys setToken reads. org.json's put removes a key whose value is null, so
    * after reset the output holds only Connected.
    */
   @Override
    public String getAuthConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put("Connected", connected);
            config.put("AT", accessToken);
            config.put("UI", userId);
            config.put("UE", email);
            config.put("UDN", displayName);
            config.put("UPU", photoUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config.toString();
    }


    /**
     * Can lower connected but never raises it. When connected is already false it first clears the
     * profile fields through reset. The last signed-in account must hold the app-folder scope, and
     * the account GoogleSignIn returns for that scope is then checked again; either failure marks
     * the provider disconnected and saves that to AuthConfigStore.
     */
    @Override
    public boolean isLoggedIn() {

        if (!connected)
            reset();

        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(context),
                new Scope(Scopes.DRIVE_APPFOLDER))) {
            connected = false;
            AuthConfigStore.saveAuthConfig(context, getAuthConfig(), "GoogleDriveBackup");
        } else {
            account = GoogleSignIn.getAccountForScopes(context, new Scope(Scopes.DRIVE_APPFOLDER));

            if (!GoogleSignIn.hasPermissions(account,
                    new Scope(Scopes.DRIVE_APPFOLDER))) {
                connected = false;
                AuthConfigStore.saveAuthConfig(context, getAuthConfig(), "GoogleDriveBackup");
            }
        }

        return connected;
    }


   /**
    * Reports ERROR; tokens here come only from sign-in, through handleResult and checkStatus.
    */
   @Override
    public SyncResult fetchAccessToken() {
        SyncResult response = new SyncResult();
        response.status = Result.ERROR;

        return response;
    }

    @Override
    public String getUserId() {
        return null;
    }


    /**
     * Succeeds only when the first argument equals Activity.RESULT_OK and the intent yields an
     * account that is not expired. Then the ID token, id, email, name and photo URL are copied, a
     * messaging token is requested with the application context, and BackupWorker is asked to set
     * up backup. An ApiException, or a null or expired account, leaves connected false and returns
     * ERROR. The new state is kept in memory only; checkStatus and isLoggedIn do the saving.
     */
    @Override
    public Result handleResult(int requestCode, Intent data) {

        if (requestCode == Activity.RESULT_OK) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            boolean success = false;

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                if (account != null && !account.isExpired()) {
                    success = true;
                    accessToken = account.getIdToken();
                    userId = account.getId();
                    email = account.getEmail();
                    displayName = account.getDisplayName();

                    final Uri photoUri = account.getPhotoUrl();

                    // A null photo URI leaves any earlier photoUrl in place.
                    if (photoUri != null)
                        photoUrl = photoUri.toString();

                    final Context _context = context.getApplicationContext();
                    MivatecMessagingService.requestToken(_context);

                    BackupWorker.setBackupIfPossible(context, true);
               }
            } catch (ApiException e) {
                // Sign-in failed; the provider stays disconnected
         }

            connected = success;

            return connected ? Result.OK : Result.ERROR;
        }

        connected = false;

        return Result.ERROR;
    }

    /**
     * Clears only the profile fields; connected, account and the saved config stay as they are, so
     * a later getAuthConfig still reports the old connected flag.
     */
    @Override
    public void reset() {
        // Reset token
        accessToken = null;
        userId = null;
        email = null;
        displayName = null;
        photoUrl = null;
    }


    /**
     * Does nothing and returns OK unless the context is an Activity. With no underlying account,
     * or one lacking the app-folder scope, it starts the sign-in intent for a result with code 552
     * and returns NEED_AUTH. Otherwise it marks the provider connected and saves the config before
     * requesting the messaging token and scheduling backup, so the constructor of a later instance
     * restores connected as true.
     */
    @Override
    public Result checkStatus(Context context) {

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            account = GoogleSignIn.getAccountForScopes(context, new Scope(Scopes.DRIVE_APPFOLDER));
            Result result = Result.OK;

            // The profile fields are copied even when the scope check below fails, so they can be
            // filled while connected stays false.
            if (account.getAccount() != null) {
                accessToken = account.getIdToken();
                userId = account.getId();
                email = account.getEmail();
                displayName = account.getDisplayName();

                final Uri photoUri = account.getPhotoUrl();

                if (photoUri != null)
                    photoUrl = photoUri.toString();

                if (!GoogleSignIn.hasPermissions(account,
                        new Scope(Scopes.DRIVE_APPFOLDER))) {
                    result = Result.NEED_AUTH;

                    final GoogleSignInClient googleSignInClient =
                            GoogleSignIn.getClient(activity, options);
                    activity.startActivityForResult(googleSignInClient.getSignInIntent(), 552);
                } else {
                    connected = true;

                    // Persist the connected state and the account details
                    final String authConfig = getAuthConfig();
                    AuthConfigStore.saveAuthConfig(this.context, authConfig, "GoogleDriveBackup");

                    final Context _context = this.context.getApplicationContext();
                    MivatecMessagingService.requestToken(_context);

                    BackupWorker.setBackupIfPossible(this.context, true);
                }

                return result;
            }

            result = Result.NEED_AUTH;

            final GoogleSignInClient googleSignInClient =
                    GoogleSignIn.getClient(activity, options);
            activity.startActivityForResult(googleSignInClient.getSignInIntent(), 552);

            return result;
        }

        return Result.OK;
    }

    /**
     * Shows a short toast: the localized success string on OK, or the literal "Data Sync failed"
     * for any other status.
     */
    @Override
    public void store(Context context, SyncResult response) {

        if (response.status == Result.OK) {
            Toast.makeText(context, context.getString(R.string.backup_succeeded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Data Sync failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores a null context; otherwise schedules the periodic sync and enqueues one
     * constraints-based sync on the application context. startOAuth below runs exactly the same
     * steps.
     */
    @Override
    public void prepare(Context context) {
        if (context == null)
            return;

        PeriodicSyncWorker.schedulePeriodicSync(context.getApplicationContext());
        ConstraintsSyncWorker.enqueueSync(context.getApplicationContext(), false, null);
    }

    @Override
    public void startOAuth(Context context) {
        if (context == null)
            return;

        PeriodicSyncWorker.schedulePeriodicSync(context.getApplicationContext());
        ConstraintsSyncWorker.enqueueSync(context.getApplicationContext(), false, null);
    }


    /**
     * Returns OK without uploading anything, overriding the ERROR default.
     */
    @Override
    public SyncResult fetchActivities(long cid, Context context) {
        SyncResult response = new SyncResult();
        response.status = Result.OK;

        return response;
    }

    /**
     * Checks only that some account is signed in, not that it holds the Drive scope, and neither
     * reads nor changes connected; isLoggedIn is the stricter check.
     */
    @Override
    public boolean isConnected() {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }


    /**
     * Signs the Google client out asynchronously, with the outcome going to the listeners; the
     * fields here are not reset by this method.
     */
    @Override
    public void clear() {
        if (options != null) {
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, options);
            googleSignInClient.signOut()
            .addOnSuccessListener(
                    new TaskSuccessListener(this, 7))
                    .addOnFailureListener(new SignOutFailureListener(7));
        }
    }

    @Override
    public void close() {

    }

    /**
     * Matches the key under which the config is saved and loaded.
     */
    @Override
    public String getName() {
        return "GoogleDriveBackup";
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * Returns 5, the same value FacebookBackup and GoogleFitBackup return.
     */
    @Override
    public int getProviderType() {
        return 5;
    }
}
