/*
 * Writes finished workouts into Google Fit as sessions, using write access to activity segments,
 * calories and distance. The only kept state is a connected flag, stored as JSON in
 * AuthConfigStore under "GoogleFit": the constructor reloads it, checkStatus sets and saves it
 * once permissions are present, and isLoggedIn clears and saves it when they are not. Given an
 * Activity, checkStatus requests missing permissions with code 552, and handleResult reads the
 * outcome. fetchActivities turns one stored workout into activity, calorie and distance data sets,
 * inserts them as a session and waits for Fit's answer, and store shows a result as a toast.
 */
package app.backup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.mivatec.R;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackRecorder;
import app.workout.model.WorkoutSummary;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.CallbackAdapter;
import app.sync.SyncResult;
import app.auth.AuthConfigStore;
import app.summary.SignOutAndUploadErrorListener;
import signout.SignOutFailureListener;

public final class GoogleFitBackup extends DefaultBackupService {
    /**
     * Context from construction; account lookups, AuthConfigStore saves and the Fit client in
     * reset use it, while fetchActivities uses its own context argument.
     */
    public final Context context;
    /**
     * Write access to the three data types fetchActivities inserts; permissions are checked and
     * requested against this set.
     */
    public final FitnessOptions fitnessOptions;
    /**
     * Account last resolved by isLoggedIn or checkStatus; fetchActivities inserts the session
     * through whichever of these set it last.
     */
    public GoogleSignInAccount account;
    public ProviderListener callback;
    /**
     * The only state saved in the config; see getAuthConfig.
     */
    public boolean connected;

    /**
     * A missing or empty saved config leaves connected false.
     */
    public GoogleFitBackup(Context context) {
        this.context = context;
        this.fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                .build();

        setToken(AuthConfigStore.loadAuthConfig(context, "GoogleFit"));
    }

    @Override
    public void setListener(ProviderListener callback) {
        this.callback = callback;
    }

    /**
     * Reads only Connected. optBoolean yields false when the key is absent, and a parse failure is
     * printed and leaves the flag unchanged.
     */
    @Override
    public void setToken(String config) {
        if (config == null || config.isEmpty())
            return;

        try {
            JSONObject jsonconfig = new JSONObject(config);
            this.connected = jsonconfig.optBoolean("Connected");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a one-key object such as {"Connected":true}, the format setToken reads back.
     */
    @Override
    public String getAuthConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put("Connected", connected);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config.toString();
    }


    /**
     * Can lower connected but never raises it. When connected is already false, reset runs first,
     * and reset asks Fit to disable itself for the account asynchronously rather than clearing
     * anything locally. The last signed-in account is then checked against fitnessOptions; if it
     * passes, the account for that extension is stored and checked again. Either failure sets
     * connected false and saves it.
     */
    @Override
    public boolean isLoggedIn() {

        if (!connected)
            reset();

        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(context), fitnessOptions)) {
            connected = false;
            AuthConfigStore.saveAuthConfig(context, getAuthConfig(), "GoogleFit");
        } else {
            account = GoogleSignIn.getAccountForExtension(context.getApplicationContext(), fitnessOptions);

            if (!GoogleSignIn.hasPermissions(account,
                    fitnessOptions)) {
                connected = false;
                AuthConfigStore.saveAuthConfig(context, getAuthConfig(), "GoogleFit");
            }
        }

