/*
 * Wraps a single Synchronizer, picked by a name string, and drives its connect, authorise, token
 * and upload steps, reporting outcomes through two separate callback interfaces. connect() asks
 * the synchronizer for a status: OK is reported at once, NEED_AUTH starts an OAuth1 request-token
 * task or launches the synchronizer's auth activity under CONFIGURE_REQUEST, and NEED_REFRESH runs
 * a background token refresh. The host activity must forward its result to onActivityResult, which
 * stores the auth config through DBHelper and either reports or fetches an access token in the
 * background. getAccessTokenAsync is a parallel path that hands a token, or null, to a
 * GetAccessTokenAsyncCallback. Background tasks hold weak references and drop their result quietly
 * when the context or synchronizer has been collected.
 */
package com.mivatec.services.export;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.util.DBHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(8)
public class SyncManagerV2 {
    private final String TAG = SyncManagerV2.class.getName();

    /**
     * Request code passed to startActivityForResult by handleAuth and RequestTokenAsync;
     * onActivityResult ignores every other code, so the host activity must forward results
     * carrying this one.
     */
    public static final int CONFIGURE_REQUEST = 552;

    private Context mContext;
    /**
     * Stays null when the name is null, empty or matches none of the seven strings; most methods
     * then fall back to false, null, doing nothing, or an INCORRECT_USAGE or reset report.
     */
    private Synchronizer mSynchronizer;
    /**
     * from is an empty string for reports from connect and AccessTokenAsync, and the
     * synchronizer's name for reports from onActivityResult.
     */
    public interface Callback {
        void run(String from, Synchronizer.Status status);
    }

    private Callback mCallback = null; // onActivityResult callback (connect()/onActivityResult())

