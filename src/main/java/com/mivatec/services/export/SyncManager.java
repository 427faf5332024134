/*
 * Drives the export of workouts to one synchronizer at a time, and mSyncronizer is the state every
 * step shares. setup picks a synchronizer by name and loads its stored auth config. connect asks
 * it for a status and then either starts an OAuth2 login activity, refreshes a token in the
 * background, or reports to the Callback. upload runs the export on an AsyncTask. The host
 * activity must pass its onActivityResult through here so a login started with CONFIGURE_REQUEST
 * can be finished, saved through DBHelper and reported.
 */
package com.mivatec.services.export;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.util.DBHelper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SyncManager {

    /**
     * This request code is passed to startActivityForResult for OAUTH2 login, and onActivityResult
     * acts on no other code.
     */
    public static final int CONFIGURE_REQUEST = 552;
    public static final long ERROR_ACTIVITY_ID = -1;

    /**
     * This is the synchronizer chosen by the last successful setup call. It is null until a
     * recognised name is given, and while it is null, connect reports INCORRECT_USAGE.
     */
    private Synchronizer mSyncronizer;

    /**
     * Only the Activity constructor sets this. handleAuth starts the login activity through it, so
     * the OAUTH2 login path needs a manager built from an Activity.
     */
    private Activity mActivity = null;
    private Context mContext = null;
    /**
     * Receives the synchronizer name and final status from connect and from login completion. When
     * it is null, those statuses are dropped.
     */
    private Callback mCallback = null;

    public interface Callback {
        void run(String syncName, Synchronizer.Status result);
    }

    public void setCallback(Callback pCallback) {
        mCallback = pCallback;
    }

    public static class WorkoutRef {
        public final String synchronizer;
        public final String workoutKey;
        public final String workoutName;

        public WorkoutRef(String pSynchronizer, String pWorkoutKey, String pWorkoutName) {
            synchronizer = pSynchronizer;
            workoutKey = pWorkoutKey;
            workoutName = pWorkoutName;
        }
    }

    @SuppressWarnings("deprecation")
    public SyncManager(Activity pActivity) {
        init(pActivity, pActivity, new ProgressDialog(pActivity));
    }

    @SuppressWarnings("deprecation")
    public SyncManager(Context pContext) {
        init(null, pContext, new ProgressDialog(pContext));
    }

    private void init(Activity pActivity, Context pContext, ProgressDialog progressDialog) {
        mActivity = pActivity;
        mContext = pContext;
    }

    public synchronized void close() {
    }

    public void clear() {
    }

    /**
     * Compares the name exactly with each known NAME constant, builds that synchronizer and
     * initialises it from the config stored under that name. A null, empty or unrecognised name
     * leaves mSyncronizer unchanged.
     */
    public void setup(String synchronizerName) {
        if (synchronizerName != null && !synchronizerName.isEmpty()) {
            if (synchronizerName.contentEquals(SmashrunSynchronizer.NAME)) {
                mSyncronizer = new SmashrunSynchronizer(mContext);
                mSyncronizer.init(DBHelper.getAuthConfig(mContext, SmashrunSynchronizer.NAME));
            } else if (synchronizerName.contentEquals(FacebookSyncronizer.NAME)) {
                mSyncronizer = new FacebookSyncronizer();
                mSyncronizer.init(DBHelper.getAuthConfig(mContext, FacebookSyncronizer.NAME));
            } else if (synchronizerName.contentEquals(GoogleDriveSyncronizer.NAME)) {
                mSyncronizer = new GoogleDriveSyncronizer();
                mSyncronizer.init(DBHelper.getAuthConfig(mContext, GoogleDriveSyncronizer.NAME));
            } else if (synchronizerName.contentEquals(GoogleFitSyncronizer.NAME)) {
                mSyncronizer = new GoogleFitSyncronizer();
                mSyncronizer.init(DBHelper.getAuthConfig(mContext, GoogleFitSyncronizer.NAME));
            } else if (synchronizerName.contentEquals(TwitterSyncronizer.NAME)) {
                mSyncronizer = new TwitterSyncronizer();
                mSyncronizer.init(DBHelper.getAuthConfig(mContext, TwitterSyncronizer.NAME));
            }
        }
    }

    /**
     * Returns true only when DBHelper holds a non-empty config under synchronizerName, whatever
     * the synchronizer itself would report.
     */
    public static boolean isConfigured(Context pContext, String synchronizerName) {
        String config = DBHelper.getAuthConfig(pContext, synchronizerName);
        return (config != null && !config.isEmpty());
    }

    public static void delAuthConfig(Context pContext, String synchronizerName) {
        DBHelper.delAuthConfig(pContext, synchronizerName);
    }


    /**
     * Defers to the current synchronizer. With no synchronizer set up it returns true, so it
     * cannot show that setup was skipped.
     */
    public boolean isConfigured() {
        return (mSyncronizer == null || mSyncronizer.isConfigured());
    }

    /**
     * Returns null when no synchronizer is set up. Every OAuth2 synchronizer in this package also
     * returns null here.
     */
    public String getRegisterUrl() {
        String url = null;
        if (mSyncronizer != null) {
            url = mSyncronizer.getRegisterUrl();
        }
        return url;
    }

    /**
     * synchronizerName only labels the callback results; the synchronizer actually used is the one
     * picked by setup.
     */
    public void connect(String synchronizerName, boolean authenticate) {

        if (mSyncronizer == null) {
            if(mCallback != null) { mCallback.run(synchronizerName, Synchronizer.Status.INCORRECT_USAGE);}
        } else {
            // connect runs on the calling thread; NEED_REFRESH is the only status that moves work
            // into a background task.
            Synchronizer.Status result = mSyncronizer.connect(mContext);
            //try to make the connect
            switch (result) {
                // No callback fires for OAUTH2 here. The outcome is reported once the host
                // forwards onActivityResult.
                case NEED_AUTH:
                    handleAuth(mSyncronizer, mSyncronizer.getAuthMethod());
                    break;
                case OK:
                    if(mCallback != null) { mCallback.run(synchronizerName, result); }
                    break;
                case SKIP:
                case CANCEL:
                case INCORRECT_USAGE:
                case ERROR:
                    // For abandoned or failed statuses, the synchronizer's state is reset before
                    // the caller hears the status.
                    mSyncronizer.reset();
                    if(mCallback != null) { mCallback.run(synchronizerName, result); }
                    break;
                case NEED_REFRESH:
                    // The refresh task either saves a refreshed config or resets the synchronizer.
                    // It never calls mCallback, so the caller gets no status for NEED_REFRESH.
                    RefreshTokenAsync task = new RefreshTokenAsync(mContext, mSyncronizer);
                    task.execute(mSyncronizer);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * USER_PASS does nothing here, so a synchronizer of that kind that needs auth produces no
     * callback.
     */
    private void handleAuth(Synchronizer pSyncronizer,  Synchronizer.AuthMethod pAuthMethod) {
        switch (pAuthMethod) {
            case USER_PASS:
                break;
            case OAUTH2: {
                // mActivity must not be null here, which holds only for a manager built from an
                // Activity.
                Intent authIntent = pSyncronizer.getAuthIntent(mActivity);
                mActivity.startActivityForResult(authIntent, CONFIGURE_REQUEST);
                break;
            }
            default:
                break;
        }
    }
    private void handleAuthComplete(Synchronizer pSyncronizer, Synchronizer.Status result) {
        handleAuthComplete(pSyncronizer, result, null, null);
    }

    /**
     * On OK, saves the synchronizer's id and auth config under its name, plus url and user when
     * they are non-empty, then reports. Failure statuses reset the synchronizer and report.
     * NEED_AUTH starts another login round.
     */
    private void handleAuthComplete(Synchronizer pSyncronizer, Synchronizer.Status result, String url, String user) {
        switch (result) {
            case OK:
                ContentValues values = new ContentValues();
                values.put("_id", Long.valueOf(pSyncronizer.getId()));
                values.put("auth_config", pSyncronizer.getAuthConfig());
                if (!TextUtils.isEmpty(url)) {
                    values.put("url", url);
                }
                if (!TextUtils.isEmpty(user)) {
                    // The user value goes into the format column.
                    values.put("format", user);
                }
                String[] whereArgs = new String[]{Long.toString(pSyncronizer.getId())};
                DBHelper.setAuthConfig(mContext,
                        "account",
                        values,
                        pSyncronizer.getName());

                if(mCallback != null) { mCallback.run(pSyncronizer.getName(), result); }
                break;
            case SKIP:
            case CANCEL:
            case INCORRECT_USAGE:
            case ERROR: {
                pSyncronizer.reset();
                if(mCallback != null) { mCallback.run(pSyncronizer.getName(), result); }
                break;
            }
            case NEED_AUTH:
                handleAuth(pSyncronizer, pSyncronizer.getAuthMethod());
                break;
            default:
                break;
        }
    }

    /**
     * Returns null rather than throwing when pResponse is not valid JSON.
     */
    private JSONObject newObj(String pResponse) {
        JSONObject ret = null;
        try {
            ret = new JSONObject(pResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Host activities must call this from their own onActivityResult, and other request codes are
     * ignored. A CONFIGURE_REQUEST result expects setup to have set mSyncronizer already.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CONFIGURE_REQUEST:
                Synchronizer.Status result = mSyncronizer.getAuthResult(resultCode, data);
                handleAuthComplete(mSyncronizer, result);
                break;
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Does nothing if no synchronizer is set up or it reports itself unconfigured. Otherwise the
     * export runs off the main thread, and its result goes to the synchronizer's onPostExecute,
     * not to mCallback.
     */
    public void upload(long pWorkoutId) {
        if (mSyncronizer != null && mSyncronizer.isConfigured()) {
            UploadAsyncTask task = new UploadAsyncTask(mContext, pWorkoutId, mSyncronizer);
            task.execute(mSyncronizer);

        }
    }

    /**
     * Holds the context and synchronizer through weak references so the pending task does not keep
     * them alive. If either has been collected by the time onPostExecute runs, the result is
     * dropped.
     */
    private static class RefreshTokenAsync extends AsyncTask<Synchronizer, Void, OAuthResult> {

        private WeakReference<Context> contextReference;
        private WeakReference<Synchronizer> synchronizerReference;

        public RefreshTokenAsync(Context context, Synchronizer synchronizer) {
            contextReference = new WeakReference<Context>(context);
            synchronizerReference = new WeakReference<Synchronizer>(synchronizer);
        }

        @Override
        protected OAuthResult doInBackground(Synchronizer... synchronizerParams) {
            OAuthResult result = null;
            Synchronizer synchronizer = synchronizerReference.get();
            result = synchronizer.refreshToken();
            return result;
        }

        @Override
        protected void onPostExecute(OAuthResult result) {
            Synchronizer synchronizer = synchronizerReference.get();
            Context context = contextReference.get();
            if ((context != null) && (synchronizer != null)) {
                if (result != null) {
                    // OK re-initialises the synchronizer from the new config and saves it. ERROR,
                    // or a null result, resets it. Any other status leaves it unchanged.
                    switch (result.status) {
                        case OK:
                            synchronizer.init(result.authConfig);
                            DBHelper.setAuthConfig(context, synchronizer.getAuthConfig(), synchronizer.getName());
                            break;
                        case ERROR:
                            synchronizer.reset();
                            break;
                        default:
                            break;
                    }
                } else {
                    synchronizer.reset();
                }
            }
        }
    }

    /**
     * Uploads one workout by id in the background and hands the OAuthResult back to the
     * synchronizer on the main thread.
     */
    private static class UploadAsyncTask extends AsyncTask<Synchronizer, String, OAuthResult> {

        private WeakReference<Context> mContextReference;
        private WeakReference<Synchronizer> mSynchronizerReference;
        private long workoutID;
        public UploadAsyncTask(Context context, long id, Synchronizer synchronizer) {
            mContextReference = new WeakReference<Context>(context);
            mSynchronizerReference = new WeakReference<Synchronizer>(synchronizer);
            workoutID = id;
        }

        @Override
        protected OAuthResult doInBackground(Synchronizer... synchronizerParams) {
            OAuthResult result = null;
            Context context = mContextReference.get();
            // The upload itself uses the strong execute argument, while onPostExecute reaches the
            // synchronizer through the weak reference.
            Synchronizer synchronizer = synchronizerParams[0];
            if (context != null) {
                try {
                    // The application context is passed so the background work does not hold the
                    // caller's context. Any exception is printed and leaves the result null.
                    result  = synchronizer.upload(context.getApplicationContext(), workoutID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(OAuthResult result) {
            Context context = mContextReference.get();
            Synchronizer synchronizer = mSynchronizerReference.get();
            if ((context != null) && (synchronizer != null)) {
                // result can be null after an exception or a collected context, so onPostExecute
                // must accept null.
                synchronizer.onPostExecute(context, result);
            }
        }

    }
}
