/*
 * Maintains a daily job that feeds the network sync queue. When backup is enabled,
 * schedulePeriodicSync registers this worker to run every 24 hours, starting at the next 04:00;
 * when it is disabled, it cancels all of the app's WorkManager work. Each periodic run checks the
 * preferences again and, if backup is still enabled, adds a ConstraintsSyncWorker request with no
 * remote trigger and no sync array to the NetworkSyncQueue chain.
 */
package com.mivatec.services.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mivatec.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

import androidx.work.WorkManager;



public class PeriodicSyncWorker extends Worker {

    public PeriodicSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Calling this again replaces the existing schedule under PeriodicSyncQueue and restarts the
     * countdown to 04:00.
     */
    public static void schedulePeriodicSync(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean backupIfPossible = sharedPreferences.getBoolean("BACKUP_IF_POSSIBLE_KEY", false);
        if (context != null) {
            if(backupIfPossible) {
                // first run at the next 04:00
                Calendar now = Calendar.getInstance();
                Calendar startTime = Calendar.getInstance();
                startTime.set(Calendar.HOUR_OF_DAY, 4);
                startTime.set(Calendar.MINUTE, 0);
                startTime.set(Calendar.SECOND, 0);
                // If 04:00 today has already passed, the start moves to tomorrow. At 22:30 the
                // delay is 5.5 hours; at 02:00 it is 2 hours.
                if(startTime.before(now)) {
                    startTime.add(Calendar.HOUR_OF_DAY, 24);
                }
                long initialDelay = startTime.getTimeInMillis() - now.getTimeInMillis();

                PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(PeriodicSyncWorker.class, 24, TimeUnit.HOURS);
                builder = builder.setInitialDelay(initialDelay, TimeUnit.MILLISECONDS);
                builder = builder.addTag("PeriodicSyncTag");
                PeriodicWorkRequest enqueue = builder.build();
                WorkManager wm = WorkManager.getInstance(context);
                wm.enqueueUniquePeriodicWork("PeriodicSyncQueue", ExistingPeriodicWorkPolicy.REPLACE, enqueue);
            } else {
                // backup disabled: cancel all work of the app
                WorkManager wm = WorkManager.getInstance(context);
                // This cancels every request of the app, including the network sync queue and
                // DataWorker jobs, not only the periodic one.
                wm.cancelAllWork();
            }
        }
    }

    /**
     * The backup preference is read again at run time, so turning backup off after scheduling
     * queues nothing; success is returned in either case.
     */
    @Override
    public final Result doWork() {
        Result result = Result.success();
        Context context = getApplicationContext();
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean backupIfPossible = sharedPreferences.getBoolean("BACKUP_IF_POSSIBLE_KEY", false);
            boolean backupOnUnmetered = sharedPreferences.getBoolean(context.getString(R.string.backup_only_wifi), true);
            if(backupIfPossible) {
                Constraints networkConstraints;
                if (backupOnUnmetered) {
                    Constraints.Builder networkConstraintsBuilder = new Constraints.Builder();
                    networkConstraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
                    networkConstraints = networkConstraintsBuilder.build();
                } else {
                    Constraints.Builder networkConstraintsBuilder = new Constraints.Builder();
                    networkConstraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                    networkConstraints = networkConstraintsBuilder.build();
                }
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ConstraintsSyncWorker.class);
                builder.setConstraints(networkConstraints);
                Map<String, Object> map = new HashMap<>();
                // An explicit false and null put no remote trigger and no sync array into the
                // request.
                map.put("TRIGGERREMOTESYNC_KEY", false);
                map.put("NEEDSYNCARRAY_KEY", null);
                Data input = new Data.Builder().putAll(map).build();
                builder = builder.setInputData(input);
                builder = builder.addTag("NetworkSyncTag");
                OneTimeWorkRequest enqueue = builder.build();
                WorkManager wm = WorkManager.getInstance(context);
                // APPEND_OR_REPLACE chains this request after any pending or running sync under
                // the same name, or starts a new chain if the existing one failed or was
                // cancelled. A nightly run therefore does not cancel a retry already queued by
                // ConstraintsSyncWorker.
                wm.enqueueUniqueWork("NetworkSyncQueue", ExistingWorkPolicy.APPEND_OR_REPLACE, enqueue);
            }
        }

        return result;
    }
}
