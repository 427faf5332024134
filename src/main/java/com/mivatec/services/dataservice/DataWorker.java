/*
 * Runs one network task per job, chosen by a short code in the job input: parameter sync for this
 * install or for a given install id, notice sync, error reporting, or raw data upload.
 * enqueueDataWork queues one connected-network job per code. The constructor gathers the app
 * version, device language, install id and preference objects that the task calls receive.
 */
package com.mivatec.services.dataservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.locale.LanguageLocale;

import app.notice.RawDataUploader;
import app.notice.NoticeSync;
import app.notice.ParameterSync;
import app.prefs2.ProviderPreferences;
import app.workout2.InstIdManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class DataWorker extends Worker {
    public final int appVersionCode;
    public final SharedPreferences prefs;
    public final ProviderPreferences storageHelper;
    public final String installId;
    public final String language;

    /**
     * WorkManager builds a new instance for each job, so these values are read afresh on every
     * run; if the package cannot be found, the version code is 0.
     */
    public DataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        int tmpVersionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            tmpVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            tmpVersionCode = 0;
        }
        appVersionCode = tmpVersionCode;
        language = Locale.getDefault().getLanguage();
        installId = InstIdManager.getInstance(context).getInstId();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        storageHelper = ProviderPreferences.getInstance(context);
    }

    /**
     * Each code becomes its own request, so tasks run and fail independently. The requests are not
     * unique, so queuing the same code twice runs it twice. Every request carries instId, although
     * only the instid code reads it, and an empty array queues nothing.
     */
    public static void enqueueDataWork(Context context, String[] inputStrings, String instId) {

        for (String inputString : inputStrings) {
            Constraints.Builder con = new Constraints.Builder();
            con.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints networkConstraints = con.build();

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DataWorker.class);
            Map<String, Object> map = new HashMap<>();
            map.put("input", inputString);
            map.put("inst", instId);
            Data input = new Data.Builder().putAll(map).build();
            builder = builder.setInputData(input);
            builder.setConstraints(networkConstraints);

            OneTimeWorkRequest enqueue = builder.build();

            WorkManager wm = WorkManager.getInstance(context);
            wm.enqueue(Collections.singletonList(enqueue));
        }
    }

    @Override
    public final Result doWork() {
        // Tags socket traffic from this thread so that network usage statistics can attribute it.
        TrafficStats.setThreadStatsTag(108);

        // each task runs on its own; failures are ignored
        String input = getInputData().getString("input");
        if(input != null) {
            try {
                // Each branch compares the same string for equality, so at most one task runs; an
                // unknown code or a missing input does nothing.
                if (input.equals("par")) {
                    ParameterSync.syncParameters(getApplicationContext(), prefs, storageHelper, installId, appVersionCode);
                }
            } catch (Exception e) { }

            try {
                if (input.equals("instid")) {
                    String instid = getInputData().getString("inst");
                    // A null or empty install id in the input skips the parameter sync.
                    if(instid != null && !instid.isEmpty()) {
                        ParameterSync.syncParameters(getApplicationContext(), prefs, storageHelper, instid, appVersionCode);
                    }
                }
            } catch (Exception e) { }

            try {
                if (input.equals("dat")) {
                    NoticeSync.syncNotices(getApplicationContext(), storageHelper, installId, appVersionCode, language);
                }
            } catch (Exception e) { }

            try {
                if (input.equals("err")) {
                    LanguageLocale.sendErrors(getApplicationContext(), prefs, storageHelper, installId);
                }
            } catch (Exception e) { }

            try {
                if (input.equals("raw")) {
                    RawDataUploader.sendRawData(getApplicationContext(), storageHelper, installId);
                }
            } catch (Exception e) { }
        }

        // Success is returned in every case, so WorkManager never retries a job whose task threw.
        return Result.success();
    }
}