    /**
     * Matching uses contentEquals, so it is exact and case-sensitive: "googledrive" or
     * "GoogleDrive " leaves mSynchronizer null.
     */
    public SyncManagerV2(Context context, String name) {
        mContext = context;
        if (name != null && !name.isEmpty()) {
            if (name.contentEquals("Smashrun")) {
                mSynchronizer = new SmashrunSynchronizer(mContext);
            } else if (name.contentEquals("Facebook")) {
                mSynchronizer = new FacebookSynchronizer(mContext);
            } else if (name.contentEquals("GoogleDrive")) {
                mSynchronizer = new GoogleDriveSynchronizerV2(mContext);
            } else if (name.contentEquals("GoogleFit")) {
                mSynchronizer = new GoogleFitSynchronizer(mContext);
            } else if (name.contentEquals("Twitter")) {
                mSynchronizer = new TwitterSyncronizer(mContext);
            } else if (name.contentEquals("NokiaV2")) {
                mSynchronizer = new NokiaSynchronizerV2(mContext);
            } else if (name.contentEquals("Mivatec")) {
                mSynchronizer = new MivatecSynchronizer(mContext);
            }
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public synchronized void close() {
        if (mSynchronizer != null) {
            mSynchronizer.close();
        }
    }

    public Synchronizer getSynchronizer() {
        return mSynchronizer;
    }

    /**
     * Static, so it only removes the stored config row for the name through DBHelper and does not
     * reset any live synchronizer; a null or empty name is ignored.
     */
    public static void delAuthConfig(Context context, String name) {
        if (name != null && !name.isEmpty()) {
            DBHelper.delAuthConfig(context, name);
        }
    }


    public boolean isConfigured() {
        if (mSynchronizer != null) {
            return mSynchronizer.isConfigured();
        }
        return false;
    }

    public String getRegisterUrl() {
        if (mSynchronizer != null) {
            return mSynchronizer.getRegisterUrl();
        }
        return null;
    }
    /**
     * Runs the synchronizer's refreshToken off the main thread; onPostExecute then runs on the
     * main thread. Its outcome goes only to the GetAccessTokenAsyncCallback, never to the Callback
     * set through setCallback.
     */
    private static class RefreshTokenAsync extends AsyncTask<Synchronizer, Void, OAuthResult> {
        private WeakReference<Context> contextReference; 	// weak references to enable garbage collection
        private WeakReference<Synchronizer> synchronizerReference;
        private WeakReference<SyncManagerV2> syncManagerV2Reference;

        RefreshTokenAsync(Context context, Synchronizer synchronizer, SyncManagerV2 syncManagerV2) {
            this.contextReference = new WeakReference<>(context);
            this.synchronizerReference = new WeakReference<>(synchronizer);
            this.syncManagerV2Reference = new WeakReference<>(syncManagerV2);
        }

        protected OAuthResult doInBackground(Synchronizer... synchronizer) {
            OAuthResult result;
            // Reads the synchronizer from the weak reference rather than from the execute
            // argument, which holds the same object.
            result = synchronizerReference.get().refreshToken();
            return result;
        }

        /**
         * If the context or synchronizer has been collected, the result is dropped with no
         * callback. On OK, init runs before setAuthConfig so that getAuthConfig returns the
         * refreshed config that gets saved. An ERROR status or a null result resets the
         * synchronizer; any other status does nothing.
         */
        protected void onPostExecute(OAuthResult result) {
            Synchronizer synchronizer = synchronizerReference.get();
            Context context = contextReference.get();
            SyncManagerV2 syncManagerV2 = syncManagerV2Reference.get();
            GetAccessTokenAsyncCallback getAccessTokenAsyncCallback = null;

            if (context == null) {
                return;
            }
            if (synchronizer == null) {
                return;
            }
            // With the manager collected the refreshed config is still saved, but nobody is told.
            if(syncManagerV2 != null) {
                getAccessTokenAsyncCallback = syncManagerV2.getConnectionCallback();
            }
            if(result != null) {
                switch (result.status) {
                    case OK:
                        synchronizer.init(result.authConfig);
                        DBHelper.setAuthConfig(context, synchronizer.getAuthConfig(), synchronizer.getName());
                        if(getAccessTokenAsyncCallback != null) {
                            getAccessTokenAsyncCallback.onAccessToken(synchronizer.getAccessToken());
                        }
                    break;
                case ERROR:
                    synchronizer.reset();
                    if(getAccessTokenAsyncCallback != null) {
                        getAccessTokenAsyncCallback.onSynchronizerReset();
                    }
                    break;
                }
            } else {
                synchronizer.reset();
                if(getAccessTokenAsyncCallback != null) {
                    getAccessTokenAsyncCallback.onSynchronizerReset();
                }
            }
        }
    }
    /**
     * Replaced on each getAccessTokenAsync call and read only when RefreshTokenAsync finishes, so
     * a later call redirects the result of a refresh already in flight.
     */
    private GetAccessTokenAsyncCallback mGetAccessTokenAsyncCallback = null;
    protected GetAccessTokenAsyncCallback getConnectionCallback() { return mGetAccessTokenAsyncCallback; }
    public interface GetAccessTokenAsyncCallback {
        void onRefreshToken();
        void onAccessToken(String token);
        void onSynchronizerReset();
    }
    /**
     * Unlike connect, the failure and NEED_AUTH statuses here just report a null token; they never
     * start authorisation or reset the synchronizer. On NEED_REFRESH the caller first gets
     * onRefreshToken, then later either onAccessToken with the new token or onSynchronizerReset. A
     * null status produces no callback at all.
     */
    public void getAccessTokenAsync(GetAccessTokenAsyncCallback getAccessTokenAsyncCallback) {
        mGetAccessTokenAsyncCallback = getAccessTokenAsyncCallback;
        if (mSynchronizer == null) {
            if (mGetAccessTokenAsyncCallback != null) {
                mGetAccessTokenAsyncCallback.onSynchronizerReset();
            }
        } else {
            Synchronizer.Status status = mSynchronizer.connect(mContext);
            if (status != null) {
                switch (status) {
                    case OK:
                        if (mGetAccessTokenAsyncCallback != null) {
                            mGetAccessTokenAsyncCallback.onAccessToken(mSynchronizer.getAccessToken());
                        }
                        break;
                    case NEED_AUTH:
                    case CANCEL:
                    case SKIP:
                    case INCORRECT_USAGE:
                    case ERROR:
                        if (mGetAccessTokenAsyncCallback != null) {
                            mGetAccessTokenAsyncCallback.onAccessToken(null);
                        }
                        break;
                    case NEED_REFRESH:
                        if (mGetAccessTokenAsyncCallback != null) {
                            mGetAccessTokenAsyncCallback.onRefreshToken();
                        }
                        RefreshTokenAsync refreshTokenAsync = new RefreshTokenAsync(mContext, mSynchronizer, this);
                        refreshTokenAsync.execute(mSynchronizer);
                        break;
                }
            }
        }

    }
    /**
     * Reports go through mCallback with an empty from. NEED_AUTH hands off to handleAuth, whose
     * final result arrives later through onActivityResult. Failure statuses reset the synchronizer
     * before reporting. NEED_REFRESH starts a refresh whose outcome reaches only the
     * GetAccessTokenAsyncCallback. A null status, NEED_ACCESSTOKEN or NEED_AUTHORISATION gives no
     * report.
     */
    public void connect() {
        if (mSynchronizer == null) {
            if (mCallback != null) {
                mCallback.run("", Synchronizer.Status.INCORRECT_USAGE);
            }
        } else {
            Synchronizer.Status status = mSynchronizer.connect(mContext);
            if (status != null) {
                switch (status) {
                    case OK:
                        if (mCallback != null) {
                            mCallback.run("", status);
                        }
                        break;
                    case NEED_AUTH:
                        handleAuth(mSynchronizer);
                        break;
                    case CANCEL:
                    case SKIP:
                    case INCORRECT_USAGE:
                    case ERROR:
                        mSynchronizer.reset();
                        if (mCallback != null) {
                            mCallback.run("", status);
                        }
                        break;
                    case NEED_REFRESH:
                        RefreshTokenAsync refreshTokenAsync = new RefreshTokenAsync(mContext, mSynchronizer, this);
                        refreshTokenAsync.execute(mSynchronizer);
                        break;
                }
            }
        }
    }

    /**
     * On OK the config is saved before actionAfterLogin and the callback, so both see the stored
     * login. NEED_AUTH restarts authorisation, and NEED_ACCESSTOKEN exchanges the grant in the
     * background, with AccessTokenAsync reporting success.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CONFIGURE_REQUEST) {
            Synchronizer.Status res = mSynchronizer.getAuthResult(resultCode, intent);
            switch (res) {
                case OK:
                    DBHelper.setAuthConfig(mContext, mSynchronizer.getAuthConfig(), mSynchronizer.getName());
                    mSynchronizer.actionAfterLogin(mContext);
                    if (mCallback != null) {
                        mCallback.run(mSynchronizer.getName(), res);
                    }
                    break;
                case NEED_AUTH:
                    handleAuth(mSynchronizer);
                    break;
                case CANCEL:
                case SKIP:
                case INCORRECT_USAGE:
                case ERROR:
                    mSynchronizer.reset();
                    if (mCallback != null) {
                        mCallback.run(mSynchronizer.getName(), res);
                    }
                    break;
                case NEED_ACCESSTOKEN:
                    AccessTokenAsync accessTokenAsync = new AccessTokenAsync(mContext, mSynchronizer, this);
                    accessTokenAsync.execute(mSynchronizer);
            }
        }
    }

    /**
     * Exchanges the authorisation result for an access token off the main thread; the background
     * step uses the execute argument directly, while onPostExecute relies on the weak references.
     */
    private static class AccessTokenAsync extends AsyncTask<Synchronizer, Void, OAuthResult> {
        private WeakReference<Context> contextReference; 	// weak references to enable garbage collection
        private WeakReference<Synchronizer> synchronizerReference;
        private WeakReference<SyncManagerV2> syncmanagerReference;

        AccessTokenAsync(Context context, Synchronizer synchronizer, SyncManagerV2 syncManagerV2) {
            this.contextReference = new WeakReference<>(context);
            this.synchronizerReference = new WeakReference<>(synchronizer);
            this.syncmanagerReference = new WeakReference<>(syncManagerV2);
        }

        protected OAuthResult doInBackground(Synchronizer... synchronizer) {
            OAuthResult result;
            result = synchronizer[0].accessToken();
            return result;
        }

        /**
         * On OK the config is saved without calling init, then the manager's Callback gets OK with
         * an empty from. ERROR resets with no report, and a null result or any other status does
         * nothing.
         */
        protected void onPostExecute(OAuthResult result) {
            Synchronizer synchronizer = synchronizerReference.get();
            Context context = contextReference.get();
            SyncManagerV2 syncManagerV2 = syncmanagerReference.get();

            if (context == null) {
                return;
            }
            if (synchronizer == null) {
                return;
            }
            if(result != null) {
                switch (result.status) {
                    case OK:
                        DBHelper.setAuthConfig(context, synchronizer.getAuthConfig(), synchronizer.getName());
                        if (syncManagerV2 != null && syncManagerV2.getCallback() != null) {
                            syncManagerV2.getCallback().run("", result.status);
                        }
                        break;
                    case ERROR:
                        synchronizer.reset();
                        break;
                }
            }
        }
    }

    /**
     * First leg of OAuth1 sign-in, started only from handleAuth; it reports to no callback itself.
     */
    private static class RequestTokenAsync extends AsyncTask<Synchronizer, Void, OAuthResult> {
        private WeakReference<Context> contextReference; 	// weak references to enable garbage collection
        private WeakReference<Synchronizer> synchronizerReference;

        RequestTokenAsync(Context context, Synchronizer synchronizer) {
            this.contextReference = new WeakReference<>(context);
            this.synchronizerReference = new WeakReference<>(synchronizer);
        }

        protected OAuthResult doInBackground(Synchronizer... synchronizer) {
            OAuthResult result;
            result = synchronizer[0].requestToken();
            return result;
        }

        /**
         * OK initialises and saves the new config. NEED_AUTHORISATION opens the auth intent under
         * CONFIGURE_REQUEST, so the flow continues in onActivityResult, but only when the context
         * is an Activity; otherwise a toast is shown. A null result resets the synchronizer.
         */
        protected void onPostExecute(OAuthResult result) {
            Synchronizer synchronizer = synchronizerReference.get();
            Context context = contextReference.get();

            if (context == null) {
                return;
            }
            if (synchronizer == null) {
                return;
            }
            if(result != null) {
                switch (result.status) {
                    case OK:
                        synchronizer.init(result.authConfig);
                        DBHelper.setAuthConfig(context, synchronizer.getAuthConfig(), synchronizer.getName());
                    break;
                case ERROR:
                    synchronizer.reset();
                    break;
                case NEED_AUTHORISATION:
                    if (context instanceof Activity) {
                        Intent intent = synchronizer.getAuthIntent(context);
                        ((Activity) context).startActivityForResult(intent, CONFIGURE_REQUEST);
                    } else {
                        Toast.makeText(context, "Can only be call by an activity ... please inform the programmer", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            } else {
                synchronizer.reset();
            }
        }
    }

    /**
     * Only OAUTH1 and OAUTH2 are handled; for any other AuthMethod nothing happens, so connect
     * then gives no callback. The two trailing nulls to execute are ignored because doInBackground
     * reads only the first argument.
     */
    private void handleAuth(Synchronizer synchronizer) {
        switch (synchronizer.getAuthMethod()) {
            case OAUTH1:
                RequestTokenAsync requestTokenAsync = new RequestTokenAsync(mContext, synchronizer);
                requestTokenAsync.execute(synchronizer, null, null);
                break;
            case OAUTH2:
                if (mContext instanceof Activity) {
                    Intent intent = synchronizer.getAuthIntent(mContext);
                    ((Activity) mContext).startActivityForResult(intent, CONFIGURE_REQUEST);
                } else {
                    Toast.makeText(mContext, "Can only be call by an activity ... please inform the programmer", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    /**
     * Uploads one workout in the background and retries it once after a token refresh.
     */
    private static class UploadAsyncTask extends AsyncTask<Synchronizer, String, OAuthResult> {
        private WeakReference<Context> mContextReference; 	// weak references to enable garbage collection
        private WeakReference<Synchronizer> mSynchronizerReference;
        private long mWorkoutID;

        UploadAsyncTask(Context context, long workoutID, Synchronizer synchronizer) {
            this.mContextReference = new WeakReference<>(context);
            this.mSynchronizerReference = new WeakReference<>(synchronizer);
            this.mWorkoutID = workoutID;
        }

        /**
         * Returns null if the context was collected. On NEED_REFRESH it refreshes; on OK it
         * initialises, saves and uploads again exactly once. For example, upload gives
         * NEED_REFRESH and refresh gives OK, so the second upload's result is returned even if
         * that is NEED_REFRESH again. A null refresh result resets and returns null, and any other
         * refresh status is returned as is. An exception is printed and leaves result at its last
         * value.
         */
        protected OAuthResult doInBackground(Synchronizer... synchronizer) {
            OAuthResult result = null;
            Context context = mContextReference.get();
            Synchronizer synch = synchronizer[0];
            if (context != null) {

                try {
                    result = synch.upload(context.getApplicationContext(), mWorkoutID);
                    if (result.status == Synchronizer.Status.NEED_REFRESH) {
                        result = synch.refreshToken();
                        if(result != null) {
                            switch (result.status) {
                                case OK:
                                    synch.init(result.authConfig);
                                    DBHelper.setAuthConfig(context, synch.getAuthConfig(), synch.getName());
                                    result = synch.upload(context.getApplicationContext(), mWorkoutID);
                                    break;
                            }
                        } else {
                            synch.reset();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Hands the result to the synchronizer's own onPostExecute; context may be null by then,
         * and a collected synchronizer means nothing happens.
         */
        protected void onPostExecute(OAuthResult result) {
            try {
                Context context = mContextReference.get();
                Synchronizer synch = mSynchronizerReference.get();
                if (synch != null) {
                    synch.onPostExecute(context, result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Silently does nothing when there is no synchronizer or it is not configured; the task passes
     * the application context to upload.
     */
    public void upload(long workoutID) {
        if (mSynchronizer != null && mSynchronizer.isConfigured()) {
            UploadAsyncTask uploadAsyncTask = new UploadAsyncTask(mContext, workoutID, mSynchronizer);
            uploadAsyncTask.execute(mSynchronizer);
        }
    }

    /**
     * Delegates only when the wrapped synchronizer is a GoogleDriveSynchronizerV2 and returns null
     * otherwise, including when none was created, because instanceof is false for null.
     */
    public ArrayList<Integer[]> synchronize() {
        if(mSynchronizer instanceof GoogleDriveSynchronizerV2) {
            return((GoogleDriveSynchronizerV2)mSynchronizer).synchronizeBlocking();
        }
        return null;
    }

    /**
     * Same rule as synchronize: null unless the wrapped synchronizer is a
     * GoogleDriveSynchronizerV2.
     */
    public ConnectionResult connectBlocking() {
        if(mSynchronizer instanceof GoogleDriveSynchronizerV2) {
            return((GoogleDriveSynchronizerV2)mSynchronizer).connectBlocking();
        }
        return null;
    }
}
