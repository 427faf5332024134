package com.mivatec.utils.BackupAndSync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker that only forwards its constructor arguments to the base class.
 */
public class BackupAndSyncWorker extends Worker {

    public BackupAndSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final Result j() {
        return null;
    }
}
