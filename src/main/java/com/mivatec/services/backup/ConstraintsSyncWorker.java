/*
 * Schedules and runs a one-time job that starts a backup sync once the required network is
 * available. enqueueSync queues it at once. scheduleRetry queues it after a delay that grows with
 * a failure counter kept in default shared preferences. Both do nothing unless the
 * backup-if-possible preference is set, and both replace whatever is queued under the unique name
 * NetworkSyncQueue. When the job runs, doWork unpacks the trigger flag and sync array from its
 * input, queries WorkManager for running or enqueued work tagged BackupRestoreWork, and hands that
 * pending query to BackupEnqueueRunnable.
 */
package com.mivatec.services.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.drive.BackupEnqueueRunnable;

import com.mivatec.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkQuery;
import androidx.work.WorkRequest;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.WorkManager;

public class ConstraintsSyncWorker extends Worker {

    public ConstraintsSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Queues a delayed retry and advances the failure counter. A missing counter reads as 1, so
     * from a fresh state with backup enabled the calls go: counter 1 waits 5 minutes, counters 2,
     * 3 and 4 wait 60 minutes, and counter 5 resets it to 0 with no retry. The next call then
     * reads 0 and queues with no delay.
     */
    public static void scheduleRetry(Context context, boolean triggerRemoteSync, String[] needSyncArray) {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean backupIfPossible = sharedPreferences.getBoolean("BACKUP_IF_POSSIBLE_KEY", false);
            boolean backupOnUnmetered = sharedPreferences.getBoolean(context.getString(R.string.backup_only_wifi), true);
            int err = sharedPreferences.getInt("BACKUP_NETWORK_ERROR_COUNT_KEY", 1);
            // after too many failed attempts the counter is reset and no retry is scheduled
            if (err > 4) {
                // The reset runs whether or not backup is enabled, so a counter above 4 is cleared
                // even while backup is off.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("BACKUP_NETWORK_ERROR_COUNT_KEY", 0);
                editor.apply();
            } else {
                if(backupIfPossible) {
                    // The counter only advances when a retry is actually queued; with backup
                    // disabled it stays unchanged.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("BACKUP_NETWORK_ERROR_COUNT_KEY", err+1);
                    editor.apply();

                    // retry delay in minutes
                    int delay = err < 2 ? err * 5 : 60;

                    Constraints networkConstraints;
                    // The Wi-Fi-only preference defaults to true, so without a stored choice the
                    // job waits for an unmetered network.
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
                    builder = builder.setInitialDelay(delay, TimeUnit.MINUTES);
                    Map<String, Object> map = new HashMap<>();
                    map.put("TRIGGERREMOTESYNC_KEY", triggerRemoteSync);
                    // doWork reads this back by type and falls back to null if it is absent or not
                    // a String array.
                    map.put("NEEDSYNCARRAY_KEY", needSyncArray);
                    Data input = new Data.Builder().putAll(map).build();
                    builder = builder.setInputData(input);
                    builder = builder.addTag("NetworkSyncTag");
                    OneTimeWorkRequest enqueue = builder.build();
                    WorkManager wm = WorkManager.getInstance(context);
                    // REPLACE cancels any job still pending or running under this name, so only
                    // the newest flags and array survive; PeriodicSyncWorker appends under the
                    // same name instead.
                    wm.enqueueUniqueWork("NetworkSyncQueue", ExistingWorkPolicy.REPLACE, enqueue);
                }
            }
        }
    }

    /**
     * Builds the same request as scheduleRetry, but with no initial delay and without touching the
     * failure counter.
     */
    public static void enqueueSync(Context context, boolean triggerRemoteSync, String[] needSyncArray) {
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
                map.put("TRIGGERREMOTESYNC_KEY", triggerRemoteSync);
                map.put("NEEDSYNCARRAY_KEY", needSyncArray);
                Data input = new Data.Builder().putAll(map).build();
                builder = builder.setInputData(input);
                builder = builder.addTag("NetworkSyncTag");
                OneTimeWorkRequest enqueue = builder.build();
                WorkManager wm = WorkManager.getInstance(context);
                wm.enqueueUniqueWork("NetworkSyncQueue", ExistingWorkPolicy.REPLACE, enqueue);
            }
        }
    }

    /**
     * Returns success right after attaching the listener, so the job counts as finished before the
     * work query completes, and the listener's work falls outside this job's retry handling.
     */
    @Override
    public final Result doWork() {
        Result result = Result.success();
        Object triggerRemoteSyncObj = getInputData().getKeyValueMap().get("TRIGGERREMOTESYNC_KEY");
        // Missing or mistyped input means no remote trigger and a null array, which is exactly
        // what PeriodicSyncWorker sends.
        boolean triggerRemoteSync = triggerRemoteSyncObj instanceof Boolean ? (boolean)triggerRemoteSyncObj : false;
        Object needSyncArrayObj = getInputData().getKeyValueMap().get("NEEDSYNCARRAY_KEY");
        String[] needSyncArray = needSyncArrayObj instanceof String[] ? (String[])needSyncArrayObj : null;

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean backupIfPossible = sharedPreferences.getBoolean("BACKUP_IF_POSSIBLE_KEY", false);
        if (context != null && backupIfPossible) {
            // look up running or queued backup work before continuing the sync
            WorkManager wm = WorkManager.getInstance(context);
            List<String> workerTags = Arrays.asList("BackupRestoreWork");
            WorkQuery.Builder workl = WorkQuery.Builder.fromTags(workerTags);
            List<WorkInfo.State> workerStates = Arrays.asList(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED);
            workl.addStates(workerStates);
            ListenableFuture<List<WorkInfo>> srl = wm.getWorkInfos(workl.build());
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            // The runnable is given the query future itself, together with the flags, array and
            // context, and runs on the shared AsyncTask pool once that future completes.
            Runnable backupEnqueue = new BackupEnqueueRunnable(srl, triggerRemoteSync, needSyncArray, context);
            srl.addListener(backupEnqueue, executor);
        }

        return result;
    }
}
