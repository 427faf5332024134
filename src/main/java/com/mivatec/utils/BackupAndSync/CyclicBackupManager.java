/*
 * Schedules BackupAndSyncWorker as periodic WorkManager work that repeats every 24 hours and runs
 * only while a network is connected and the battery is not low. update() first cancels work tagged
 * WORKERTAG and then enqueues a new request under that same unique name.
 */
package com.mivatec.utils.BackupAndSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class CyclicBackupManager {

    /**
     * Serves both as the tag that update() cancels by and as the unique work name, so both steps
     * refer to the same job.
     */
    public static final String WORKERTAG = "Mivatec_backup";
    private static final int STARTHOUR = 4;

    private Context mApplicationContext;
    private SharedPreferences mSharedPreferences;

    public CyclicBackupManager(Context applicationContext) {
        this.mApplicationContext = applicationContext;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
    }

    public void update() {

        WorkManager wm = WorkManager.getInstance();
        // Cancelling first means the KEEP policy below finds no live work to keep, so each
        // update() call replaces the earlier schedule rather than being ignored.
        wm.cancelAllWorkByTag(WORKERTAG);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        Calendar nextRun = new GregorianCalendar();
        nextRun.set(GregorianCalendar.HOUR_OF_DAY, STARTHOUR);
        nextRun.clear(GregorianCalendar.MINUTE);
        nextRun.clear(GregorianCalendar.SECOND);
        nextRun.clear(GregorianCalendar.MILLISECOND);

        PeriodicWorkRequest backupWork =
                new PeriodicWorkRequest.Builder(BackupAndSyncWorker.class, 24, TimeUnit.HOURS)
                        .addTag(WORKERTAG)
                        .setConstraints(constraints)
                        .build();
        wm.enqueueUniquePeriodicWork(WORKERTAG, ExistingPeriodicWorkPolicy.KEEP, backupWork);
    }
}
