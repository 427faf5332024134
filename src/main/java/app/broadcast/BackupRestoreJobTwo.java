/*
 * Does the same as BackupRestoreJobOne with task code 2. It waits for the given WorkInfo list,
 * tells the optional listener whether matching work is running or enqueued, and queues a
 * FileBackupRestoreWorker run under the unique name "ChainedQueue" only when none is. The task
 * code and URI travel to the worker as input data, tagged "BackupRestoreWork".
 */
package app.broadcast;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.mivatec.services.FileBackupRestoreWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackupRestoreJobTwo implements Runnable {
    public final ListenableFuture<List<WorkInfo>> future;
    public final FileBackupRestoreWorker.ProgressListener restoreCallback;
    public final Uri uri;
    public final Context context;

    public BackupRestoreJobTwo(ListenableFuture<List<WorkInfo>> future, FileBackupRestoreWorker.ProgressListener restoreCallback, Uri uri, Context context) {
        super();
        this.future = future;
        this.restoreCallback = restoreCallback;
        this.uri = uri;
        this.context = context;
    }

    @Override
    public final void run() {
        boolean isRunning = false;

        try {
            // get() blocks until the query finishes. A failure is printed and leaves isRunning
            // false, so a request is still enqueued.
            List<WorkInfo> infos = future.get();
            for (WorkInfo info : infos) {
                WorkInfo.State state = info.getState();
                // Example: a single RUNNING entry stops the scan, the listener receives (2, true)
                // and no request is built.
                if (state == WorkInfo.State.RUNNING
                        || state == WorkInfo.State.ENQUEUED) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FileBackupRestoreWorker.ProgressListener callback = restoreCallback;
        if (callback != null) {
            callback.onProgress(2, isRunning);
        }

        // Only enqueue a new job when none is already queued or running.
        if (!isRunning) {
            OneTimeWorkRequest.Builder builder =
                    new OneTimeWorkRequest.Builder(FileBackupRestoreWorker.class);

            Map<String, Object> map = new HashMap<>();
            map.put("task", 2);
            map.put("uri", uri.toString());
            Data data = new Data.Builder().putAll(map).build();

            OneTimeWorkRequest workRequest = builder
                    .setInputData(data).addTag("BackupRestoreWork")
                    .build();
            // KEEP keeps existing unfinished work under this name and ignores the new request.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("ChainedQueue", ExistingWorkPolicy.KEEP, workRequest);
        }
    }
}