        return connected;
    }


   /**
    * Reports ERROR; access comes from the signed-in account rather than from a token kept here.
    */
   @Override
    public SyncResult fetchAccessToken() {
        SyncResult response = new SyncResult();
        response.status = Result.ERROR;

        return response;
    }

    /**
     * Signs out a client built from default sign-in options rather than fitnessOptions. The
     * outcome goes to the listeners asynchronously, and connected is not changed here.
     */
    @Override
    public void clear() {
        GoogleSignInOptions.Builder bldr = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignInOptions options = bldr.build();

        if (options != null) {
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, options);
            googleSignInClient.signOut()
            .addOnSuccessListener(
                    new SignOutAndUploadErrorListener(this))
                    .addOnFailureListener(new SignOutFailureListener(4));
        }
    }


    /**
     * Succeeds when the first argument equals Activity.RESULT_OK and the intent yields a non-null
     * account. Unlike GoogleDriveBackup, it neither checks expiry nor copies account details, and
     * the account field is not updated. An ApiException is swallowed and gives ERROR. connected
     * changes only in memory; saving is left to checkStatus and isLoggedIn.
     */
    @Override
    public Result handleResult(int requestCode, Intent data) {

        if (requestCode == Activity.RESULT_OK) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            boolean success = false;

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                if (account != null) {
                    success = true;
                }
            } catch (ApiException e) {}

            connected = success;

            return connected ? Result.OK : Result.ERROR;
        }

        connected = false;

        return Result.ERROR;
    }

    /**
     * Success goes to a CallbackAdapter and failure to a SignOutFailureListener, both
     * asynchronously; an exception thrown while building the request is only printed. connected
     * and the saved config are untouched.
     */
    @Override
    public void reset() {
        // Disable Google Fit for the signed-in account
        try {
            final GoogleSignInAccount _account = GoogleSignIn.getAccountForExtension(context, fitnessOptions);

           Fitness.getConfigClient(context, _account)
            .disableFit()
            .addOnSuccessListener(new CallbackAdapter(this))
            .addOnFailureListener(new SignOutFailureListener(5));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Only an Activity context is checked; any other context returns OK. A missing underlying
     * account and missing permissions both start the Fit permission request with code 552 and
     * return NEED_AUTH, and the answer comes back through the Activity's result. When permissions
     * are present, connected becomes true and is saved under "GoogleFit".
     */
    @Override
    public Result checkStatus(Context context) {

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Result result = Result.OK;

            account = GoogleSignIn.getAccountForExtension(context, fitnessOptions);

            if (account.getAccount() == null) {
                result = Result.NEED_AUTH;
                Log.v("j9.d", "Logged off");
                GoogleSignIn.requestPermissions(activity,
                        552, account, fitnessOptions);
            } else if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                result = Result.NEED_AUTH;
                GoogleSignIn.requestPermissions(activity,
                        552, account, fitnessOptions);
            } else {
                connected = true;

                // Persist the connected state
                final String authConfig = getAuthConfig();
                AuthConfigStore.saveAuthConfig(this.context, authConfig, "GoogleFit");
            }

            return result;
        }

        return Result.OK;
    }


    /**
     * Shows a short toast with the success or error string resource, depending only on whether
     * status is OK.
     */
    @Override
    public void store(Context context, SyncResult response) {

        if (response.status == Result.OK) {
            Toast.makeText(context, context.getString(R.string.backup_succeeded_fit), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.backup_error_fit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * prepare and startOAuth do nothing for Fit; permissions are obtained through checkStatus
     * instead.
     */
    @Override
    public void prepare(Context context) {}

    public static final int NO_FLAGS = 0;

    @Override
    public void startOAuth(Context context) {}

    /**
     * Starts from ERROR and turns OK only after Fit reports the insert successful; a workout
     * missing for cid, or any exception while building or sending, leaves ERROR. The steps are:
     * load the workout, map its sport to a Fit activity name, build the activity-segment data set,
     * wrap it in a session with optional calorie and distance data sets, then insert and wait.
     */
    @Override
    public SyncResult fetchActivities(final long cid, Context context) {
        SyncResult response = new SyncResult();
        response.status = Result.ERROR;

        DataSource ds = null;
        DataSet dataSet = null;

        try {
            final MatDbProviderUtils providerUtils = new MatDbProviderUtils(context);
            final TrackRecorder holder = providerUtils.loadWorkoutHolderById(cid);

            String fitActivity;

            // A null holder skips all building, so ERROR is returned.
            if (holder != null) {
                final WorkoutSummary summary = holder.getSession();

                // Maps the stored sport code to a Fit activity string. Several codes share a name:
                // 0 and 17 give running, 5 and 28 give ice_skating, and 21 and 29 through 37 give
                // unknown. Any code not listed, such as 22 or 38, falls to other; for example,
                // sport 3 gives biking.mountain.
                switch (summary.sport) {
                    case 0:
                    case 17:
                        fitActivity = "running";
                        break;
                    case 1:
                        fitActivity = "biking.utility";
                        break;
                    case 2:
                        fitActivity = "biking.road";
                        break;
                    case 3:
                        fitActivity = "biking.mountain";
                        break;
                    case 4:
                        fitActivity = "skating.inline";
                        break;
                    case 5:
                    case 28:
                        fitActivity = "ice_skating";
                        break;
                    case 6:
                        fitActivity = "skiing.cross_country";
                        break;
                    case 7:
                        fitActivity = "skiing";
                        break;
                    case 8:
                        fitActivity = "snowboarding";
                        break;
                    case 9:
                        fitActivity = "kayaking";
                        break;
                    case 10:
                        fitActivity = "kitesurfing";
                        break;
                    case 11:
                        fitActivity = "rowing";
                        break;
                    case 12:
                        fitActivity = "sailing";
                        break;
                    case 13:
                        fitActivity = "surfing";
                        break;
                    case 14:
                        fitActivity = "walking.fitness";
                        break;
                    case 15:
                        fitActivity = "golf";
                        break;
                    case 16:
                        fitActivity = "hiking";
                        break;
                    case 18:
                        fitActivity = "walking";
                        break;
                    case 19:
                        fitActivity = "horseback_riding";
                        break;
                    case 20:
                        fitActivity = "swimming";
                        break;
                    case 21:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        fitActivity = "unknown";
                        break;
                    case 23:
                        fitActivity = "elliptical";
                        break;
                    case 24:
                        fitActivity = "standup_paddleboarding";
                        break;
                    case 25:
                        fitActivity = "biking";
                        break;
                    case 26:
                        fitActivity = "kick_scooter";
                        break;
                    case 27:
                        fitActivity = "wheelchair";
                        break;
                    case 39:
                        fitActivity = "running.treadmill";
                        break;
                    case 40:
                        fitActivity = "in_vehicle";
                        break;
                    case 41:
                        fitActivity = "biking.spinning";
                        break;
                    default:
                        fitActivity = "other";
                        break;
                }

                // A raw activity-segment source owned by this app's package; every activity point
                // below is built on it, and the same activity name also goes into the session.
                final DataSource ds1 = new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                        .setStreamName("-activity segments")
                        .setType(DataSource.TYPE_RAW)
                        .build();

                ds = ds1;

                final DataSet.Builder dataSetBuilder = DataSet.builder(ds);

                // With more than one segment, the workout is split using its waypoints; otherwise
                // a single point covers startTime to endTime.
                if (summary.segments > 1) {
                    try {
                        // Column 6 of each waypoint row is read as a millisecond offset from the
                        // workout start, and column 8 as the value whose changes mark segment
                        // boundaries.
                        final Cursor cursor = providerUtils.queryWaypoints(10000, cid);
                        int points = 0;

                        if (cursor != null) {
                          try {
                            // last starts at 1, so a first row whose column 8 is not 1 already
                            // counts as a change and emits a zero-length point at startTime.
                            long start, end = 0;
                            boolean hasRows = false;
                            long startSegment = 0;
                            int last = 1;

                            // On an empty cursor, moveToFirst leaves it after the last row, so the
                            // loop is skipped, hasRows stays false and points stays 0, which
                            // triggers the fallback below.
                            cursor.moveToFirst();

                            start = summary.startTime;
                            end = start;
                            startSegment = start;

                            while (!cursor.isAfterLast()) {

                                int source = cursor.getInt(8);

                                long now = start + cursor.getLong(6);

                                // A new segment begins where the value in column 8 changes
                                if (source != last) {
                                    last = source;

                                    // At a change, two points are added: startSegment to end for
                                    // the finished segment, and end to now for the gap up to the
                                    // current row; the next segment then starts at now. Trace with
                                    // startTime 1000 and rows (offset, column 8) of (0,1),
                                    // (500,1), (800,2), (1500,2): the third row adds 1000-1500 and
                                    // 1500-1800, and after the loop 1800-2500 closes the last
                                    // segment, three points in all.
                                    final DataPoint.Builder dataPointBuilder =
                                            DataPoint.builder(ds1)
                                                    .setTimeInterval(startSegment, end, MILLISECONDS)
                                                    .setActivityField(Field.FIELD_ACTIVITY, fitActivity);

                                    dataSetBuilder.add(dataPointBuilder.build());
                                    points++;

                                    final DataPoint.Builder dataPointBuilder2 =
                                            DataPoint.builder(ds1)
                                                    .setTimeInterval(end, now, MILLISECONDS)
                                                    .setActivityField(Field.FIELD_ACTIVITY, fitActivity);

                                    dataSetBuilder.add(dataPointBuilder2.build());
                                    points++;
                                    startSegment = now;
                                }

                                cursor.moveToNext();
                                hasRows = true;
                                // end takes the current row's time, so at the next change it marks
                                // where the finished segment stopped.
                                end = now;
                            }

                            // Closes the open segment from startSegment to the last row's time;
                            // points is counted here, so a workout whose column 8 never changes
                            // still skips the fallback.
                            if (hasRows) {
                                points++;

                                final DataPoint.Builder dataPointBuilder =
                                        DataPoint.builder(ds1)
                                                .setTimeInterval(startSegment, end, MILLISECONDS)
                                                .setActivityField(Field.FIELD_ACTIVITY, fitActivity);

                                dataSetBuilder.add(dataPointBuilder.build());
                            }


                          } finally {
                            // Closing in finally releases the cursor even if building a point
                            // throws.
                            cursor.close();
                          }
                        }

                        // Also reached when queryWaypoints returned null, so the data set is never
                        // left without a point in that case.
                        if (points == 0) {
                            // Just fall back on general activity type
                            final DataPoint.Builder dataPointBuilder =
                                    DataPoint.builder(ds1)
                                            .setTimeInterval(summary.startTime, summary.endTime, MILLISECONDS)
                                            .setActivityField(Field.FIELD_ACTIVITY, fitActivity);

                            dataSetBuilder.add(dataPointBuilder.build());
                        }
                    } catch (Exception e) {
                        // An exception from the waypoint pass is logged; points already added stay
                        // in the builder, and the whole-workout fallback is skipped because it
                        // sits inside the same try.
                        Log.e("j9.d", e.getMessage());
                    }
                } else {
                    final DataPoint.Builder dataPointBuilder =
                            DataPoint.builder(ds1)
                                    .setTimeInterval(summary.startTime, summary.endTime, MILLISECONDS)
                                    .setActivityField(Field.FIELD_ACTIVITY, fitActivity);

                    dataSetBuilder.add(dataPointBuilder.build());
                }

                // The session below reuses the workout's title, note, id as text, mapped activity
                // and the same start and end times as the data points.
                dataSet = dataSetBuilder.build();

                // Create a session with metadata about the activity.
                final Session session = new Session.Builder()
                        .setName(summary.title)
                        .setDescription(summary.note)
                        .setIdentifier("" + summary.id)
                        .setActivity(fitActivity)
                        .setStartTime(summary.startTime, MILLISECONDS)
                        .setEndTime(summary.endTime, MILLISECONDS)
                        .build();

                // Build a session insert request
                final SessionInsertRequest.Builder sessionInsertRequestBuilder =
                        new SessionInsertRequest.Builder()
                                .setSession(session)
                                .addDataSet(dataSet);

                // Calories are added only when energy is flagged present and positive.
                if (summary.hasEnergy && summary.energy > 0) {
                    final DataSource ds2 = new DataSource.Builder()
                            .setAppPackageName(context.getPackageName())
                            .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                            .setStreamName("-calories")
                            .setType(DataSource.TYPE_RAW)
                            .build();

                    // Energy is scaled by 2.39006E-4 before being stored as calories; an energy of
                    // 1,000,000 gives about 239.0.
                    final float calories = summary.energy * 2.39006E-4f;

                    final DataPoint dp2 =
                            DataPoint.builder(ds2).setTimeInterval(summary.startTime, summary.endTime, MILLISECONDS)
                                    .setField(Field.FIELD_CALORIES, calories)
                                    .build();
                    final DataSet.Builder dataSetBuilder2 = DataSet.builder(ds2);
                    dataSetBuilder2.add(dp2);
                    sessionInsertRequestBuilder.addDataSet(dataSetBuilder2.build());
                }

                // A positive distance is written as one delta spanning the whole workout, narrowed
                // to float.
                if (summary.getDistance() > 0.0) {
                    final DataSource dst = new DataSource.Builder()
                            .setAppPackageName(context.getPackageName())
                            .setDataType(DataType.TYPE_DISTANCE_DELTA)
                            .setStreamName("-distance")
                            .setType(DataSource.TYPE_RAW)
                            .build();

                    final float distance = (float) summary.getDistance();

                    final DataPoint dp3 =
                            DataPoint.builder(dst).setTimeInterval(summary.startTime, summary.endTime, MILLISECONDS)
                                    .setField(Field.FIELD_DISTANCE, distance)
                                    .build();
                    final DataSet.Builder dataSetBuilder3 = DataSet.builder(dst);
                    dataSetBuilder3.add(dp3);
                    sessionInsertRequestBuilder.addDataSet(dataSetBuilder3.build());
                }

                SessionInsertRequest request = sessionInsertRequestBuilder.build();

                try {
                    final Task<Void> t =
                            Fitness.getSessionsClient(context, account)
                                    .insertSession(request);

                    // Tasks.await blocks the calling thread until Fit answers and throws on the
                    // main thread or when the task fails, so this method must run on a background
                    // thread; any throw becomes ERROR.
                    Tasks.await(t);

                    if (t.isSuccessful()) {
                        response.status = Result.OK;
                    } else {
                        response.status = Result.ERROR;
                    }
                } catch (Exception e) {
                    response.status = Result.ERROR;
                }
            }
        } catch (Exception e) {
            response.status = Result.ERROR;
        }

        return response;
    }

    /**
     * Checks only that an account is signed in, not that it holds the Fit permissions, and ignores
     * the connected flag.
     */
    @Override
    public boolean isConnected() {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * No account id is kept by this provider, so this returns null.
     */
    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void close() {

    }

    /**
     * The same string used as the AuthConfigStore key.
     */
    @Override
    public String getName() {
        return "GoogleFit";
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * Returns 5, as FacebookBackup and GoogleDriveBackup do.
     */
    @Override
    public int getProviderType() {
        return 5;
    }
}
