/*
 * Checks whether backup/restore work is already pending and, if it is not, queues a
 * FileBackupRestoreWorker run with task code 1 for the given URI. run() blocks on the supplied
 * list of WorkInfo and reports what it finds to the optional progress listener. It then enqueues
 * under the unique name "ChainedQueue". The future, listener, URI and context are fixed at
 * construction, so each instance describes one request.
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

public final class BackupRestoreJobOne implements Runnable {
    public final ListenableFuture<List<WorkInfo>> future;
    public final FileBackupRestoreWorker.ProgressListener restoreCallback;
    public final Uri uri;
    public final Context context;

    public BackupRestoreJobOne(ListenableFuture<List<WorkInfo>> future, FileBackupRestoreWorker.ProgressListener restoreCallback, Uri uri, Context context) {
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
            // get() blocks the calling thread until the query completes. If it throws, isRunning
            // stays false and a new request is still enqueued below.
            List<WorkInfo> workInfos = future.get();
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State workState = workInfo.getState();
                // Example: states [SUCCEEDED, ENQUEUED] set isRunning at the second entry, the
                // listener receives (1, true) and nothing is enqueued; an empty list leaves the
                // flag false.
                if (workState == WorkInfo.State.RUNNING
                        || workState == WorkInfo.State.ENQUEUED) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FileBackupRestoreWorker.ProgressListener callback = restoreCallback;
        if (callback != null) {
            callback.onProgress(1, isRunning);
        }

        // Only enqueue a new job when none is already queued or running.
        if (!isRunning) {
            OneTimeWorkRequest.Builder builder =
                    new OneTimeWorkRequest.Builder(FileBackupRestoreWorker.class);

            Map<String, Object> map = new HashMap<>();
            map.put("task", 1);
            map.put("uri", uri.toString());
            Data data = new Data.Builder().putAll(map).build();

            OneTimeWorkRequest workRequest = builder
                    .setInputData(data).addTag("BackupRestoreWork")
                    .build();
            // With KEEP, WorkManager leaves any unfinished work of this unique name in place and
            // drops this request.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("ChainedQueue", ExistingWorkPolicy.KEEP, workRequest);
        }
    }
}
