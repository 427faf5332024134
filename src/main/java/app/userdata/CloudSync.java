/*
 * Runs the app's one-time startup work once the provider-backed preferences have loaded, and gives
 * local records that lack a uuid their sync identifiers. The constructor registers this instance
 * as listener of the preference store, the goal notifier and the equipment notifier, then starts
 * the preference load task. When that task reports result 1, onResult marks the instance
 * initialized and informs the registered listeners. It then applies preference defaults and
 * migrations, queues the data and backend workers and launches a goal check. LoadUnsyncedTask runs
 * on its own background thread for the user id it is given.
 */
package app.userdata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.backup2.ProviderManager;
import app.prefs2.LoadListener;
import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;
import app.workout2.EquipmentNotifier;
import app.workout2.GoalNotifier;
import app.workout3.GoalTrigger;
import app.workout3.IntervalWorkout;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.services.backend.BackendWorker;
import com.mivatec.services.dataservice.DataWorker;


import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class CloudSync implements LoadListener, GoalNotifier.GoalListener, EquipmentNotifier.NotifierCallback {

    /**
     * Single instance built by getInstance from the application context. It is volatile for the
     * double-checked lock.
     */
    public static volatile CloudSync instance = null;
    public static final Object mGlobalLock = new Object();

    public final Context appContext;
    public final GoalNotifier taskRunner;
    public final EquipmentNotifier serviceTask;
    public final Handler handler;
    /**
     * Weak keys let a registered listener drop out once nothing else references it; the values are
     * ignored.
     */
    public final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();
    public final ProviderPreferences dbHelper;
    public final SharedPreferences prefs;
    /**
     * Set by the first load result of 1, so onResult runs the startup work at most once per
     * instance.
     */
    public boolean initialized;
    /**
     * The state passed to every listener by notifyListeners; it is set to 1 when loading
     * completes.
     */
    public int pendingState;
    /**
     * Set before the load task starts, so the constructor launches the task at most once.
     */
    public boolean started;

    public CloudSync(Context context) {
        handler = new Handler(context.getMainLooper());
        appContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        dbHelper = ProviderPreferences.getInstance(appContext);
        taskRunner = new GoalNotifier();
        serviceTask = new EquipmentNotifier();
        taskRunner.listener = this;
        serviceTask.listener = this;

        // The preference store reports its load result to this instance.
        dbHelper.loadListener = this;
        // The load task runs asynchronously and later calls onResult on this instance.
        if (!started && !initialized) {
            started = true;
            new ProviderPreferences.LoadTask(dbHelper).execute();
        }
    }

    public static CloudSync getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudSync.class) {
                if (instance == null) instance = new CloudSync(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void onResult(int result) {
        SharedPreferences prefs = this.prefs;
        Context ctx = this.appContext;

        // Any other result, or a repeat after initialization, does nothing.
        if (result == 1 && !initialized) {
            initialized = true;
            pendingState = 1;
            // Listeners are told state 1 before the rest of the startup work runs.
            notifyListeners();

            try {
                // The stored fixed flag guards this step: once it is written, later loads skip the
                // deletion of ZoomTables.data.
                SharedPreferences preferences = ctx.getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
                if (!preferences.contains("fixed")) {
                    File corruptedZoomTablesFile = new File(ctx.getFilesDir(), "ZoomTables.data");
                    corruptedZoomTablesFile.delete();
                    preferences.edit().putBoolean("fixed", true).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Removes the stored auth configuration for the Twitter provider on every successful
            // load.
            ProviderManager.clearAuthConfig(ctx, "Twitter");
            // Failures while reading or writing these defaults are swallowed, so startup
            // continues.
            try {
                String currentVersion = prefs.getString("Version", "");
                SharedPreferences.Editor editor = prefs.edit();
                // An empty Version means no version is stored; in that case the sync interruption
                // resolve status is set to true.
                if (currentVersion.isEmpty()) {
                    editor.putBoolean(ctx.getString(R.string.pref_syncinterruptionresolve_status_key), true);
                }
                if (!prefs.contains(ctx.getString(R.string.pref_temperatureunit_key))) {
                    // When no temperature unit is stored, it defaults to 1 for any stored version
                    // other than 5.0.10. It defaults to 234 for an empty version or for 5.0.10.
                    if (!currentVersion.isEmpty() && !currentVersion.equals("5.0.10")) {
                        editor.putInt(ctx.getString(R.string.pref_temperatureunit_key), 1);
                    } else {
                        editor.putInt(ctx.getString(R.string.pref_temperatureunit_key), 234);
                    }
                }
                editor.apply();
            } catch (Exception e) {
            }

            if (ctx != null) {
                try {
                    // A worker failure is printed and skipped, so the migration below still runs.
                    DataWorker.enqueueDataWork(ctx, new String[]{"dat", "par"}, null);
                    BackendWorker.enqueueIfReady(ctx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs once: the migration flag is written at the end whether or not any old key
            // existed.
            if (!prefs.getBoolean(ctx.getString(R.string.pref_workoutsporting_migration), false)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (prefs.contains(ctx.getString(R.string.pref_workoutsporting_gps))) {
                    // Maps a stored true to code 2 and false to code 0; an absent key leaves the
                    // code unset.
                    if (prefs.getBoolean(ctx.getString(R.string.pref_workoutsporting_gps), true)) {
                        editor.putString(ctx.getString(R.string.pref_workoutsporting_gps_code), "2");
                    } else {
                        editor.putString(ctx.getString(R.string.pref_workoutsporting_gps_code), "0");
                    }
                }
                if (prefs.contains(ctx.getString(R.string.pref_workoutsporting_hr))) {
                    // Heart rate uses the same mapping: true gives 2 and false gives 0.
                    if (prefs.getBoolean(ctx.getString(R.string.pref_workoutsporting_hr), false)) {
                        editor.putString(ctx.getString(R.string.pref_workoutsporting_hr_code), "2");
                    } else {
                        editor.putString(ctx.getString(R.string.pref_workoutsporting_hr_code), "0");
                    }
                }
                editor.putBoolean(ctx.getString(R.string.pref_workoutsporting_migration), true);
                editor.apply();
            }

            GoalNotifier taskRunner = this.taskRunner;
            // The notifier gets the application context before its task runs.
            taskRunner.context = ctx;
            // The goal check starts with the single argument -1.
            Long[] params = new Long[]{Long.valueOf(-1L)};
            new GoalNotifier.GoalCheckTask(taskRunner).execute(params);
        }
    }

    public interface Callback {
    }

    /**
     * Receivers of state changes, registered in listeners; notifyListeners calls only
     * onStateChanged.
     */
    public interface Listener {
        void onStateChanged(int state);

        void onReady();
    }

    public final void notifyListeners() {
        // Iterates the weak key set, so a listener that has been collected no longer appears.
        for (Listener listener : listeners.keySet()) {
            if (listener != null) listener.onStateChanged(pendingState);
        }
    }

    /**
     * For the user id passed as its first argument, gives local records of type 8 and 9 that have
     * no uuid a sync payload, a version and a uuid. It returns true when the query ran to the end.
     */
    public static final class LoadUnsyncedTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Weak so the task does not keep the context alive; a cleared reference makes the task
         * return false.
         */
        public final WeakReference<Context> contextRef;

        public LoadUnsyncedTask(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        /**
         * Writes version, syncuuid and a uuid of the form userId_id to the row with that _id; for
         * example, user u7 and id 42 give u7_42. Update failures are printed, not thrown.
         */
        public static void updateRecord(ContentResolver resolver, long id, String content, String timestamp, String userId) {
            String newUuid = userId + "_" + id;
            try {
                ContentValues values = new ContentValues();
                values.put("version", timestamp);
                values.put("syncuuid", content);
                values.put("uuid", newUuid);
                resolver.update(MatDbProvider.CONTENT_URI, values, "_id=?", new String[]{Long.toString(id)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final Boolean doInBackground(String[] paramArrayOfString) {
            boolean success = false;
            String userId = paramArrayOfString[0];
            Context context = contextRef.get();
            if (context != null && userId != null && !userId.isEmpty()) {
                ContentResolver resolver = context.getContentResolver();
                // Type 8 rows are encoded as interval workouts and type 9 rows as goal triggers.
                String[] selectionArgs = new String[]{"8", "9"};
                Cursor cursor = null;

                try {
                    cursor = resolver.query(
                            MatDbProvider.CONTENT_URI,
                            null,
                            "(type=? OR type=?) AND (uuid IS NULL OR uuid='' )",
                            selectionArgs,
                            null
                    );
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Columns are read by position: 0 is the id, 5 the type, 2 the JSON
                            // text and 8 the time. The provider's column order must keep these
                            // indexes.
                            long id = cursor.getLong(0);
                            int type = cursor.getInt(5);
                            String jsonText = cursor.getString(2);
                            long time = cursor.getLong(8);
                            // A stored time of 0 is replaced by the current time, which then
                            // becomes the version.
                            if (time == 0L) {
                                time = TimeSource.getInstance2().now();
                            }
                            // Errors on one row, including a StackOverflowError from encoding, are
                            // caught so the remaining rows are still processed.
                            try {
                                JSONObject json = new JSONObject(jsonText);
                                if (type == 8) {
                                    String encoded = new IntervalWorkout(context, json).toEncodedString();
                                    updateRecord(resolver, id, encoded, Long.toString(time), userId);
                                } else if (type == 9) {
                                    String encodedJson = new GoalTrigger(context, json).toEncodedJson();
                                    updateRecord(resolver, id, encodedJson, Long.toString(time), userId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (StackOverflowError so) {
                                so.printStackTrace();
                            }
                        }
                    }
                    // Reached only after every row was visited. An exception from the query or the
                    // cursor skips this line and yields false.
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on both success and failure.
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
            }
            return success;
        }
    }
}
