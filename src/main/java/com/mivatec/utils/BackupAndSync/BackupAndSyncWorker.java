package com.mivatec.utils.BackupAndSync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mivatec.services.backup.ConstraintsSyncWorker;

/**
 * The periodic worker CyclicBackupManager schedules.
 */
public class BackupAndSyncWorker extends Worker {

    public BackupAndSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /** The cyclic backup: queues one sync of the cloud backup (under its network rules). */
    @Override
    public final Result doWork() {
        ConstraintsSyncWorker.enqueueSync(getApplicationContext(), false, null);
        return Result.success();
    }
}
